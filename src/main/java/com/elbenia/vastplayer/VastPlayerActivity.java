/*
 * Full-screen activity that hosts a VastPlayer for a VAST URL passed in the launching intent.
 * onCreate builds the player, keeps the screen on, sets the click-through close text, and wires
 * the player's callbacks to toasts. The completion callback also finishes the activity. Two menu
 * items call load and start; load has to finish (prepared toast) before start has anything to
 * play.
 */
package com.elbenia.vastplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elbenia.android.bleach.R;

public class VastPlayerActivity extends Activity {
    /**
     * Intent extra key written by start() and read by getVastUrl().
     */
    static final String EXTRA_VAST_URL = "vastUrl";

    /**
     * Fallback returned by getVastUrl when the intent carries no URL.
     */
    private static final String INVALID_VAST_URL = "";
    /**
     * Request code whose result finishes this activity in onActivityResult.
     */
    private static final int CLICKTHROUGH_REQUEST = 1;

    private VastPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        player = new VastPlayer(this);
        // Keeps the display awake while the player view is attached.
        player.setKeepScreenOn(true);
        player.setCloseText(R.string.showUrl_close);

        setContentView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        player.setOnPreparedListener(new VastPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(VastPlayer vastPlayer) {
                Toast.makeText(VastPlayerActivity.this, getString(R.string.showUrl_loaded_vast), Toast.LENGTH_SHORT).show();
            }
        });
        player.setOnCompletionListener(new VastPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(VastPlayer vastPlayer) {
                // Shows the shown and errored counts through the format string, then closes the
                // activity, including after the click-through overlay has been dismissed.
                Toast.makeText(
                        VastPlayerActivity.this,
                        String.format(
                                getString(R.string.showUrl_completed),
                                vastPlayer.getNumLinearAdsShown(),
                                vastPlayer.getNumLinearAdsErrored()),
                        Toast.LENGTH_SHORT).show();
                VastPlayerActivity.this.finish();
            }
        });
        player.setOnErrorListener(new VastPlayer.OnErrorListener() {
            @Override
            public void onError(VastPlayer vastPlayer) {
                Toast.makeText(VastPlayerActivity.this, getString(R.string.showUrl_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.array.refreshTime, menu);
        return true;
    }

    /**
     * Handled items return true; any other item falls through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.color.test_1:
                // Plays whatever playlist the last finished load produced, starting again from the
                // first ad.
                player.start();
                break;

            case R.color.branded_crunchyroll_media_detail_label_color:
                // Starts a fresh background load of the URL from the launching intent.
                player.load(getVastUrl());
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CLICKTHROUGH_REQUEST:
                finish();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reads the URL extra; when the key is absent, INVALID_VAST_URL is returned instead of null.
     */
    private String getVastUrl() {
        String url = getIntent().getExtras().getString(VastPlayerActivity.EXTRA_VAST_URL);
        if (url == null) {
            url = INVALID_VAST_URL;
        }
        return url;
    }

    /**
     * Entry point for other classes: puts the URL under EXTRA_VAST_URL and launches this activity.
     */
    static void start(Context context, String vastUrl) {
        Intent intent = new Intent(context, VastPlayerActivity.class);
        intent.putExtra(EXTRA_VAST_URL, vastUrl);
        context.startActivity(intent);
    }
}
