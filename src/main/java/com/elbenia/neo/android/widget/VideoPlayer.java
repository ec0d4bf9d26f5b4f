/*
 * Wraps a VideoView with a MediaController on a black, centred layout. The host must call
 * setVideoMetadata, then unsuspendAndPrepare, and forward onResume, onPause and the instance-state
 * calls. Play and seek requests that arrive before the media is prepared are kept in savedPosition
 * and savedIsPlaying, and onPrepared applies them before moving to ACTIVE. A ViewershipTimer polls
 * the VideoView and notifies a ViewershipPinger, which broadcasts viewership pings. The player
 * starts and pauses that timer around prepare, pause, completion and error, and reports completion
 * and errors to an optional Delegate.
 */
package com.elbenia.neo.android.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elbenia.neo.android.video.VideoMetadata;

public class VideoPlayer extends RelativeLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = VideoPlayer.class.getCanonicalName();

    /**
     * The keys carry the class's canonical name as a prefix, so they can share one Bundle with the
     * keys written by the timer and the pinger.
     */
    private static final String SAVED_POSITION = TAG + "/saved_position";
    private static final String SAVED_IS_PLAYING = TAG + "/is_playing";

    /**
     * IDLE after construction, PREPARING once a URI is set, ACTIVE after onPrepared, COMPLETED
     * after onCompletion; startVideo and seekVideoTo queue their action in the first two and act
     * at once in the last two.
     */
    private static enum VideoPlayerState {
        IDLE, PREPARING, ACTIVE, COMPLETED
    };

    public interface Delegate {
        public void onVideoCompletion(VideoPlayer videoPlayer);
        /**
         * The returned value becomes onError's result; under the MediaPlayer contract, false also
         * makes the completion listener fire.
         */
        public boolean onVideoError(VideoPlayer videoPlayer, int what, int extra);
    }

    // Black background behind the video
    private static final int BACKGROUND_COLOR = 0xFF000000;

    private final VideoView videoView;
    private final ViewershipTimer viewershipTimer;
    private final ViewershipPinger viewershipPinger;

    private VideoMetadata videoMetadata;
    private VideoPlayerState state;
    /**
     * Null means "not chosen yet"; onResume fills in defaults only for nulls, so values restored
     * from a Bundle take priority.
     */
    private Integer savedPosition = null;
    private Boolean savedIsPlaying = null;

    private Delegate delegate;

    public VideoPlayer(Context context) {
        super(context);

        setBackgroundColor(BACKGROUND_COLOR);
        setGravity(Gravity.CENTER);

        videoView = new VideoView(getContext());
        videoView.setMediaController(new MediaController(getContext()));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setState(VideoPlayerState.IDLE);

        // The timer reads playback through the VideoView as a MediaPlayerControl, and every
        // increment it counts is pushed to the pinger.
        viewershipTimer = new ViewershipTimer(videoView);
        viewershipPinger = new ViewershipPinger(getContext());
        viewershipTimer.setOnViewershipChangedListener(viewershipPinger);
    }

    // setters

    public void setVideoMetadata(VideoMetadata videoMetadata) {
        this.videoMetadata = videoMetadata;
    }

    /**
     * Needs a non-null VideoMetadata from setVideoMetadata first, because its URL is dereferenced
     * here and the same object is handed to the pinger.
     */
    public void unsuspendAndPrepare() {
        // stop any playback request currently underway
        videoView.stopPlayback();
    
        // reset timer and pinger
        viewershipTimer.reset();
        // Restarts the ping count and thresholds so the new video's pings begin again from the
        // first threshold.
        viewershipPinger.reset(videoMetadata);

        // start the original video
        videoView.setVideoURI(Uri.parse(videoMetadata.getVideoUrl()));
        // Moves to PREPARING so that later start and seek calls are queued until onPrepared.
        setState(VideoPlayerState.PREPARING);
    }

    /**
     * Picks the position in this order: a saved or restored value, then the metadata's suggested
     * seek point, then 0. For example, a fresh player with suggestedSeekPoint 45000 queues 45000
     * while PREPARING, and onPrepared seeks there. Playback defaults to on.
     */
    public void onResume() {
        // restore saved state only if it hasn't been set before
        if(getSavedPosition() == null)
            setSavedPosition(videoMetadata.getSuggestedSeekPoint());
        if(getSavedPosition() == null)
            setSavedPosition(0);
        if(getSavedIsPlaying() == null)
            setSavedIsPlaying(true);

        // Starting here as well as in onPrepared does no harm, because start() does nothing while
        // a task is already scheduled, and only time spent playing is counted.
        viewershipTimer.start();
        seekVideoTo(getSavedPosition());
        if(getSavedIsPlaying())
            startVideo();
    }

    public void onPause() {
        // Captures isPlaying and the position before pause(), since isPlaying would read false
        // afterwards.
        updatePlayState();

        videoView.pause();
        viewershipTimer.pause();
    }

    // play routines

    private void startVideo() {
        switch(getState()) {
        case IDLE: case PREPARING:
            // for idle and preparing states, just queue the play action
            setSavedIsPlaying(true);
            break;
        case ACTIVE: case COMPLETED:
            // for active and completed states, start playing immediately
            videoView.start();
            break;
        }
    }
    
    private void seekVideoTo(int pos) {
        switch(getState()) {
        case IDLE: case PREPARING:
            // for idle and preparing states, just queue the position
            setSavedPosition(pos);
            break;
        case ACTIVE: case COMPLETED:
            // for active and completed states, seek immediately
            videoView.seekTo(pos);
            break;
        }
    }

    /**
     * Outside ACTIVE, savedIsPlaying becomes true, so a PREPARING or COMPLETED player resumes
     * playing. In ACTIVE it mirrors isPlaying. The position is captured only in ACTIVE, so other
     * states keep the value already queued.
     */
    private void updatePlayState() {
        setSavedIsPlaying(
            !VideoPlayerState.ACTIVE.equals(getState()) ||
            videoView.isPlaying());

        if (VideoPlayerState.ACTIVE.equals(getState()))
            setSavedPosition(videoView.getCurrentPosition());
    }

    // serialization of state

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only keys that are present are applied; missing ones leave the current values for
        // onResume to default.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_POSITION))
                setSavedPosition(savedInstanceState.getInt(SAVED_POSITION));
            if (savedInstanceState.containsKey(SAVED_IS_PLAYING))
                setSavedIsPlaying(savedInstanceState.getBoolean(SAVED_IS_PLAYING));
        }

        // timer/pinger handle their own null cases
        viewershipTimer.onRestoreInstanceState(savedInstanceState);
        viewershipPinger.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        if(outState == null) {
            Log.i(TAG, "onSaveInstanceState RETURNED (NULL CASE)");
            return;
        }

        // Refreshes the saved position and play flag from the live VideoView before writing them.
        updatePlayState();
        outState.putInt(SAVED_POSITION, getSavedPosition());
        outState.putSerializable(SAVED_IS_PLAYING, getSavedIsPlaying());

        viewershipTimer.onSaveInstanceState(outState);
        viewershipPinger.onSaveInstanceState(outState);
    }

    // delegate

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    // media player callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared WITH STATE: " + getState() + " SAVEDPOSITION: " + getSavedPosition() + " savedIsPlaying: " + getSavedIsPlaying());

        // A position of 0 is skipped because playback starts there anyway.
        if(getSavedPosition() > 0)
            videoView.seekTo(getSavedPosition());
        if(getSavedIsPlaying())
            videoView.start();
        viewershipTimer.start();
        // ACTIVE is set only after the queued seek and start have been applied, so calls made from
        // now on act directly on the VideoView.
        setState(VideoPlayerState.ACTIVE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED still lets startVideo and seekVideoTo act immediately, and the timer stops
        // counting.
        setState(VideoPlayerState.COMPLETED);

        viewershipTimer.pause();
        if(delegate != null)
            delegate.onVideoCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, String.format("Media error: what: %d, extra: %d", what, extra));

        // Stops counting viewership once playback has failed.
        viewershipTimer.pause();

        if(delegate != null)
            return delegate.onVideoError(this, what, extra);
        else
            Log.i(TAG, "onError RETURNED (NULL CASE) ");

        // With no delegate the error is reported as unhandled, so by the MediaPlayer contract
        // onCompletion follows and the player moves to COMPLETED.
        return false;
    }

    // private methods
    
    private Integer getSavedPosition() {
        return this.savedPosition;
    }
    
    private void setSavedPosition(Integer savedPosition) {
        Log.i(TAG, "setSavedPosition(" + savedPosition + ")");
        this.savedPosition = savedPosition;
    }
    
    private Boolean getSavedIsPlaying() {
        return this.savedIsPlaying;
    }
    
    private void setSavedIsPlaying(Boolean savedIsPlaying) {
        Log.i(TAG, "setSavedIsPlaying(" + savedIsPlaying + ")");
        this.savedIsPlaying = savedIsPlaying;
    }
    
    private VideoPlayerState getState() {
        return this.state;
    }

    private void setState(VideoPlayerState state) {
        Log.i(TAG, "setState(" + state + ")");
        this.state = state;
    }
}
