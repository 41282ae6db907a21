/*
 * Handles the Done, Snooze and Stop buttons that ReminderReceiver attaches to a reminder
 * notification, each broadcast carrying the reminder's id in reminder_id. Every action first
 * dismisses the notification. Done stamps today's date as lastDone in the reminders_json list, so
 * ReminderReceiver skips firings later that day. Stop marks the reminder inactive and cancels its
 * pending alarm. Snooze arms a one-shot alarm back to ReminderReceiver ten minutes out.
 */
package com.jalnevan.amarsathi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Handles buttons on a reminder notification. */
public class ReminderActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DONE = "com.jalnevan.amarsathi.REMINDER_DONE";
    public static final String ACTION_SNOOZE = "com.jalnevan.amarsathi.REMINDER_SNOOZE";
    public static final String ACTION_STOP = "com.jalnevan.amarsathi.REMINDER_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, so broadcasts without an id, or with any negative id, are
        // dropped.
        int id = intent.getIntExtra("reminder_id", -1);
        if (id < 0) return;
        String action = intent.getAction();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ReminderReceiver posts the notification under the reminder id, so this removes it
        // whichever button was pressed.
        nm.cancel(id);
        if (ACTION_DONE.equals(action)) {
            markDone(context, id);
        } else if (ACTION_STOP.equals(action)) {
            deactivate(context, id);
            // Marking the reminder inactive keeps a boot from re-arming it, and cancelAlarm stops
            // the alarm that is already pending.
            cancelAlarm(context, id);
        } else if (ACTION_SNOOZE.equals(action)) {
            String title = intent.getStringExtra("title");
            if (title == null || title.isBlank()) title = "Reminder";
            Intent retry = new Intent(context, ReminderReceiver.class);
            retry.putExtra("reminder_id", id);
            retry.putExtra("title", title);
            // ReminderReceiver treats "snooze" as neither weekdays nor once, so the re-shown
            // notification skips the weekend check and leaves the reminder active.
            retry.putExtra("repeat", "snooze");
            retry.putExtra("snoozed", true);
            // The action keeps this PendingIntent apart from the scheduled alarm's (same receiver
            // and request code id), so the reminder's own alarm keeps firing.
            retry.setAction(ACTION_SNOOZE);
            PendingIntent pi = PendingIntent.getBroadcast(context, id, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // 10 × 60 × 1000 = 600,000 ms from now, and the alarm may fire while the device is
            // idle.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10L * 60L * 1000L, pi);
        }
    }

    private void markDone(Context context, int id) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE);
            JSONArray reminders = new JSONArray(prefs.getString("reminders_json", "[]"));
            // Locale.US keeps ASCII digits, so the string matches the one
            // ReminderReceiver.isDoneToday builds for its comparison.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            for (int index = 0; index < reminders.length(); index++) {
                JSONObject reminder = reminders.optJSONObject(index);
                // Every entry with this id is stamped, not just the first, and a JSON parse
                // failure skips the write entirely.
                if (reminder != null && reminder.optInt("id") == id) reminder.put("lastDone", today);
            }
            prefs.edit().putString("reminders_json", reminders.toString()).apply();
        } catch (Exception ignored) {}
    }

    private void deactivate(Context context, int id) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE);
            JSONArray reminders = new JSONArray(prefs.getString("reminders_json", "[]"));
            for (int index = 0; index < reminders.length(); index++) {
                JSONObject reminder = reminders.optJSONObject(index);
                if (reminder != null && reminder.optInt("id") == id) reminder.put("active", false);
            }
            prefs.edit().putString("reminders_json", reminders.toString()).apply();
        } catch (Exception ignored) {}
    }

    private void cancelAlarm(Context context, int id) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent. A bare intent still
        // matches the one built in schedule, because extras are ignored when intents are matched.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
    }
}
