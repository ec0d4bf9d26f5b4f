/*
 * Runs LoginTask, ReauthTask, LogoutTask and GetAuthTokenTask against the StandInServer through
 * helpers from StandInTestSupport, giving each task its own activity where the test needs one.
 * Results are checked in PreferencesStore and in the session_id cookie in CookieJar's store,
 * together with its copy in the cookies preferences. The activity's result code and finishing
 * state and the server's call counts are checked too. authToken() reads a task's result through
 * its completion listener, which stores it for reading after run returns.
 */
package com.elbenia.neo.android.api.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.AuthToken;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.PreferencesStore;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login, token login, logout and the auth token, through the tasks against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest extends StandInTestSupport {

  /**
   * What a successful log-in or token log-in for the premium account should store. assertEquals
   * compares it with the stored credentials through UserCredentials' equals.
   */
  private static final UserCredentials PREMIUM = new UserCredentials.Builder()
      .userName("premium").userToken("tok-premium-0501").userMembership(UserCredentials.PREMIUM_MEMBERSHIP_ANIME).build();

  /**
   * Returns the value of the first cookie named session_id, or null when the store holds none.
   */
  private static String sessionCookie() {
    for (Cookie cookie : CookieJar.get().getCookieStore().getCookies()) {
      if (cookie.getName().equals("session_id")) return cookie.getValue();
    }
    return null;
  }

  private static AuthToken authToken(BaseCrunchyrollActivity activity) throws Exception {
    // A lambda can only write through an effectively final holder, so the token leaves it through
    // an AtomicReference. The reference stays null if the listener never fires.
    final AtomicReference<AuthToken> delivered = new AtomicReference<>();
    GetAuthTokenTask task = new GetAuthTokenTask(activity);
    task.setOnCompleteListener((t, token) -> delivered.set(token));
    run(task);
    return delivered.get();
  }

  @Test
  public void loginWithTheRightPasswordStoresCredentialsAndPersistsTheSessionCookie() throws Exception {
    BaseCrunchyrollActivity activity = activity();
    run(new LoginTask(activity, "premium@example.com", "premium-pass"));

    assertEquals(PREMIUM, PreferencesStore.getCredentials());
    assertEquals(258, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
    // A finished log-in must also have dismissed its progress dialog.
    assertNull(activity.getProgressDialog());
    String session = sessionCookie();
    assertNotNull(session);
    // The session cookie is also written to the cookies preferences under its name, with the same
    // value as in the in-memory store.
    SharedPreferences persisted = activity.getSharedPreferences("com.elbenia.neo.cookies", Context.MODE_PRIVATE);
    assertEquals(session, persisted.getString("session_id", null));
  }

  @Test
  public void tokenLoginRenewsStoredCredentialsOrClearsThemWhenRefused() throws Exception {
    // Stored with a stale membership: the server's answer replaces it.
    PreferencesStore.setCredentials(new UserCredentials.Builder()
        .userName("premium").userToken("tok-premium-0501").userMembership(0).build());
    // Token log-in sends the stored name and token, and the server's answer replaces the stale
    // membership 0 with the premium one.
    run(new ReauthTask(activity()));
    assertEquals(PREMIUM, PreferencesStore.getCredentials());
    assertNotNull(sessionCookie());

    PreferencesStore.setCredentials(new UserCredentials.Builder()
        .userName("premium").userToken("tok-forged").userMembership(2).build());
    // The count taken before the call lets the test prove that exactly one request was sent for
    // the forged token and none afterwards.
    int before = server.calls("token_login");
    run(new ReauthTask(activity()));
    assertEquals(before + 1, server.calls("token_login"));
    assertNull(PreferencesStore.getCredentials());
    // A background load reports in a toast, not a dialog.
    assertEquals("user_name or token is invalid", ShadowToast.getTextOfLatestToast());

    // Without stored credentials nothing is sent.
    run(new ReauthTask(activity()));
    assertEquals(before + 1, server.calls("token_login"));
  }

  @Test
  public void logoutClearsCredentialsAndCookiesAndEndsTheServerSession() throws Exception {
    run(new LoginTask(activity(), "premium", "premium-pass"));
    String session = sessionCookie();
    assertNotNull(session);

    BaseCrunchyrollActivity activity = activity();
    run(new LogoutTask(activity));
    assertNull(PreferencesStore.getCredentials());
    assertTrue(CookieJar.get().getCookieStore().getCookies().isEmpty());
    assertTrue(activity.getSharedPreferences("com.elbenia.neo.cookies", Context.MODE_PRIVATE).getAll().isEmpty());
    assertEquals(259, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());

    // The old cookie, brought back, no longer opens a session on the server.
    org.apache.http.impl.cookie.BasicClientCookie old = new org.apache.http.impl.cookie.BasicClientCookie("session_id", session);
    // The old cookie is rebuilt by hand for localhost and path /, so it is sent to the server
    // again. The server then answers with no token, because log-out ended that session.
    old.setDomain("localhost");
    old.setPath("/");
    CookieJar.get().getCookieStore().addCookie(old);
    assertEquals(AuthToken.NONE, authToken(activity()));
  }

  @Test
  public void authTokenNeedsASession() throws Exception {
    // Before any log-in there is no session cookie, and the task delivers AuthToken.NONE.
    assertEquals(AuthToken.NONE, authToken(activity()));

    run(new LoginTask(activity(), "premium", "premium-pass"));
    AuthToken token = authToken(activity());
    assertTrue(token.isValid());
    assertEquals("501", token.getUserId());
    // The token must be 40 lowercase hex digits, and its time, in epoch seconds, must lie within a
    // minute of now.
    assertTrue(token.getToken().matches("[0-9a-f]{40}"));
    long tokenTime = Long.parseLong(token.getTokenTime());
    assertTrue(Math.abs(tokenTime - java.time.Instant.now().getEpochSecond()) < 60);
  }
}
