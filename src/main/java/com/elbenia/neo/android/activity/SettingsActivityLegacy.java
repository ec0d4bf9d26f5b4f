package com.elbenia.neo.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.neo.android.tracking.Track;

/**
 * The settings PreferencesStore reads, kept in the default shared preferences under its keys. Like
 * every other screen, it counts itself into the analytics session.
 */
public class SettingsActivityLegacy extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preference_settings);
  }

  @Override
  protected void onStart() {
    super.onStart();
    GASessionManager.getInstance().incrementActivityCount();
    Track.showView(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GASessionManager.getInstance().decrementActivityCount();
  }
}
