package com.elbenia.neo.mobile.branded.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.bleach.R;
import com.elbenia.neo.android.BrandedAppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BrandedMainActivityTest extends BrandedAppTest {

  @Test
  public void launchShowsTheSeriesEpisodesAndNotes() {
    ActivityController<BrandedMainActivity> controller = Robolectric.buildActivity(BrandedMainActivity.class).setup();
    runTasks();
    BrandedMainActivity activity = controller.get();
    ListView list = (ListView) activity.findViewById(R.id.series_detail_episodes);
    shadowOf(list).populateItems();
    TextView notes = (TextView) activity.findViewById(R.id.series_availability_header_description);
    assertEquals("New episodes every Friday. Premium members watch a week early.", notes.getText().toString());
    assertEquals(4, list.getCount()); // the notes, then the three episodes in order
    assertEquals("The First Light", episodeName(list, 1));
    assertEquals("The Festival Below", episodeName(list, 3));
  }

  private static String episodeName(ListView list, int position) {
    return ((TextView) list.getChildAt(position).findViewById(R.id.episode_list_item_name)).getText().toString();
  }
}
