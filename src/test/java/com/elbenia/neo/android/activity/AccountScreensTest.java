/*
 * Drives the branded app's account screens under Robolectric, and each test starts from a main
 * screen that has been set up. open() clicks a menu item, checks which activity main started, and
 * builds that activity from the same intent. submit() fills the log-in screen and presses one of
 * its buttons. menuShowsLogOut() feeds the finished screen's result back to main and rebuilds its
 * options menu. Outcomes are read from PreferencesStore, CookieJar, the latest alert dialog and
 * the screen's result code.
 */
package com.elbenia.neo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.BrandedAppTest;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.branded.activity.BrandedMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, sign up, log out and the settings, through the screens the main screen's menu opens. */
public class AccountScreensTest extends BrandedAppTest {

  private BrandedMainActivity main;

  @Before
  public void openMainScreen() {
    main = Robolectric.buildActivity(BrandedMainActivity.class).setup().get();
    // Work that the main screen queues while being created is drained, so each test starts from a
    // settled screen.
    runTasks();
  }

  /** Opens the screen behind a menu item of the main screen. */
  private <T extends Activity> T open(int menuItem, Class<T> type) {
    shadowOf(main).clickMenuItem(menuItem);
    Intent started = shadowOf(main).getNextStartedActivity();
    // Fails at once if the menu item starts an activity other than the one the test expects.
    assertEquals(type.getName(), started.getComponent().getClassName());
    // The screen is built from the very intent main started, so it receives the same extras as on
    // a real launch.
    return Robolectric.buildActivity(type, started).setup().get();
  }

  /**
   * Log-in and sign-up share the screen opened from the log-in menu item, and the button id
   * chooses which request is submitted.
   */
  private LoginActivity submit(int button, String login, String password) {
    LoginActivity screen = open(R.id.main_menu_log_in, LoginActivity.class);
    ((EditText) screen.findViewById(R.id.login_field)).setText(login);
    ((EditText) screen.findViewById(R.id.password_field)).setText(password);
    screen.findViewById(button).performClick();
    // The request runs as a queued task, and runTasks returns only after it and the main-thread
    // work it posts are done.
    runTasks();
    return screen;
  }

  /** Hands the screen's result back to the main screen and tells whether its menu shows log out. */
  private boolean menuShowsLogOut(Activity screen) {
    // Delivers the screen's result code to main with no data intent, as if the screen had
    // returned.
    shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    runTasks();
    // A fresh menu is created and prepared each time, so item visibility reflects the state after
    // the result.
    Menu menu = new RoboMenu(main);
    main.onCreateOptionsMenu(menu);
    main.onPrepareOptionsMenu(menu);
    boolean logOut = menu.findItem(R.id.main_menu_log_out).isVisible();
    // Log in and log out are alternatives: exactly one of the two items must be visible.
    assertEquals(!logOut, menu.findItem(R.id.main_menu_log_in).isVisible());
    return logOut;
  }

  private static String errorShown() {
    // Reads the message of the most recent alert dialog. If no dialog was shown,
    // getLatestAlertDialog gives null and this call throws.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void logInWithTheStandInsAccountStoresItsCredentials() {
    // The log-in field accepts the email as well as the user name. This test uses the email,
    // logOutClearsCredentialsAndCookies uses "premium", and both log in as "premium".
    LoginActivity screen = submit(R.id.logInButton, "premium@example.com", "premium-pass");

    assertEquals("premium", PreferencesStore.getCredentials().getUserName());
    // 258 is the result code a successful log-in leaves. Sign-up is checked against the same
    // value.
    assertEquals(258, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());
    assertTrue(menuShowsLogOut(screen));
  }

  @Test
  public void aWrongPasswordShowsTheErrorAndKeepsTheScreen() {
    // A failed log-in also drops credentials stored before.
    PreferencesStore.setCredentials(new UserCredentials.Builder().userName("premium").userToken("old").userMembership(0).build());
    LoginActivity screen = submit(R.id.logInButton, "premium", "not-the-password");

    assertEquals("account or password is invalid", errorShown());
    assertNull(PreferencesStore.getCredentials());
    assertFalse(screen.isFinishing());
  }

  @Test
  public void signUpWithANewEmailLogsIn() {
    LoginActivity screen = submit(R.id.sign_up_button, "newcomer@example.org", "secret-1");

    assertEquals("newcomer", PreferencesStore.getCredentials().getUserName());
    assertEquals(258, shadowOf(screen).getResultCode());
    assertTrue(menuShowsLogOut(screen));
  }

  @Test
  public void signUpWithAnEmptyOrTakenEmailShowsTheError() {
    // An empty email and an already registered email fail with different messages. Neither attempt
    // finishes the screen or stores credentials.
    LoginActivity screen = submit(R.id.sign_up_button, "", "secret-1");
    assertEquals("email is missing", errorShown());
    assertFalse(screen.isFinishing());

    screen = submit(R.id.sign_up_button, "premium@example.com", "secret-1");
    assertEquals("email is invalid", errorShown());
    assertFalse(screen.isFinishing());
    assertNull(PreferencesStore.getCredentials());
  }

  @Test
  public void logOutClearsCredentialsAndCookies() {
    submit(R.id.logInButton, "premium", "premium-pass");
    // Log-in must leave at least one cookie; otherwise the empty store checked after log-out would
    // prove nothing.
    assertFalse(CookieJar.get().getCookieStore().getCookies().isEmpty());

    LogoutActivity screen = open(R.id.main_menu_log_out, LogoutActivity.class);
    screen.findViewById(R.id.log_out_button).performClick();
    runTasks();

    assertNull(PreferencesStore.getCredentials());
    assertTrue(CookieJar.get().getCookieStore().getCookies().isEmpty());
    // Log-out finishes with 259, a different code from log-in's 258.
    assertEquals(259, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());
    assertFalse(menuShowsLogOut(screen));
  }

  /** Clicks the preference at a position of the screen and, if it opens a list, the item at index. */
  private static void choose(SettingsActivityLegacy screen, int position, int index) {
    // Passes no view and id 0, so only the position picks the preference row.
    screen.getListView().performItemClick(null, position, 0);
    // A negative index means the preference changes on the click itself and opens no list, as with
    // position 0 below.
    if (index >= 0) {
      AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(list).clickOnItem(index);
      // The item posts the dialog's dismiss to a window handler that Robolectric's dialogs lack.
      list.dismiss();
    }
    // Lets the main-thread work of the change finish before the next choice or assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void settingsChangedOnTheScreenChangeWhatTheAppReads() {
    SettingsActivityLegacy screen = open(R.id.main_menu_settings, SettingsActivityLegacy.class);
    assertTrue(PreferencesStore.isImageLoadingEnabled());
    // Thresholds are in milliseconds, written here as minutes times 60000.
    assertEquals(10080L * 60000, PreferencesStore.getSeriesListRefreshThreshold());
    assertEquals(4320L * 60000, PreferencesStore.getSeriesRefreshThreshold());

    // Position 0 is switched off, position 1 takes its first list item and position 2 its second.
    // These choices give the three values asserted below.
    choose(screen, 0, -1);
    choose(screen, 1, 0);
    choose(screen, 2, 1);

    assertFalse(PreferencesStore.isImageLoadingEnabled());
    assertEquals(60L * 60000, PreferencesStore.getSeriesListRefreshThreshold());
    assertEquals(1440L * 60000, PreferencesStore.getSeriesRefreshThreshold());
  }
}
