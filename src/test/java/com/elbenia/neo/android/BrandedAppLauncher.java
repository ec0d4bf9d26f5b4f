/*
 * Asks the package manager for the app's launch intent and starts that activity under Robolectric
 * with the intent. It then drains queued tasks and fills the episode list. Finally it prints the
 * screen title, the StandInServer URL and one line per row. A row without a name view is printed
 * as its own text; any other row shows a star marker, the name and the thumbnail bitmap's size.
 */
package com.elbenia.neo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.bleach.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's command that starts the branded app (its launcher activity, from the
 * manifest) against the stand-in API and prints what the first screen shows.
 */
public class BrandedAppLauncher extends BrandedAppTest {

  @Test
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The activity class is known only at run time from the resolved component, so it is loaded by
    // name and narrowed to Activity before Robolectric builds it.
    Activity screen = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    runTasks();

    ListView episodes = (ListView) screen.findViewById(R.id.series_detail_episodes);
    // Creates the list's child rows, so getChildCount and getChildAt below see them.
    shadowOf(episodes).populateItems();
    runFor(1000); // the thumbnails arrive from the stand-in
    System.out.println("== " + screen.getTitle() + " (API at " + server.url() + ")");
    for (int i = 0; i < episodes.getChildCount(); i++) {
      View row = episodes.getChildAt(i);
      TextView name = (TextView) row.findViewById(R.id.episode_list_item_name);
      if (name == null) {
        System.out.println(((TextView) row).getText());
      } else {
        // " * " marks a row whose star view is visible, and " - " marks one whose star is hidden
        // or gone.
        boolean star = row.findViewById(R.id.episode_list_item_star).getVisibility() == View.VISIBLE;
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.episode_list_item_thumbnail)).getDrawable()).getBitmap();
        System.out.println((star ? " * " : " - ") + name.getText() + "  [thumbnail " + thumbnail.getWidth() + "x" + thumbnail.getHeight() + "]");
      }
    }
  }
}
