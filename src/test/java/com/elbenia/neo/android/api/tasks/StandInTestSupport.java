package com.elbenia.neo.android.api.tasks;

import android.os.AsyncTask;

import com.elbenia.neo.android.BrandedAppTest;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.activity.LoginActivity;

import org.robolectric.Robolectric;

/**
 * Shared by the tests of the API tasks: a host activity, and a task run to its end.
 */
abstract class StandInTestSupport extends BrandedAppTest {

  /** A host for the tasks: LoginActivity, a registered BaseCrunchyrollActivity that starts nothing itself. */
  static BaseCrunchyrollActivity activity() {
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  /** Executes the task and runs it to its end, post-execute included. */
  @SafeVarargs
  static <P, R> R run(AsyncTask<P, ?, R> task, P... params) throws Exception {
    task.execute(params);
    runTasks();
    return task.isCancelled() ? null : task.get();
  }
}
