/*
 * Tracks the accumulated viewing time, in milliseconds, at which the next ping is due. Thresholds
 * run 30000, 60000, 120000, then every further 60000, because the last interval repeats once the
 * index reaches the end. The marker and index are saved to and restored from a Bundle.
 */
package com.elbenia.neo.android.widget;

import android.os.Bundle;

class ViewershipPingPositions {
    private static final long[] INTERVALS = new long[] { 30000, 30000, 60000 };

    private static final String TAG = ViewershipPingPositions.class.getCanonicalName();
    private static final String SAVED_MARKER = TAG + "/saved_marker";
    private static final String SAVED_INTERVAL_INDEX = TAG + "/saved_interval_index";

    private long marker;
    private int intervalIndex;

    public ViewershipPingPositions() {
        reset();
    }

    void reset() {
        intervalIndex = 0;
        marker = getFirstInterval();
    }

    /**
     * The index moves first and then its interval is added. From 30000 at index 0, one call gives
     * index 1 and 60000, the next gives index 2 and 120000, and after that each call adds 60000.
     */
    void advancePosition() {
        advanceIntervalIndex();
        marker += getInterval();
    }

    private void advanceIntervalIndex() {
        int newIntervalIndex = intervalIndex + 1;
        // Clamps at the last entry so its interval repeats forever.
        if (newIntervalIndex < INTERVALS.length) {
            intervalIndex = newIntervalIndex;
        }
    }

    long getPosition() {
        return marker;
    }

    /**
     * Returns the gap that led up to the current marker, for example 60000 when the marker is
     * 120000.
     */
    long getInterval() {
        return INTERVALS[intervalIndex];
    }

    void onSaveInstanceState(Bundle outState) {
        outState.putLong(SAVED_MARKER, marker);
        outState.putInt(SAVED_INTERVAL_INDEX, intervalIndex);
    }

    /**
     * A null Bundle or missing keys fall back to the reset state of 30000 at index 0.
     */
    void onRestoreInstanceState(Bundle savedInstanceState) {
        long savedMarker = getFirstInterval(); // default
        int savedIntervalIndex = 0; // default
        if (savedInstanceState != null) {
            savedMarker = savedInstanceState.getLong(SAVED_MARKER, savedMarker);
            // the interval index can't be derived from the marker, so it is restored as well
            savedIntervalIndex = savedInstanceState.getInt(SAVED_INTERVAL_INDEX, 0);
        }
        this.marker = savedMarker;
        this.intervalIndex = savedIntervalIndex;
    }

    private long getFirstInterval() {
        return INTERVALS[0];
    }
}
