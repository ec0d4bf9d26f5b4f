package com.elbenia.neo.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elbenia.android.bleach.R;

/**
 * The settings PreferencesStore reads, kept in the default shared preferences under its keys.
 */
public class SettingsActivityLegacy extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preference_settings);
  }
}
