/*
 * Sends one video-view ping built from the given parameter map in the background and ignores the
 * response.
 */
package com.elbenia.neo.android.api.tasks;

import com.elbenia.neo.android.util.HttpHelper;

import java.util.Map;

public class PingVideoViewTask extends BaseCrApiTask<Void, Void, Void> {

    /**
     * Holds the caller's map itself, not a copy, and passes it to pingVideoView.
     */
    protected Map<String, String> pingParams;

    public PingVideoViewTask(HttpHelper helper, Map<String, String> pingParams) {
        super(helper);
        this.pingParams = pingParams;
    }

    @Override
    protected Void doInBackground(Void... params) {
        pingVideoView(pingParams);
        dispatch();
        return null;
    }
}
