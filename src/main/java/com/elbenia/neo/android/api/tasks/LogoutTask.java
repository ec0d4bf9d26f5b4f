/*
 * Logs the user out. The background step records tracking, clears stored credentials, sends the
 * logout request and then clears the cookie store. onPostExecute dismisses the spinner dialog
 * shown in onPreExecute, sets the logged-out result and finishes the host activity.
 */
package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.ID;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.PreferencesStore;

public class LogoutTask extends BaseCrApiTask<Void, Void, Void> {

  protected final BaseCrunchyrollActivity hostActivity;

  public LogoutTask(BaseCrunchyrollActivity hostActivity) {
    super(hostActivity.getHTTPHelper());
    this.hostActivity = hostActivity;
  }

  @Override
  protected Void doInBackground(Void... drop) {

    Track.logOut();
    // Local credentials are cleared before the request is sent, and dispatch()'s result is not
    // checked, so the stored login is gone even if the server call fails.
    PreferencesStore.clearCredentials();
    logout();
    dispatch();
    // Cookies are cleared only after dispatch() has returned.
    CookieJar.get().clearCookieStore();

    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
      final ProgressDialog dialog = hostActivity.getProgressDialog();
      if (dialog != null) {
        dialog.dismiss();
        hostActivity.setProgressDialog(null);
      }

      // The result is set whatever the server answered.
      hostActivity.setResult(ID.result_logged_out);
      hostActivity.finish();
      super.onPostExecute(result);
  }

  @Override
  protected void onPreExecute() {
    final ProgressDialog dialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
    hostActivity.setProgressDialog(dialog);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setMessage(hostActivity.getString(R.string.dialog_progress_logging_out));
    dialog.setCancelable(true);
    dialog.show();
  }
}
