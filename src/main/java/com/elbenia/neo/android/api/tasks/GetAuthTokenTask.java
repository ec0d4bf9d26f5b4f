package com.elbenia.neo.android.api.tasks;

import android.util.Log;

import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.AuthToken;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.functional.Either;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the logged-in user's id, token and token time. Any failure gives AuthToken.NONE.
 */
public class GetAuthTokenTask extends BaseCrApiTask<Void, Void, AuthToken> {
  private static final String TAG = GetAuthTokenTask.class.getCanonicalName();

  private OnCompleteListener onCompleteListener;

  public GetAuthTokenTask(BaseCrunchyrollActivity hostActivity) {
    super(hostActivity.getHTTPHelper());
  }

  public void setOnCompleteListener(OnCompleteListener listener) {
    onCompleteListener = listener;
  }

  @Override
  protected AuthToken doInBackground(Void... drop) {
    authToken();
    Either<ErrorResult, JSONObject> result = dispatch();
    if (result.isLeft) {
      Log.e(TAG, "Error getting auth token: " + result.left.toString());
      return AuthToken.NONE;
    }
    try {
      JSONObject data = result.right.getJSONObject("data");
      return new AuthToken.Builder()
          .userId(data.getString("user_id"))
          .token(data.getString("token"))
          .tokenTime(data.getString("token_time"))
          .build();
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
      return AuthToken.NONE;
    }
  }

  @Override
  protected void onPostExecute(AuthToken token) {
    if (onCompleteListener != null) {
      onCompleteListener.onComplete(this, token);
    }
  }

  public interface OnCompleteListener {
    void onComplete(GetAuthTokenTask task, AuthToken token);
  }
}
