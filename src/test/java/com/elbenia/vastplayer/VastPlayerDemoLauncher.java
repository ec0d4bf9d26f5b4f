/*
 * Starts the app's launcher activity while a server on port 8089 serves the VAST documents, then
 * prints the resulting view tree and the latest toast. The launcher class is found through the
 * package manager's launch intent for the app's own package. print walks the content view
 * depth-first, showing text views with their text and adapter views with their selected item and
 * every entry, and it does not descend into adapter views.
 */
package com.elbenia.vastplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elbenia.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the demo app's launcher activity from its manifest, with the stand-in serving
 * the VAST documents on port 8089, and prints what its screen shows. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class VastPlayerDemoLauncher {

  @Test
  public void run() throws Exception {
    StandInServer server = StandInServer.start(8089);
    try {
      Context app = RuntimeEnvironment.getApplication();
      // The launch intent names the launcher activity, so no activity class is written here.
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Class<? extends Activity> launcher =
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
      // Idling the main looper runs work posted during startup before the screen is printed.
      shadowOf(Looper.getMainLooper()).idle();

      System.out.println("Stand-in serving the VAST documents at " + server.url());
      System.out.println("Screen of " + launcher.getName() + ":");
      print(activity.findViewById(android.R.id.content), "  ");
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    } finally {
      // The server is stopped even if startup throws, which frees port 8089.
      server.stop();
    }
  }

  private static void print(View view, String indent) {
    String line = indent + view.getClass().getSimpleName();
    if (view instanceof TextView) {
      line += " \"" + ((TextView) view).getText() + "\"";
    } else if (view instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view;
      // A spinner over three entries, for example, prints its selected item and then all three,
      // each in quotes.
      line += " showing \"" + list.getSelectedItem() + "\" of";
      for (int i = 0; i < list.getCount(); i++) {
        line += " \"" + list.getItemAtPosition(i) + "\"";
      }
    }
    System.out.println(line);
    // Children of adapter views are skipped, since their entries were already printed.
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
