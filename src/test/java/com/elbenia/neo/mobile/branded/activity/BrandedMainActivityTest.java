/*
 * Launches the branded main activity against the test server and checks the series screen: the
 * notes header, the episode rows with the premium star, the thumbnails, when the series is fetched
 * again, and where a tapped episode leads. launch builds the activity, runs its pending tasks, and
 * has the list shadow create its rows so that rows can be read by position. pick clicks a row,
 * runs the tasks that click starts, and returns the next intent the activity started. Server calls
 * are counted per endpoint, so tests compare counts taken before and after an action.
 */
package com.elbenia.neo.mobile.branded.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.BrandedAppTest;
import com.elbenia.neo.android.ID;
import com.elbenia.neo.android.activity.LoginActivity;
import com.elbenia.neo.android.activity.VideoActivity;
import com.elbenia.neo.android.video.VideoMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class BrandedMainActivityTest extends BrandedAppTest {

  private static ListView launch() {
    BrandedMainActivity activity = Robolectric.buildActivity(BrandedMainActivity.class).setup().get();
    runTasks();
    ListView list = (ListView) activity.findViewById(R.id.series_detail_episodes);
    // Without populateItems the list has no child views, and row() would find nothing.
    shadowOf(list).populateItems();
    return list;
  }

  /**
   * Position 0 is the notes header, so episodes start at position 1.
   */
  private static View row(ListView list, int position, int id) {
    return list.getChildAt(position).findViewById(id);
  }

  private static Intent pick(ListView list, int position) {
    shadowOf(list).performItemClick(position);
    runTasks();
    // The list's context is the activity, cast here to reach its shadow.
    return shadowOf((BrandedMainActivity) list.getContext()).getNextStartedActivity();
  }

  @Test
  public void launchShowsTheNotesAndTheEpisodesWithThePremiumStar() {
    ListView list = launch();
    TextView notes = (TextView) ((BrandedMainActivity) list.getContext()).findViewById(R.id.series_availability_header_description);
    assertEquals("New episodes every Friday. Premium members watch a week early.", notes.getText().toString());
    assertEquals(4, list.getCount()); // the notes, then the three episodes in order
    assertEquals("The First Light", ((TextView) row(list, 1, R.id.episode_list_item_name)).getText().toString());
    assertEquals("The Festival Below", ((TextView) row(list, 3, R.id.episode_list_item_name)).getText().toString());
    assertEquals(View.GONE, row(list, 1, R.id.episode_list_item_star).getVisibility());
    // Only the third episode, 21003, shows the star, and the free first episode does not.
    assertEquals(View.VISIBLE, row(list, 3, R.id.episode_list_item_star).getVisibility());
  }

  private static int shownHeight(ImageView view) {
    // The cast assumes the drawable shown is a BitmapDrawable.
    return ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
  }

  @Test
  public void aThumbnailShowsTheServedPictureAndStays() throws Exception {
    ImageView thumbnail = (ImageView) row(launch(), 1, R.id.episode_list_item_thumbnail);
    // Polls up to 100 times, each time calling runFor(100), until the shown bitmap is 32 high.
    for (int i = 0; i < 100 && shownHeight(thumbnail) != 32; i++) {
      runFor(100);
    }
    runFor(500); // the other rows' pictures arrive and ask for their redraws
    Drawable shown = thumbnail.getDrawable();
    assertEquals(32, shownHeight(thumbnail)); // the stand-in's 32 x 32 picture, not the 32 x 18 placeholder
    runFor(1000);
    // assertSame shows that later redraws keep the same drawable rather than replacing it.
    assertSame(shown, thumbnail.getDrawable());
  }

  @Test
  public void theSeriesIsFetchedAgainOnlyPastTheThresholdOrOnRefresh() {
    // The first launch fetches the series. The second launch, still within the threshold, uses
    // what is stored, so the count rises by exactly one.
    int before = server.calls("series_details");
    launch();
    ListView again = launch();
    assertEquals(before + 1, server.calls("series_details"));
    assertEquals(4, again.getCount());

    // Refresh fetches again whatever the threshold, which brings the count to before + 2.
    shadowOf((BrandedMainActivity) again.getContext()).clickMenuItem(R.id.main_menu_refresh);
    runTasks();
    assertEquals(before + 2, server.calls("series_details"));
  }

  @Test
  public void aFreeEpisodeOpensTheVideoScreen() {
    Intent video = pick(launch(), 1);
    assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
    // The metadata travels as a serializable extra on the video intent.
    VideoMetadata metadata = (VideoMetadata) video.getSerializableExtra(VideoActivity.EXTRA_VIDEO_METADATA);
    assertTrue(metadata.isValid());
    assertEquals(21001L, (long) metadata.getMediaId());
  }

  @Test
  public void aPremiumOnlyEpisodeOpensTheUpsellPageUnlessThePremiumAccountIsLoggedIn() {
    ListView list = launch();
    // With no session, the premium-only row opens a view intent for the upsell page, with empty
    // campaign fields.
    Intent upsell = pick(list, 3);
    assertEquals(Intent.ACTION_VIEW, upsell.getAction());
    assertEquals("https://www.elbenia.com/freetrial?app_id=com.elbenia.android.bleach&media_id=21003"
        + "&campaign_source=&campaign_medium=&campaign_term=&campaign_content=&campaign_name=", upsell.getDataString());

    ShadowActivity main = shadowOf((BrandedMainActivity) list.getContext());
    main.clickMenuItem(R.id.main_menu_log_in);
    // The same intent is used to build the login activity and to deliver its result back.
    Intent logIn = main.getNextStartedActivityForResult().intent;
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, logIn).setup().get();
    ((EditText) login.findViewById(R.id.login_field)).setText("premium");
    ((EditText) login.findViewById(R.id.password_field)).setText("premium-pass");
    login.findViewById(R.id.logInButton).performClick();
    runTasks();
    // Delivers the success result code to the main activity, as would happen when the login screen
    // returns.
    main.receiveResult(logIn, ID.result_logged_in_success, null);

    // After the login, the same row opens the video screen.
    Intent video = pick(list, 3);
    assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());

    // Counted after the login, so only the next launch's token login is measured.
    int reauths = server.calls("token_login");
    launch(); // with stored credentials, the start logs in again once
    assertEquals(reauths + 1, server.calls("token_login"));
  }
}
