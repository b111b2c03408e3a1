// Stand-in for com.pixplicity.easyprefs.library.Prefs (EasyPrefs), which no registry serves: static boolean
// preferences over the app's default SharedPreferences, set up once from the Application.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Prefs {

    private static SharedPreferences preferences;

    private Prefs() {
    }

    public static void initPrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
