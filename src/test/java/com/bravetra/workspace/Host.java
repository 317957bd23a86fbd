package com.bravetra.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the host does around the app in the tests: launch it, run its main thread, make requests. */
final class Host {
  static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  /** Runs the main thread until the condition holds (worker threads post to it), up to ten seconds. */
  static boolean await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      Thread.sleep(100);
    }
    return false;
  }

  /** The address of the next activity the app started, after running the main thread; null if none. */
  static String started(Activity a) {
    shadowOf(Looper.getMainLooper()).idle();
    Intent i = shadowOf(a).getNextStartedActivity();
    return i == null ? null : i.getDataString();
  }

  static AlertDialog awaitDialog() throws InterruptedException {
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
