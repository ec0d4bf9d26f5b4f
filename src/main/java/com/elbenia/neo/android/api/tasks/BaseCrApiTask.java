package com.elbenia.neo.android.api.tasks;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.ErrorResult.ErrorType;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.CRParseException;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.HttpHelper;
import com.elbenia.neo.android.util.InstallReferrer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the web API tasks. A request method sets up the next call (API method and parameters),
 * and dispatch() sends it: a POST to {api.url}/{method} whose JSON answer is either
 * {"error": false, "data": ...} or {"error": true, "exception": ..., "code": ..., "message": ...}.
 */
public abstract class BaseCrApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

  private static final String TAG = BaseCrApiTask.class.getCanonicalName();

  /**
   * The API's address: the system property "api.url", read on every dispatch.
   */
  public static final String API_URL_PROPERTY = "api.url";
  static final String DEFAULT_API_URL = "https://api.elbenia.com";

  private final HttpHelper httpHelper;
  private String method;
  private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();

  protected BaseCrApiTask(HttpHelper httpHelper) {
    this.httpHelper = httpHelper;
  }

  private void request(String method, String... namesAndValues) {
    this.method = method;
    parameters.clear();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      parameters.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
    }
  }

  protected void passwordLogin(String login, String password) {
    request("login", "account", login, "password", password);
  }

  protected void tokenLogin(String userName, String userToken) {
    request("token_login", "user_name", userName, "token", userToken);
  }

  protected void signUp(String email, String password) {
    request("signup", "email", email, "password", password);
  }

  protected void logout() {
    request("logout");
  }

  protected void authToken() {
    request("auth_token");
  }

  protected void logFirstLaunch(InstallReferrer referrer) {
    request("log_first_launch",
        "utm_source", referrer.campaignSource(),
        "utm_medium", referrer.campaignMedium(),
        "utm_term", referrer.campaignTerm(),
        "utm_content", referrer.campaignContent(),
        "utm_campaign", referrer.campaignName());
  }

  protected void pingVideoView(Map<String, String> pingParams) {
    request("log_video_view");
    for (Map.Entry<String, String> param : pingParams.entrySet()) {
      parameters.add(new BasicNameValuePair(param.getKey(), param.getValue()));
    }
  }

  protected void getSeriesInCategory(MediaType type, String tag) {
    request("list_series", "media_type", type.getDbValueAsString(), "filter", tag);
  }

  protected void getSeriesDetails(long seriesId) {
    request("series_details", "series_id", Long.toString(seriesId));
  }

  protected void getVideoWithAcl(long mediaId) {
    request("video_with_acl", "media_id", Long.toString(mediaId));
  }

  /**
   * Sends the request set up last. Right holds the parsed answer; left the server's error, an empty
   * or unparsable answer, or the failure of the request itself.
   */
  protected Either<ErrorResult, JSONObject> dispatch() {
    final String url = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL) + "/" + method;
    final String answer;
    try {
      answer = httpHelper.doPost(url, null, parameters);
      CookieJar.get().persistCookieStore();
    } catch (IOException e) {
      Log.e(TAG, "Request " + method + " failed", e);
      return error(ErrorType.OTHER, e.getMessage());
    }

    if (answer == null || answer.length() == 0) {
      return error(ErrorType.NULL_RESPONSE, "Empty response to " + method);
    }
    try {
      final JSONObject json = new JSONObject(answer);
      if (json.optBoolean("error")) {
        return error(ErrorType.getError(json.optString("exception", null), json.optInt("code", -1)),
            json.optString("message", null));
      }
      return new Either<ErrorResult, JSONObject>(null, json);
    } catch (JSONException e) {
      return error(ErrorType.PARSE, e.getMessage());
    }
  }

  protected static Either<ErrorResult, JSONObject> error(ErrorType type, String message) {
    return new Either<ErrorResult, JSONObject>(new ErrorResult.Builder().error(type).message(message).build(), null);
  }

  /**
   * Reads the account of a login, token-login or sign-up answer.
   */
  static UserCredentials parseLoginAuth(JSONObject answer) {
    try {
      final JSONObject data = answer.getJSONObject("data");
      final JSONArray premium = data.getJSONArray("premium");
      int membership = UserCredentials.PREMIUM_MEMBERSHIP_NONE;
      for (int i = 0; i < premium.length(); i++) {
        if ("anime".equals(premium.getString(i))) {
          membership |= UserCredentials.PREMIUM_MEMBERSHIP_ANIME;
        } else if ("drama".equals(premium.getString(i))) {
          membership |= UserCredentials.PREMIUM_MEMBERSHIP_DRAMA;
        }
      }
      return new UserCredentials.Builder()
          .userName(data.getString("user_name"))
          .userToken(data.getString("token"))
          .userMembership(membership)
          .build();
    } catch (JSONException e) {
      throw new CRParseException(e);
    }
  }

  /**
   * Tells the user the error: a background load only in a toast, an action the user just took in a
   * dialog to acknowledge.
   */
  static void showError(BaseCrunchyrollActivity activity, ErrorResult error, boolean background) {
    final CharSequence message = error.getError() == ErrorType.AUTHORIZATION_VERSION_OBSOLETED
        ? activity.getText(R.string.error_version_obsoleted) : error.getMessage();
    if (background) {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    } else {
      new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
  }
}
