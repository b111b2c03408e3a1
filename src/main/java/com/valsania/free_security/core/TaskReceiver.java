/*
 * Receives the ScheduleManager alarm broadcasts and dispatches on the integer "id" extra; an
 * intent without it reads as -1 and, like any id other than the two known ones, is ignored.
 */
package com.valsania.free_security.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsania.free_security.av.business.antivirus_scanning.ScannerService;

import com.valsania.free_security.utils.Prefs;
import com.valsania.free_security.utils.Utils;

public class TaskReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", -1);
        if (id == -1) {
            return;
        }
        // The scan id starts a scan; the update id records the update time.
        if (id == ScheduleManager.SCAN_INTENT_ID) {
            context.startService(new Intent(context, ScannerService.class));
        } else if (id == ScheduleManager.UPDATE_INTENT_ID) {
            // Without Wi-Fi the update time is left unchanged until the next alarm.
            if (!Utils.isWifiAvailable(context)) {
                return;
            }

            Prefs.setUpdateTime(context);
        }
    }
}
