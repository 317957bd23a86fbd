/*
 * Starts the app: Robolectric is its host here, so this launches MainActivity from the real
 * manifest and resources (create, start, resume), lets the main thread run for a few seconds and
 * prints what is on screen. It is the start command, not a test.
 */
package com.bravetra.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    Process server = StubServer.start(StubServer.FOLDER);
    try {
      MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
      for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
      }
      System.out.println("== Bravetra Workspace ==");
      print(a.getWindow().getDecorView(), "");
      System.out.println("home view loaded: " + shadowOf(a.home).getLastLoadedUrl());
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      if (d != null) System.out.println("dialog: " + shadowOf(d).getTitle() + " / "
          + shadowOf(d).getMessage().toString().replace('\n', ' '));
      if (ShadowToast.getTextOfLatestToast() != null)
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    } finally { server.destroy(); }
  }

  static void print(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) return;
    CharSequence label = v.getContentDescription() != null ? v.getContentDescription()
        : v instanceof TextView ? ((TextView) v).getText() : null;
    System.out.println(indent + v.getClass().getSimpleName()
        + (label == null || label.length() == 0 ? "" : " \"" + label + "\""));
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
  }
}
