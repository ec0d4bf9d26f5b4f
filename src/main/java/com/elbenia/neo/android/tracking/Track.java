/*
 * Static facade over the GoogleAnalyticsTracker singleton. Each public method either records a
 * page view (showView) or fires one GAEvent constant. That constant's track method decides which
 * label and value reach trackEvent. GACategory supplies the category string for each event.
 * Nothing here starts or stops the tracker; GASessionManager does that, and calls appEnd when the
 * last activity goes away.
 */
package com.elbenia.neo.android.tracking;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public final class Track {

	/**
	 * Each constant's string is what trackEvent receives as the category; SDK and DEVICE appear
	 * only in APP_START's extra events.
	 */
	public enum GACategory {
        SDK("sdk"),
        DEVICE("device"),
        LIFECYCLE("lifecycle"),
        VIDEO("video"),
        USER("user"),
        ADS_YUME_FILL("ads_yume_fill"),
        ADS_ADMOB_FILL("ads_admob_fill");

        private final String categoryName;

        private GACategory(String categoryName) {
            this.categoryName = categoryName;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }

	/**
	 * Each event pairs a category with an action. APP_START's pair names its launch event; it sends
	 * three events of its own.
	 */
	private enum GAEvent {
        APP_START(GACategory.LIFECYCLE, "app_launch"),
        APP_SHUTDOWN(GACategory.LIFECYCLE, "app_shutdown"),
        CLICKTHROUGH_UPSELL(GACategory.USER, "signup_clickthrough"),
        LOGIN_FAILED(GACategory.USER, "login_fail"),
        LOGIN_SUCCESS(GACategory.USER, "login_success"),
        LOGOUT(GACategory.USER, "logout"),
        REAUTH_FAILED(GACategory.USER, "reauth_fail"),
        REAUTH_SUCCESS(GACategory.USER, "reauth_success"),
        REFRESH_SERIES_LIST(GACategory.USER, "refresh_series_list"),
        FORCE_REFRESH_SERIES_LIST(GACategory.USER, "force_refresh_series_list"),
        REFRESH_SERIES_MEDIA_LIST(GACategory.USER, "refresh_media_list"),
        FORCE_REFRESH_SERIES_MEDIALIST(GACategory.USER, "force_refresh_media_list"),
        VIDEO_REQUEST_URL(GACategory.VIDEO, "get_video"),
        VIDEO_START_PLAYBACK(GACategory.VIDEO, "play"),
        VIDEO_METADATA_INVALID(GACategory.VIDEO, "video_metadata_invalid"),
        YUME_AD_PLAYING(GACategory.ADS_YUME_FILL, "yume_ad_playing"),
        YUME_AD_ABSENT(GACategory.ADS_YUME_FILL, "yume_ad_absent"),
        YUME_AD_ERROR(GACategory.ADS_YUME_FILL, "yume_ad_error");

        private final GACategory category;
        private final String action;

        private GAEvent(GACategory category, String action) {
            // The assert runs only when assertions are enabled; otherwise a null category is not
            // rejected here.
            assert (category != null);

            this.category = category;
            this.action = action;
        }

        public void track() {
            track("", 0);
        }

        public void track(String label) {
            track(label, 0);
        }

        /**
         * The switch selects, per constant, which label is sent. The value argument reaches only
         * APP_START's SDK and DEVICE events, and every other event sends 0.
         */
        public void track(String label, int value) {
            switch (this) {
				case APP_START:
					// A null version only logs a warning, and all three events are still sent; the
					// launch label then reads launch_version:null.
					if (label == null) {
						Log.w(getClass().getName(), "Warning: APP_START missing version parameter");
					}

					// This will track version data
					getTracker().trackEvent(GACategory.SDK.getCategoryName(), String.format("SDK: %d, release: %s", Build.VERSION.SDK_INT, Build.VERSION.RELEASE), label, value);
					
					// This will track device manufacturer and model
					getTracker().trackEvent(GACategory.DEVICE.getCategoryName(), String.format("%s, %s", Build.MANUFACTURER, Build.MODEL), label, value);
					
					// This will track the version of the app launched
					getTracker().trackEvent(this.category.getCategoryName(), action, String.format("launch_version:%s", label), 0);
					break;

                case APP_SHUTDOWN:
                case LOGIN_FAILED:
                case LOGIN_SUCCESS:
                case LOGOUT:
                case REAUTH_FAILED:
                case REAUTH_SUCCESS:
                case REFRESH_SERIES_LIST:
                case FORCE_REFRESH_SERIES_LIST:
                case YUME_AD_PLAYING:
                case YUME_AD_ABSENT:
                case YUME_AD_ERROR:
                    // This group ignores both label and value and always sends an empty label with
                    // 0.
                    getTracker().trackEvent(this.category.getCategoryName(), action, "", 0);
                    break;

                case CLICKTHROUGH_UPSELL:
                    // A missing url only warns, and the event is still sent with a null label.
                    if (label == null) {
                        Log.w(getClass().getName(), "Warning: CLICKTHROUGH_UPSELL missing url parameter");
                    }
                    getTracker().trackEvent(this.category.getCategoryName(), action, label, 0);
                    break;

                case REFRESH_SERIES_MEDIA_LIST:
                case FORCE_REFRESH_SERIES_MEDIALIST:
                    if (label == null) {
                        // name() puts the constant in the message, for example
                        // REFRESH_SERIES_MEDIA_LIST missing seriesId parameter.
                        Log.w(getClass().getName(), "Warning: " + this.name() + " missing seriesId parameter");
                    }
                    getTracker().trackEvent(this.category.getCategoryName(), action, label, 0);

                    break;

                case VIDEO_REQUEST_URL:
                case VIDEO_START_PLAYBACK:
                case VIDEO_METADATA_INVALID:
                    // As with the series events, a null mediaId only logs, and the event is still
                    // sent.
                    if (label == null) {
                        Log.w(getClass().getName(), "Warning: " + this.name() + " missing mediaId parameter");
                    }
                    getTracker().trackEvent(this.category.getCategoryName(), action, label, 0);

                    break;

                // Every current constant has a case; a constant added without one would silently
                // send nothing.
                default:
                    break;
            }
        }
    }

    private Track() {
	}

	/**
	 * Looked up on each call instead of cached, so every event goes to the current singleton.
	 */
	private static GoogleAnalyticsTracker getTracker() {
		return GoogleAnalyticsTracker.getInstance();
	}

	/**
	 * App launch tracking here.
	 *
	 * @param version
	 */
	public static void appStart(final String version) {
        // The version becomes the label for all three APP_START events.
        GAEvent.APP_START.track(version);
	}

	/**
	 * App termination tracking here.
	 */
	public static void appEnd() {
        GAEvent.APP_SHUTDOWN.track();
	}

	/**
	 * Bread crumb for each Activity.
	 */
	public static void showView(final Activity activity) {
		// The page name is the activity's simple class name, so two activity classes that share a
		// simple name in different packages report the same page.
		getTracker().trackPageView(activity.getClass().getSimpleName());
	}

	public static void clickthroughUpsell(final String url) {
        // A null url triggers the warning in track, but the event is still sent.
        GAEvent.CLICKTHROUGH_UPSELL.track(url);
	}

	public static void logInFailed() {
		GAEvent.LOGIN_FAILED.track();
	}

	public static void logInSuccess() {
		GAEvent.LOGIN_SUCCESS.track();
	}

	public static void logOut() {
		GAEvent.LOGOUT.track();
	}

	public static void reauthFailed() {
		GAEvent.REAUTH_FAILED.track();
	}

	public static void reauthSuccess() {
		GAEvent.REAUTH_SUCCESS.track();
	}

	public static void refreshSeriesList() {
		GAEvent.REFRESH_SERIES_LIST.track();
	}

	public static void forceRefreshSeriesList() {
		GAEvent.FORCE_REFRESH_SERIES_LIST.track();
	}

	/**
	 * @param seriesId ID of series being requested
	 */
	public static void refreshSeriesMediaList(final long seriesId) {
		// The id is sent as its decimal string, so 42 becomes "42"; String.valueOf never yields
		// null here, so the missing-seriesId warning cannot fire on this path.
		GAEvent.REFRESH_SERIES_MEDIA_LIST.track(String.valueOf(seriesId));
	}

	/**
	 * @param seriesId ID of series being requested
	 */
	public static void forceRefreshSeriesMediaList(final long seriesId) {
		GAEvent.FORCE_REFRESH_SERIES_MEDIALIST.track(String.valueOf(seriesId));
	}

	/**
	 * @param mediaId ID of media being requested.
	 */
	public static void videoRequestUrl(final long mediaId) {
		// The mediaId becomes a decimal string label, so it is never null and the warning in track
		// is not reached.
		GAEvent.VIDEO_REQUEST_URL.track(String.valueOf(mediaId));
	}

	/**
	 * @param mediaId ID of media being played.
	 */
	public static void videoStartPlayback(final long mediaId) {
		GAEvent.VIDEO_START_PLAYBACK.track(String.valueOf(mediaId));
	}

	public static void videoMetadataInvalid(final long mediaId) {
		GAEvent.VIDEO_METADATA_INVALID.track(String.valueOf(mediaId));
	}

    public static void yumeAdPlaying() {
        // The ad events send an empty label and value 0.
        GAEvent.YUME_AD_PLAYING.track();
    }

    public static void yumeAdAbsent() {
        GAEvent.YUME_AD_ABSENT.track();
    }

    public static void yumeAdError() {
        GAEvent.YUME_AD_ERROR.track();
    }
}
