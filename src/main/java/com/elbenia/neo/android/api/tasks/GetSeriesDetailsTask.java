/*
 * Fetches one series' details from the API and stores them locally while a horizontal progress
 * dialog covers the host activity. doInBackground sends the request and saves the availability
 * notes. It then bulk-inserts the collections and then the medias through the content resolver,
 * records the series' last-updated time in PreferencesStore, and stamps the series row's refresh
 * time. The progress and max fields are shared by both insert loops, so the dialog counts
 * collections and medias as one run. apiResponse carries the outcome from the background thread to
 * onPostExecute, which dismisses the dialog and then either shows the error or records a tracking
 * event.
 */
package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Log;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.config.BleachConfiguration;
import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSeriesDetailsTask extends BaseCrApiTask<Void, Integer, Void> {

  private static final String TAG = GetSeriesDetailsTask.class.getCanonicalName();

  /**
   * Supplies the HTTP helper, the content resolver and the progress dialog slot that the UI-thread
   * callbacks read back.
   */
  protected final BaseCrunchyrollActivity hostActivity;
  protected final long seriesId;

  /**
   * Written on the background thread and read in onPostExecute. A parse failure replaces a
   * successful response with a PARSE error, so onPostExecute sees success only when every step in
   * the try block ran.
   */
  Either<ErrorResult, JSONObject> apiResponse;
  /**
   * Running count of rows built, and their total, shared by insertCollections and insertMedias.
   * With 3 collections and 5 medias, max is 8, and progress climbs from 1 to 3 in the first loop
   * and from 4 to 8 in the second.
   */
  private int max, progress;

  public GetSeriesDetailsTask(BaseCrunchyrollActivity hostActivity, long seriesId) {
    super(hostActivity.getHTTPHelper());
    this.hostActivity = hostActivity;
    this.seriesId = seriesId;
  }

  @Override
  protected void onPreExecute() {
    final ProgressDialog dialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
    hostActivity.setProgressDialog(dialog);
    dialog.setMessage(hostActivity.getString(R.string.async_loading));
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setCancelable(true);
    // Cancelling the dialog, for example with the back button, cancels the task with interruption
    // allowed.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        GetSeriesDetailsTask.this.cancel(true);
      }
    });
    dialog.show();
  }

  @Override
  protected Void doInBackground(Void... drop) {

    // The request for this series is prepared before dispatch() sends it. dispatch() returns an
    // Either whose left is an ErrorResult and whose right is the JSON response.
    getSeriesDetails(seriesId);

    apiResponse = dispatch();

    if (!apiResponse.isLeft) {
      try {
        JSONObject responseData = apiResponse.right.getJSONObject("data");
        // Each of these throws JSONException if its key is missing, so nothing is inserted and no
        // refresh time is written; apiResponse then becomes a parse error, which onPostExecute
        // shows.
        final String availNotes = responseData.getString("availability_notes");
        final JSONArray collections = responseData.getJSONArray("collections");
        final JSONArray medias = responseData.getJSONArray("medias");
        progress = 0;
        max = collections.length() + medias.length();
        // These steps run in this order and nothing is rolled back. If insertCollections throws,
        // the notes are already saved. If insertMedias throws, the collections are already
        // inserted. The series row's refresh time is stamped only when all three succeed.
        insertAvailabilityNotes(availNotes);
        insertCollections(collections);
        insertMedias(medias);
        updateSeriesLastRefresh();
      } catch (JSONException throwable) {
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

    // On failure the error is shown. On success only a tracking event is recorded, because the
    // rows were already written in the background.
    if (apiResponse.isLeft) {
      Log.e(TAG, "Error getting series details: " + apiResponse.left.toString());
      showError(hostActivity, apiResponse.left, true);
    } else {
      // Success

      // Track
      Track.refreshSeriesMediaList(seriesId);
    }
  }

  //
  // helpers
  //

  protected void insertAvailabilityNotes(String avail) {
    ((BleachConfiguration) Configuration.getConfiguration()).brandedSetAvailabilityNotes(avail);
  }

  /**
   * Builds one ContentValues per collection and sends them all in a single bulkInsert after the
   * loop. A collection missing a key throws before any collection is written, and an empty array
   * leads to a bulkInsert of zero rows.
   */
  private void insertCollections(final JSONArray collections) throws JSONException {
    final int numCollections = collections.length();
    final ContentValues[] allValues = new ContentValues[numCollections];

    for (int i = 0; i < numCollections; i++) {
      // Create a new object for every collection we want to insert
      final JSONObject collection = collections.getJSONObject(i);
      final ContentValues values = new ContentValues();
      values.put(CrunchyrollProvider.Collection.ID.getName(), collection.getLong("id"));
      values.put(CrunchyrollProvider.Collection.SERIES_ID.getName(), collection.getLong("series_id"));
      values.put(CrunchyrollProvider.Collection.SERIES_ORDERING.getName(), collection.getInt("ordering"));
      allValues[i] = values;
      progress++;
      publishProgress(progress, max);
    }

    hostActivity.getContentResolver().bulkInsert(CrunchyrollProvider.ContentUri.COLLECTION, allValues);
  }

  /**
   * Follows the same pattern for medias, copying twelve fields per item. Afterwards it records the
   * series' last-updated time in PreferencesStore, which is written only after the medias'
   * bulkInsert has returned.
   */
  private void insertMedias(final JSONArray mediaList) throws JSONException {
    final int numMedia = mediaList.length();
    final ContentValues[] allValues = new ContentValues[numMedia];

    for (int i = 0; i < numMedia; ++i) {
      JSONObject mediaObject = mediaList.getJSONObject(i);

      final ContentValues values = new ContentValues();
      values.put(CrunchyrollProvider.Media.ID.getName(), mediaObject.getLong("id"));
      values.put(CrunchyrollProvider.Media.COLLECTION_ID.getName(), mediaObject.getLong("collection_id"));
      values.put(CrunchyrollProvider.Media.NAME.getName(), mediaObject.getString("name"));
      values.put(CrunchyrollProvider.Media.ORDERING.getName(), mediaObject.getInt("ordering"));
      values.put(CrunchyrollProvider.Media.DESCRIPTION.getName(), mediaObject.getString("description"));
      values.put(CrunchyrollProvider.Media.THUMBNAIL.getName(), mediaObject.getString("thumbnail"));
      values.put(CrunchyrollProvider.Media.HAS_VIDEO.getName(), mediaObject.getBoolean("has_video"));
      values.put(CrunchyrollProvider.Media.ACL_CHECK.getName(), mediaObject.getBoolean("acl_check"));
      values.put(CrunchyrollProvider.Media.TYPE.getName(), mediaObject.getInt("type"));
      values.put(CrunchyrollProvider.Media.PUBLISHER.getName(), mediaObject.getString("publisher"));
      values.put(CrunchyrollProvider.Media.PREMIUM_AVAILABLE_TIME.getName(), mediaObject.getLong("premium_available_time"));
      values.put(CrunchyrollProvider.Media.GENERALLY_AVAILABLE_TIME.getName(), mediaObject.getLong("generally_available_time"));
      allValues[i] = values;
      progress++;
      publishProgress(progress, max);
    }

    hostActivity.getContentResolver().bulkInsert(CrunchyrollProvider.ContentUri.MEDIA, allValues);

    if (numMedia == 0) {
      Log.i(TAG, "No results; lying about last updated time");
      //
      // We lie, so that the series becomes due for a refresh again one minute from now.
      //
      long lieTime = System.currentTimeMillis() + Misc.SERIES_MEDIA_REFRESH_THRESHOLD_NO_RESULTS;
      // The stored time is now plus the no-results delay minus the refresh threshold, so stored
      // time plus threshold falls exactly one delay after now. For example, with a threshold of
      // 3600000 ms and a delay of 60000 ms, the stored time is now minus 3540000 ms.
      long lieThreshold = lieTime - PreferencesStore.getSeriesRefreshThreshold();
      PreferencesStore.setSeriesLastUpdated(seriesId, lieThreshold);
    } else {
      Log.i(TAG, "Setting last updated time");
      // With medias present, the real clock time is stored, so stored time plus threshold is a
      // full threshold away.
      PreferencesStore.setSeriesLastUpdated(seriesId, System.currentTimeMillis());
    }
  }

  /**
   * Writes LAST_REFRESH on this series' row, addressed by appending seriesId to the series content
   * URI with no extra selection. This timestamp is separate from the one kept in PreferencesStore.
   */
  private void updateSeriesLastRefresh() {
    ContentValues values = new ContentValues();
    values.put(CrunchyrollProvider.Series.LAST_REFRESH.getName(), System.currentTimeMillis());
    hostActivity.getContentResolver().update(ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.SERIES, seriesId), values, null, null);
  }
}
