/*
 * Checks two ways MainActivity turns page events into local output. When the home page fails to
 * load, an offline page is put in its place from HTML data. A JSON message passed to saveBlob is
 * written through the media content provider into Downloads and confirmed with a dialog.
 * DownloadsProvider is registered under the media authority before launch so that the activity's
 * inserts land in rows and files the test can read back.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import stubs.DownloadsProvider;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
  @Test public void failedHomeLoadShowsTheOfflinePage() {
    MainActivity a = Host.launch();
    // A main-frame request for HOME stands for the home page failing to load, and the error itself
    // is passed as null.
    a.new HomeClient().onReceivedError(a.home, Host.request(MainActivity.HOME, true, false), null);
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.home).getLastLoadDataWithBaseURL();
    // The offline page is loaded with HOME_DIR as its base, so its relative references resolve
    // there, and it carries a link back to HOME.
    assertEquals(MainActivity.HOME_DIR, page.baseUrl);
    assertTrue(page.data.contains("href=\"" + MainActivity.HOME + "\""));
  }

  @Test public void blobMessagesAreSavedToDownloads() throws Exception {
    DownloadsProvider media = Robolectric.setupContentProvider(DownloadsProvider.class, "media");
    MainActivity a = Host.launch();
    a.saveBlob("{\"data\":\"data:text/plain;base64,aGVsbG8=\",\"name\":\"note\",\"mime\":\"text/plain\"}");
    AlertDialog d = Host.awaitDialog();
    assertEquals("Saved to Downloads", shadowOf(d).getTitle());
    assertEquals("note.txt", shadowOf(d).getMessage());
    // The first insert gets id 1, and IS_PENDING of 0 shows the row was published after its bytes
    // were written.
    ContentValues row = media.rows.get(1L);
    assertEquals("note.txt", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals(0, (int) row.getAsInteger(MediaStore.Downloads.IS_PENDING));
    assertEquals("hello", new String(Files.readAllBytes(media.file(ContentUris.withAppendedId(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)).toPath())));

    // Resetting drops the success dialog, so the check below sees only what the error message
    // leads to.
    ShadowAlertDialog.reset();
    a.saveBlob("{\"error\":\"too big\",\"name\":\"big.bin\"}");
    // The condition never holds, so this runs the main thread for the full ten seconds, giving any
    // posted dialog time to appear.
    Host.await(() -> false);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A message carrying an error adds no row, so the count stays at the one from the first save.
    assertEquals(1, media.rows.size());
  }
}
