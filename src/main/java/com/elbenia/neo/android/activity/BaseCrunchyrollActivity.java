package com.elbenia.neo.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;

import com.elbenia.neo.android.CrunchyrollApplication;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.util.HttpHelper;

/**
 * Base of every screen: hands the tasks the shared HttpHelper, keeps their progress dialog, and
 * counts the screen into the analytics session.
 */
public class BaseCrunchyrollActivity extends Activity {

  private ProgressDialog progressDialog;

  public CrunchyrollApplication getApp() {
    return (CrunchyrollApplication) getApplication();
  }

  public HttpHelper getHTTPHelper() {
    return getApp().getHttpHelper();
  }

  public ProgressDialog getProgressDialog() {
    return progressDialog;
  }

  public void setProgressDialog(ProgressDialog progressDialog) {
    this.progressDialog = progressDialog;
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
