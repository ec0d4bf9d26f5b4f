/*
 * Keeps one process-wide context and lazily builds a single BleachConfiguration from it.
 * initialize must run before getConfiguration, which otherwise throws IllegalStateException.
 */
package com.elbenia.neo.android.config;

import android.content.Context;

public final class Configuration {
	private static IConfiguration configuration;
	private static Context ctx = null;

	public static void initialize(Context context) {
		ctx = context;
	}

	public static IConfiguration getConfiguration() {
		if (ctx == null) {
			throw new IllegalStateException("Initialize has not yet been called");
		}
		// Built once, from the context held at the first call; a later initialize does not replace
		// the existing configuration.
		if (configuration == null) {
			configuration = new BleachConfiguration(ctx);
		}
		return configuration;
	}

}
