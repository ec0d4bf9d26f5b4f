package com.elbenia.neo.android.activity;

import android.os.Bundle;
import android.view.View;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.api.tasks.LogoutTask;

/**
 * Asks before logging out; the task finishes the screen with ID.result_logged_out.
 */
public class LogoutActivity extends BaseCrunchyrollActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mobile_screen_logout);

    findViewById(R.id.log_out_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new LogoutTask(LogoutActivity.this).execute();
      }
    });
  }
}
