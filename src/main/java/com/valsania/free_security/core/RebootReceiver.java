/*
 * On each broadcast it receives, calls MSNotificationManager.showPersistentNotification, which
 * returns at once unless infections were flagged in this process.
 */
package com.valsania.free_security.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MSNotificationManager.showPersistentNotification(context);
    }

}
