/*
 * Ties the analytics tracker session to a count of live activities. The increment that lifts the
 * count from zero starts the tracker. A decrement that leaves the count at zero stops the tracker
 * and sends the app-end event through Track.appEnd. One instance is created by either initialize
 * overload and read through getInstance. Callers are expected to pair each increment with a
 * decrement.
 */
package com.elbenia.neo.android.tracking;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GASessionManager {
    /**
     * Null until initialize runs, so getInstance returns null before that.
     */
    protected static GASessionManager INSTANCE;

    protected String apiKey;
    protected Context context;
    protected int activityCount = 0;
    /**
     * When this is null, the tracker is started without a dispatch interval argument.
     */
    protected Integer dispatchIntervalSecs;

    protected GASessionManager(String apiKey, Application context) {
        this.apiKey = apiKey;
        this.context = context;
    }

    protected GASessionManager(String apiKey, Application context, int dispatchIntervalSecs) {
        this.apiKey = apiKey;
        this.context = context;
        this.dispatchIntervalSecs = dispatchIntervalSecs;
    }

    public void incrementActivityCount() {
        // Only the step up from zero starts the tracker; for example, with one activity already
        // counted, the next increment only raises the count to 2.
        if (activityCount == 0) {
            if (dispatchIntervalSecs == null) {
                GoogleAnalyticsTracker.getInstance().start(apiKey, context);
            } else {
                GoogleAnalyticsTracker.getInstance().start(
                        apiKey,
                        dispatchIntervalSecs,
                        context);
            }
        }
        activityCount++;
    }

    public void decrementActivityCount() {
        // The count is clamped so it never goes below zero; a decrement at zero therefore still
        // reaches the stop branch and sends another app-end event.
        activityCount = Math.max(activityCount - 1, 0);
        if (activityCount == 0) {
            GoogleAnalyticsTracker.getInstance().stop();
            Track.appEnd();
        }
    }

    public static void initialize(String apiKey, Application application) {
        // A second initialize throws rather than replacing the instance that is already running.
        if (INSTANCE != null) {
            throw new IllegalStateException("GASessionManager should not be called when already active");
        }
        INSTANCE = new GASessionManager(apiKey, application);
    }

    public static void initialize(String apiKey, Application application, int dispatchIntervalSecs) {
        if (INSTANCE != null) {
            throw new IllegalStateException("GASessionManager should not be called when already active");
        }
        INSTANCE = new GASessionManager(apiKey, application, dispatchIntervalSecs);
    }

    public static GASessionManager getInstance() {
        return INSTANCE;
    }

}
