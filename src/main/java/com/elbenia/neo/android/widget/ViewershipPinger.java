/*
 * Receives each viewership update from ViewershipTimer, on the timer's thread. Once the
 * accumulated time reaches the next threshold from ViewershipPingPositions, it broadcasts an
 * Intent for VideoViewReceiver.ACTION carrying the video's ids, hash pair, call count, interval
 * seconds and playhead. The threshold and call count advance only after a broadcast. Both reset
 * per video through reset() and are kept across Bundle save and restore.
 */
package com.elbenia.neo.android.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;

import com.elbenia.neo.android.tracking.VideoViewReceiver;
import com.elbenia.neo.android.video.VideoMetadata;

class ViewershipPinger implements ViewershipTimer.OnViewershipChangedListener {

    private static final String TAG = ViewershipPinger.class.getCanonicalName();
    private static final String SAVED_CALL_COUNT = TAG + "/saved_call_count";
    /**
     * Counting starts at 1, so the first ping carries cbcallcount "1".
     */
    private static final int FIRST_CALL_COUNT = 1;

    private final Context context;
    private final ViewershipPingPositions marker;
    /**
     * Stays null until reset is called; until then updates only log an error.
     */
    private VideoMetadata video;
    private int callCount;

    public ViewershipPinger(Context context) {
        this.context = context;
        this.callCount = FIRST_CALL_COUNT;
        this.marker = new ViewershipPingPositions();
    }

    public void reset(VideoMetadata video) {
        this.video = video;
        this.callCount = FIRST_CALL_COUNT;
        this.marker.reset();
    }

    @Override
    public void onViewershipChanged(ViewershipTimer timer, MediaController.MediaPlayerControl controllable) {
        // At most one ping is sent per update. If restored viewership is 130000 while the marker
        // is 30000, successive updates send pings as the marker steps to 60000, 120000 and then
        // 180000.
        long viewership = timer.getViewershipInMs();
        Log.d(TAG, String.format("Viewership changed: %d", viewership));
        
        if (video == null) {
            Log.e(TAG, "Cannot send viewership ping. Video metadata is unavailable.");
        } else if (viewership >= marker.getPosition()) {
            Intent intent = new Intent(VideoViewReceiver.ACTION);

            Bundle extras = new Bundle();
            // toString is called on the media id, media type and encode id, so these must be
            // non-null; VideoMetadata.isValid checks both ids.
            extras.putString("media_id", video.getMediaId().toString());
            extras.putString("media_type", video.getMediaType().toString());
            extras.putString("video_encode_id", video.getVideoEncodeId().toString());
            extras.putString("h", video.getHash());
            extras.putString("ht", video.getHashTime());
            extras.putString("cbcallcount", Integer.toString(callCount));
            // The interval leading up to the threshold just reached, in whole seconds; for example
            // 60000 becomes "60".
            extras.putString("cbelapsed", msToSecondsString(marker.getInterval()));
            if (controllable != null) {
                // The playhead is reported in whole seconds, truncated; for example 45900 ms
                // becomes "45".
                extras.putString("playhead", Integer.toString(controllable.getCurrentPosition() / 1000));
            } else {
                Log.e(TAG, "Playhead is not available.");
            }
            intent.putExtras(extras);
            context.sendBroadcast(intent);
            
            // The marker moves past the threshold only after sending, so the same threshold cannot
            // fire twice.
            marker.advancePosition();
            callCount++;
        }
    }

    private String msToSecondsString(long ms) {
        // Integer division truncates, so 1500 becomes "1".
        return Long.toString(ms / 1000);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_CALL_COUNT, callCount);
        marker.onSaveInstanceState(outState);
    }

    /**
     * A missing count falls back to 1, and the thresholds are restored from the same Bundle.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        int savedCallCount = FIRST_CALL_COUNT; // default
        if (savedInstanceState != null) {
            savedCallCount = savedInstanceState.getInt(SAVED_CALL_COUNT, savedCallCount);
        }
        this.callCount = savedCallCount;
        marker.onRestoreInstanceState(savedInstanceState);
    }
}
