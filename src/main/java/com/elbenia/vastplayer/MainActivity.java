/*
 * A test screen that lets a user pick one of several configured VAST URLs from a spinner and start
 * the ad player with it. Picking an item shows a toast with its position, label and URL; pressing
 * the button reads the spinner's current selection and passes the matching URL to
 * VastPlayerActivity.start. Both paths resolve the URL through getUrl.
 */
package com.elbenia.vastplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.elbenia.android.bleach.R;

public class MainActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branded_mobile_screen_media_detail);

        //setup Spinner
        Spinner testSpin = findViewById(R.color.branded_crunchyroll_top_color);
        testSpin.setOnItemSelectedListener(new MyOnItemSelectedListener());

        //setup Button
        Button startVast = findViewById(R.color.branded_crunchyroll_bottom_color);
        startVast.setOnClickListener(new MyOnClickListener());

    }

    /**
     * Maps a spinner position to an entry of the test string array; a position past its end, say 3
     * in an array of three, falls back to the single default URL string.
     */
    private String getUrl(Context context, int pos){
        String vastUrl;
        String[] vastUrls = context.getResources().getStringArray(R.string.yume_server_url_test);
        if (pos < vastUrls.length) {
            vastUrl = vastUrls[pos];
        } else {
            vastUrl = context.getString(R.string.yume_server_url);
        }
        return vastUrl;
    }

    public class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            // The selection is read again on click rather than stored by the spinner listener, so
            // it reflects the spinner at press time.
            Spinner testSpin = findViewById(R.color.branded_crunchyroll_top_color);
            String vastUrl = getUrl(context, testSpin.getSelectedItemPosition());
            VastPlayerActivity.start(v.getContext(), vastUrl);
        }
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id) {
            Context context = parent.getContext();
            String vastUrl = getUrl(context,pos);
            // The format string from resources receives the position, the item's text and the URL
            // as its three arguments.
            String toastText = String.format(context.getString(R.string.toast_tests),pos,parent.getItemAtPosition(pos).toString(),vastUrl);
            Toast.makeText(parent.getContext(), toastText, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
