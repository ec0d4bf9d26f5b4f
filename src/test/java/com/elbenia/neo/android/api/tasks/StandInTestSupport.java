package com.elbenia.neo.android.api.tasks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.activity.LoginActivity;
import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.stubs.StandInServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/**
 * Shared by the tests of the API tasks: one stand-in server per test class (api.url points at it),
 * a host activity, a way to run a task to its end under the PAUSED looper, and the reset of the
 * app's statics that outlive one test.
 */
abstract class StandInTestSupport {

  static StandInServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    resetAppStatics();
    server = StandInServer.start(0);
    System.setProperty(BaseCrApiTask.API_URL_PROPERTY, server.url());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @After
  public void pointAtServerAndResetStatics() throws Exception {
    System.setProperty(BaseCrApiTask.API_URL_PROPERTY, server.url());
    resetAppStatics();
  }

  /**
   * The application's onCreate runs before @Before, and GASessionManager.initialize refuses to run
   * twice; Configuration keeps the first context's configuration. Both are cleared after each test.
   */
  static void resetAppStatics() throws Exception {
    setStatic(GASessionManager.class, "INSTANCE", null);
    setStatic(Configuration.class, "configuration", null);
    setStatic(Configuration.class, "ctx", null);
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** A host for the tasks: LoginActivity, a registered BaseCrunchyrollActivity that starts nothing itself. */
  static BaseCrunchyrollActivity activity() {
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  /** Executes the task and lets the main looper run until it has finished (post-execute included). */
  @SafeVarargs
  static <P, R> R run(AsyncTask<P, ?, R> task, P... params) throws Exception {
    task.execute(params);
    // Counted, not timed: the test's clock is Robolectric's and does not move on its own.
    for (int i = 0; i < 2000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    if (task.getStatus() != AsyncTask.Status.FINISHED) {
      fail(task.getClass().getSimpleName() + " did not finish within 10 s");
    }
    return task.isCancelled() ? null : task.get();
  }
}
