/*
 * Schedules repeating alarms that broadcast to TaskReceiver, keyed by an integer id, and records
 * each id's on/off state in the msecure_preferences file under the id's decimal string.
 * setScheduleTask and cancelScheduledTask build the same PendingIntent (same receiver, request
 * code id), so the cancel matches the alarm that was set. isTaskScheduled reads only the
 * preference flag, not the AlarmManager.
 */
package com.valsania.free_security.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valsania.free_security.R;

import java.util.Calendar;

public class ScheduleManager {

    /**
     * Each id serves as the PendingIntent request code, as the "id" extra read by TaskReceiver and
     * as the preference key, e.g. "741882".
     */
    public static final int SCAN_INTENT_ID = 741882;
    public static final int UPDATE_INTENT_ID = 852963;

    private static AlarmManager alarmMgr;
    private static PendingIntent alarmIntent;

    private ScheduleManager() {
    }

    public static void setScheduleTask(Context context, String frequency, int id) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent enqueue = new Intent(context, TaskReceiver.class);
        enqueue.putExtra("id", id);
        // Extras are ignored when PendingIntents are matched, so the request code id is what keeps
        // the scan and update alarms apart.
        alarmIntent = PendingIntent.getBroadcast(context, id, enqueue, 0);
        Calendar calendar = Calendar.getInstance();
        // The first trigger is the current time, so the task fires soon after scheduling and then
        // roughly every interval; inexact timing lets the system batch it.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getFrequency(context, frequency), alarmIntent);
        SharedPreferences.Editor editor = context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(String.valueOf(id), true);
        editor.apply();

    }

    /**
     * alarmMgr is fetched here too, so an alarm set by an earlier process is cancelled and its flag
     * cleared.
     */
    public static void cancelScheduledTask(Context context, int id) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TaskReceiver.class);
        intent.putExtra("id", id);
        alarmIntent = PendingIntent.getBroadcast(context, id, intent, 0);
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
            SharedPreferences.Editor editor = context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean(String.valueOf(id), false);
            editor.commit();
        }
    }

    public static boolean isTaskScheduled(Context context, int id) {
        SharedPreferences preferences = context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean(String.valueOf(id), false);
    }

    /**
     * Maps a localized frequency label to milliseconds; an unrecognized label falls back to one
     * week.
     */
    private static long getFrequency(Context context, String frequency) {
        if (frequency.equals(context.getString(R.string.frequency_twice_a_day)))
            return AlarmManager.INTERVAL_HALF_DAY;// twice a day
        else if (frequency.equals(context.getString(R.string.frequency_day)))
            return AlarmManager.INTERVAL_DAY;// every day
        else if (frequency.equals(context.getString(R.string.frequency_second_day)))
            return 172800000;//1000 * 60 * 60 * 24 * 2 every second day
        else if (frequency.equals(context.getString(R.string.frequency_week)))
            return 604800000;//1000 * 60 * 60 * 24 * 7 every week
        else
            return 604800000;// every week
    }
}
