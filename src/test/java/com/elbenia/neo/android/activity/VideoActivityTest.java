/*
 * Opens VideoActivity with metadata for media 42, whose video URL points at the StandInServer, and
 * chooses the preroll settings per test. Each test compares the screen's events with an expected
 * order. events() rebuilds that order from Robolectric's log: every VastPlayer load line becomes
 * "vast load", and tracker events in the video and ads_ categories are kept word for word. find()
 * searches under the content view, so a null result means that player is not on screen.
 */
package com.elbenia.neo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.elbenia.Views;
import com.elbenia.neo.android.BrandedAppTest;
import com.elbenia.neo.android.ID;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.video.AdOption.PrerollSettings;
import com.elbenia.neo.android.video.VideoMetadata;
import com.elbenia.vastplayer.VastPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** The video screen: prerolls through AdVideoDirector, then the main video in VideoPlayer. */
public class VideoActivityTest extends BrandedAppTest {
  /**
   * The play event carries media id 42, which open() puts into the metadata.
   */
  private static final String PLAY = "trackEvent(video, play, 42, 0)";
  private static final String YUME = "trackEvent(ads_yume_fill, yume_ad_absent, , 0)";
  private static final String VAST = "vast load";

  @Test
  public void noPrerollsPrepareTheMainVideoAtOnce() {
    Activity activity = open(PrerollSettings.NONE).get();
    // With no prerolls, the main video's URI is set during setup and play is tracked before any
    // task runs.
    assertEquals(url(), shadowOf(find(activity, VideoView.class)).getVideoURIString());
    assertEquals(Arrays.asList(PLAY), events());
  }

  @Test
  public void defaultPrerollsTryTheFirstSlotInOrderThenTheSecondThenPlay() {
    Activity activity = open(PrerollSettings.DEFAULT).get();
    // Setup alone logs the first slot's yume event and starts a VAST load. The VastPlayer is on
    // screen and the main video has no URI yet.
    assertEquals(Arrays.asList(YUME, VAST), events());
    assertNotNull(find(activity, VastPlayer.class));
    assertNull(shadowOf(find(activity, VideoView.class)).getVideoURIString());

    // Both VAST loads fail (no outside network); AdMob says no ad between the two slots.
    runTasks();
    assertEquals(Arrays.asList(YUME, VAST, VAST, YUME, PLAY), events());
    // Once every ad attempt has ended, the VastPlayer is removed and the main video's URI is set.
    assertNull(find(activity, VastPlayer.class));
    assertEquals(url(), shadowOf(find(activity, VideoView.class)).getVideoURIString());
  }

  @Test
  public void completionFinishesAndAnErrorFinishesWithVideoError() {
    Activity done = open(PrerollSettings.NONE).get();
    // Calls the completion listener the activity registered on the VideoView directly, as playback
    // would at the end.
    shadowOf(find(done, VideoView.class)).getOnCompletionListener().onCompletion(null);
    assertTrue(done.isFinishing());

    Activity failed = open(PrerollSettings.NONE).get();
    // An error finishes the screen with ID.result_video_error as its result code, whereas
    // completion only finishes it.
    shadowOf(find(failed, VideoView.class)).getOnErrorListener().onError(null, 1, 0);
    assertTrue(failed.isFinishing());
    assertEquals(ID.result_video_error, shadowOf(failed).getResultCode());
  }

  @Test
  public void restoredScreenKeepsPositionAndSkipsThePlayedPrerolls() {
    // Running all tasks first ends the prerolls, so the main video is on screen before its
    // position is moved.
    ActivityController<VideoActivity> controller = open(PrerollSettings.DEFAULT);
    runTasks();
    VideoView before = find(controller.get(), VideoView.class);
    shadowOf(before).getOnPreparedListener().onPrepared(null);
    before.seekTo(5000);

    // recreate destroys the activity and builds it again from saved state. The new screen goes
    // straight to the main video, logging one more play and no new ad events.
    controller.recreate();
    VideoView after = find(controller.get(), VideoView.class);
    assertEquals(url(), shadowOf(after).getVideoURIString());
    assertNull(find(controller.get(), VastPlayer.class));
    assertEquals(Arrays.asList(YUME, VAST, VAST, YUME, PLAY, PLAY), events());
    shadowOf(after).getOnPreparedListener().onPrepared(null);
    // The 5000 ms position saved before recreation is restored once the new VideoView is prepared.
    assertEquals(5000, after.getCurrentPosition());
  }

  @Test
  public void restoredAfterTheFirstSlotTheSecondSlotsAdStillLoads() {
    ActivityController<VideoActivity> controller = open(PrerollSettings.DEFAULT);
    // The first slot's VAST load fails; AdMob has no ad, so the second slot's VAST load starts.
    executor.runNext();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(YUME, VAST, VAST), events());

    // Recreating while the second slot is pending starts its VAST load again, rather than skipping
    // to the main video.
    controller.recreate();
    assertEquals(Arrays.asList(YUME, VAST, VAST, VAST), events());
    assertNotNull(find(controller.get(), VastPlayer.class));
    assertNull(shadowOf(find(controller.get(), VideoView.class)).getVideoURIString());
  }

  private static String url() {
    return server.url() + "/media/ad.mp4";
  }

  private ActivityController<VideoActivity> open(PrerollSettings settings) {
    VideoMetadata metadata = new VideoMetadata(42L, MediaType.ANIME);
    metadata.setVideo(7L, url());
    metadata.setHash("h", "1");
    metadata.setPrerollSettings(settings);
    Intent intent = new Intent().putExtra(VideoActivity.EXTRA_VIDEO_METADATA, metadata);
    // setup runs the whole lifecycle through resume, so the events logged are those of a freshly
    // shown screen.
    return Robolectric.buildActivity(VideoActivity.class, intent).setup();
  }

  /** The screen's video and ad events in order; a VAST load as VAST. */
  private static List<String> events() {
    List<String> events = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // The tag is compared with Class.toString, which is "class " followed by the full name, so
      // it must match that exact string.
      if (item.tag.equals(VastPlayer.class.toString()) && item.msg.startsWith("load(")) {
        events.add(VAST);
      } else if (item.msg.startsWith("trackEvent(video,") || item.msg.startsWith("trackEvent(ads_")) {
        events.add(item.msg);
      }
    }
    return events;
  }

  private static <T extends View> T find(Activity activity, Class<T> type) {
    return Views.find(activity.findViewById(android.R.id.content), type);
  }
}
