/*
 * Tests the JavaScript bridge behind the inbox page by calling its methods directly on a launched
 * activity and reading the stored document back through WaStore after each call. Each test starts
 * from a fresh activity. Chats are seeded straight into the store, so the bridge sees them without
 * any notification being posted. Reply actions are placed in the static WaListener.replyActions
 * map, and started intents are read back through Host.started.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox page and the BravetraWA commands it calls. */
@RunWith(RobolectricTestRunner.class)
public class WaBridgeTest {
  MainActivity a = Host.launch();
  /**
   * WaBridge is an inner class, so it needs an activity instance; every bridge call here acts on
   * that activity's store.
   */
  MainActivity.WaBridge wa = a.new WaBridge();

  /**
   * Writes two waiting chats, k1 a second older than k2, so the ordering check can tell them
   * apart. Calling it again puts both chats back to waiting.
   */
  void seed() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject doc = WaStore.load(a);
    doc.getJSONObject("chats")
        .put("k1", new JSONObject().put("name", "Ann").put("phone", "123").put("state", "waiting").put("lastAt", now - 1000))
        .put("k2", new JSONObject().put("name", "Bob").put("phone", "456").put("state", "waiting").put("lastAt", now));
    WaStore.save(a, doc);
  }

  /**
   * Returns null when the key is absent, so a test that expects a chat to exist will fail with a
   * NullPointerException here.
   */
  JSONObject chat(String k) { return WaStore.load(a).optJSONObject("chats").optJSONObject(k); }

  @Test public void showWaLoadsTheInboxPage() {
    a.showWa("waiting", "k1");
    // The page is loaded as data under the appassets host rather than fetched, so both the base
    // URL and the injected __bwShow hook are checked.
    assertEquals("https://appassets.androidplatform.net/wa/", shadowOf(a.waWeb).getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(shadowOf(a.waWeb).getLastLoadDataWithBaseURL().data.contains("window.__bwShow"));
    assertTrue(wa.state().contains("\"chats\""));
  }

  @Test public void accessFollowsTheEnabledListeners() throws Exception {
    assertFalse(new JSONObject(wa.state()).getBoolean("access"));
    // Adding this component to the secure setting is the only change between the two asserts, so
    // access follows that list.
    Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(a, WaListener.class).flattenToString());
    assertTrue(new JSONObject(wa.state()).getBoolean("access"));
  }

  @Test public void replyOpenDoneAndLaterChangeTheChat() throws Exception {
    seed();
    JSONArray chats = new JSONObject(wa.state()).getJSONArray("chats");
    // The chat with the newest lastAt comes first: k2 (now) before k1 (now minus 1000).
    assertEquals("k2", chats.getJSONObject(0).getString("key"));
    // A reply that is only whitespace returns an empty string and leaves the chat waiting.
    assertEquals("", wa.reply("k1", " "));
    assertEquals("waiting", chat("k1").getString("state"));
    // With no reply action stored for k1, the reply opens a wa.me link and marks the chat done.
    // The space is encoded as %20, as the started URL shows.
    assertEquals("opened", wa.reply("k1", "hi there"));
    assertEquals("done", chat("k1").getString("state"));
    assertEquals("https://wa.me/123?text=hi%20there", Host.started(a));

    Intent sent = new Intent("reply-sent");
    // A mutable broadcast is used so the remote input text can be filled into the sent intent.
    WaListener.replyActions.put("k2", new Notification.Action.Builder(null, "Reply",
        PendingIntent.getBroadcast(a, 0, sent, PendingIntent.FLAG_MUTABLE))
        .addRemoteInput(new RemoteInput.Builder("text").build()).build());
    assertTrue(wa.canReply("k2"));
    assertEquals("sent", wa.reply("k2", "ok"));
    // After one send the action is no longer offered, so a second inline reply to k2 is not
    // possible.
    assertFalse(wa.canReply("k2"));
    // The first broadcast carries the reply under the remote input key "text".
    assertEquals("ok", RemoteInput.getResultsFromIntent(
        shadowOf(a.getApplication()).getBroadcastIntents().get(0)).getCharSequence("text").toString());

    seed();
    // Opening a chat without text gives a bare wa.me link and still counts as done.
    wa.open("k2");
    assertEquals("done", chat("k2").getString("state"));
    assertEquals("https://wa.me/456", Host.started(a));
    wa.done("k1");
    assertEquals("done", chat("k1").getString("state"));
    long before = System.currentTimeMillis();
    wa.later("k2");
    // Later pushes nextAt at least an hour ahead and resets the reminder count to 0.
    assertTrue(chat("k2").getLong("nextAt") >= before + 3600_000L);
    assertEquals(0, chat("k2").getInt("reminders"));
  }

  @Test public void clientStarsAndUnstars() throws Exception {
    // A null name is stored as an empty string. Unstarring removes the key entirely rather than
    // blanking it.
    wa.client("c1", null, true);
    assertEquals("", WaStore.load(a).getJSONObject("clients").getString("c1"));
    wa.client("c1", "Ann", true);
    assertEquals("Ann", WaStore.load(a).getJSONObject("clients").getString("c1"));
    wa.client("c1", "Ann", false);
    assertFalse(WaStore.load(a).getJSONObject("clients").has("c1"));
  }

  @Test public void settingsKeepTheirRanges() throws Exception {
    String[][] steps = {{"delayMin", "5"}, {"delayMin", "4"}, {"delayMin", "721"}, {"delayMin", "x"},
        {"summaryHour", "-1"}, {"summaryHour", "24"}, {"on", "false"}, {"color", "red"}};
    // Starting from 5, the values 4, 721 and "x" are all rejected, leaving 5. For summaryHour, 24
    // is rejected, leaving -1. The unknown key "color" is never stored.
    for (String[] s : steps) wa.setting(s[0], s[1]);
    JSONObject s = WaStore.load(a).getJSONObject("settings");
    assertEquals(5, s.getInt("delayMin"));
    assertEquals(-1, s.getInt("summaryHour"));
    assertFalse(s.getBoolean("on"));
    assertFalse(s.has("color"));
    // 720 is accepted, so together with the line above, delayMin accepts 5 and 720 but not 4 or
    // 721.
    wa.setting("delayMin", "720");
    assertEquals(720, WaStore.load(a).getJSONObject("settings").getInt("delayMin"));
  }

  @Test public void scheduleUnscheduleAndSendNow() throws Exception {
    long at = System.currentTimeMillis() + 3600_000L;
    wa.schedule(new JSONObject().put("phone", "+1-2-3").put("pkg", "com.other").put("text", " hello ")
        .put("at", at).put("repeat", "yearly").toString());
    // This entry, due at 1000 ms after the epoch, is not kept; only the first schedule remains.
    wa.schedule(new JSONObject().put("phone", "9").put("text", "late").put("at", 1000).toString());
    JSONArray list = WaStore.load(a).getJSONArray("schedules");
    assertEquals(1, list.length());
    JSONObject s = list.getJSONObject(0);
    // With no name given, the name falls back to the phone with its + and - removed: "+1-2-3"
    // becomes "123". The text is trimmed and the unknown repeat "yearly" becomes "none".
    assertEquals("123", s.getString("name"));
    assertEquals("", s.getString("pkg"));
    assertEquals("none", s.getString("repeat"));
    assertEquals("hello", s.getString("text"));
    wa.sendNow(s.getString("id"));
    assertEquals("https://wa.me/123?text=hello", Host.started(a));
    // Sending now opens the link but leaves the entry's sent flag false.
    assertFalse(WaStore.load(a).getJSONArray("schedules").getJSONObject(0).getBoolean("sent"));
    wa.unschedule(s.getString("id"));
    assertEquals(0, WaStore.load(a).getJSONArray("schedules").length());
  }

  @Test public void wipeClearsTheInbox() throws Exception {
    seed();
    WaListener.replyActions.put("k1", new Notification.Action.Builder(null, "Reply", null).build());
    // Wipe empties the chats, clears the static reply map and removes the "state" entry from the
    // "wa" preferences.
    wa.wipe();
    assertTrue(WaStore.load(a).getJSONObject("chats").length() == 0);
    assertTrue(WaListener.replyActions.isEmpty());
    assertNull(a.getSharedPreferences("wa", 0).getString("state", null));
  }
}
