/*
 * Logs in with a user name and password while a progress dialog covers the host activity.
 * doInBackground sends the request and keeps the Either result. onPostExecute dismisses the dialog
 * and then branches on that result. On failure it clears stored credentials and shows the error,
 * leaving the activity open. On success it stores the parsed credentials, sets the activity result
 * and finishes the activity.
 */
package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.util.Log;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.ID;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONObject;

public class LoginTask extends BaseCrApiTask<Void, Void, Void> {

  private static final String TAG = LoginTask.class.getCanonicalName();

  protected final BaseCrunchyrollActivity hostActivity;
  protected final String login;
  protected final String password;

  /**
   * Written on the background thread and read in onPostExecute.
   */
  private Either<ErrorResult, JSONObject> apiResponse;

  public LoginTask(BaseCrunchyrollActivity hostActivity, String login, String password) {
    super(hostActivity.getHTTPHelper());
    this.hostActivity = hostActivity;
    this.login = login;
    this.password = password;
  }

  @Override
  protected void onPreExecute() {
    final ProgressDialog dialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
    hostActivity.setProgressDialog(dialog);
    dialog.setMessage(hostActivity.getString(R.string.dialog_progress_logging_in));
    dialog.show();
  }

  @Override
  protected Void doInBackground(Void... drop) {
    passwordLogin(login, password);
    apiResponse = dispatch();
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    final ProgressDialog dialog = hostActivity.getProgressDialog();
    if (dialog != null) {
      dialog.dismiss();
      hostActivity.setProgressDialog(null);
    }

    if (apiResponse.isLeft) {
      Log.e(TAG, "Error logging in: " + apiResponse.left.toString());
      Track.logInFailed();
      // Stored credentials are cleared on any login failure, so credentials from an earlier
      // session do not survive a failed attempt.
      PreferencesStore.clearCredentials();
      showError(hostActivity, apiResponse.left, false);
    } else {
      // Success
      Log.i(TAG, "Login Success");
      // The parsed credentials are saved before setResult and finish run.
      final UserCredentials auth = parseLoginAuth(apiResponse.right);

      Track.logInSuccess();
      PreferencesStore.setCredentials(auth);

      // The result is set only on a successful login.
      hostActivity.setResult(ID.result_logged_in_success);
      hostActivity.finish(); // close the host activity
    }
  }
}
