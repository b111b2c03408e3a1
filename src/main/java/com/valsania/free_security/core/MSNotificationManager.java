/*
 * Keeps a static infection flag and caches the system NotificationManager;
 * showPersistentNotification acts only while the flag is set, so after onVirusesRemoved clears it
 * that call returns at once.
 */
package com.valsania.free_security.core;

import android.app.NotificationManager;
import android.content.Context;

public class MSNotificationManager {

    private static NotificationManager mNotifyManager;
    /**
     * Static, so it is false again in each new process.
     */
    private static boolean foundViruses = false;

    public static void showPersistentNotification(Context context) {
        if (!foundViruses)
            return;
        onInfectionFound(context);
    }

    public static void onInfectionFound(Context context) {
        foundViruses = true;
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }


    public static void onVirusesRemoved(Context context) {
        foundViruses = false;
        showPersistentNotification(context);
    }

}
