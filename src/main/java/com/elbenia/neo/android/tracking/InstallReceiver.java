/*
 * Saves the referrer extra of an incoming broadcast as the install referrer through
 * PreferencesStore. Any exception thrown while storing is logged as a warning and swallowed, so
 * the receiver returns normally.
 */
package com.elbenia.neo.android.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbenia.neo.android.util.PreferencesStore;

public class InstallReceiver extends BroadcastReceiver {
	private static final String TAG = InstallReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is null when the intent has no referrer extra, and it is passed on unchanged.
		final String referrer = intent.getStringExtra("referrer");

		try {
			PreferencesStore.setInstallReferrer(referrer);
		} catch ( Exception e ) {
			Log.w(TAG, "Install referrer could not be set.", e);
		}
	}
}
