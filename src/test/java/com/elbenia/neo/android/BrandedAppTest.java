package com.elbenia.neo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.stubs.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the branded app's tests: the stand-in API runs for each class and the app points at it;
 * AsyncTasks run when runTasks() says; the statics that a process keeps for its life are cleared
 * between tests, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrandedAppTest {
  protected static StandInServer server;
  protected static PausedExecutorService executor;

  @BeforeClass
  public static void startServer() throws Exception {
    clearStatics();
    server = StandInServer.start(0);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void pauseTasks() {
    System.setProperty("api.url", server.url());
    executor = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(executor);
  }

  @After
  public void endTasks() throws Exception {
    executor.shutdownNow();
    clearStatics();
  }

  private static void clearStatics() throws Exception {
    clear(GASessionManager.class, "INSTANCE");
    clear(Configuration.class, "configuration");
  }

  private static void clear(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** Runs the queued tasks' background work and then the main looper, until both are empty. */
  protected static void runTasks() {
    do {
      shadowOf(Looper.getMainLooper()).idle();
    } while (executor.runAll() > 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets other threads (the image loader's) and the main looper run for about the given time. */
  protected static void runFor(int millis) throws InterruptedException {
    for (int i = 0; i < millis / 20; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }
}
