/*
 * Renews the session from stored credentials without showing any dialog. doInBackground reads the
 * saved user name and token and sends a token login, or cancels the task when no credentials are
 * stored. onPostExecute then handles the result. On failure it shows an error and clears the
 * credentials. On success it stores the freshly parsed credentials.
 */
package com.elbenia.neo.android.api.tasks;

import android.util.Log;

import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONObject;

public class ReauthTask extends BaseCrApiTask<Void, Void, Void> {

  private static final String TAG = ReauthTask.class.getCanonicalName();

  protected final BaseCrunchyrollActivity hostActivity;

  private Either<ErrorResult, JSONObject> apiResponse;

  public ReauthTask(BaseCrunchyrollActivity hostActivity) {
    super(hostActivity.getHTTPHelper());
    this.hostActivity = hostActivity;
  }

  @Override
  protected Void doInBackground(Void... drop) {

    final UserCredentials uc = PreferencesStore.getCredentials();
    if (uc == null) {
      // Once the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, and
      // apiResponse stays null.
      cancel(true);
    } else {
      tokenLogin(uc.getUserName(), uc.getUserToken());
      apiResponse = dispatch();
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {

    // The null check covers the path where no request was made.
    if (apiResponse != null) {
      if (apiResponse.isLeft) {
        Log.e(TAG, "Error reauthenticating: " + apiResponse.left.toString());
        showError(hostActivity, apiResponse.left, true);
        Track.reauthFailed();
        PreferencesStore.clearCredentials();
      } else {
        // Success
        Log.i(TAG, "Reauth Success");
        UserCredentials auth = parseLoginAuth(apiResponse.right);
        Track.reauthSuccess();
        PreferencesStore.setCredentials(auth);
      }
    }
  }
}
