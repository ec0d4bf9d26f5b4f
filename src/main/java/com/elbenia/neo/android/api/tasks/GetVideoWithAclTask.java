/*
 * Fetches stream details for one media item and returns them as a VideoMetadata, without any
 * dialog. The metadata object is created in onPreExecute and filled in only when the response's
 * acl_check is true; on a request error it is returned unfilled. Once a response has arrived, the
 * media row's ACL_CHECK column is updated with the flag whether or not parsing succeeded.
 * onPostExecute then records tracking, with an extra event when the metadata is not valid.
 */
package com.elbenia.neo.android.api.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.util.Log;

import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.video.VideoMetadata;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoWithAclTask extends BaseCrApiTask<Void, Void, VideoMetadata> {
  private static final String TAG = GetVideoWithAclTask.class.getCanonicalName();

  protected final BaseCrunchyrollActivity hostActivity;
  protected long mediaId;
  protected MediaType type;
  /**
   * Created in onPreExecute with only the media id and type, so every path out of doInBackground
   * returns a non-null object.
   */
  private VideoMetadata metadata;

  public GetVideoWithAclTask(BaseCrunchyrollActivity hostActivity, long mediaId, MediaType type) {
    super(hostActivity.getHTTPHelper());
    this.hostActivity = hostActivity;
    this.mediaId = mediaId;
    this.type = type;
  }

  @Override
  protected void onPreExecute() {
    metadata = new VideoMetadata(mediaId, type);
  }

  @Override
  protected VideoMetadata doInBackground(Void... drop) {

    getVideoWithAcl(mediaId);

    Either<ErrorResult, JSONObject> result = dispatch();

    // Returns before the try block, so on a request error the media row's ACL_CHECK column is left
    // unchanged.
    if (result.isLeft) {
      Log.e(TAG, "Error getting video with ACL: " + result.left.toString());
      return metadata;
    }

    boolean aclCheck = false;
    try {
      JSONObject data = result.right.getJSONObject("data");
      // A missing acl_check key counts as false.
      aclCheck = data.has("acl_check") && data.getBoolean("acl_check");

      /**
       * Depending upon the value of acl_check, fill out the rest of the retrieved values set.
       */

      if (aclCheck) {
        long streamId = data.getLong("video_encode_id");
        String streamUrl = data.getString("video_url");
        String streamHash = data.getString("h");
        String streamHashTime = data.getString("ht");
        // seek_point arrives in seconds and is kept in milliseconds, so 90 becomes 90000. A JSON
        // null or a missing key gives null, since isNull is true in both cases.
        Integer streamSeekMillis = data.isNull("seek_point") ? null : data.getInt("seek_point") * 1000;

        metadata.setVideo(streamId, streamUrl);
        metadata.setHash(streamHash, streamHashTime);
        metadata.setSuggestedSeekPoint(streamSeekMillis);
      }
    } catch (JSONException throwable) {
      // JSON errors are only logged. The metadata keeps whatever fields were set before the
      // failure and is still returned.
      Log.e(TAG, throwable.getMessage(), throwable);
    } finally {
      /**
       * Finally, update the media record with the boolean value of acl_check.
       */

      ContentValues values = new ContentValues();
      // aclCheck is false if the exception came before the flag was read, and true if it came
      // later, while reading the stream fields.
      values.put(CrunchyrollProvider.Media.ACL_CHECK.getName(), aclCheck);

      hostActivity.getContentResolver().update(ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.MEDIA, mediaId), values, null, null);
    }

    return metadata;
  }

  @Override
  protected void onPostExecute(final VideoMetadata metadata) {
    super.onPostExecute(metadata);
    Track.videoRequestUrl(mediaId);
    if (!metadata.isValid()) {
      Track.videoMetadataInvalid(mediaId);
    }
  }
}
