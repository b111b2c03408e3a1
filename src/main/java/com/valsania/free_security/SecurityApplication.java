package com.valsania.free_security;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.orm.SugarContext;
import com.pixplicity.easyprefs.library.Prefs;
import com.valsania.free_security.receivers.ScreenOnOffReceiver;

/**
 * Sets up the database and preferences, and listens for screen on/off, which only a receiver
 * registered in code gets.
 */
public class SecurityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        Prefs.initPrefs(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenOnOffReceiver(), filter);
    }
}
