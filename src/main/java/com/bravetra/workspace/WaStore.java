/*
 * Keeps one JSON state object under the "state" key of the "wa" shared preferences. load parses it
 * and fills in missing chats, clients, schedules and settings defaults. save prunes the object,
 * then writes it back with apply, which does not wait for the disk write to finish. delayMs and
 * wanted read the settings to decide the reply delay and whether a chat qualifies.
 */
package com.bravetra.workspace;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists the assistant state as JSON in shared preferences, pruning
 * stale chats and finished one-off schedules on every save.
 */
final class WaStore {
    /**
     * Milliseconds in one day; prune's age limits are multiples of it.
     */
    static final long DAY = 86_400_000L;

    private WaStore() {}

    /**
     * Shares the class lock with save, so loading never runs at the same time as pruning and
     * writing.
     */
    static synchronized JSONObject load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("wa", Context.MODE_PRIVATE);
        JSONObject state;
        // Unparseable stored text yields a fresh object, so the defaults below still apply.
        try { state = new JSONObject(preferences.getString("state", "{}")); }
        catch (Exception ignored) { state = new JSONObject(); }
        try {
            if (!state.has("chats")) state.put("chats", new JSONObject());
            if (!state.has("clients")) state.put("clients", new JSONObject());
            if (!state.has("schedules")) state.put("schedules", new JSONArray());
            JSONObject settings = state.optJSONObject("settings");
            if (settings == null) settings = new JSONObject();
            if (!settings.has("on")) settings.put("on", true);
            if (!settings.has("clientsOnly")) settings.put("clientsOnly", true);
            if (!settings.has("delayMin")) settings.put("delayMin", 30);
            if (!settings.has("summaryHour")) settings.put("summaryHour", 19);
            // Needed because a newly created settings object is not yet attached to state.
            state.put("settings", settings);
        } catch (Exception ignored) {}
        return state;
    }

    static synchronized void save(Context context, JSONObject state) {
        prune(state);
        context.getSharedPreferences("wa", Context.MODE_PRIVATE)
                .edit().putString("state", state.toString()).apply();
    }

    static void prune(JSONObject state) {
        long now = System.currentTimeMillis();
        JSONObject chats = state.optJSONObject("chats");
        if (chats != null) {
            Iterator<String> keys = chats.keys();
            while (keys.hasNext()) {
                JSONObject chat = chats.optJSONObject(keys.next());
                // A chat without lastAt reads as 0 and is removed; for example, a lastAt eight
                // days old exceeds 7 * DAY and is dropped.
                if (chat == null || now - chat.optLong("lastAt") > 7 * DAY) keys.remove();
            }
        }

        JSONArray schedules = state.optJSONArray("schedules");
        if (schedules != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < schedules.length(); i++) {
                JSONObject schedule = schedules.optJSONObject(i);
                if (schedule == null) continue;
                // A schedule is kept unless it was sent, does not repeat (a missing repeat counts
                // as "none") and its at time is over two days past.
                boolean oldSingle = schedule.optBoolean("sent") &&
                        "none".equals(schedule.optString("repeat", "none")) &&
                        now - schedule.optLong("at") > 2 * DAY;
                if (!oldSingle) kept.put(schedule);
            }
            try { state.put("schedules", kept); } catch (Exception ignored) {}
        }
    }

    static long delayMs(JSONObject state) {
        JSONObject settings = state.optJSONObject("settings");
        // For example, a delayMin of 30 gives 30 * 60,000 = 1,800,000 ms.
        return settings == null ? 30 * 60_000L : settings.optInt("delayMin", 30) * 60_000L;
    }

    static boolean isClient(JSONObject state, String name) {
        JSONObject clients = state.optJSONObject("clients");
        return clients != null && clients.has(name);
    }

    static boolean wanted(JSONObject state, String name, JSONObject chat) {
        JSONObject settings = state.optJSONObject("settings");
        // Missing settings means false; "on" and "clientsOnly" default to true, group chats are
        // excluded, and with clientsOnly the name must be a key in clients.
        return settings != null && settings.optBoolean("on", true) &&
                !chat.optBoolean("group") &&
                (!settings.optBoolean("clientsOnly", true) || isClient(state, name));
    }
}
