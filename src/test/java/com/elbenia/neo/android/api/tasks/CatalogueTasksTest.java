/*
 * Runs each catalogue task to its end through the shared run helper against the test server, then
 * reads what it stored back through the activity's content resolver. The series tasks fill the
 * category, series, collection and media tables. The ACL test depends on the media rows that
 * GetSeriesDetailsTask writes first. The ping test checks that the server records each parameter
 * map exactly as sent, and that the last playhead comes back as the suggested seek point. Inside a
 * test the steps must keep their order, because a login changes what later video requests return.
 */
package com.elbenia.neo.android.api.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.CrunchyrollProvider.Collection;
import com.elbenia.neo.android.CrunchyrollProvider.Media;
import com.elbenia.neo.android.CrunchyrollProvider.Series;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.util.InstallReferrer;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.android.video.VideoMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Series lists and details stored through the provider, video with ACL, pings and first launches. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTasksTest extends StandInTestSupport {

  /**
   * Projects one column and collects its values as strings in cursor order. The order argument is
   * the sort clause, so null keeps the provider's own order. The cursor is closed by
   * try-with-resources, and a query that matches no rows gives an empty list.
   */
  private static List<String> column(BaseCrunchyrollActivity activity, Uri uri, String column, String order) {
    List<String> values = new ArrayList<>();
    try (Cursor c = activity.getContentResolver().query(uri, new String[] {column}, null, null, order)) {
      while (c.moveToNext()) values.add(c.getString(0));
    }
    return values;
  }

  /**
   * Inserts an anime category with the given tag and LAST_UPDATED set to 0, and returns the id
   * parsed from the URI of the new row.
   */
  private static long insertCategory(BaseCrunchyrollActivity activity, String tag) {
    ContentValues category = new ContentValues();
    category.put(CrunchyrollProvider.Category.TYPE.getName(), MediaType.ANIME.getDbValue());
    category.put(CrunchyrollProvider.Category.CATEGORY_TYPE.getName(), 0);
    category.put(CrunchyrollProvider.Category.ORDERING.getName(), 1);
    category.put(CrunchyrollProvider.Category.TAG.getName(), tag);
    category.put(CrunchyrollProvider.Category.LABEL.getName(), "Featured");
    category.put(CrunchyrollProvider.Category.LAST_UPDATED.getName(), 0);
    return ContentUris.parseId(activity.getContentResolver().insert(CrunchyrollProvider.ContentUri.CATEGORY, category));
  }

  @Test
  public void seriesInCategoryAreStoredUnderTheCategory() throws Exception {
    BaseCrunchyrollActivity activity = activity();
    long featured = insertCategory(activity, "featured");
    // The task fetches the anime series for this category id and stores them linked to that id.
    run(new GetSeriesInCategoryTask(activity, MediaType.ANIME, featured));

    // Builds CATEGORY/<id>/series. The projection names the id column with a series. table prefix.
    Uri inCategory = CrunchyrollProvider.ContentUri.CATEGORY.buildUpon()
        .appendPath(Long.toString(featured)).appendPath("series").build();
    // The featured drama and the anime of another tag are left out.
    assertEquals(List.of("1001"), column(activity, inCategory, "series." + Series.ID.getName(), null));
    Uri series = ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.SERIES, 1001);
    assertEquals(List.of("Moonlit Lanterns"), column(activity, series, Series.NAME.getName(), null));
    assertEquals(List.of("1"), column(activity, series, Series.MEDIA_TYPE.getName(), null));
    // Image paths come back as absolute URLs built on the server's base URL.
    assertEquals(List.of(server.url() + "/images/series-1001-portrait.png"), column(activity, series, Series.PORTRAIT.getName(), null));
    // A positive value shows the task recorded a refresh time for this category id.
    assertTrue(PreferencesStore.getCategoryLastUpdated(featured) > 0);
  }

  @Test
  public void seriesDetailsStoreCollectionsAndMedia() throws Exception {
    BaseCrunchyrollActivity activity = activity();
    run(new GetSeriesDetailsTask(activity, 1001));

    Uri collections = CrunchyrollProvider.ContentUri.COLLECTION;
    // Sorting by ID makes the expected order independent of insertion order.
    assertEquals(List.of("11001", "11002"), column(activity, collections, Collection.ID.getName(), Collection.ID.getName()));
    assertEquals(List.of("1001", "1001"), column(activity, collections, Collection.SERIES_ID.getName(), null));
    Uri media = CrunchyrollProvider.ContentUri.MEDIA;
    String byId = Media.ID.getName();
    assertEquals(List.of("21001", "21002", "21003"), column(activity, media, byId, byId));
    // Each media query sorts by Media.ID, so the lists line up by position: 21001 and 21002 belong
    // to collection 11001, and 21003 belongs to 11002.
    assertEquals(List.of("11001", "11001", "11002"), column(activity, media, Media.COLLECTION_ID.getName(), byId));
    assertEquals(List.of("The First Light", "Paper and Flame", "The Festival Below"), column(activity, media, Media.NAME.getName(), byId));
    // Without a session only the generally available episodes pass the ACL.
    assertEquals(List.of("1", "1", "0"), column(activity, media, Media.ACL_CHECK.getName(), byId));
    // Index 2 is media 21003, the row whose ACL flag is 0, and its available time is read back as
    // stored.
    assertEquals("4102444800", column(activity, media, Media.GENERALLY_AVAILABLE_TIME.getName(), byId).get(2));
    assertEquals(server.url() + "/images/media-21001.png", column(activity, media, Media.THUMBNAIL.getName(), byId).get(0));
    assertTrue(PreferencesStore.getSeriesLastUpdated(1001) > 0);

    // The episode list's view of the series: each media row with its own _id and its collection's.
    Uri bySeries = ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.MEDIA_VIEW_BY_SERIES, 1001);
    try (Cursor c = activity.getContentResolver().query(bySeries, null, null, null, null)) {
      // The view must list 21003 last, and it exposes the collection's _id under the alias
      // collection__id.
      assertTrue(c.moveToLast());
      assertEquals(21003, c.getLong(c.getColumnIndexOrThrow(Media.ID.getName())));
      assertEquals(11002, c.getLong(c.getColumnIndexOrThrow("collection__id")));
    }
  }

  @Test
  public void videoWithAclForFreePremiumOnlyAndUnknownMedia() throws Exception {
    BaseCrunchyrollActivity activity = activity();
    // Series details are stored first, so the rows for 21001 and 21003 exist for their ACL flags
    // to be read and updated.
    run(new GetSeriesDetailsTask(activity, 1001));
    Uri premiumOnlyRow = ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.MEDIA, 21003);

    VideoMetadata free = run(new GetVideoWithAclTask(activity, 21001, MediaType.ANIME));
    assertTrue(free.isValid());
    assertEquals(server.url() + "/media/21001.mp4", free.getVideoUrl());
    // The hash must be exactly 40 lowercase hex characters.
    assertTrue(free.getHash().matches("[0-9a-f]{40}"));
    assertNull(free.getSuggestedSeekPoint());

    VideoMetadata premiumOnly = run(new GetVideoWithAclTask(activity, 21003, MediaType.ANIME));
    assertFalse(premiumOnly.isValid());
    assertNull(premiumOnly.getVideoUrl());
    // A refused request leaves the stored flag at 0 for that row.
    assertEquals(List.of("0"), column(activity, premiumOnlyRow, Media.ACL_CHECK.getName(), null));

    VideoMetadata unknown = run(new GetVideoWithAclTask(activity, 99999, MediaType.ANIME));
    // For an id the server rejects, the task returns metadata holding only the id and type,
    // compared by equals.
    assertEquals(new VideoMetadata(99999L, MediaType.ANIME), unknown);

    // The premium account gets the premium-only episode, and its row's ACL flag turns on.
    run(new LoginTask(activity(), "premium", "premium-pass"));
    VideoMetadata premium = run(new GetVideoWithAclTask(activity, 21003, MediaType.ANIME));
    assertTrue(premium.isValid());
    assertEquals(List.of("1"), column(activity, premiumOnlyRow, Media.ACL_CHECK.getName(), null));
  }

  @Test
  public void pingsArriveWithTheirParametersAndFeedTheSeekPoint() throws Exception {
    BaseCrunchyrollActivity activity = activity();
    // This first request supplies the encode id, hash and hash time that each ping must carry.
    VideoMetadata video = run(new GetVideoWithAclTask(activity, 21002, MediaType.ANIME));
    // Only pings recorded after this count are compared, so earlier traffic on the server does not
    // matter.
    int before = server.pings().size();
    List<Map<String, String>> sent = new ArrayList<>();
    for (int playhead : new int[] {30, 90}) {
      Map<String, String> ping = new LinkedHashMap<>();
      ping.put("media_id", "21002");
      ping.put("media_type", video.getMediaType().toString());
      ping.put("video_encode_id", video.getVideoEncodeId().toString());
      ping.put("h", video.getHash());
      ping.put("ht", video.getHashTime());
      // cbcallcount runs 1, then 2, across the two pings.
      ping.put("cbcallcount", Integer.toString(sent.size() + 1));
      ping.put("cbelapsed", "30");
      ping.put("playhead", Integer.toString(playhead));
      sent.add(ping);
      run(new PingVideoViewTask(activity.getHTTPHelper(), ping));
    }
    // Map equality ignores key order, so only the keys and values sent must match.
    assertEquals(sent, server.pings().subList(before, server.pings().size()));

    VideoMetadata again = run(new GetVideoWithAclTask(activity, 21002, MediaType.ANIME));
    // The last playhead, 90, comes back as 90000, a factor of 1000.
    assertEquals(Integer.valueOf(90000), again.getSuggestedSeekPoint());
  }

  @Test
  public void firstLaunchLogCarriesTheCampaign() throws Exception {
    // The referrer string is split into its five utm fields.
    InstallReferrer referrer = new InstallReferrer("utm_source=shop&utm_medium=banner&utm_term=lanterns&utm_content=c1&utm_campaign=spring");
    run(new LogFirstLaunchTask(activity().getHTTPHelper(), referrer));
    Map<String, String> expected = new LinkedHashMap<>();
    expected.put("utm_source", "shop");
    expected.put("utm_medium", "banner");
    expected.put("utm_term", "lanterns");
    expected.put("utm_content", "c1");
    expected.put("utm_campaign", "spring");
    // contains is used, so other logged first launches do not affect the check.
    assertTrue(server.firstLaunches().contains(expected));
  }
}
