/*
 * Plays ads in VastPlayerActivity against a test server on port 8089 and checks the toasts, the
 * views added to the content frame, and the tracking URLs the server received. Loads run on a
 * PausedExecutorService that replaces the AsyncTask executor, so nothing loads until select calls
 * runAll and then idles the main looper. Playback is driven by hand through the VideoView shadow:
 * set the duration, fire onPrepared, seek past each quartile, then fire completion. Quartile
 * events and pixels arrive off the test thread, so playToEnd and awaitHits wait in bounded sleeps.
 */
package com.elbenia.vastplayer;

import static com.elbenia.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.elbenia.stubs.StandInServer;
import com.elbenia.vastplayer.widget.ClickthroughView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The demo's player screen against the stand-in on port 8089: menu load and start, playback driven
 * through the VideoView shadow, tracking pixels seen by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VastPlayerActivityTest {
  private static final String VAST = "http://localhost:8089/vast/";
  /**
   * LOAD and START are the menu item ids passed to onOptionsItemSelected.
   */
  private static final int LOAD = 0x7f070002;
  private static final int START = 0x7f070003;

  private StandInServer server;
  /**
   * Loads queue here and run only when runAll is called.
   */
  private final PausedExecutorService executor = new PausedExecutorService();
  private VastPlayerActivity activity;
  private Menu menu;

  @Before
  public void setUp() throws Exception {
    // The server must be running before any activity is opened.
    server = StandInServer.start(8089);
    ShadowPausedAsyncTask.overrideExecutor(executor);
  }

  @After
  public void tearDown() {
    // shutdownNow drops any load still queued before the server stops.
    executor.shutdownNow();
    server.stop();
  }

  @Test
  public void loadAndStartPlayTheAdTrackItAndFinish() throws Exception {
    VideoView video = loadAndStart(VAST + "vast2_inline.xml");
    assertEquals("http://localhost:8089/media/ad.mp4", shadowOf(video).getVideoURIString());
    // The video is prepared twice, as a VideoView does when its surface comes back.
    shadowOf(video).getOnPreparedListener().onPrepared(null);
    playToEnd(video);
    awaitHits("inline2", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
    // frequency shows the start pixel went out once, even though onPrepared fired twice.
    assertEquals(1, Collections.frequency(server.hits(), "/track/start?ad=inline2"));
    assertEquals("Completed: 1 shown, 0 errored", ShadowToast.getTextOfLatestToast());
    // After the only ad completes, the activity finishes itself.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void vast2WrapperIsFollowedIntoTheSameAd() throws Exception {
    playWrappedAd("vast2_wrapper.xml", "wrapper2", "inline2");
  }

  @Test
  public void vast1WrapperIsFollowedIntoTheSameAd() throws Exception {
    playWrappedAd("vast1_wrapper.xml", "wrapper1", "inline1");
  }

  /** One ad plays the downstream document's media and pings the pixels of both documents. */
  private void playWrappedAd(String wrapper, String wrapperAd, String inlineAd) throws Exception {
    VideoView video = loadAndStart(VAST + wrapper);
    assertEquals("http://localhost:8089/media/ad.mp4", shadowOf(video).getVideoURIString());
    playToEnd(video);
    // Both the wrapper's pixels and the inline document's pixels are expected for the one ad.
    awaitHits(wrapperAd, "impression", "start", "complete");
    awaitHits(inlineAd, "impression", "start", "complete");
    assertEquals("Completed: 1 shown, 0 errored", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void urlWithNoServerToastsTheError() {
    // The load is expected to fail because nothing answers on port 1.
    open("http://localhost:1/vast.xml");
    select(LOAD);
    assertEquals("Could not play the ad", ShadowToast.getTextOfLatestToast());
    // Start after the failed load has no ad to play.
    select(START);
    // With no playlist, START adds no VideoView and the screen stays open.
    assertNull(find(content(), VideoView.class));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void loadingAgainStopsThePlayingAdAndTheNewPlaylistPlays() throws Exception {
    VideoView first = loadAndStart(VAST + "vast2_inline.xml");
    shadowOf(first).getOnPreparedListener().onPrepared(null);
    // Loading again while the first ad plays replaces its playlist.
    select(LOAD);
    assertEquals("VAST loaded", ShadowToast.getTextOfLatestToast());
    // The first ad's last callback arrives after the new load.
    shadowOf(first).getOnCompletionListener().onCompletion(null);
    shadowOf(Looper.getMainLooper()).idle();
    // The late completion from the replaced ad must not finish the activity.
    assertFalse(activity.isFinishing());

    select(START);
    playToEnd(find(content(), VideoView.class));
    // The count shows only the ad from the new playlist.
    assertEquals("Completed: 1 shown, 0 errored", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void clickOnPlayingAdTracksItAndShowsTheClickThroughUntilClosed() throws Exception {
    VideoView video = loadAndStart(VAST + "vast2_inline.xml");
    shadowOf(video).getOnPreparedListener().onPrepared(null);
    // Clicking the player sends the click pixel and opens the click-through overlay.
    find(content(), LinearAdVideoPlayer.class).performClick();
    awaitHits("inline2", "click");

    ClickthroughView clickthrough = find(content(), ClickthroughView.class);
    assertNotNull(clickthrough);
    assertEquals("http://localhost:8089/click.html",
        shadowOf(find(clickthrough, WebView.class)).getLastLoadedUrl());
    Button close = find(clickthrough, Button.class);
    assertEquals("Close ad", close.getText().toString());
    assertFalse(activity.isFinishing());
    // Closing the overlay ends the ad, counts it as shown and finishes the activity.
    close.performClick();
    assertEquals("Completed: 1 shown, 0 errored", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  private void open(String vastUrl) {
    Intent intent = new Intent().putExtra(VastPlayerActivity.EXTRA_VAST_URL, vastUrl);
    activity = Robolectric.buildActivity(VastPlayerActivity.class, intent).setup().get();
    // The activity inflates its options into this menu, and select later finds items in it by id.
    menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
  }

  /** Selects an item of the menu the activity inflated, then runs any load to its end. */
  private void select(int itemId) {
    assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
    // runAll runs the queued loads on this thread, then idling delivers their results and toasts.
    executor.runAll();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private VideoView loadAndStart(String vastUrl) {
    open(vastUrl);
    select(LOAD);
    assertEquals("VAST loaded", ShadowToast.getTextOfLatestToast());
    select(START);
    // find gives null when no VideoView is present, which is what urlWithNoServerToastsTheError
    // checks.
    return find(content(), VideoView.class);
  }

  /**
   * Prepares the video, then moves it past each quartile and waits (bounded) for the player's
   * polling thread to post the event to the main looper.
   */
  private void playToEnd(VideoView video) throws InterruptedException {
    ShadowVideoView shadow = shadowOf(video);
    // With a duration of 4000, the positions 1100, 2100 and 3100 each lie just past the quartile
    // points 1000, 2000 and 3000.
    shadow.setDuration(4000);
    shadow.getOnPreparedListener().onPrepared(null);
    for (int position : new int[] {1100, 2100, 3100}) {
      video.seekTo(position);
      // Sleeps in 50 ms steps, up to 100 times, while the main looper is idle, then runs whatever
      // the polling thread posted.
      for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
        Thread.sleep(50);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Firing completion ends the ad, which triggers the complete pixel.
    shadow.getOnCompletionListener().onCompletion(null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits (bounded) until the stand-in has seen each event's pixel for the ad. */
  private void awaitHits(String ad, String... events) throws InterruptedException {
    List<String> expected = new ArrayList<String>();
    for (String event : events) {
      expected.add("/track/" + event + "?ad=" + ad);
    }
    // Waits up to about 5 seconds, since pixels are sent off the test thread.
    for (int i = 0; i < 100 && !server.hits().containsAll(expected); i++) {
      Thread.sleep(50);
    }
    // On failure, the message lists the expected hits next to the hits actually seen.
    assertTrue(expected + " in " + server.hits(), server.hits().containsAll(expected));
  }

  private ViewGroup content() {
    // android.R.id.content is the frame that holds the activity's views.
    return (ViewGroup) activity.findViewById(android.R.id.content);
  }
}
