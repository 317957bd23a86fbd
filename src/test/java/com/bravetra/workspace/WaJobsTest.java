/*
 * Tests the path from a WhatsApp notification to a stored chat, then to the reminder alarm, the
 * notifications it posts, and their actions. WaListener turns posted and removed notifications
 * into chats in the WaStore document. WaAlarms re-arms from that document and, when the alarm
 * fires, posts reminders, schedule prompts and a daily digest. MainActivity handles taps on those
 * notifications by showing the inbox page. Tests drive the alarm by saving a document,
 * rescheduling and sending the armed PendingIntent, then idling the main looper so the broadcast
 * runs.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** WhatsApp notifications, the reminder alarm and notification taps, as the listener, receiver and activity join them. */
@RunWith(RobolectricTestRunner.class)
public class WaJobsTest {
  /**
   * The key for a chat is a prefix for the app ("w|" here, "b|" for the business app below)
   * followed by the notification's shortcut id.
   */
  static final String ANN = "w|4912345@s.whatsapp.net";
  Application ctx = RuntimeEnvironment.getApplication();
  long now = System.currentTimeMillis();
  /**
   * These shadows record what is posted and armed, so tests can read notifications by id and fire
   * alarms by hand.
   */
  ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
  ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

  static StatusBarNotification sbn(String pkg, Notification n) {
    // Every notification gets id 1 and no tag, so the listener cannot tell two of them apart by
    // id.
    return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
  }

  Notification.Builder message(String title, String text, String shortcut) {
    // The shortcut id is what identifies the chat; the title and text become the name and the last
    // message.
    return new Notification.Builder(ctx, "msg").setContentTitle(title).setContentText(text).setShortcutId(shortcut);
  }

  JSONObject chat(String k) { return WaStore.load(ctx).optJSONObject("chats").optJSONObject(k); }

  JSONObject chatDue(String name, long firstAt) throws Exception {
    // nextAt is already a second past, so the first alarm acts on this chat at once. firstAt is
    // set by each caller so it can control how old the wait looks.
    return new JSONObject().put("name", name).put("text", "Is it ready?").put("state", "waiting")
        .put("firstAt", firstAt).put("lastAt", now).put("nextAt", now - 1000).put("reminders", 0);
  }

