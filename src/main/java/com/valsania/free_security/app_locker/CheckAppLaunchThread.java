package com.valsania.free_security.app_locker;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.valsania.free_security.database_tables.Locks;

import java.util.List;

/**
 * Checks the foreground app about once a second until interrupted. A package in the Locks table
 * that is not PasswordActivity.lastUnlocked gets PasswordActivity started over it through the
 * handler; any other app coming to the foreground locks the last unlocked one again.
 */
public class CheckAppLaunchThread extends Thread {

    private Handler handler;
    private Context context;
    // The foreground package last seen, kept while no newer foreground event arrives.
    private String foreground;
    // The locked package PasswordActivity was last started for, so it is started once per visit.
    private String prompted;

    public CheckAppLaunchThread(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        final String ownPackage = context.getPackageName();
        while (!isInterrupted()) {
            String found = getForegroundPackage();
            if (found != null)
                foreground = found;

            // This app's own screens, PasswordActivity among them, neither relock nor prompt.
            if (foreground != null && !foreground.equals(ownPackage)) {
                if (!foreground.equals(PasswordActivity.lastUnlocked))
                    PasswordActivity.lastUnlocked = null;
                if (!foreground.equals(prompted))
                    prompted = null;

                if (prompted == null && PasswordActivity.lastUnlocked == null
                        && !Locks.find(Locks.class, "packos = ?", foreground).isEmpty()) {
                    prompted = foreground;
                    final String lockedPackage = foreground;
                    Log.d("CheckAppLaunchThread", "Locked app in front: " + lockedPackage);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, PasswordActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("PACKAGE_NAME", lockedPackage);
                            context.startActivity(intent);
                        }
                    });
                }
            }

            try {
                sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * The package of the last move-to-foreground event of the past few seconds (API 21 and up),
     * or of the top running task below that; null when nothing is found.
     */
    private String getForegroundPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usageStatsManager.queryEvents(now - 5000, now);
            UsageEvents.Event event = new UsageEvents.Event();
            String packageName = null;
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    packageName = event.getPackageName();
            }
            return packageName;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty() || tasks.get(0).topActivity == null)
            return null;
        return tasks.get(0).topActivity.getPackageName();
    }
}
