/*
 * Adds up the wall-clock time a MediaPlayerControl spends playing. It polls once per second on a
 * daemon java.util.Timer thread and adds the time since the previous poll whenever isPlaying is
 * true. After each addition it notifies the listener. start schedules a task if none is running,
 * pause cancels it, and reset also zeroes the total, which survives through a Bundle.
 */
package com.elbenia.neo.android.widget;

import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;

import java.util.Timer;
import java.util.TimerTask;

class ViewershipTimer {

    private static final String TAG = ViewershipTask.class.getCanonicalName();
    private static final String SAVED_VIEWERSHIP = TAG + "/saved_viewership";

    // polling milliseconds
    private static final long POLLING_INTERVAL_MS = 1000;

    private class ViewershipTask extends TimerTask {

        /**
         * Each start() creates a fresh task with lastTime 0, so its first run only records a
         * baseline and time spent paused is never counted.
         */
        private long lastTime = 0;

        @Override
        public void run() {
            if (controllable == null) {
                Log.w(TAG, "No controllable set.");
                return;
            }

            long currentTime = System.currentTimeMillis();

            // Polls at 1000 and 2003 while playing add 1003 ms. When not playing, lastTime still
            // moves forward, so the idle gap is not added later.
            if ((lastTime > 0) && controllable.isPlaying()) {
                viewershipInMs += currentTime - lastTime;
                if (onViewershipChangedListener != null)
                    onViewershipChangedListener.onViewershipChanged(ViewershipTimer.this, controllable);
            }
            lastTime = currentTime;
        }
    }

    private MediaController.MediaPlayerControl controllable;
    /**
     * One daemon Timer lives as long as this object. A cancelled TimerTask cannot be scheduled
     * again, which is why start() builds a new task each time.
     */
    private final Timer timer = new Timer(true);
    private OnViewershipChangedListener onViewershipChangedListener;
    private TimerTask timerTask;
    private long viewershipInMs = 0;

    // constructor

    public ViewershipTimer(MediaController.MediaPlayerControl controllable) {
        this.controllable = controllable;
    }

    // start/pause routines

    public void start() {
        // Calling start while a task is scheduled does nothing, so repeated calls never stack up
        // polling tasks.
        if (timerTask == null) {
            timerTask = new ViewershipTask();
            // The first run is immediate, then it repeats every 1000 ms with a fixed delay between
            // runs.
            timer.schedule(timerTask, 0, POLLING_INTERVAL_MS);
        }
    }

    public void pause() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // remove any cancelled tasks from the timer's queue
        timer.purge();
    }

    public void reset() {
        pause();
        // pause runs first so that no scheduled task adds time after the total is cleared.
        viewershipInMs = 0;
    }

    // serialization of state

    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(SAVED_VIEWERSHIP, viewershipInMs);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        long savedViewership = 0;
        if (savedInstanceState != null) {
            savedViewership = savedInstanceState.getLong(SAVED_VIEWERSHIP, savedViewership);
        }
        // A null Bundle or a missing key restores a total of 0.
        viewershipInMs = savedViewership;
    }

    // setters

    public void setOnViewershipChangedListener(OnViewershipChangedListener onViewershipChangedListener) {
        this.onViewershipChangedListener = onViewershipChangedListener;
    }

    // getters

    public long getViewershipInMs() {
        return viewershipInMs;
    }

    // helper classes

    public interface OnViewershipChangedListener {
        public void onViewershipChanged(ViewershipTimer timer, MediaController.MediaPlayerControl controllable);
    }
}
