/*
 * Fetches the series list for one category and media type and stores it locally, showing a
 * horizontal progress dialog meanwhile. doInBackground first reads the category's tag from the
 * provider and uses it, with the media type, for the request. It then turns each returned series
 * into a row and bulk-inserts them all under a URI nested beneath the category id. Finally it
 * records the category's last-updated time in PreferencesStore, set earlier when the list is
 * empty. apiResponse carries the outcome to onPostExecute, which dismisses the dialog and either
 * shows the error or records tracking.
 */
package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.ContentValueHelper;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSeriesInCategoryTask extends BaseCrApiTask<Void, Integer, Void> {

  private static final String TAG = GetSeriesInCategoryTask.class.getCanonicalName();

  protected final BaseCrunchyrollActivity hostActivity;
  protected final MediaType type;
  protected final long categoryId;

  /**
   * Written on the background thread and read in onPostExecute. A parse failure overwrites a
   * successful response with a PARSE error.
   */
  Either<ErrorResult, JSONObject> apiResponse;

  public GetSeriesInCategoryTask(BaseCrunchyrollActivity hostActivity, MediaType type, long categoryId) {
    super(hostActivity.getHTTPHelper());
    this.hostActivity = hostActivity;
    this.type = type;
    this.categoryId = categoryId;
  }

  @Override
  protected void onPreExecute() {
    final ProgressDialog dialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
    hostActivity.setProgressDialog(dialog);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setMessage("Loading data...");
    dialog.setCancelable(true);
    dialog.show();
  }

  @Override
  protected Void doInBackground(Void... drop) {
    // Reads only the TAG column of the category row addressed by categoryId. The cursor is closed
    // before the network call, so it is not held open during the request.
    final Cursor c = hostActivity.getContentResolver().query(ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.CATEGORY, categoryId),
        new String[]{CrunchyrollProvider.Category.TAG.getName()}, null, null, null);

    // tag stays null when the category row is absent, and the request is built with null.
    String tag = null;

    if (c.moveToFirst()) {
      tag = c.getString(c.getColumnIndex(CrunchyrollProvider.Category.TAG.getName()));
    }

    c.close();

    // The tag and media type select the series to request, and dispatch() then sends it.
    getSeriesInCategory(type, tag);

    apiResponse = dispatch();
    if (!apiResponse.isLeft) {
      try {
        final JSONArray seriesResults = apiResponse.right.getJSONObject("data").getJSONArray("series");
        final int numSeries = seriesResults.length();

        // progress starts at 1 and is published before it is incremented, so with 4 series the
        // dialog sees 1/4, 2/4, 3/4 and 4/4. An empty list publishes nothing.
        int progress = 1;
        // Captured once, so every row stored by this run gets the same LAST_REFRESH value.
        long now = System.currentTimeMillis();

        final ContentValues[] allSeries = new ContentValues[numSeries];
        for (int i = 0; i < numSeries; i++) {
          JSONObject singleSeries = seriesResults.getJSONObject(i);
          final ContentValues values = new ContentValues();
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.ID.getName(), singleSeries.getLong("id"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.NAME.getName(), singleSeries.getString("name"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.MEDIA_TYPE.getName(), singleSeries.getInt("media_type"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.IS_SIMULCAST.getName(), singleSeries.getBoolean("is_simulcast"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.DESCRIPTION.getName(), singleSeries.getString("description"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.LANDSCAPE.getName(), singleSeries.getString("landscape_full"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.PORTRAIT.getName(), singleSeries.getString("portrait_medium"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.BANNER.getName(), singleSeries.getString("banner"));
          ContentValueHelper.putIfNotNull(values, CrunchyrollProvider.Series.LAST_REFRESH.getName(), now);
          allSeries[i] = values;

          publishProgress(progress, numSeries);

          progress++;
        }

        Uri.Builder b = new Uri.Builder();
        b.scheme("content").authority(CrunchyrollProvider.AUTHORITY).appendPath(CrunchyrollProvider.CATEGORY_TABLE_NAME)
            .appendPath(Long.toString(categoryId)).appendPath(CrunchyrollProvider.SERIES_TABLE_NAME);
        hostActivity.getContentResolver().bulkInsert(b.build(), allSeries);

        if (numSeries == 0) {
          Log.i(TAG, "No results; lying about last updated time");
          //
          // We lie, so that the category becomes due for a refresh again 10 seconds from now.
          //
          final long lieTime = System.currentTimeMillis() + Misc.SERIES_LIST_REFRESH_THRESHOLD_NO_RESULTS;
          // Uses the same arithmetic as the media list: now plus the no-results delay minus the
          // list refresh threshold. The stored time therefore reaches the threshold age exactly
          // one delay after now.
          final long lieThreshold = lieTime - PreferencesStore.getSeriesListRefreshThreshold();
          PreferencesStore.setCategoryLastUpdated(categoryId, lieThreshold);
        } else {
          Log.i(TAG, "Setting last updated time");
          // With series returned, the category's time is a fresh clock reading taken after the
          // insert, not the now value stamped on the rows.
          PreferencesStore.setCategoryLastUpdated(categoryId, System.currentTimeMillis());
        }

      } catch (JSONException throwable) {
        // A parse error turns apiResponse into an error, which onPostExecute shows.
        Log.e(TAG, throwable.getMessage(), throwable);
        apiResponse = error(ErrorResult.ErrorType.PARSE, throwable.getMessage());
      }
    }

    return null;
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    final ProgressDialog dialog = hostActivity.getProgressDialog();
    if (dialog != null) {
      dialog.setMax(progress[1]);
      dialog.setProgress(progress[0]);
    }
  }

  @Override
  protected void onPostExecute(Void result) {

    final ProgressDialog dialog = hostActivity.getProgressDialog();
    if (dialog != null) {
      dialog.dismiss();
      hostActivity.setProgressDialog(null);
    }

    // A network or parse failure shows the error. Success only records a tracking event, because
    // the rows are already stored.
    if (apiResponse.isLeft) {
      Log.e(TAG, "Error getting series in category: " + apiResponse.left.toString());
      showError(hostActivity, apiResponse.left, true);
    } else {
      // Success

      // Track
      Track.refreshSeriesList();
    }
  }
}
