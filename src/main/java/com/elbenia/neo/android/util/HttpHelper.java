/*
 * Wraps one Apache DefaultHttpClient that uses a thread-safe connection manager and the
 * CookieJar's cookie store. doGet and doPost follow the same path: look up the app's version, add
 * the standard device and app headers, append any caller headers, then execute. The body is
 * returned as a string by BasicResponseHandler, which throws HttpResponseException when the status
 * is 300 or above. CookieJar.initialize must have run before construction, because the constructor
 * calls CookieJar.get().
 */
package com.elbenia.neo.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elbenia.neo.android.CrunchyrollApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {
    private static final String TAG = HttpHelper.class.getCanonicalName();

    private final CrunchyrollApplication app;

    private final BasicResponseHandler responseHandler = new BasicResponseHandler();
    private final ClientConnectionManager connectionManager;
    private final DefaultHttpClient httpClient;

    /**
     * Registers plain http on port 80 and https on port 443. The thread-safe manager lets the one
     * client serve requests from several threads.
     */
    public HttpHelper(CrunchyrollApplication app) {
        this.app = app;

        HttpParams params = new BasicHttpParams();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(connectionManager, params);

        // Shares the CookieJar store, so cookies set by responses land there and
        // persistCookieStore can save them.
        httpClient.setCookieStore(CookieJar.get().getCookieStore());

        // With Expect: 100-continue turned off, POST bodies are sent at once instead of waiting
        // for the server's interim reply.
        HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
    }

    public String doGet(String fullUrl, List<Header> headers)
            throws ClientProtocolException, IOException {

        // If the package lookup fails, these defaults are still sent in the headers: version code
        // 0 and name "Invalid Version".
        int versionCode = 0;
        String versionName = "Invalid Version";

        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        HttpGet request = new HttpGet(fullUrl);
        // The standard headers go on first. Caller headers are added with addHeader, so a caller
        // header with the same name appears as an extra header rather than replacing the standard
        // one.
        addStandardHeaders(request, getUid(), app.getAppIdentifier(), versionCode, versionName);

        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        return httpClient.execute(request, responseHandler);
    }

    public String doPost(String fullUrl, List<Header> headers, List<NameValuePair> parameters)
            throws ClientProtocolException, IOException {
        int versionCode = 0;
        String versionName = "Invalid Version";

        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        HttpPost request = new HttpPost(fullUrl);
        addStandardHeaders(request, getUid(), app.getAppIdentifier(), versionCode, versionName);

        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }

        // If the form entity cannot be built, the error is logged and the request is still sent,
        // without a body.
        if (parameters != null) {
            try {
                request.setEntity(new UrlEncodedFormEntity(parameters));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return httpClient.execute(request, responseHandler);
    }

    /**
     * Adds nine fixed headers that describe the device, the Android release and SDK level, and the
     * app's name and version. It has no side effects beyond the request, so callers can apply it
     * to any HttpMessage.
     */
    protected static void addStandardHeaders(HttpMessage request, String uid, String appIdentifier, int versionCode, String versionName) {
        request.addHeader("X-Device-Uniqueidentifier", uid);
        request.addHeader("X-Device-Manufacturer", Build.MANUFACTURER);
        request.addHeader("X-Device-Model", Build.MODEL);
        request.addHeader("X-Device-Product", Build.PRODUCT);
        request.addHeader("X-Android-SDK", String.valueOf(Build.VERSION.SDK_INT));
        request.addHeader("X-Android-Release", String.valueOf(Build.VERSION.RELEASE));
        request.addHeader("X-Application-Name", appIdentifier);
        request.addHeader("X-Application-Version-Code", String.valueOf(versionCode));
        request.addHeader("X-Application-Version-Name", versionName);
    }

    /**
     * Returns the telephony device id if there is one, otherwise the secure settings ANDROID_ID.
     */
    protected String getUid() {
        TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = manager.getDeviceId();
        if (uid == null) {
            // For devices without a phone, like tablets and phones without SIMs.
            uid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return uid;
    }
}
