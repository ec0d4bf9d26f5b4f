/*
 * Fans a single broadcast out to several receivers. The receivers are listed as meta-data values
 * on this receiver's own manifest entry. Each value is a class name, instantiated by reflection
 * and handed the same context and intent.
 */
package com.elbenia.neo.android.tracking;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ForwardingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle bundle = getMetaData(context);

		// Bundle keys have no defined order, so the forwarding order is not fixed.
		for (String key : bundle.keySet()) {
			String className = bundle.getString(key);
			BroadcastReceiver receiver = makeReceiver(className);
			receiver.onReceive(context, intent);
		}

	}

	private Bundle getMetaData(Context context) {
		Bundle metaData;
		try {
			ComponentName componentName = new ComponentName(context, ForwardingReceiver.class);
			PackageManager packageManager = context.getPackageManager();
			ActivityInfo activityInfo =
					packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
			metaData = activityInfo.metaData;
		} catch (Exception e) {
			e.printStackTrace();
			metaData = new Bundle();
		}
		return metaData;
	}

	private BroadcastReceiver makeReceiver(String className) {
		try {
			Class clazz = Class.forName(className);
			// The target class needs an accessible no-argument constructor; any failure is
			// rethrown unchecked, which stops forwarding to the receivers that remain.
			return (BroadcastReceiver) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
