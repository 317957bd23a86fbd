/*
 * Watches WhatsApp and WhatsApp Business notifications to keep the per-chat records in the shared
 * store. A posted chat message records the name, latest text, package and phone, and starts a
 * waiting period with a first reminder time. Clicking or dismissing that notification downgrades
 * the chat to "read" with a later reminder. Each change is saved and then WaAlarms.reschedule
 * re-arms the alarm. The static map keeps each chat's inline-reply action for
 * WaAlarms.replyThroughWhatsApp.
 */
package com.bravetra.workspace;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Listens to WhatsApp chat notifications and tracks chats waiting for your reply.
 *  A chat is flagged as waiting when a message notification is posted, and marked as read
 *  when its notification is clicked or cancelled. */
public class WaListener extends NotificationListenerService {
  static final String WA = "com.whatsapp", WAB = "com.whatsapp.w4b";
  /**
   * Set by the connect/disconnect callbacks, so it shows whether the listener is currently bound.
   */
  static volatile boolean connected = false;
  /** Inline-reply actions captured from WhatsApp notifications, keyed by chat key.
   *  Firing one sends a reply as the user themselves - WhatsApp performs the sending. */
  static final Map<String, Notification.Action> replyActions = new ConcurrentHashMap<>();

  @Override public void onListenerConnected() { connected = true; }
  @Override public void onListenerDisconnected() { connected = false; }

  static boolean isWa(String pkg) { return WA.equals(pkg) || WAB.equals(pkg); }

  /**
   * Keys are "w|" or "b|" by app, followed by the shortcut id, or "name:" plus the title when no
   * shortcut id exists. A chat in each app is therefore tracked separately.
   */
  static String keyOf(StatusBarNotification sbn, String name) {
    String id = Build.VERSION.SDK_INT >= 30 ? sbn.getNotification().getShortcutId() : null;
    return (WAB.equals(sbn.getPackageName()) ? "b|" : "w|") + (id == null || id.isEmpty() ? "name:" + name : id);
  }

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    if (!isWa(sbn.getPackageName())) return;
    Notification n = sbn.getNotification();
    // Group summaries and call notifications carry no single chat message.
    if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
    if (Notification.CATEGORY_CALL.equals(n.category)) return;
    Bundle e = n.extras;
    if (e == null) return;

    CharSequence convo = e.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
    CharSequence title = e.getCharSequence(Notification.EXTRA_TITLE);
    // A chat counts as a group if it is flagged as one, has a conversation title, or has a
    // shortcut id ending in "@g.us".
    boolean group = (Build.VERSION.SDK_INT >= 28 && e.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)) || convo != null;
    String shortcut = Build.VERSION.SDK_INT >= 30 ? n.getShortcutId() : null;
    if (shortcut != null && shortcut.endsWith("@g.us")) group = true;

    String name = String.valueOf(convo != null ? convo : (title != null ? title : "")).trim();
    if (name.isEmpty() || name.equals("WhatsApp") || name.equals("WhatsApp Business")) return; // summary notifications

    String text = "";
    Parcelable[] msgs = e.getParcelableArray(Notification.EXTRA_MESSAGES);
    // The newest entry of the messaging-style message list gives the text. Plain EXTRA_TEXT is the
    // fallback when that list is missing or empty.
    if (msgs != null && msgs.length > 0 && msgs[msgs.length - 1] instanceof Bundle) {
      CharSequence t = ((Bundle) msgs[msgs.length - 1]).getCharSequence("text");
      if (t != null) text = t.toString();
    }
    if (text.isEmpty()) { CharSequence t = e.getCharSequence(Notification.EXTRA_TEXT); if (t != null) text = t.toString(); }
    if (Build.VERSION.SDK_INT >= 30 && Notification.CATEGORY_MISSED_CALL.equals(n.category)) text = "Missed call";
    // For example, a 200-char message is stored as its first 160 chars plus "...".
    if (text.length() > 160) text = text.substring(0, 160) + "...";

    String key = keyOf(sbn, name);
    // Only the first action that has remote inputs is kept, which is the inline-reply action.
    if (n.actions != null)
      for (Notification.Action a : n.actions) {
        RemoteInput[] ri = a.getRemoteInputs();
        if (ri != null && ri.length > 0) { replyActions.put(key, a); break; }
      }

    String phone = "";
    if (shortcut != null && shortcut.endsWith("@s.whatsapp.net"))
      phone = shortcut.substring(0, shortcut.indexOf('@')).replaceAll("\\D", "");

    long now = System.currentTimeMillis();
    try {
      JSONObject store = WaStore.load(this);
      JSONObject chats = store.getJSONObject("chats");
      JSONObject ch = chats.optJSONObject(key);
      if (ch == null) ch = new JSONObject();
      // A new message on a chat already waiting keeps its firstAt, reminder count and schedule.
      // Any other state starts a fresh waiting period.
      boolean wasWaiting = "waiting".equals(ch.optString("state", ""));
      ch.put("name", name).put("text", text).put("lastAt", now).put("group", group).put("pkg", sbn.getPackageName());
      if (!phone.isEmpty()) ch.put("phone", phone);
      if (!wasWaiting) {
        ch.put("state", "waiting").put("firstAt", now)
          .put("nextAt", now + WaStore.delayMs(store)).put("reminders", 0);
      }
      chats.put(key, ch);
      // Refresh the saved name of a known client.
      if (WaStore.isClient(store, key)) store.getJSONObject("clients").put(key, name);
      WaStore.save(this, store);
      // Runs after the save, because reschedule reloads the store.
      WaAlarms.reschedule(this);
    } catch (Exception ignored) {}
  }

  /**
   * The key is rebuilt from the same title fields used on post, so it matches the stored chat.
   */
  @Override public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rm, int reason) {
    if (!isWa(sbn.getPackageName())) return;
    Notification n = sbn.getNotification();
    if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
    Bundle e = n.extras;
    CharSequence convo = e == null ? null : e.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
    CharSequence title = e == null ? null : e.getCharSequence(Notification.EXTRA_TITLE);
    String key = keyOf(sbn, String.valueOf(convo != null ? convo : (title != null ? title : "")).trim());
    replyActions.remove(key);

    // Only a click or a dismissal by the user or the app counts as possibly read. Other removal
    // reasons leave the state alone.
    if (reason == REASON_CLICK || reason == REASON_CANCEL || reason == REASON_APP_CANCEL) {
      try {
        JSONObject store = WaStore.load(this);
        JSONObject ch = store.getJSONObject("chats").optJSONObject(key);
        if (ch == null || !"waiting".equals(ch.optString("state"))) return;
        // You opened (or swiped) the chat notification but have not necessarily replied.
        ch.put("state", "read").put("nextAt", Math.max(ch.optLong("nextAt"), ch.optLong("firstAt") + 2 * WaStore.delayMs(store)));
        WaStore.save(this, store);
        WaAlarms.reschedule(this);
      } catch (Exception ignored) {}
    }
  }

  @Override public void onNotificationRemoved(StatusBarNotification sbn) {
    // The older callback has no reason, so it is treated as a cancel and a waiting chat becomes
    // "read".
    onNotificationRemoved(sbn, null, REASON_CANCEL);
  }
}
