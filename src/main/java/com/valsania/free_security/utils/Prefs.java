package com.valsania.free_security.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's own preference values that are not plain switches.
 */
public class Prefs {

    public static final String UPDATE_TIME = "update time";

    /**
     * Stores now as the last update time.
     */
    public static void setUpdateTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(UPDATE_TIME, System.currentTimeMillis()).apply();
    }
}
