package com.elbenia.neo.android.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbenia.neo.android.api.tasks.PingVideoViewTask;
import com.elbenia.neo.android.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each viewership broadcast of the video player as a view ping; the extras are the ping's
 * parameters.
 */
public class VideoViewReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.elbenia.crunchyroid.intent.action.LOG_VIDEO_VIEW";

	private final HttpHelper httpHelper;

	public VideoViewReceiver(HttpHelper httpHelper) {
		this.httpHelper = httpHelper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Map<String, String> pingParams = new HashMap<String, String>();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				pingParams.put(key, extras.getString(key));
			}
		}
		new PingVideoViewTask(httpHelper, pingParams).execute();
	}
}
