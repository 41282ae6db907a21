package com.jalnevan.amarsathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Alarm, notification buttons and boot, delivered through the manifest as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    private void store(String json) {
        context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE).edit().putString("reminders_json", json).commit();
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE).getString("reminders_json", ""));
    }

    private void deliver(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(PendingIntent button) throws Exception {
        button.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Boot schedules the stored reminder; its alarm then fires as the system fires it. */
    private Notification bootAndFire() {
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(5);
    }

    private static Intent alarm(String title, String repeat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReminderReceiver.class).putExtra("reminder_id", 5);
        return intent.putExtra("title", title).putExtra("repeat", repeat);
    }

    @Test
    public void alarmPostsNotificationWithButtonsThatOpensTheApp() {
        store("[{\"id\":5,\"title\":\"Pills\",\"hour\":8,\"minute\":0}]");
        Notification shown = bootAndFire();
        assertEquals("Pills", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shown.actions.length);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void titleFallsBackToMedicineThenReminderAndIdTo1001() {
        deliver(new Intent(context, ReminderReceiver.class).putExtra("reminder_id", 5).putExtra("title", " ").putExtra("medicine", "Insulin"));
        assertEquals("Insulin", notifications.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
        deliver(new Intent(context, ReminderReceiver.class));
        assertEquals("Reminder", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void weekdayReminderIsDroppedOnlyAtTheWeekend() {
        deliver(alarm("Walk", "weekdays"));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(day == Calendar.SATURDAY || day == Calendar.SUNDAY, notifications.getNotification(5) == null);
    }

    @Test
    public void onceReminderIsDeactivatedWhenShownButNotWhenSnoozed() throws Exception {
        store("[{\"id\":5,\"active\":true}]");
        deliver(alarm("Doctor", "once").putExtra("snoozed", true));
        assertTrue(stored().getJSONObject(0).getBoolean("active"));
        deliver(alarm("Doctor", "once"));
        assertFalse(stored().getJSONObject(0).getBoolean("active"));
    }

    @Test
    public void doneCancelsStampsAndSilencesTheRestOfTheDay() throws Exception {
        store("[{\"id\":5,\"title\":\"Pills\",\"lastDone\":\"2000-01-01\"}]");
        press(bootAndFire().actions[0].actionIntent);
        assertNull(notifications.getNotification(5));
        assertEquals(today, stored().getJSONObject(0).getString("lastDone"));
        deliver(alarm("Pills", "daily"));
        assertNull(notifications.getNotification(5));
    }

    @Test
    public void snoozeCancelsAndFiresTheSameReminderInTenMinutesKeepingItsDailyAlarm() throws Exception {
        store("[{\"id\":5,\"title\":\"Pills\"}]");
        long pressed = System.currentTimeMillis();
        press(bootAndFire().actions[1].actionIntent);
        assertNull(notifications.getNotification(5));
        ScheduledAlarm retry = null, daily = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY) daily = alarm; else retry = alarm;
        }
        assertEquals("daily", shadowOf(daily.operation).getSavedIntent().getStringExtra("repeat"));
        assertTrue(Math.abs(retry.getTriggerAtMs() - pressed - 600_000L) < 5_000L);
        alarms.fireAlarm(retry);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pills", notifications.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopCancelsDeactivatesAndRemovesTheAlarm() throws Exception {
        store("[{\"id\":5,\"title\":\"Pills\"}]");
        Notification shown = bootAndFire();
        press(shown.actions[2].actionIntent);
        assertNull(notifications.getNotification(5));
        assertFalse(stored().getJSONObject(0).getBoolean("active"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void buttonWithoutReminderIdTouchesNothing() throws Exception {
        store("[{\"id\":5,\"title\":\"Pills\"}]");
        bootAndFire();
        deliver(new Intent(context, ReminderActionReceiver.class).setAction(ReminderActionReceiver.ACTION_SNOOZE));
        assertNotNull(notifications.getNotification(5));
        assertEquals("[{\"id\":5,\"title\":\"Pills\"}]", stored().toString());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootSchedulesActiveAndFutureRemindersAndTheLegacyMedicine() {
        // The badly dated one comes first: it must not stop the rest.
        store("[{\"id\":6,\"repeat\":\"once\",\"date\":\"soon\"},{\"id\":1,\"repeat\":\"weekdays\"},{\"id\":2,\"active\":false},"
                + "{\"id\":3,\"repeat\":\"once\",\"date\":\"2099-12-31\",\"hour\":7},{\"id\":4,\"repeat\":\"once\",\"date\":\"2000-01-01\"}]");
        context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE).edit().putString("medicine", "Insulin").putInt("hour", 21).commit();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Set<String> scheduled = new TreeSet<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            scheduled.add(intent.getIntExtra("reminder_id", 0) + " " + intent.getStringExtra("title") + " " + at.get(Calendar.HOUR_OF_DAY)
                    + (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY ? " daily" : " once"));
        }
        assertEquals("[1 Reminder 9 daily, 100 Insulin 21 daily, 3 Reminder 7 once]", scheduled.toString());
    }
}
