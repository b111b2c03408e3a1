/*
 * Robolectric tests of the app lock, driven through its screens and threads. They cover the locker
 * list and its switches with and without usage-stats access, password entry in PasswordActivity,
 * the CheckAppLaunchThread watcher that prompts over a locked app, and the boot path that starts
 * AppLockService. setUp installs three test packages and clears the static
 * PasswordActivity.lastUnlocked, which would otherwise carry over from one test to the next. Locks
 * rows hold the lock state that the list writes and the watcher reads.
 */
package com.valsania.free_security;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Switch;

import com.valsania.free_security.app_locker.AppLockService;
import com.valsania.free_security.app_locker.AppLockerRecyclerAdapter;
import com.valsania.free_security.app_locker.ApplockActivity;
import com.valsania.free_security.app_locker.CheckAppLaunchThread;
import com.valsania.free_security.app_locker.PasswordActivity;
import com.valsania.free_security.core.RebootReceiver;
import com.valsania.free_security.database_tables.Locks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        PasswordActivity.lastUnlocked = null;
        install("com.z.first", "alpha", true);
        install("com.a.second", "Beta", true);
        // com.hidden gets no launcher activity, so it must stay out of the locker list even though
        // its label Aardvark would sort first.
        install("com.hidden", "Aardvark", false);
    }

    private void install(String pkg, String label, boolean launchable) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // A MAIN/LAUNCHER filter on a stub activity is what makes a package show up in a
        // launcher-intent query.
        if (launchable) {
            ComponentName main = pm.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main")).getComponentName();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private void idle() {
        // Runs everything already posted to the main looper, such as activity starts and list
        // rebinding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView openAppLock(boolean usageAccess) throws Exception {
        // Sets the usage-stats app op for this app's uid: access is granted with MODE_ALLOWED and
        // withheld with MODE_DEFAULT.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        // The drawer item relBackupSMS is the one expected to open ApplockActivity.
        StartTest.start().findViewById(R.id.relBackupSMS).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplockActivity.class.getName(), started.getComponent().getClassName());
        ApplockActivity activity = Robolectric.buildActivity(ApplockActivity.class, started).setup().get();
        idle();
        // Opening the locker at once asks for the app's own password.
        Intent password = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(app.getPackageName(), password.getStringExtra("PACKAGE_NAME"));
        return activity.findViewById(R.id.lv_app_locker);
    }

    private Switch rowSwitch(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.switch_on_off);
    }

    @Test
    public void listsLaunchableAppsAndLocksWithUsageAccess() throws Exception {
        RecyclerView list = openAppLock(true);
        assertEquals(Arrays.asList("com.z.first", "com.a.second"), ((AppLockerRecyclerAdapter) list.getAdapter()).getList());

        // The toast uses the label and the Locks row uses the package name; idle lets the list
        // rebind so the switch shows the saved state.
        rowSwitch(list, 0).performClick();
        assertEquals("Locked: alpha", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Locks.find(Locks.class, "packos = ?", "com.z.first").size());
        idle();
        assertTrue(rowSwitch(list, 0).isChecked());

        rowSwitch(list, 0).performClick();
        assertEquals("Unlocked: alpha", ShadowToast.getTextOfLatestToast());
        assertTrue(Locks.find(Locks.class, "packos = ?", "com.z.first").isEmpty());
    }

    @Test
    public void withoutUsageAccessAsksAndSavesNothing() throws Exception {
        RecyclerView list = openAppLock(false);
        // Without access the click opens a permission dialog instead, leaves the switch off and
        // writes no Locks row at all.
        rowSwitch(list, 1).performClick();
        idle();
        assertEquals("Request Permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(rowSwitch(list, 1).isChecked());
        assertEquals(0, Locks.count(Locks.class));
    }

    private void enter(PasswordActivity activity, String code) {
        // Key buttons are found by resource name, btn_key_ plus the digit, so a code may contain
        // only digits that have such a button.
        for (char c : code.toCharArray())
            activity.findViewById(app.getResources().getIdentifier("btn_key_" + c, "id", app.getPackageName())).performClick();
        activity.findViewById(R.id.btn_key_ok).performClick();
    }

    @Test
    public void passwordIsSetThenCheckedOnEveryEntry() {
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("PACKAGE_NAME", "com.z.first");
        PasswordActivity first = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        // With no password stored yet, the first code entered becomes the password and finishes
        // the activity, and lastUnlocked records the package.
        enter(first, "1234");
        assertTrue(first.isFinishing());
        assertEquals("com.z.first", PasswordActivity.lastUnlocked);

        // Reset so the following assertions see only what the second activity does.
        PasswordActivity.lastUnlocked = null;
        PasswordActivity second = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        // A wrong code keeps the activity open, clears the field and unlocks nothing; the right
        // one then passes, so the password outlived the first activity.
        enter(second, "99");
        assertFalse(second.isFinishing());
        assertEquals("", ((EditText) second.findViewById(R.id.et_password)).getText().toString());
        assertNull(PasswordActivity.lastUnlocked);
        enter(second, "1234");
        assertTrue(second.isFinishing());
        assertEquals("com.z.first", PasswordActivity.lastUnlocked);
    }

    @Test
    public void watcherPromptsOverLockedAppOnly() throws Exception {
        Locks locked = new Locks();
        locked.packos = "com.a.second";
        locked.save();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // com.z.first has no Locks row, so bringing it to the foreground must start nothing within
        // 1.5 s.
        shadowOf(usage).addEvent("com.z.first", System.currentTimeMillis(), MOVE_TO_FOREGROUND);
        // Given a main-looper Handler; the test calls idle so anything the watcher posts there
        // gets to run.
        Thread watcher = new CheckAppLaunchThread(new Handler(Looper.getMainLooper()), app);
        watcher.start();
        try {
            Thread.sleep(1500);
            idle();
            assertNull(shadowOf(app).getNextStartedActivity());

            shadowOf(usage).addEvent("com.a.second", System.currentTimeMillis(), MOVE_TO_FOREGROUND);
            Intent started = null;
            // Polls for up to 200 × 50 ms = 10 s and idles the main looper each time, since the
            // watcher runs on its own thread.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(50);
                idle();
                started = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("com.a.second", started.getStringExtra("PACKAGE_NAME"));
            // NEW_TASK is required when an activity is started from a non-activity context such as
            // the application context the watcher holds.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            // The watcher runs until interrupted; stopping and joining it keeps it from running on
            // into later tests.
            watcher.interrupt();
            watcher.join(5000);
        }
    }

    @Test
    public void bootStartsLockServiceWhichRunsOneWatcher() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // RebootReceiver must be registered for BOOT_COMPLETED for the broadcast to reach it.
        assertTrue(shadowOf(app).getReceiversForIntent(boot).stream().anyMatch(r -> r instanceof RebootReceiver));
        app.sendBroadcast(boot);
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), service.getComponent().getClassName());

        AppLockService lockService = Robolectric.buildService(AppLockService.class, service).create().get();
        lockService.onStartCommand(service, 0, 1);
        // A null intent is what onStartCommand gets when the system restarts a sticky service;
        // after both starts, launchChecker must hold a live watcher.
        lockService.onStartCommand(null, 0, 2);
        // launchChecker is private, so it is read by reflection.
        Thread watcher = ReflectionHelpers.getField(lockService, "launchChecker");
        assertTrue(watcher instanceof CheckAppLaunchThread && watcher.isAlive());
        watcher.interrupt();
        watcher.join(5000);
    }
}
