/*
 * Runs a signup request through the task lifecycle inherited from BaseCrApiTask. onPreExecute
 * shows a progress dialog and registers it on the host activity. doInBackground calls the
 * inherited signUp with the credentials and then dispatch, and keeps dispatch's result in
 * apiResponse. onPostExecute dismisses the registered dialog and branches on that stored result.
 * apiResponse is the only state handed from the background step to onPostExecute, so it must be
 * assigned before onPostExecute reads it.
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

/**
 * Signs up with the given email and password. On success it stores the returned credentials and
 * finishes the host activity with ID.result_logged_in_success. On failure it shows the error and
 * leaves the activity open.
 */
public class SignupTask extends BaseCrApiTask<Void, Void, Void> {
	private static final String TAG = SignupTask.class.getCanonicalName();

	protected final BaseCrunchyrollActivity hostActivity;
	protected final String email;
	protected final String password;

	/**
	 * Left holds the ErrorResult and right holds the JSON body; it is written in doInBackground
	 * and read in onPostExecute.
	 */
	private Either<ErrorResult, JSONObject> apiResponse;

	public SignupTask(final BaseCrunchyrollActivity hostActivity, final String email, final String password) {
		super(hostActivity.getHTTPHelper());

		this.hostActivity = hostActivity;
		this.email = email;
		this.password = password;
	}

	@Override
	protected void onPreExecute() {
		final ProgressDialog progressDialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
		// The dialog is registered on the activity rather than kept in a field, so onPostExecute
		// finds it again through getProgressDialog.
		hostActivity.setProgressDialog(progressDialog);

		progressDialog.setMessage( hostActivity.getString(R.string.signup_rpc_loading) );
		// No cancel listener is set, so dismissing the dialog with back leaves the task running
		// and onPostExecute still handles the result.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		signUp(email, password);
		apiResponse = dispatch();
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		final ProgressDialog dialog = hostActivity.getProgressDialog();
		// The activity may already have cleared its dialog; clearing the reference after
		// dismissing keeps a dismissed dialog from being found again.
		if ( dialog != null ) {
			dialog.dismiss();
			hostActivity.setProgressDialog(null);
		}

		if ( apiResponse.isLeft ) {
			Log.e(TAG, "Error signing up: " + apiResponse.left.toString());
			showError(hostActivity, apiResponse.left, false);
		} else {
			Log.i(TAG, "Signup Success");
			final UserCredentials result = BaseCrApiTask.parseLoginAuth(apiResponse.right);
			Track.logInSuccess();

			// The credentials are saved before the result is set and the activity finishes, so
			// they are already stored when the caller receives the result.
			PreferencesStore.setCredentials(result);

			// The caller receives this result code once finish() runs.
			hostActivity.setResult(ID.result_logged_in_success);
			hostActivity.finish();
		}
	}
}
