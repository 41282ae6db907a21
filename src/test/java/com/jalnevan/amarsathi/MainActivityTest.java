package com.jalnevan.amarsathi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsRemindersAndAddsThemWithTheirAlarms() throws Exception {
        context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE).edit().putString("reminders_json",
                "[{\"id\":7,\"title\":\"Pills\",\"hour\":8,\"minute\":5,\"repeat\":\"once\",\"date\":\"2030-01-02\",\"active\":false}]").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("08:05 Pills (once 2030-01-02) stopped", activity.list.getText().toString());

        activity.title.setText("Walk");
        activity.time.setHour(18);
        activity.time.setMinute(30);
        activity.repeat.setSelection(1);
        clickAdd(activity);
        activity.title.setText("Doctor");
        activity.repeat.setSelection(2);
        activity.date.setText("2099-03-04");
        clickAdd(activity);

        JSONArray stored = new JSONArray(context.getSharedPreferences("amar_sathi", Context.MODE_PRIVATE).getString("reminders_json", ""));
        assertEquals("{\"id\":8,\"title\":\"Walk\",\"hour\":18,\"minute\":30,\"repeat\":\"weekdays\",\"active\":true}", stored.getString(1));
        assertEquals("{\"id\":9,\"title\":\"Doctor\",\"hour\":18,\"minute\":30,\"repeat\":\"once\",\"date\":\"2099-03-04\",\"active\":true}", stored.getString(2));
        assertEquals("08:05 Pills (once 2030-01-02) stopped\n18:30 Walk (weekdays)\n18:30 Doctor (once 2099-03-04)", activity.list.getText().toString());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(0, alarms.getScheduledAlarms().get(1).getIntervalMs());
    }

    private static void clickAdd(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup column = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        column.getChildAt(column.getChildCount() - 1).performClick();
    }
}
