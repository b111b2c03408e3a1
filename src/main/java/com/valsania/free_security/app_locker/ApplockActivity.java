/*
 * Shows each launchable app except this one, sorted by label, with lock switches provided by
 * AppLockerRecyclerAdapter. onCreate builds the package list before handing it to the adapter. It
 * then sets the uninstall_locked preference to true below API 21 or when usage access is granted,
 * and when it is true makes sure the package installer has a Locks row. onResume opens
 * PasswordActivity on the first resume. On later resumes it closes the screen if
 * PasswordActivity.lastUnlocked names another package. onDestroy starts a new
 * CheckAppLaunchThread.
 */
package com.valsania.free_security.app_locker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.valsania.free_security.R;
import com.valsania.free_security.database_tables.Locks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplockActivity extends Activity {

    private RecyclerView lvAppLockerList;
    private PackageManager pm;
    private List<String> appList;
    private boolean isUnlocked = false;


    /**
     * Tests the FLAG_SYSTEM bit. Both adapters call this to label a row as a system or third-party
     * application.
     */
    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        lvAppLockerList = (RecyclerView) findViewById(R.id.lv_app_locker);
        lvAppLockerList.setLayoutManager(new LinearLayoutManager(this));

        // The list is filled before the adapter is built, so the adapter sees the full sorted list
        // from its first bind.
        appList = new ArrayList<>();
        prepareList();
        lvAppLockerList.setAdapter(new AppLockerRecyclerAdapter(ApplockActivity.this, appList));

        // The preference is written with commit, which is synchronous, so the read below sees the
        // value just stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (!isUsageAccessEnabled()) {
                prefs.edit().putBoolean("uninstall_locked", false).commit();

            } else
                prefs.edit().putBoolean("uninstall_locked", true).commit();
        } else {
            prefs.edit().putBoolean("uninstall_locked", true).commit();
        }

        // When the flag is true, a lock row for the package installer is added, and the lookup
        // first keeps repeated launches from adding duplicates.
        if (prefs.getBoolean("uninstall_locked", true)) {
            String[] values = {"com.android.packageinstaller"};
            List<Locks> list = Locks.find(Locks.class, "packos = ?", values);
            if (list.size() == 0) {
                Locks locked = new Locks();
                locked.packos = "com.android.packageinstaller";
                locked.save();
            }
        }
    }


    private void prepareList() {
        pm = getApplicationContext().getPackageManager();
        List<AppContainer> appContainers = new ArrayList<AppContainer>();

        // Only packages with a launch intent are kept, so services and libraries without a
        // launcher entry never appear.
        for (PackageInfo pi : pm.getInstalledPackages(0)) {

            if (pm.getLaunchIntentForPackage(pi.packageName) != null)
                appContainers.add(new AppContainer(pm.getApplicationLabel(pi.applicationInfo).toString(), pi.packageName));
        }

        // Sorts by label ignoring case. Example: camera, Browser and alarm become alarm, Browser,
        // camera.
        Collections.sort(appContainers, new CustomCompare());

        for (AppContainer temp : appContainers) {
            // This app is left out so it cannot be listed among the lockable apps.
            if (temp.appPackageName.equals(getApplicationContext().getPackageName()))
                continue;
            appList.add(temp.appPackageName);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Boolean isUsageAccessEnabled() {
        try {
            PackageManager packageManager = this.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.getApplicationContext().getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) this.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        // The first resume shows the password screen for this app's own package. The flag is set
        // at once, so the return from that screen does not open it again.
        if (!isUnlocked) {
            Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("PACKAGE_NAME", getApplicationContext().getPackageName());
            startActivity(intent);
            isUnlocked = true;
        } else {
            // On later resumes, the screen closes when the last unlocked package is another app's.
            // A null value keeps it open.
            if (PasswordActivity.lastUnlocked != null && !PasswordActivity.lastUnlocked.equals(getApplicationContext().getPackageName())) {
                finish();
            }
        }

        super.onResume();
    }


    @Override
    public void onDestroy() {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        // A newly built thread is not yet alive, so the check passes and this thread starts.
        Thread launchChecker = new CheckAppLaunchThread(handler, getApplicationContext());
        if (!launchChecker.isAlive())
            launchChecker.start();
        super.onDestroy();
    }

    private class CustomCompare implements Comparator<AppContainer> {
        @Override
        public int compare(AppContainer lhs, AppContainer rhs) {
            // Case-insensitive label order, used by the sort in prepareList.
            return lhs.appLabel.compareToIgnoreCase(rhs.appLabel);
        }
    }

    public class AppContainer {
        String appLabel;
        String appPackageName;

        public AppContainer(String label, String packageName) {
            this.appLabel = label;
            this.appPackageName = packageName;
        }
    }
}
