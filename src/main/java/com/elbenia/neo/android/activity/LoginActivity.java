package com.elbenia.neo.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.api.tasks.LoginTask;
import com.elbenia.neo.android.api.tasks.SignupTask;

/**
 * Logs in or signs up with the two fields; the task finishes the screen with
 * ID.result_logged_in_success on success.
 */
public class LoginActivity extends BaseCrunchyrollActivity {

  private EditText loginField;
  private EditText passwordField;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mobile_screen_login);

    loginField = findViewById(R.id.login_field);
    passwordField = findViewById(R.id.password_field);

    findViewById(R.id.logInButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new LoginTask(LoginActivity.this, getLogin(), getPassword()).execute();
      }
    });
    findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new SignupTask(LoginActivity.this, getLogin(), getPassword()).execute();
      }
    });
  }

  private String getLogin() {
    return loginField.getText().toString();
  }

  private String getPassword() {
    return passwordField.getText().toString();
  }
}
