/*
 * Checks that choosing a spinner entry toasts its label and URL, and that the button starts
 * VastPlayerActivity with the chosen URL.
 */
package com.elbenia.vastplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void spinnerToastsTheChoiceAndTheButtonOpensThePlayerWithItsUrl() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The spinner and the button are looked up by raw resource id.
    Spinner spinner = (Spinner) activity.findViewById(0x7f070000);

    spinner.setSelection(1);
    // Idling the main looper delivers the selection callback that shows the toast.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Test 1: VAST 1 inline\nhttp://localhost:8089/vast/vast1_inline.xml",
        ShadowToast.getTextOfLatestToast());

    // The last entry lies past the URL array and stands for the default URL.
    spinner.setSelection(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Test 3: Default (VAST 2 wrapper)\nhttp://localhost:8089/vast/vast2_wrapper.xml",
        ShadowToast.getTextOfLatestToast());

    // The button uses the URL of the current selection, which here is the default entry.
    activity.findViewById(0x7f070001).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(VastPlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("http://localhost:8089/vast/vast2_wrapper.xml",
        started.getStringExtra(VastPlayerActivity.EXTRA_VAST_URL));
  }
}
