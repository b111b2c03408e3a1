/*
 * Shows the installed version name of the app, read from the package manager, in the layout's
 * version field.
 */
package com.valsania.free_security.ui.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.valsania.free_security.R;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        try {
            txtVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the field keeps its layout text.
            e.printStackTrace();
        }
    }
}
