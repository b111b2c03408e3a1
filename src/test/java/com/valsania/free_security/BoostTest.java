/*
 * Robolectric tests that go from MainActivity's drawer to RunningApps, Boosted, BatterySaver,
 * CleanerActivity and the cleaner/booster section, with CoreService scanning a fixed process
 * table. bindService for CoreService is routed to a service built by Robolectric, and waitFor
 * polls until the scan thread's results show up. Expected memories and kill lists follow from
 * MemoryShadow; its killed list is static, so setUp clears it, and assertions check it in kill
 * order or sorted where the order does not matter.
 */
package com.valsania.free_security;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.widget.ListView;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;
import com.valsania.free_security.database_tables.OptimizedTable;
import com.valsania.free_security.receivers.ScreenOnOffReceiver;
import com.valsania.free_security.services.CoreService;
import com.valsania.free_security.ui.activities.BatterySaver;
import com.valsania.free_security.ui.activities.Boosted;
import com.valsania.free_security.ui.activities.CleanerActivity;
import com.valsania.free_security.ui.activities.JunkFiles;
import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.activities.RunningApps;
import com.valsania.free_security.utils.AppProcessInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Running apps, Boosted, Battery saver and the cleaner/booster section, from the drawer.
 * Process memory comes from the pid (pid n = n KiB), and kills are recorded, by MemoryShadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoostTest.MemoryShadow.class)
