package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the old analytics SDK's tracker, which no registry serves. It keeps the calls that
 * Track and GASessionManager make and writes each one to the Android log; nothing is sent anywhere.
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
        Log.i(TAG, "start(" + accountId + ")");
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "start(" + accountId + ", " + dispatchPeriod + ")");
    }

    public void stop() {
        Log.i(TAG, "stop()");
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "trackEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView(" + page + ")");
    }
}
