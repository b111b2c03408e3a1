/*
 * Keeps one notification builder and reposts it under a fixed id, so each call replaces the
 * previous scan-progress notification instead of adding another. createNotif starts it at 0% as
 * ongoing, update moves the bar, and a percent of 100 or more turns it into a finished
 * notification that can be dismissed.
 */
package com.valsania.free_security.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * The scan-progress notification. It is posted and moved only while the "notifications" switch of
 * Settings is on.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "scan_progress";
    private static final int NOTIFICATION_ID = 1001;

    private final NotificationManager manager;
    private final NotificationCompat.Builder builder;

    public NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; on older versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Scan progress",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // setOnlyAlertOnce keeps the repeated notify calls of one scan from sounding or vibrating
        // again.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Scanning")
                .setOnlyAlertOnce(true);
    }

    public void createNotif() {
        if (!Prefs.getBoolean("notifications", false)) {
            return;
        }
        builder.setContentText("0%").setProgress(100, 0, false).setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void update(int percent) {
        // Turning the switch off during a scan removes the notification at the next update instead
        // of leaving it stuck.
        if (!Prefs.getBoolean("notifications", false)) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (percent >= 100) {
            // A max and progress of 0 remove the bar.
            builder.setContentTitle("Scan done").setContentText("100%").setProgress(0, 0, false)
                    .setOngoing(false);
        } else {
            builder.setContentText(percent + "%").setProgress(100, percent, false);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