  /** Stores the document, re-arms as the app does after each change, and fires the alarm it armed. */
  void saveAndFire(JSONObject doc) throws Exception {
    WaStore.save(ctx, doc);
    WaAlarms.reschedule(ctx);
    // Sends the alarm's own operation instead of advancing the clock, so the receiver runs with
    // the document just saved.
    alarms.getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void aWhatsAppMessageMakesAWaitingChatUntilItIsOpened() throws Exception {
    WaListener l = Robolectric.setupService(WaListener.class);
    Notification.Action reply = new Notification.Action.Builder(null, "Reply",
        PendingIntent.getBroadcast(ctx, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE))
        .addRemoteInput(new RemoteInput.Builder("text").build()).build();
    // The "Mark as read" action comes first and has no remote input. The listener must pick the
    // second action, the one that accepts text.
    StatusBarNotification posted = sbn(WaListener.WA, message("Ann", "Is it ready?", "4912345@s.whatsapp.net")
        .addAction(new Notification.Action.Builder(null, "Mark as read", null).build()).addAction(reply).build());
    l.onNotificationPosted(posted);
    JSONObject c = chat(ANN);
    assertEquals("waiting", c.getString("state"));
    // The phone is the part of the shortcut id before "@".
    assertEquals("4912345", c.getString("phone"));
    assertEquals("Is it ready?", c.getString("text"));
    // A new waiting chat is first due 30 minutes after firstAt.
    assertEquals(c.getLong("firstAt") + 30 * 60_000L, c.getLong("nextAt"));
    assertSame(reply, WaListener.replyActions.get(ANN));
    assertNotNull(alarms.peekNextScheduledAlarm());

    // A removal by click marks the chat read, moves the reminder to 60 minutes after firstAt, and
    // drops the stored reply action.
    l.onNotificationRemoved(posted, null, NotificationListenerService.REASON_CLICK);
    assertEquals("read", chat(ANN).getString("state"));
    assertEquals(c.getLong("firstAt") + 60 * 60_000L, chat(ANN).getLong("nextAt"));
    assertFalse(WaListener.replyActions.containsKey(ANN));
  }

  @Test public void anotherMessageKeepsTheWaitAndLongTextIsCut() throws Exception {
    WaListener l = Robolectric.setupService(WaListener.class);
    l.onNotificationPosted(sbn(WaListener.WA, message("Ann", "one", "4912345@s.whatsapp.net").build()));
    long first = chat(ANN).getLong("firstAt");
    Bundle newest = new Bundle();
    newest.putCharSequence("text", "x".repeat(200));
    Notification n = message("Ann", "two", "4912345@s.whatsapp.net").build();
    // The text comes from the last bundle in EXTRA_MESSAGES, not from the content text "two".
    n.extras.putParcelableArray(Notification.EXTRA_MESSAGES, new Bundle[]{new Bundle(), newest});
    // The pause lets the clock move, so an unchanged firstAt shows the wait was kept rather than
    // restarted.
    Thread.sleep(5);
    l.onNotificationPosted(sbn(WaListener.WA, n));
    assertEquals(first, chat(ANN).getLong("firstAt"));
    // A 200-character message is cut to its first 160 characters followed by "...".
    assertEquals("x".repeat(160) + "...", chat(ANN).getString("text"));
    // A timeout removal does not count as reading, so the chat stays waiting.
    l.onNotificationRemoved(sbn(WaListener.WA, n), null, NotificationListenerService.REASON_TIMEOUT);
    assertEquals("waiting", chat(ANN).getString("state"));
  }

  @Test public void otherAppsSummariesAndCallsAreIgnoredAndGroupsAreNotWanted() throws Exception {
    WaListener l = Robolectric.setupService(WaListener.class);
    // The four notifications ignored here are one from another package, a summary titled
    // "WhatsApp", a group summary and a call. None of them creates a chat.
    l.onNotificationPosted(sbn("com.other", message("Ann", "hi", "1@s.whatsapp.net").build()));
    l.onNotificationPosted(sbn(WaListener.WA, message("WhatsApp", "3 new messages", null).build()));
    l.onNotificationPosted(sbn(WaListener.WAB, message("Ann", "hi", null).setGroup("g").setGroupSummary(true).build()));
    l.onNotificationPosted(sbn(WaListener.WA, message("Ann", "Calling", null).setCategory(Notification.CATEGORY_CALL).build()));
    assertEquals(0, WaStore.load(ctx).getJSONObject("chats").length());

    // A shortcut id ending in "@g.us" from the business app makes a group chat under a "b|" key.
    l.onNotificationPosted(sbn(WaListener.WAB, message("Team", "hi", "1203@g.us").build()));
    JSONObject doc = WaStore.load(ctx);
    doc.getJSONObject("clients").put("b|1203@g.us", "Team");
    assertTrue(chat("b|1203@g.us").getBoolean("group"));
    // Starring the group as a client does not make it wanted.
    assertFalse(WaStore.wanted(doc, "b|1203@g.us", chat("b|1203@g.us")));
  }

  @Test public void theAlarmRemindsSendsAndSumsUp() throws Exception {
    JSONObject doc = WaStore.load(ctx);
    // Ann has waited 150 minutes and is shown as "2 hours ago". Cy's wait starts now.
    doc.getJSONObject("chats").put(ANN, chatDue("Ann", now - 150 * 60_000L)).put("w|cy", chatDue("Cy", now));
    doc.getJSONObject("clients").put(ANN, "Ann").put("w|cy", "Cy");
    // summaryHour 0 turns the digest on, so the same alarm also posts notification 999.
    doc.getJSONObject("settings").put("summaryHour", 0);
    doc.getJSONArray("schedules").put(new JSONObject().put("id", "s1").put("name", "Bob").put("phone", "456")
        .put("text", "Hi").put("at", now - 1000).put("repeat", "daily"));
    Calendar c = Calendar.getInstance();
    // A monthly schedule from January 31 of last year checks that later months keep day 31 where
    // it exists.
    c.set(c.get(Calendar.YEAR) - 1, Calendar.JANUARY, 31);
    long jan31 = c.getTimeInMillis();
    doc.getJSONArray("schedules").put(new JSONObject().put("id", "s2").put("name", "Bob").put("phone", "456")
        .put("text", "Rent").put("at", jan31).put("repeat", "monthly"));
    saveAndFire(doc);

    Notification n = nm.getNotification(WaAlarms.notifId(ANN));
    assertEquals("Ann is waiting for your reply", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Last message (2 hours ago): Is it ready?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Quick reply", n.actions[0].title.toString());
    assertEquals("Done", n.actions[1].title.toString());
    assertEquals("Later (1 hour)", n.actions[2].title.toString());
    assertEquals(1, chat(ANN).getInt("reminders"));
    // A schedule's prompt uses id 500000 plus the low 16 bits of the schedule id's hash.
    assertEquals("Send to Bob now", nm.getNotification(500000 + ("s1".hashCode() & 0xFFFF))
        .extras.getString(Notification.EXTRA_TITLE));
    JSONObject s = WaStore.load(ctx).getJSONArray("schedules").getJSONObject(0);
    // A daily schedule that is due is moved to a time after now, and its sent flag stays false.
    assertTrue(s.getLong("at") > now);
    assertFalse(s.optBoolean("sent"));
    JSONObject monthly = WaStore.load(ctx).getJSONArray("schedules").getJSONObject(1);
    // "first" keeps the original January 31 date. The new "at" lands on day 31, or on the month's
    // last day if it is shorter.
    assertEquals(jan31, monthly.getLong("first"));
    c.setTimeInMillis(monthly.getLong("at"));
    assertEquals(Math.min(31, c.getActualMaximum(Calendar.DAY_OF_MONTH)), c.get(Calendar.DAY_OF_MONTH));
    Notification digest = nm.getNotification(999);
    assertEquals("2 clients are waiting for a reply", digest.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ann, Cy", digest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // The actions run as broadcasts, so the looper must be idled before checking their effects.
    // Done on Ann ends the chat and cancels its notification. Later on Cy keeps it waiting and
    // moves it at least an hour ahead.
    n.actions[1].actionIntent.send();
    nm.getNotification(WaAlarms.notifId("w|cy")).actions[2].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("done", chat(ANN).getString("state"));
    assertNull(nm.getNotification(WaAlarms.notifId(ANN)));
    assertEquals("waiting", chat("w|cy").getString("state"));
    assertTrue(chat("w|cy").getLong("nextAt") >= now + 3600_000L);
  }

  @Test public void bootOnlyReArms() throws Exception {
    JSONObject doc = WaStore.load(ctx);
    doc.getJSONObject("chats").put(ANN, chatDue("Ann", now));
    doc.getJSONObject("clients").put(ANN, "Ann");
    WaStore.save(ctx, doc);
    // A boot broadcast posts nothing even though Ann is due; it only arms the alarm, at least 5
    // seconds ahead.
    ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, WaAlarms.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, nm.size());
    assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= now + 5000);
  }

  @Test public void remindersSkipStrangersAndStopAfterThree() throws Exception {
    JSONObject doc = WaStore.load(ctx);
    // Only Cy gets a reminder. The stranger is not a client, and Ann already has 3 reminders. Both
    // get nextAt 0, and summaryHour -1 keeps the digest off.
    doc.getJSONObject("chats").put("w|stranger", chatDue("Stranger", now))
        .put(ANN, chatDue("Ann", now).put("reminders", 3))
        .put("w|cy", chatDue("Cy", now).put("state", "read"));
    doc.getJSONObject("clients").put(ANN, "Ann").put("w|cy", "Cy");
    doc.getJSONObject("settings").put("summaryHour", -1);
    saveAndFire(doc);
    assertEquals(1, nm.size());
    assertTrue(nm.getNotification(WaAlarms.notifId("w|cy")).extras.getCharSequence(Notification.EXTRA_TEXT)
        .toString().startsWith("You opened the chat but may not have replied. Last message (1 min ago)"));
    assertEquals(0, chat("w|stranger").getLong("nextAt"));
    assertEquals(0, chat(ANN).getLong("nextAt"));
  }

  @Test public void repeatsAndDigestSlots() {
    Calendar c = Calendar.getInstance();
    c.set(2026, Calendar.JANUARY, 5, 9, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    long monday = c.getTimeInMillis(), wednesday = monday + 2 * WaStore.DAY;
    // Weekly from Monday, asked on Wednesday, gives next Monday. Daily gives Thursday, which is
    // Monday plus 3 days.
    assertEquals(monday + 7 * WaStore.DAY, WaAlarms.nextRepeat(monday, "weekly", wednesday));
    assertEquals(monday + 3 * WaStore.DAY, WaAlarms.nextRepeat(monday, "daily", wednesday));
    c.add(Calendar.MONTH, 1);
    assertEquals(c.getTimeInMillis(), WaAlarms.nextRepeat(monday, "monthly", wednesday));
    c.set(2026, Calendar.JANUARY, 31);
    long jan31 = c.getTimeInMillis();
    c.set(2026, Calendar.MARCH, 31);
    // Monthly from January 31, asked 30 days later, skips February, which has no day 31, and gives
    // March 31.
    assertEquals(c.getTimeInMillis(), WaAlarms.nextRepeat(jan31, "monthly", jan31 + 30 * WaStore.DAY));
    long today = WaAlarms.summaryTime(19, 0);
    assertEquals(19, hourOf(today));
    // Asked two minutes after today's 19:00 slot, the next slot is tomorrow's. The assertion
    // allows up to an hour of difference, since a day need not last exactly 24 hours.
    assertEquals(today + WaStore.DAY, WaAlarms.summaryTime(19, today + 120_000), 3600_000);
  }

  static int hourOf(long t) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); return c.get(Calendar.HOUR_OF_DAY); }

