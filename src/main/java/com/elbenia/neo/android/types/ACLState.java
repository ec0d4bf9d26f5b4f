package com.elbenia.neo.android.types;

/**
 * Represents the various states the "Watch Anime" button may be in.
 *
 */
public enum ACLState {
    /**
     * Do nothing.
     */
    SHOULD_DO_NOTHING,

    /**
     * Display a message saying that membership is needed, then ask the user
     * to upsell.
     */
    SHOULD_UPSELL_PREMIUM,
    /**
     * Display a message saying that current network doesn't allow video
     * streaming but let the user switch to an unmetered, video-ready network.
     */

    SHOULD_UPSELL_WIFI,
    /**
     * Ask the user to accept data charges then transition to a readyToPlay
     * state if this is done successfully.
     */
    SHOULD_UPSELL_NORMAL,

    /**
     * Set the video to be ready to play. This will either spring the user for
     * cellular data confirmation or allow them to play a video if ACL data is
     * already locally cached.
     */
    SHOULD_PLAY_VIDEO,
    /**
     * ACL should be checked.
     */
    SHOULD_CHECK_ACL,

    /**
     * Video is not available.
     */
    ERROR_VIDEO_NOT_AVAILABLE,

    /**
     * Declaration order fixes each ordinal(), so inserting a constant above this one shifts the
     * ordinal of every constant below the insertion point.
     */
    ERROR_OTHER
}
