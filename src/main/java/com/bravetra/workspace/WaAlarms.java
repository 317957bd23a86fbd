/*
 * Runs reply reminders, due scheduled-message prompts and a daily digest from one repeating alarm,
 * all working on the shared JSON store. Each broadcast either handles a Done or Later tap on one
 * chat, or calls runDue. runDue posts whatever is due and advances each item's next time.
 * reschedule then arms the alarm for the earliest pending time. The listener service also calls
 * reschedule after each chat change, so the alarm follows the newest data.
 */
package com.bravetra.workspace;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reminder engine: posts reminders for chats waiting for a reply, notifications for due scheduled
 *  messages, and the daily digest. Driven by one self-rescheduling alarm. */
public class WaAlarms extends BroadcastReceiver {
  /**
   * CHECK is the action of the single alarm armed by reschedule. DONE and LATER come from the
   * reminder's action buttons.
   */
  static final String CHECK = "com.bravetra.workspace.WA_CHECK";
  static final String DONE = "com.bravetra.workspace.WA_DONE";
  static final String LATER = "com.bravetra.workspace.WA_LATER";
  static final String CH_REMIND = "wa_remind", CH_SEND = "wa_send";

  /**
   * A boot or app-update broadcast skips runDue and only re-arms the alarm. Anything not DONE or
   * LATER runs due work first.
   */
  @Override public void onReceive(Context ctx, Intent in) {
    String a = in.getAction() == null ? "" : in.getAction();
    try {
      if (DONE.equals(a) || LATER.equals(a)) {
        String key = in.getStringExtra("key");
        JSONObject store = WaStore.load(ctx);
        JSONObject ch = store.getJSONObject("chats").optJSONObject(key);
        if (ch != null) {
          // Done clears nextAt so the chat is never picked again. Later pushes the next reminder
          // one hour from now.
          if (DONE.equals(a)) ch.put("state", "done").put("nextAt", 0); else ch.put("nextAt", System.currentTimeMillis() + 60L * 60 * 1000);
          WaStore.save(ctx, store);
        }
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifId(key));
      } else if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
        // alarms were wiped: just re-evaluate
      } else runDue(ctx);
    } catch (Exception ignored) {}
    // This is reached on every path, even after a swallowed exception, so the alarm chain never
    // stops after one failed run.
    reschedule(ctx);
  }

  /**
   * The hash is masked to a non-negative value, reduced mod 100000 and offset by 1000, so ids fall
   * in 1000..100999. They stay clear of the digest ids 998/999 and the schedule range from 500000.
   */
  static int notifId(String key) { return 1000 + ((key.hashCode() & 0x3fffffff) % 100000); }

  /**
   * Called at the start of runDue. Creating a channel that already exists does not make a
   * duplicate, so calling this on each run is harmless.
   */
  static void channels(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel a = new NotificationChannel(CH_REMIND, "Reply reminders", NotificationManager.IMPORTANCE_DEFAULT);
    a.setDescription("Clients waiting for your reply on WhatsApp");
    NotificationChannel b = new NotificationChannel(CH_SEND, "Scheduled messages", NotificationManager.IMPORTANCE_HIGH);
    b.setDescription("Time to send a scheduled WhatsApp message");
    nm.createNotificationChannel(a);
    nm.createNotificationChannel(b);
  }

  /**
   * Extras do not count when PendingIntents are matched, so the request code is what keeps one
   * chat's Done/Later buttons from replacing another's.
   */
  static PendingIntent bc(Context ctx, String action, String key, int code) {
    Intent i = new Intent(ctx, WaAlarms.class).setAction(action).putExtra("key", key);
    return PendingIntent.getBroadcast(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent openApp(Context ctx, String extraKey, String extraVal, int code) {
    Intent i = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(extraKey, extraVal);
    return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Open a WhatsApp chat (optionally with the message pre-typed) - WhatsApp itself only ever does the sending. */
  static Intent whatsappIntent(Context ctx, String pkg, String phone, String text) {
    // With no stored package this defaults to regular WhatsApp. It picks Business only when
    // Business is launchable and regular WhatsApp is not.
    if (pkg == null || pkg.isEmpty()) {
      pkg = WaListener.WA;
      if (ctx.getPackageManager().getLaunchIntentForPackage(WaListener.WAB) != null
          && ctx.getPackageManager().getLaunchIntentForPackage(WaListener.WA) == null) pkg = WaListener.WAB;
    }
    Intent in;
    if (phone != null && !phone.isEmpty()) {
      // A known phone opens that chat through a wa.me link, with any text URL-encoded into the
      // text parameter.
      String url = "https://wa.me/" + phone + (text == null || text.isEmpty() ? "" : "?text=" + Uri.encode(text));
      in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    } else if (text == null || text.isEmpty()) {
      // With neither phone nor text, this just launches the app, or opens the download page when
      // it is not installed.
      Intent li = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
      return (li == null ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.whatsapp.com/download")) : li).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      in = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
    // The intent is pinned to the package only if that app is installed; otherwise the system
    // picks a handler for the link or share.
    if (ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null) in.setPackage(pkg);
    return in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
  }

  /** Fire the captured inline-reply action for a chat, so the reply goes out as the user themselves. */
  static boolean replyThroughWhatsApp(Context ctx, String key, String text) {
    // The action is captured by WaListener when a chat notification posts and dropped when it is
    // removed, so this fails once the notification is gone.
    Notification.Action a = WaListener.replyActions.get(key);
    if (a == null || a.getRemoteInputs() == null) return false;
    try {
      Intent filled = new Intent();
      Bundle results = new Bundle();
      // The same text fills every remote input the action declares.
      for (RemoteInput ri : a.getRemoteInputs())
        results.putCharSequence(ri.getResultKey(), text);
      RemoteInput.addResultsToIntent(a.getRemoteInputs(), filled, results);
      a.actionIntent.send(ctx, 0, filled);
      // Removed after sending so a captured action is fired at most once.
      WaListener.replyActions.remove(key);
      return true;
    } catch (Exception e) { return false; }
  }

  /**
   * runDue and reschedule are static synchronized, so they share the class lock. All changes here
   * stay in memory until the single save at the end.
   */
  static synchronized void runDue(Context ctx) throws Exception {
    channels(ctx);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    long now = System.currentTimeMillis();
    JSONObject store = WaStore.load(ctx);
    JSONObject chats = store.getJSONObject("chats");
    Iterator<String> it = chats.keys();
    while (it.hasNext()) {
      String key = it.next();
      JSONObject ch = chats.getJSONObject(key);
      String state = ch.optString("state");
      long nextAt = ch.optLong("nextAt");
      // Only chats in "waiting" or "read" state whose nextAt is set and not in the future are due.
      if (!(state.equals("waiting") || state.equals("read")) || nextAt == 0 || nextAt > now) continue;
      // An unwanted chat, or one already reminded 3 times, gets nextAt 0 and drops out of both
      // this loop and reschedule.
      if (!WaStore.wanted(store, key, ch) || ch.optInt("reminders") >= 3) { ch.put("nextAt", 0); continue; }
      // Age counts from the first unanswered message. For example, 150 minutes becomes "2 hours",
      // and anything under a minute shows as "1 min".
      long mins = Math.max(1, (now - ch.optLong("firstAt")) / 60000);
      String age = mins < 60 ? mins + " min" : (mins / 60) + (mins / 60 == 1 ? " hour" : " hours");
      String title = ch.optString("name") + " is waiting for your reply";
      String text = (state.equals("read") ? "You opened the chat but may not have replied. " : "")
          + "Last message (" + age + " ago): " + ch.optString("text");
      // Action request codes are id+1..id+3 so each button gets its own PendingIntent.
      int id = notifId(key);
      Notification.Builder b = new Notification.Builder(ctx, CH_REMIND)
          .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(title)
          .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
          .setContentIntent(PendingIntent.getActivity(ctx, id,
              whatsappIntent(ctx, ch.optString("pkg"), ch.optString("phone"), null),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
          .addAction(new Notification.Action.Builder(null, "Quick reply", openApp(ctx, "wa_reply", key, id + 1)).build())
          .addAction(new Notification.Action.Builder(null, "Done", bc(ctx, DONE, key, id + 2)).build())
          .addAction(new Notification.Action.Builder(null, "Later (1 hour)", bc(ctx, LATER, key, id + 3)).build());
      nm.notify(id, b.build());
      // The next reminder comes 3 hours later. With the cap of 3, a chat gets at most 3 reminders
      // before it is dropped.
      ch.put("reminders", ch.optInt("reminders") + 1).put("nextAt", now + 3 * 60 * 60 * 1000);
    }

    JSONArray sch = store.getJSONArray("schedules");
    for (int i = 0; i < sch.length(); i++) {
      JSONObject s = sch.getJSONObject(i);
      // Unsent schedules whose time has passed fire now, however late they are.
      if (s.optBoolean("sent") || s.optLong("at") > now) continue;
      // The low 16 bits of the id hash give notification ids 500000..565535.
      int id = 500000 + (s.optString("id").hashCode() & 0xFFFF);
      String text = s.optString("text");
      Intent go = whatsappIntent(ctx, s.optString("pkg"), s.optString("phone"), text);
      Notification.Builder b = new Notification.Builder(ctx, CH_SEND)
          .setSmallIcon(android.R.drawable.ic_menu_send).setContentTitle("Send to " + s.optString("name") + " now")
          .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text + "\n\nTap to open WhatsApp with this message typed, then press Send."))
          .setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
          .setContentIntent(PendingIntent.getActivity(ctx, id, go, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      nm.notify(id, b.build());
      // The text is also put on the clipboard so it can be pasted if the prefilled text does not
      // arrive. Clipboard errors are ignored.
      try { ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("message", text)); } catch (Exception e) {}
      String repeat = s.optString("repeat", "none");
      // A one-off schedule is marked sent. A repeating one moves to its next future occurrence,
      // counted from its first due time, which it keeps, and stays unsent.
      long first = s.optLong("first", s.optLong("at"));
      if (repeat.equals("none")) s.put("sent", true); else s.put("first", first).put("at", nextRepeat(first, repeat, now));
    }

    JSONObject settings = store.getJSONObject("settings");
    // A negative summaryHour, or "on" set to false, turns the digest off. The default hour is 19.
    int hour = settings.optInt("summaryHour", 19);
    long last = settings.optLong("summaryAt");
    if (hour >= 0 && settings.optBoolean("on", true) && summaryTime(hour, last) <= now) {
      StringBuilder names = new StringBuilder();
      int count = 0;
      it = chats.keys();
      while (it.hasNext()) {
        String key = it.next();
        JSONObject ch = chats.getJSONObject(key);
        String state = ch.optString("state");
        // Only chats whose first unanswered message is under 24 hours old are counted.
        if ((state.equals("waiting") || state.equals("read")) && WaStore.wanted(store, key, ch) && now - ch.optLong("firstAt") < WaStore.DAY) {
          count++;
          // Names are added only while the list is under 120 chars, so it can run slightly past
          // that. The count still includes every match.
          if (names.length() < 120) names.append(names.length() > 0 ? ", " : "").append(ch.optString("name"));
        }
      }
      if (count > 0) {
        String title = count == 1 ? "1 client is waiting for a reply" : count + " clients are waiting for a reply";
        // The fixed id 999 makes each new digest replace the previous one.
        nm.notify(999, new Notification.Builder(ctx, CH_REMIND)
            .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(title)
            .setContentText(names.toString()).setAutoCancel(true)
            .setContentIntent(openApp(ctx, "wa_open", "1", 998)).build());
      }
      // summaryAt is stamped even when nobody is waiting, so the digest is not retried until the
      // next day's slot.
      settings.put("summaryAt", now);
    }
    WaStore.save(ctx, store);
  }

  /**
   * Steps forward from the first due time at least once, until it passes now. Any repeat value
   * other than daily or weekly steps a calendar month, counted from the first due time, so an item
   * on the 31st falls on the 28th in February and on the 31st again in March. For example, a
   * weekly item due Monday 9:00 that is checked on Wednesday moves to next Monday 9:00.
   */
  static long nextRepeat(long from, String repeat, long now) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(from);
    int months = 0;
    do {
      if (repeat.equals("daily")) c.add(Calendar.DAY_OF_MONTH, 1);
      else if (repeat.equals("weekly")) c.add(Calendar.DAY_OF_MONTH, 7);
      else { c.setTimeInMillis(from); c.add(Calendar.MONTH, ++months); }
    } while (c.getTimeInMillis() <= now);
    return c.getTimeInMillis();
  }

  /**
   * Returns today's slot at the given hour, or tomorrow's if the last digest was at or after it.
   * With hour 19, a digest sent at 19:02 today gives tomorrow 19:00. A digest sent yesterday gives
   * today 19:00, which is already due if that time has passed.
   */
  static long summaryTime(int hour, long lastAt) {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    if (lastAt >= c.getTimeInMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
    return c.getTimeInMillis();
  }

  /**
   * Takes the minimum over active wanted chats' nextAt, unsent schedules and the digest slot. It
   * recomputes from stored data only, so it is safe to call after any change.
   */
  static synchronized void reschedule(Context ctx) {
    try {
      JSONObject store = WaStore.load(ctx);
      long now = System.currentTimeMillis();
      long next = Long.MAX_VALUE;
      JSONObject chats = store.getJSONObject("chats");
      Iterator<String> it = chats.keys();
      while (it.hasNext()) {
        String key = it.next();
        JSONObject ch = chats.getJSONObject(key);
        String state = ch.optString("state");
        long at = ch.optLong("nextAt");
        if ((state.equals("waiting") || state.equals("read")) && at > 0 && WaStore.wanted(store, key, ch)) next = Math.min(next, at);
      }
      JSONArray sch = store.getJSONArray("schedules");
      for (int i = 0; i < sch.length(); i++) {
        JSONObject s = sch.getJSONObject(i);
        // A past-due unsent schedule pulls next into the past. The 5-second floor below then fires
        // it almost at once.
        if (!s.optBoolean("sent")) next = Math.min(next, s.optLong("at"));
      }
      JSONObject settings = store.getJSONObject("settings");
      if (settings.optInt("summaryHour", 19) >= 0 && settings.optBoolean("on", true))
        next = Math.min(next, summaryTime(settings.optInt("summaryHour", 19), settings.optLong("summaryAt")));
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, new Intent(ctx, WaAlarms.class).setAction(CHECK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // With nothing pending, any armed alarm is cancelled. The same request code 1 and CHECK
      // action match the PendingIntent used to arm it.
      if (next == Long.MAX_VALUE) { am.cancel(pi); return; }
      // The time is never earlier than 5 s from now, which avoids an instant refire loop. The
      // allow-while-idle variant lets it fire during Doze.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(next, now + 5000), pi);
    } catch (Exception ignored) {}
  }
}