public class BoostTest {

    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Only otherPss is set, so getTotalPss reports pid KiB and CoreService stores pid
                // × 1024 bytes: pid 3000 gives 3,072,000.
                infos[i].otherPss = pids[i];
            }
            return infos;
        }

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            // Records instead of killing, so the list shows each package CoreService passed on,
            // repeats included.
            killed.add(packageName);
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        MemoryShadow.killed.clear();
    }

    static void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s. Each round sleeps 50 ms so the scan thread can run, then advances
        // the main looper 100 ms so posted and delayed callbacks execute; past the deadline it
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Clicks a drawer item of a fresh MainActivity and returns the activity it starts. */
    static Intent fromDrawer(int id) {
        MainActivity main = StartTest.start();
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs CleanerActivity with what its caller passed, to its finish message. */
    static String cleanerEnds(Intent intent) throws InterruptedException {
        CleanerActivity cleaner = Robolectric.buildActivity(CleanerActivity.class, intent).setup().get();
        TextView cleaned = cleaner.findViewById(R.id.cleaned);
        // The wait ends once rel2 is shown, which this helper takes as the end of cleaning.
        waitFor(() -> cleaner.findViewById(R.id.rel2).isShown());
        return cleaned.getText().toString();
    }

    /** Own app, three user apps (one with a sub-process), a system app and an unknown package. */
    private void runningProcesses() {
        install("com.user.big", 0);
        install("com.user.mid", 0);
        install("com.user.small", 0);
        install("com.sys", ApplicationInfo.FLAG_SYSTEM);
        // Each pid doubles as memory: com.user.small 1000, com.user.mid:remote 2000 and
        // com.user.mid 1500 in one package, com.user.big 3000. com.sys carries the system flag,
        // com.gone is never installed so CoreService marks it system too, and CoreService drops
        // the app's own process.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(asList(
                new RunningAppProcessInfo("com.user.small", 1000, null),
                new RunningAppProcessInfo("com.sys", 5000, null),
                new RunningAppProcessInfo("com.user.mid:remote", 2000, null),
                new RunningAppProcessInfo(app.getPackageName(), 6000, null),
                new RunningAppProcessInfo("com.gone", 4000, null),
                new RunningAppProcessInfo("com.user.big", 3000, null),
                new RunningAppProcessInfo("com.user.mid", 1500, null)));
        // Makes bindService for CoreService connect to a service that is already created, so its
        // managers are set, and hand over that service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                Robolectric.setupService(CoreService.class).onBind(null));
    }

    @Test
    public void runningAppsListsUserAppsLargestFirstAndBoostKillsChecked() throws Exception {
        runningProcesses();
        Intent intent = fromDrawer(R.id.relRunningApps);
        assertEquals(RunningApps.class.getName(), intent.getComponent().getClassName());
        RunningApps running = Robolectric.buildActivity(RunningApps.class, intent).setup().get();
        ListView list = running.findViewById(R.id.listView);
        // Waits for the scan thread's completion callback to fill the list.
        waitFor(() -> list.getAdapter().getCount() > 0);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppProcessInfo info = (AppProcessInfo) list.getAdapter().getItem(i);
            shown.add(info.processName + "=" + info.memory);
        }
        // Sorted by memory, largest first; the system, unknown and own processes are absent, and
        // the sub-process gets a row of its own.
        assertEquals(asList("com.user.big=3072000", "com.user.mid:remote=2048000",
                "com.user.mid=1536000", "com.user.small=1024000"), shown);

        for (int position : new int[]{0, 3}) {
            // Rows 0 and 3 are com.user.big and com.user.small in the order checked above.
            list.getAdapter().getView(position, null, list).findViewById(R.id.running_app_check).performClick();
        }
        running.findViewById(R.id.btnBoost).performClick();
        List<String> killed = new ArrayList<>(MemoryShadow.killed);
        // Sorted because kill order is not part of what this test checks.
        Collections.sort(killed);
        assertEquals(asList("com.user.big", "com.user.small"), killed);
        assertTrue(running.isFinishing());

        Intent boost = shadowOf(app).getNextStartedActivity();
        assertEquals(Boosted.class.getName(), boost.getComponent().getClassName());
        // Compared as sets: Boosted must receive exactly the killed packages, in any order.
        assertEquals(new HashSet<>(killed), new HashSet<>(boost.getStringArrayListExtra("packages")));
        Boosted boosted = Robolectric.buildActivity(Boosted.class, boost).setup().get();
        // Boosted finishes by itself; waitFor advances the main looper until it does.
        waitFor(boosted::isFinishing);
        assertEquals("BOOSTED", ((TextView) boosted.findViewById(R.id.txt)).getText().toString());
    }

    @Test
    public void batterySaverSwitchesDriveScreenOffAndOptimiseKillsUserApps() throws Exception {
        runningProcesses();
        Intent intent = fromDrawer(R.id.relBatterySaver);
        BatterySaver saver = Robolectric.buildActivity(BatterySaver.class, intent).setup().get();

        saver.findViewById(R.id.switchWifi).performClick();
        saver.findViewById(R.id.switchBluetooth).performClick();
        // Each click flips a switch away from its stored false, and the listener writes the new
        // state at once.
        assertTrue(Prefs.getBoolean("turn off wifi", false));
        assertTrue(Prefs.getBoolean("turn off bluetooth", false));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Called directly rather than through a broadcast; with both preferences on, screen-off
        // must disable Wi-Fi and Bluetooth.
        new ScreenOnOffReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        saver.findViewById(R.id.switchWifi).performClick();
        // With true as the default, a missing key would fail here, so false must really have been
        // written.
        assertFalse(Prefs.getBoolean("turn off wifi", true));

        saver.findViewById(R.id.btnOptimize).performClick();
        waitFor(saver::isFinishing);
        List<String> packages = asList("com.user.small", "com.user.mid", "com.user.big");
        // This is the exact scan order: small, then mid through its :remote sub-process, then big.
        // The second mid process is skipped as a repeat, and the system and unknown processes are
        // never killed.
        assertEquals(packages, MemoryShadow.killed);
        List<String> recorded = new ArrayList<>();
        for (OptimizedTable row : OptimizedTable.listAll(OptimizedTable.class)) {
            recorded.add(row.mPackage);
            // Each row's time is the run's millisecond timestamp, stored as text.
            assertTrue(Long.parseLong(row.mTtime) > 0);
        }
        assertEquals(packages, recorded);

        Intent cleaner = shadowOf(app).getNextStartedActivity();
        assertEquals("battery", cleaner.getStringExtra("caller"));
        assertEquals(packages, cleaner.getStringArrayListExtra("packages"));
        // CleanerActivity is expected to end with this text when its caller is battery.
        assertEquals("Optimized with", cleanerEnds(cleaner));
    }

    @Test
    public void appCacheSectionOpensCleanerAndBooster() {
        MainActivity main = StartTest.start();
        // The app cache drawer item shows the cleaner/booster section inside MainActivity, so its
        // buttons are found on main.
        main.findViewById(R.id.relAppCache).performClick();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.btnCleaner).performClick();
        assertEquals(JunkFiles.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnBooster).performClick();
        assertEquals(RunningApps.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
