/*
 * Holds int codes used as request codes, result codes and loader ids, each group kept in its own
 * numeric range.
 */
package com.elbenia.neo.android;

public final class ID {
	private ID() {

	}

	/**
	 * Request codes run from 0 to 8, with 0 marking no valid request.
	 */
	public static final int invalid_request = 0;
	public static final int request_for_log_in = 1;
	public static final int request_for_log_out = 2;
	public static final int request_for_upsell_normal = 3;
	public static final int request_for_upsell_premium_only = 4;
	public static final int request_for_upsell_wifi_only = 5;
	public static final int request_for_video_play = 6;
	public static final int request_for_webview = 7;
	public static final int request_for_video_ad = 8;

	/**
	 * Result codes start at 256, clear of the request range, with 256 as the invalid marker.
	 */
	public static final int invalid_result = 256;
	public static final int result_error = 257;
	public static final int result_logged_in_success = 258;
	public static final int result_logged_out = 259;
	public static final int result_upsell_no_thanks = 260;
	public static final int result_video_error = 261;

	/**
	 * Loader ids start at 513, after the invalid marker 512.
	 */
	public static final int invalid_loader = 512;
	public static final int loader_info = 513;
	public static final int loader_data = 514;
	public static final int loader_categories = 515;
	public static final int loader_series = 516;
}
