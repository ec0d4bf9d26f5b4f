/*
 * Opens the upsell web page for a media id in an external viewer. When the user is logged in, it
 * first fetches an auth token in the background, so the URL can carry the user id, token and token
 * time. Otherwise it builds the URL at once with AuthToken.NONE. After starting the viewer, it
 * passes the final URL to the optional listener.
 */
package com.elbenia.neo.android.util;

import android.content.Intent;
import android.net.Uri;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.CrunchyrollApplication;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.api.tasks.GetAuthTokenTask;
import com.elbenia.neo.android.types.AuthToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FreeTrialPageOpener {
    private final BaseCrunchyrollActivity activity;
    private final long mediaId;
    private OnOpenedListener onOpenListener;

    public FreeTrialPageOpener(BaseCrunchyrollActivity activity, long mediaId) {
        this.activity = activity;
        this.mediaId = mediaId;
    }

    public void setOnOpenListener(OnOpenedListener listener) {
        onOpenListener = listener;
    }

    /**
     * When logged in, the page opens later, from the task's completion callback, so open returns
     * before anything is shown.
     */
    public void open() {

        if (PreferencesStore.isLoggedIn()) {
            GetAuthTokenTask task = new GetAuthTokenTask(activity);
            task.setOnCompleteListener(new GetAuthTokenTask.OnCompleteListener() {
                @Override
                public void onComplete(GetAuthTokenTask task, AuthToken token) {
                    openUrl(activity, mediaId, token);
                }
            });
            task.execute();
        } else {
            openUrl(activity, mediaId, AuthToken.NONE);
        }
    }

    /**
     * The listener is read when the URL is opened, not when open is called, so a listener set
     * while the token fetch is pending is still notified.
     */
    private void openUrl(BaseCrunchyrollActivity activity, long mediaId, AuthToken token) {
        String url = getUpsellUrl(activity.getApp(), mediaId, token);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);

        if (onOpenListener != null) {
            onOpenListener.onOpen(this, url);
        }
    }

    /**
     * Collects the app id, media id and the five install-referrer campaign fields, plus the three
     * token fields when the token is valid, and form-encodes them as UTF-8 after the configured
     * base URL. For example, media id 42 adds "media_id=42".
     */
    private String getUpsellUrl(CrunchyrollApplication app, long mediaId, AuthToken authToken) {
        List<NameValuePair> urlParams = new ArrayList<NameValuePair>();

        urlParams.add(new BasicNameValuePair("app_id", app.getAppIdentifier()));
        urlParams.add(new BasicNameValuePair("media_id", Long.toString(mediaId)));

        InstallReferrer installReferrer = PreferencesStore.getInstallReferrer();
        urlParams.add(new BasicNameValuePair("campaign_source", installReferrer.campaignSource()));
        urlParams.add(new BasicNameValuePair("campaign_medium", installReferrer.campaignMedium()));
        urlParams.add(new BasicNameValuePair("campaign_term", installReferrer.campaignTerm()));
        urlParams.add(new BasicNameValuePair("campaign_content", installReferrer.campaignContent()));
        urlParams.add(new BasicNameValuePair("campaign_name", installReferrer.campaignName()));

        // AuthToken.NONE and any token with a missing value add no user parameters, so the page
        // opens without user identification.
        if (authToken.isValid()) {
            urlParams.add(new BasicNameValuePair("userId", authToken.getUserId()));
            urlParams.add(new BasicNameValuePair("token", authToken.getToken()));
            urlParams.add(new BasicNameValuePair("tokenTime", authToken.getTokenTime()));
        }

        StringBuilder url = new StringBuilder(app.getString(R.string.upsell_url));
        // At least seven parameters are always added above, so this branch always runs and the URL
        // always gets a query string.
        if (!urlParams.isEmpty()) {
            url.append("?");
            url.append(URLEncodedUtils.format(urlParams, "UTF-8"));
        }
        return url.toString();
    }

    public interface OnOpenedListener {
        void onOpen(FreeTrialPageOpener source, String url);
    }
}
