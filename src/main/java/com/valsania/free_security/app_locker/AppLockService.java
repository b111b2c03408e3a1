package com.valsania.free_security.app_locker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs the app-launch checker thread for as long as the service lives; one CheckAppLaunchThread is
 * created per service instance.
 */
public class AppLockService extends Service {

    private Handler handler;
    private Context context;
    private Thread launchChecker;


    /*
        When service is created - initiate necessary thread
     */
    @Override
    public void onCreate() {
        // The handler is bound to the main looper, so the checker thread gets a handler that runs
        // its posts on the UI thread.
        handler = new Handler(getMainLooper());
        context = getApplicationContext();
        launchChecker = new CheckAppLaunchThread(handler, context);
        super.onCreate();
    }

    /*
        On Service start launch the thread and keep the thread working
        by sticky Service method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("AppLockService", "APP LOCK SERVICE ");
        // Repeated start commands, one per screen-on broadcast, reuse the thread that is already
        // running instead of starting a second one.
        if (!launchChecker.isAlive()) {
            launchChecker.start();
            Log.d("AppLockService", "APP LOCK SERVICE THREAD STARTED");
        }

        // START_STICKY makes the system recreate the service after killing it, which calls
        // onStartCommand again, this time with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
