/*
 * Tests the branded app's application object against the StandInServer. It covers the first-launch
 * log with a stored install referrer, the referrer broadcast, the video-view ping broadcast, and
 * the analytics session across two activities. Results are read from the server's recorded calls,
 * from PreferencesStore, and from the log lines Robolectric keeps for the GoogleAnalyticsTracker
 * tag. launch() reruns onCreate on the same application object to act as a new process start.
 */
package com.elbenia.neo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.activity.SettingsActivityLegacy;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.neo.android.util.InstallReferrer;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.branded.activity.BrandedMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class CrunchyrollApplicationTest extends BrandedAppTest {
  /**
   * Five utm parameters. The first-launch test expects them back as a map with the same keys and
   * values, and the receiver test reads the source and campaign from it.
   */
  private static final String REFERRER = "utm_source=shop&utm_medium=banner&utm_term=lanterns&utm_content=a&utm_campaign=spring";

  private final CrunchyrollApplication app = (CrunchyrollApplication) RuntimeEnvironment.getApplication();

  /** Starts the process anew: the statics a new process would lack are cleared first. */
  private void launch() throws Exception {
    // Only the session manager's singleton is reset here, so onCreate does not find the instance
    // the previous launch left behind.
    Field instance = GASessionManager.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    instance.set(null, null);
    app.onCreate();
    runTasks();
  }

  @Test
  public void onlyTheFirstLaunchIsLoggedWithTheStoredReferrer() throws Exception {
    // One launch is already counted before the test calls launch() at all.
    assertEquals(1, PreferencesStore.getLaunchCount());
    PreferencesStore.setInstallReferrer(REFERRER);
    // With the stored count removed, the next onCreate sees a first launch again, now with the
    // referrer set above.
    app.getSharedPreferences(PreferencesStore.GLOBAL_STORE, Context.MODE_PRIVATE).edit().remove("launchCount").commit();
    Map<String, String> campaign = Map.of("utm_source", "shop", "utm_medium", "banner", "utm_term", "lanterns",
        "utm_content", "a", "utm_campaign", "spring");

    // The first launch reports the campaign once. The second launch finds launchCount stored and
    // reports nothing, so the frequency stays 1 while the count reaches 2.
    launch();
    assertEquals(1, Collections.frequency(server.firstLaunches(), campaign));
    launch();
    assertEquals(1, Collections.frequency(server.firstLaunches(), campaign));
    assertEquals(2, PreferencesStore.getLaunchCount());
  }

  @Test
  public void theInstallReferrerBroadcastReachesThePreferences() throws Exception {
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER);
    // The system hands this broadcast to the receivers that the manifest registers for it.
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
    }
    // The receivers found for the broadcast must have parsed the raw referrer string into a source
    // and a campaign name.
    InstallReferrer referrer = PreferencesStore.getInstallReferrer();
    assertEquals("shop", referrer.campaignSource());
    assertEquals("spring", referrer.campaignName());
  }

  @Test
  public void theVideoViewBroadcastIsSentAsAPing() {
    app.sendBroadcast(new Intent("com.elbenia.crunchyroid.intent.action.LOG_VIDEO_VIEW")
        .putExtra("media_id", "21001").putExtra("playhead", "65").putExtra("cbcallcount", "2"));
    // Drains queued background work and the main looper, so the ping has reached the server before
    // its recorded pings are read.
    runTasks();
    List<Map<String, String>> pings = server.pings();
    // Only the most recent ping is compared, and it must carry exactly these three string extras.
    assertEquals(Map.of("media_id", "21001", "playhead", "65", "cbcallcount", "2"), pings.get(pings.size() - 1));
  }

  @Test
  public void theSessionLastsFromTheMainScreenThroughSettingsAndBack() {
    ShadowLog.clear();
    // setup runs the main screen through create, start and resume, so it is in the foreground
    // before the menu click.
    ActivityController<BrandedMainActivity> main = Robolectric.buildActivity(BrandedMainActivity.class).setup();
    shadowOf(main.get()).clickMenuItem(R.id.main_menu_settings);
    ActivityController<SettingsActivityLegacy> settings =
        Robolectric.buildActivity(SettingsActivityLegacy.class, shadowOf(main.get()).getNextStartedActivity());
    // The calls follow Android's order when one activity starts another: the old one pauses, the
    // new one is set up, then the old one stops. Across this hand-over only one start and two page
    // views are logged, so the session is not restarted.
    main.pause();
    settings.setup();
    main.stop();
    List<String> events = trackerLog();
    assertEquals(List.of("start(UA-00000000-1)", "trackPageView(BrandedMainActivity)",
        "trackPageView(SettingsActivityLegacy)"), events);

    // Going back reverses the hand-over. Main logs its page view again, and the tracker's stop and
    // the app_shutdown event appear only once main itself stops.
    settings.pause();
    main.restart().resume();
    settings.stop().destroy();
    main.pause().stop();
    List<String> all = trackerLog();
    assertEquals(List.of("trackPageView(BrandedMainActivity)", "stop()", "trackEvent(lifecycle, app_shutdown, , 0)"),
        all.subList(events.size(), all.size()));
  }

  /**
   * Collects the message text of each log line tagged GoogleAnalyticsTracker, in logged order.
   */
  private static List<String> trackerLog() {
    List<String> events = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
      events.add(item.msg);
    }
    return events;
  }
}