  @Test public void aNotificationTapOpensTheInbox() throws Exception {
    saveAndFire(WaStore.load(ctx).put("chats", new JSONObject().put(ANN, chatDue("Ann", now)))
        .put("clients", new JSONObject().put(ANN, "Ann")));
    // The saved intent behind the Quick reply action is replayed as a cold start of the activity.
    Intent quick = shadowOf(nm.getNotification(WaAlarms.notifId(ANN)).actions[0].actionIntent).getSavedIntent();
    ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, quick).setup();
    MainActivity a = cold.get();
    assertEquals(View.VISIBLE, a.waWeb.getVisibility());
    // The wa_reply extra is removed from the intent once it has been handled.
    assertNull(a.getIntent().getStringExtra("wa_reply"));
    // The page is only told which chat to show after it finishes loading, through window.__bwShow
    // with the "waiting" list and the chat key.
    shadowOf(a.waWeb).getWebViewClient().onPageFinished(a.waWeb, "https://appassets.androidplatform.net/wa/");
    assertEquals("window.__bwShow && window.__bwShow(\"waiting\"," + JSONObject.quote(ANN) + ")",
        shadowOf(a.waWeb).getLastEvaluatedJavascript());

    a.hideWa();
    // A later wa_open intent to the running activity shows the inbox again, this time with no chat
    // selected.
    cold.newIntent(new Intent(ctx, MainActivity.class).putExtra("wa_open", "1"));
    assertEquals(View.VISIBLE, a.waWeb.getVisibility());
    assertEquals("window.__bwShow && window.__bwShow(\"waiting\",null)", shadowOf(a.waWeb).getLastEvaluatedJavascript());
  }
}
