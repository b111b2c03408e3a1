package com.valsania.free_security.app_locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Starts or stops AppLockService on system broadcasts.
 */
public class LockLauncher extends BroadcastReceiver {

    /*
        if intent comes
        we have to check its type
        on boot completed or screen on, we launch the service
        that will run the thread of checking running processes
        on screen off, we stop that service and exit the process
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_SCREEN_ON))
            context.startService(new Intent(context, AppLockService.class));
        else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            context.stopService(new Intent(context, AppLockService.class));
            Log.d("LockLauncher", "exiting");
            // Ends the whole app process, including any open activities.
            System.exit(0);
        }
        Log.d("LockLauncher", action);
        // A toast with the raw action is shown for every broadcast received, including actions
        // that match neither branch.
        Toast.makeText(context, action, Toast.LENGTH_SHORT).show();
    }
}
