/*
 * Process-wide cookie store, loaded from shared preferences when initialize is called.
 * persistCookieStore writes the current cookies back, and clearCookieStore empties both the store
 * and the preferences. Only each cookie's name and value survive a round trip, because domain and
 * path are reset to fixed values on load. get returns null until initialize has run, and
 * HttpHelper reads the store in its constructor, so initialize must come first.
 */
package com.elbenia.neo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie2;

/**
 * Keeps the HTTP cookies in memory and persists them as name/value pairs
 * in shared preferences.
 */
@Deprecated
public final class CookieJar {

    private static final String COOKIES = "com.elbenia.neo.cookies";
    private static final String COOKIE_DOMAIN = "elbenia.com";
    private static final String COOKIE_PATH = "/";

    private static CookieJar singleton;
    private CookieStore store;
    private Context context;

    private CookieJar(Context context) {
        this.context = context;
        init();
    }

    /**
     * Replaces any earlier singleton with a freshly loaded store. An HttpHelper already built
     * keeps the store it was given.
     */
    public static synchronized void initialize(Context context) {
        singleton = new CookieJar(context);
    }

    public static CookieJar get() {
        return singleton;
    }

    private void init() {
        SharedPreferences persistedCookies = context.getSharedPreferences(COOKIES, Context.MODE_PRIVATE);

        CookieStore newStore = new BasicCookieStore();

        // Only String entries are restored, because getString is read with a null default and null
        // values are skipped. Every restored cookie gets the same domain and path, since neither
        // is persisted.
        for (String cookieName : persistedCookies.getAll().keySet()) {
            String cookieValue = persistedCookies.getString(cookieName, null);
            if (cookieValue != null) {
                final SetCookie sc = new BasicClientCookie2(cookieName, cookieValue);
                sc.setDomain(COOKIE_DOMAIN);
                sc.setPath(COOKIE_PATH);

                newStore.addCookie(sc);
            }
        }
        store = newStore;
    }

    public CookieStore getCookieStore() {
        return store;
    }

    public synchronized void clearCookieStore() {
        SharedPreferences persistedCookies = context.getSharedPreferences(COOKIES, Context.MODE_PRIVATE);
        store.clear();
        persistedCookies.edit().clear().commit();
    }

    public synchronized void persistCookieStore() {
        SharedPreferences persistedCookies = context.getSharedPreferences(COOKIES, Context.MODE_PRIVATE);
        SharedPreferences.Editor cookiesEditor = persistedCookies.edit();
        // Clearing first means a cookie removed from the store also disappears from the
        // preferences. Cookies that share a name collapse into one key, and the last one written
        // wins.
        cookiesEditor.clear();
        for (Cookie cookie : store.getCookies()) {
            cookiesEditor.putString(cookie.getName(), cookie.getValue());
        }
        cookiesEditor.commit();
    }
}
