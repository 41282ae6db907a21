/*
 * Receives two kinds of broadcast: the boot-completed broadcast, which re-arms alarms, and
 * reminder alarms, which post a notification. Reminders are stored as a JSON array under
 * reminders_json in the amar_sathi SharedPreferences, and each object holds id, hour, minute,
 * repeat, a date for once reminders, title, active and lastDone. schedule turns one object into an
 * AlarmManager alarm whose PendingIntent returns here with reminder_id, title and repeat extras.
 * onReceive drops weekend and done-today firings, then posts a notification whose buttons go to
 * ReminderActionReceiver, which edits the same stored list.
 */
package com.jalnevan.amarsathi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alarm/boot callback that shows reminder notifications and reschedules reminders after boot.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // AlarmManager alarms do not survive a reboot, so on boot every active stored reminder and
        // the single legacy medicine reminder are armed again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            rescheduleAll(context);
            rescheduleLegacyMedicine(context);
            return;
        }
        // Without an id extra the notification falls back to id 1001.
        int id = intent.getIntExtra("reminder_id", 1001);
        String repeat = intent.getStringExtra("repeat");
        // A missing repeat counts as daily, which gets no weekend skip and is never deactivated.
        if (repeat == null) repeat = "daily";
        if ("weekdays".equals(repeat)) {
            // schedule arms weekday reminders as plain daily alarms, so the weekend skip happens
            // only here, based on the device's current day.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) return;
        }
        SharedPreferences prefs = context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE);
        // A reminder whose Done button was pressed earlier today is not shown again until
        // tomorrow.
        if (isDoneToday(prefs, id)) return;
        String title = intent.getStringExtra("title");
        // The title falls back to the medicine extra, then to the literal Reminder.
        if (title == null || title.isBlank()) title = intent.getStringExtra("medicine");
        if (title == null || title.isBlank()) title = "Reminder";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later require a channel, and creating one with an existing id does
            // not make a duplicate.
            nm.createNotificationChannel(new NotificationChannel("amar_sathi_reminders", "Amar Sathi reminders", NotificationManager.IMPORTANCE_HIGH));
        }
        // Request code id keeps each reminder's open-app intent apart from those of other
        // reminders.
        PendingIntent openApp = PendingIntent.getActivity(
                context, id, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent doneIntent = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_DONE);
        doneIntent.putExtra("reminder_id", id);
        doneIntent.putExtra("title", title);
        Intent snoozeIntent = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_SNOOZE);
        snoozeIntent.putExtra("reminder_id", id);
        snoozeIntent.putExtra("title", title);
        Intent stopIntent = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_STOP);
        stopIntent.putExtra("reminder_id", id);
        stopIntent.putExtra("title", title);
        // Offsets 1, 2 and 3 give each button its own request code, so for id 100 they are 101,
        // 102 and 103.
        PendingIntent donePi = PendingIntent.getBroadcast(context, id + 1, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent snoozePi = PendingIntent.getBroadcast(context, id + 2, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopPi = PendingIntent.getBroadcast(context, id + 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting under id replaces any earlier notification for this reminder and lets
        // ReminderActionReceiver dismiss it by the same id.
        nm.notify(id, new Notification.Builder(context, "amar_sathi_reminders")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("\u09ae\u09a8\u09c7 \u0995\u09b0\u09bf\u09df\u09c7 \u09a6\u09bf\u099a\u09cd\u099b\u09bf \u2022 Reminder")
                .setContentText(title)
                .setAutoCancel(true)
                .setContentIntent(openApp)
                .setPriority(Notification.PRIORITY_HIGH)
                .addAction(R.drawable.app_icon, "\u2713 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 / Done", donePi)
                .addAction(R.drawable.app_icon, "10 \u09ae\u09bf\u09a8\u09bf\u099f \u09aa\u09b0\u09c7 / Snooze", snoozePi)
                .addAction(R.drawable.app_icon, "\u09ac\u09a8\u09cd\u09a7 / Stop", stopPi)
                .build());
        // A once reminder is marked inactive after it is first shown, so a boot does not re-arm
        // it, while a delivery flagged snoozed leaves it untouched.
        if ("once".equals(repeat) && !intent.getBooleanExtra("snoozed", false)) {
            deactivate(prefs, id);
        }
    }

    /**
     * Only the first entry with a matching id is checked, and no match or a parse error counts as
     * not done.
     */
    private static boolean isDoneToday(SharedPreferences prefs, int id) {
        try {
            JSONArray reminders = new JSONArray(prefs.getString("reminders_json", "[]"));
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                if (reminder != null && reminder.optInt("id") == id) return today.equals(reminder.optString("lastDone"));
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Marks every entry with this id inactive, and a parse failure leaves the stored list
     * unchanged.
     */
    private static void deactivate(SharedPreferences prefs, int id) {
        try {
            JSONArray reminders = new JSONArray(prefs.getString("reminders_json", "[]"));
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                if (reminder != null && reminder.optInt("id") == id) reminder.put("active", false);
            }
            prefs.edit().putString("reminders_json", reminders.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Re-arms the reminder kept in the flat medicine, hour and minute keys as a daily repeating
     * alarm with a fixed id and request code of 100.
     */
    private static void rescheduleLegacyMedicine(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE);
            String medicine = prefs.getString("medicine", "");
            if (medicine == null || medicine.isBlank()) return;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 9));
            calendar.set(Calendar.MINUTE, prefs.getInt("minute", 0));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A time that has already passed today moves to tomorrow: at 10:30 with hour 9, the
            // first alarm is tomorrow at 9:00.
            if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 1);
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("reminder_id", 100);
            intent.putExtra("title", medicine);
            intent.putExtra("repeat", "daily");
            PendingIntent pi = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                    AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        } catch (Exception ignored) {}
    }

    private static void rescheduleAll(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE);
            JSONArray reminders = new JSONArray(prefs.getString("reminders_json", "[]"));
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                // Entries without an active key count as active.
                if (reminder != null && reminder.optBoolean("active", true)) schedule(context, reminder);
            }
        } catch (Exception ignored) {}
    }

    static void schedule(Context context, JSONObject reminder) {
        try {
            // Missing fields default to id 0, 9:00 and daily.
            int id = reminder.optInt("id");
            int hour = reminder.optInt("hour", 9);
            int minute = reminder.optInt("minute", 0);
            String repeat = reminder.optString("repeat", "daily");
            Calendar calendar = Calendar.getInstance();
            if ("once".equals(repeat)) {
                // date is expected as year-month-day, and a missing or malformed date throws and
                // is caught, so no alarm is set.
                String[] date = reminder.optString("date").split("-");
                // Calendar months start at zero, so a month part of 03 becomes 2.
                calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), hour, minute, 0);
                // A once time that is not in the future is skipped rather than fired immediately.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) return;
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // For hour 21, minute 15 checked at 22:00, the first alarm lands tomorrow at
                // 21:15, and both daily and weekdays reminders take this branch.
                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("reminder_id", id);
            intent.putExtra("title", reminder.optString("title", "Reminder"));
            intent.putExtra("repeat", repeat);
            // Same target and request code as the cancel lookup in ReminderActionReceiver, so it
            // addresses this alarm; the snooze alarm carries an action and stays apart.
            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A once reminder gets a single alarm that can fire while the device is idle, and
            // every other repeat gets an inexact alarm roughly once a day.
            if ("once".equals(repeat)) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            else am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        } catch (Exception ignored) {}
    }
}
