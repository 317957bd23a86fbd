/*
 * Runs MainActivity through its whole setup and checks the first screen. HOME is loaded into the
 * visible home view, the app pane is hidden, and the toolbar's image buttons carry the four
 * expected descriptions in order.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsOnTheHome() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(MainActivity.HOME, shadowOf(a.home).getLastLoadedUrl());
    assertEquals(View.VISIBLE, a.home.getVisibility());
    assertEquals(View.GONE, a.appPane.getVisibility());
    String descs = "";
    for (int i = 0; i < a.toolbar.getChildCount(); i++)
      if (a.toolbar.getChildAt(i) instanceof ImageButton) descs += a.toolbar.getChildAt(i).getContentDescription() + ";";
    assertEquals("All apps;Mini screen;Reload;More;", descs);
  }
}
