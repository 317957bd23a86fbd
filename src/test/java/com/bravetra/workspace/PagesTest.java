/*
 * Exercises what a page inside a tab asks of MainActivity by calling the WebChromeClient, download
 * listener and activity callbacks that Robolectric's shadows expose. Each test gets a fresh
 * activity, driven through setup by the controller, with one browser tab already open as t.
 * Downloads are fetched from a local HttpServer on a free loopback port and checked through
 * DownloadsProvider rows, dialogs and toasts. File chooser results are fed back with
 * receiveResult. Popups, fullscreen, the mini screen and back presses are checked through view
 * visibility and the activity's fields.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import stubs.DownloadsProvider;

/** What a page in a tab asks of the host: downloads, files, popups, fullscreen, the mini screen and back. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
  /**
   * JUnit builds a new instance for each test and field initialisers run in order, so the activity
   * exists before tab() opens the browser tab.
   */
  ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  MainActivity a = controller.get();
  MainActivity.Tab t = tab();

  /**
   * Returns whatever tab openBrowserTab left as current.
   */
  MainActivity.Tab tab() { a.openBrowserTab("https://news.example/"); return a.current; }

  WebChromeClient chrome(WebView w) { return shadowOf(w).getWebChromeClient(); }

  WebView popup() {
    WebView.WebViewTransport tr = t.web.new WebViewTransport();
    // Asks for a user-initiated window that is not a dialog; the client must return true and place
    // the new WebView in the transport carried by the message.
    assertTrue(chrome(t.web).onCreateWindow(t.web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, tr)));
    return tr.getWebView();
  }

  /**
   * Gives only a mode and the raw accept types; every other answer is null or false.
   */
  static WebChromeClient.FileChooserParams params(int mode, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return accept; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  /** A plain http server on this machine's loopback, with a redirect, a redirect loop and a missing file. */
  static HttpServer server() throws Exception {
    // Port 0 lets the system pick a free port, and url() reads the real port back, so nothing
    // depends on a fixed number.
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext("/", ex -> {
      String p = ex.getRequestURI().getPath();
      byte[] body = "a,b\n".getBytes();
      // /go redirects once to the CSV, while /loop redirects to itself without end, which the
      // tests expect to end in a failure toast.
      if (p.equals("/go") || p.equals("/loop")) {
        ex.getResponseHeaders().set("Location", p.equals("/go") ? "/files/report.csv" : "/loop");
        // A length of -1 tells HttpServer that no body follows.
        ex.sendResponseHeaders(302, -1);
      } else if (p.equals("/files/report.csv")) {
        ex.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
        // The four-byte length is sent up front, so the response has a fixed Content-Length; the
        // charset parameter on the type is there to be stripped.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
      } else ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    s.start();
    return s;
  }

  static String url(HttpServer s, String path) {
    return "http://" + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort() + path;
  }

  /**
   * Resets toasts, starts a download and waits for a second toast, because the first one is the
   * immediate progress toast; the latest toast is then the outcome.
   */
  String download(HttpServer s, String path) throws Exception {
    ShadowToast.reset();
    // The arguments are address, user agent, no content disposition, MIME type and a content
    // length of 4.
    shadowOf(t.web).getDownloadListener().onDownloadStart(url(s, path), "UA", null, "application/octet-stream", 4);
    Host.await(() -> ShadowToast.shownToastCount() > 1);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test public void aDownloadThroughARedirectLandsInDownloads() throws Exception {
    DownloadsProvider media = Robolectric.setupContentProvider(DownloadsProvider.class, "media");
    HttpServer s = server();
    try {
      shadowOf(t.web).getDownloadListener().onDownloadStart(url(s, "/go"), "UA", null, "application/octet-stream", 4);
      // The progress toast is checked without running the main thread, so it must be shown
      // synchronously, before any network work.
      assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
      AlertDialog d = Host.awaitDialog();
      assertEquals("Saved to Downloads", shadowOf(d).getTitle());
      // The name shown comes from the path after the redirect, report.csv, not from /go.
      assertEquals("report.csv", shadowOf(d).getMessage());
      ContentValues row = media.rows.get(1L);
      assertEquals("report.csv", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
      // The served type is text/csv with a charset parameter; only the bare type is stored.
      assertEquals("text/csv", row.getAsString(MediaStore.Downloads.MIME_TYPE));
      // The file is read back by appending the row id 1 to the Downloads URI.
      assertEquals("a,b\n", new String(Files.readAllBytes(media.file(
          Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")).toPath())));
    } finally { s.stop(0); }
  }

  @Test public void failedDownloadsToast() throws Exception {
    Robolectric.setupContentProvider(DownloadsProvider.class, "media");
    HttpServer s = server();
    try {
      // A 404 and a redirect loop both end in this same failure text.
      String failed = "Could not download this file. Try More, then Open in Chrome.";
      assertEquals(failed, download(s, "/missing"));
      assertEquals(failed, download(s, "/loop"));
    } finally { s.stop(0); }
    // A blob: address gets its own toast at once, with no server and no waiting, which is why it
    // can run after the server has stopped.
    shadowOf(t.web).getDownloadListener().onDownloadStart("blob:https://news.example/1", "UA", null, "text/plain", 1);
    assertEquals("This file can only be saved from the website in Chrome. Use More, then Open in Chrome.",
        ShadowToast.getTextOfLatestToast());
  }

  @Test public void theFileChooserAnswersWithThePickedFiles() {
    AtomicReference<Uri[]> got = new AtomicReference<>();
    // The accept string mixes an extension and a wildcard type with a space after the comma; the
    // pick intent below shows it split, trimmed and the extension turned into its MIME type.
    assertTrue(chrome(t.web).onShowFileChooser(t.web, got::set,
        params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".pdf, image/*")));
    ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    // The chooser is started for a result under FILE_PICK, so the answer comes back through
    // receiveResult.
    assertEquals(MainActivity.FILE_PICK, r.requestCode);
    // The started chooser itself keeps the launch from reaching onUserLeaveHint and the mini screen.
    assertTrue((r.intent.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0);
    // The real pick intent travels inside the chooser as EXTRA_INTENT.
    Intent pick = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[]{"application/pdf", "image/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Several picked files arrive as ClipData items, and the callback gets their URIs in the same
    // order.
    ClipData picked = ClipData.newRawUri("", Uri.parse("content://files/1"));
    picked.addItem(new ClipData.Item(Uri.parse("content://files/2")));
    Intent data = new Intent();
    data.setClipData(picked);
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
    assertArrayEquals(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")}, got.get());
  }

  @Test public void aCancelledOrReplacedChooserAnswersNull() {
    AtomicInteger nulls = new AtomicInteger();
    // The second chooser opens while the first is still waiting, so the first callback is answered
    // with null.
    for (int i = 0; i < 2; i++)
      chrome(t.web).onShowFileChooser(t.web, u -> { if (u == null) nulls.incrementAndGet(); },
          params(WebChromeClient.FileChooserParams.MODE_OPEN));
    // Only the replaced chooser has answered so far.
    assertEquals(1, nulls.get());
    // Cancelling the remaining chooser answers it with null too and clears fileCb, so no callback
    // is left waiting.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, nulls.get());
    assertNull(a.fileCb);
  }

  @Test public void aPopupShowsOverItsTabUntilClosed() {
    WebView p = popup();
    // While the popup is open, top() returns it and the tab's own WebView is hidden beneath it.
    assertSame(p, t.top());
    assertEquals(View.VISIBLE, p.getVisibility());
    assertEquals(View.GONE, t.web.getVisibility());
    chrome(p).onCloseWindow(p);
    // The close is expected to finish only after the main thread runs, so the looper is idled
    // before the popup list is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(t.popups.isEmpty());
    assertEquals(View.VISIBLE, t.web.getVisibility());
    assertTrue(shadowOf(p).wasDestroyCalled());
  }

  @Test public void popupsWithoutAGestureOrFromTheHomeAreRefused() {
    // One message serves both calls, since each request is expected to be refused.
    Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, t.web.new WebViewTransport());
    // Refused because the request has no user gesture.
    assertFalse(chrome(t.web).onCreateWindow(t.web, false, false, m));
    // Refused because the home view never opens popups, even with a gesture.
    assertFalse(chrome(a.home).onCreateWindow(a.home, false, true, m));
    assertTrue(t.popups.isEmpty());
  }

  @Test public void fullscreenHidesThePaneUntilLeft() {
    View video = new View(a);
    AtomicInteger hidden = new AtomicInteger();
    // Showing fullscreen adds the view to content, hides the app pane and leaves rotation to the
    // sensor.
    chrome(t.web).onShowCustomView(video, hidden::incrementAndGet);
    assertSame(a.content, video.getParent());
    assertEquals(View.GONE, a.appPane.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
    // A second show while one is active is refused by calling its own hide callback at once, so
    // the count reaches 1 and customView stays the first view.
    chrome(t.web).onShowCustomView(new View(a), hidden::incrementAndGet);
    assertEquals(1, hidden.get());
    assertSame(video, a.customView);

    chrome(t.web).onHideCustomView();
    // Leaving fullscreen calls the first view's callback, removes the view and restores both the
    // pane and the orientation.
    assertEquals(2, hidden.get());
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, a.appPane.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
  }

  @Test public void theMiniScreen() {
    // The picture-in-picture feature is switched on so that entering the mini screen is allowed.
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    // Marking the tab as playing is what makes the mini screen button visible.
    a.setPlaying(t, true);
    assertEquals(View.VISIBLE, a.miniBtn.getVisibility());
    a.miniBtn.performClick();
    assertTrue(a.inMini);
    assertEquals(View.GONE, a.toolbar.getVisibility());
    // Entering the mini screen tells the page by script, calling the hook only if the page defined
    // it.
    assertEquals("window.__bwMini && window.__bwMini(true)", shadowOf(t.web).getLastEvaluatedJavascript());
    // Leaving picture-in-picture while the activity is still resumed brings the toolbar back, and
    // the button stays because the tab is still marked as playing.
    a.onPictureInPictureModeChanged(false, new Configuration());
    assertFalse(a.inMini);
    assertEquals(View.VISIBLE, a.toolbar.getVisibility());
    assertEquals(View.VISIBLE, a.miniBtn.getVisibility());

    // Leaving the app while a tab plays enters the mini screen without a button press.
    a.onUserLeaveHint();
    assertTrue(a.inMini);
    // When picture-in-picture ends after the activity has been paused and stopped, the test
    // expects script that pauses the video in the tab.
    controller.pause().stop();
    a.onPictureInPictureModeChanged(false, new Configuration());
    assertTrue(shadowOf(t.web).getLastEvaluatedJavascript().contains("v.pause()"));
  }

  @Test public void withoutPictureInPictureTheMiniScreenIsRefused() {
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
    a.setPlaying(t, true);
    // Without the feature, entering is refused with a toast and inMini stays false.
    a.enterMini();
    assertEquals("This phone does not support the mini screen.", ShadowToast.getTextOfLatestToast());
    assertFalse(a.inMini);
    // Once playback stops, the button is hidden again.
    a.setPlaying(t, false);
    assertEquals(View.GONE, a.miniBtn.getVisibility());
  }

  @Test public void backStepsOutOneLayerAtATime() {
    t.web.loadUrl("https://news.example/2");
    WebView p = popup();
    chrome(t.web).onShowCustomView(new View(a), () -> { });
    // showWa adds one more layer above the popup, so back has four layers to unwind: fullscreen,
    // waWeb, popup, then tab history.
    a.showWa("waiting", null);

    a.onBackPressed();
    assertNull(a.customView);
    assertEquals(View.VISIBLE, a.waWeb.getVisibility());
    a.onBackPressed();
    // The back press inside waWeb is answered by script; "true" means the page used it, so waWeb
    // stays on screen.
    shadowOf(a.waWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(View.VISIBLE, a.waWeb.getVisibility());
    a.onBackPressed();
    // "false" means the page had nothing to go back to, so waWeb is hidden.
    shadowOf(a.waWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(View.GONE, a.waWeb.getVisibility());

    a.onBackPressed();
    assertTrue(t.popups.isEmpty());
    assertTrue(shadowOf(p).wasDestroyCalled());
    // With no popup left, back goes through the tab's history while it can go back, and after that
    // it closes the tab and shows the home.
    shadowOf(t.web).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(t.web).getGoBackInvocations());
    shadowOf(t.web).setCanGoBack(false);
    a.onBackPressed();
    assertNull(a.current);
    assertEquals(View.VISIBLE, a.home.getVisibility());
  }
}
