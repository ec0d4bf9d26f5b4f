/*
 * Sends a first-launch log request carrying the install referrer in the background; dispatch()'s
 * result is discarded, so a failure has no visible effect.
 */
package com.elbenia.neo.android.api.tasks;

import com.elbenia.neo.android.util.HttpHelper;
import com.elbenia.neo.android.util.InstallReferrer;

public class LogFirstLaunchTask extends BaseCrApiTask<Void, Void, Void> {

  private InstallReferrer installReferrer;
  public LogFirstLaunchTask(HttpHelper helper, InstallReferrer installReferrer) {
    super(helper);
    this.installReferrer = installReferrer;
  }

  @Override
  protected Void doInBackground(Void... params) {
    logFirstLaunch(installReferrer);
    dispatch();
    return null;
  }
}
