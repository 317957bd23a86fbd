/*
 * Checks the update check that MainActivity runs at launch against the server started by
 * StubServer. With the default folder, the served release is newer, so a dialog offers it and its
 * positive button opens the APK address. With a temporary folder whose latest.json matches the
 * installed version, the check still completes, recorded as a nonzero updateCheckedAt in the bw
 * preferences, but no dialog appears.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Test public void aNewerVersionOffersTheUpdate() throws Exception {
    Process server = StubServer.start(StubServer.FOLDER);
    try {
      MainActivity a = Host.launch();
      AlertDialog d = Host.awaitDialog();
      assertEquals("Update available (1.1.4)", shadowOf(d).getTitle());
      assertTrue(shadowOf(d).getMessage().toString().startsWith("Faster tabs and a tidier inbox."));
      d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      assertEquals("https://downloads.example/workspace/android/bravetra-workspace-1.1.4.apk",
          Host.started(a));
    } finally { server.destroy(); server.waitFor(); }
  }

  @Test public void theInstalledVersionShowsNothing() throws Exception {
    Path dir = Files.createTempDirectory("downloads");
    Files.createDirectories(dir.resolve("workspace/android"));
    Files.writeString(dir.resolve("workspace/android/latest.json"),
        "{\"versionCode\":6,\"versionName\":\"1.1.3\",\"url\":\"https://downloads.example/a.apk\"}");
    Process server = StubServer.start(dir.toString());
    try {
      MainActivity a = Host.launch();
      assertTrue(Host.await(() -> a.getSharedPreferences("bw", 0).getLong("updateCheckedAt", 0) > 0));
      // After the check is recorded, the full ten-second run gives any late dialog time to appear
      // before the test asserts that none did.
      Host.await(() -> false);
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    } finally { server.destroy(); server.waitFor(); }
  }
}
