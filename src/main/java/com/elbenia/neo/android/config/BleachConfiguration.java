/*
 * Supplies fixed app configuration. It names the initial and settings activity classes and turns
 * the tablet override OFF. It also reads and writes an availability-notes string in the private
 * PreferencesStore.GLOBAL_STORE shared-preferences file. Instances come only through the
 * package-private constructor, which Configuration calls.
 */
package com.elbenia.neo.android.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbenia.neo.android.activity.SettingsActivityLegacy;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.branded.activity.BrandedMainActivity;

public final class BleachConfiguration implements IConfiguration {
	/**
	 * The shared-preferences key used by both the getter and the setter.
	 */
	static final String AVAILABILITY_NOTES = "availabilityNotes";

	private final Context context;

	/**
	 * This is package-private, so outside code obtains an instance through
	 * Configuration.getConfiguration, which passes the stored context.
	 */
	BleachConfiguration(Context context) {
		this.context = context;
	}

	@Override
	public Class<?> getInitialActivity() {
		return BrandedMainActivity.class;
	}

	@Override
	public Class<?> getSettingsActivity() {
		return SettingsActivityLegacy.class;
	}

	@Override
	public TabletOverride getTabletOverride() {
		return TabletOverride.OFF;
	}

	/**
	 * Reads from the private PreferencesStore.GLOBAL_STORE file and returns an empty string if
	 * nothing was ever stored.
	 */
	public String brandedGetAvailabilityNotes() {
		SharedPreferences sharedPref = context.getSharedPreferences(
				PreferencesStore.GLOBAL_STORE,
				Context.MODE_PRIVATE);
		return sharedPref.getString(AVAILABILITY_NOTES, "");
	}

	/**
	 * Overwrites any earlier value under the same key; a null value removes the entry, and the
	 * getter then returns the empty string.
	 */
	public void brandedSetAvailabilityNotes(String availabilityNotes) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				PreferencesStore.GLOBAL_STORE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(AVAILABILITY_NOTES, availabilityNotes);
		// commit writes synchronously on the calling thread; it returns a success flag, which is
		// ignored here.
		editor.commit();
	}
}
