package com.elbenia.neo.android;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.api.tasks.LogFirstLaunchTask;
import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.tracking.VideoViewReceiver;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.HttpHelper;
import com.elbenia.neo.android.util.PreferencesStore;

/**
 * Runs the stores' initialisers before anything else and holds the one HttpHelper that every
 * request shares.
 */
public class CrunchyrollApplication extends Application {

  private HttpHelper httpHelper;

  @Override
  public void onCreate() {
    super.onCreate();
    PreferencesStore.initialize(this);
    CookieJar.initialize(this);
    Configuration.initialize(this);
    GASessionManager.initialize(getString(R.string.ga_prod), this);
    httpHelper = new HttpHelper(this);
    // Registered here, since the player's broadcast names no receiver.
    registerReceiver(new VideoViewReceiver(httpHelper), new IntentFilter(VideoViewReceiver.ACTION), RECEIVER_NOT_EXPORTED);

    Track.appStart(getVersionName());

    if (PreferencesStore.getLaunchCount() == 0) {
      new LogFirstLaunchTask(httpHelper, PreferencesStore.getInstallReferrer()).execute();
    }
    PreferencesStore.incrementLaunchCount();
  }

  public HttpHelper getHttpHelper() {
    return httpHelper;
  }

  /**
   * The package name, sent as X-Application-Name and as the upsell page's app_id.
   */
  public String getAppIdentifier() {
    return getPackageName();
  }

  private String getVersionName() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
