/*
 * Covers the settings screen and the smaller parts behind it. One test toggles two switches,
 * applies them and fires the scheduled alarm, then checks that the choices persist and that
 * turning the second switch off cancels the alarm. Another checks which activities About and Rate
 * start. The rest drive TaskReceiver's update alarm on mobile and Wi-Fi, the screen on and off
 * broadcasts against the battery saver preferences, the Compress zip helper and NotificationUtils.
 */
package com.valsania.free_security;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.pixplicity.easyprefs.library.Prefs;
import com.valsania.free_security.av.business.antivirus_scanning.ScannerService;
import com.valsania.free_security.core.ScheduleManager;
import com.valsania.free_security.core.TaskReceiver;
import com.valsania.free_security.ui.activities.About;
import com.valsania.free_security.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * TemporaryFolder gives each test a fresh directory, deleted afterward, for the zip test's
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
    }

    /**
     * Idles the main looper after the click, so fragment changes and posted work have run before
     * anything is asserted.
     */
    private void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesPersistAndPeriodicScanSchedulesTheScan() throws Exception {
        MainActivity activity = StartTest.start();
        click(activity, R.id.relSettings);
        click(activity, R.id.switch1);
        click(activity, R.id.switch2);
        click(activity, R.id.btnApplySettings);
        assertEquals("Your settings are saved now!", ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 604800000 ms is 7 days, so the scan repeats weekly. Sending the alarm's PendingIntent
        // and idling must start ScannerService.
        assertEquals(604800000L, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScannerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Leaving and reopening Settings rebuilds the switches from stored values, which is how
        // persistence is checked.
        click(activity, R.id.relHome);
        click(activity, R.id.relSettings);
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        // A new process starts without the alarm manager that scheduled the scan.
        Field manager = ScheduleManager.class.getDeclaredField("alarmMgr");
        manager.setAccessible(true);
        // alarmMgr is a static field, so the instance argument is null and its value is set to
        // null.
        manager.set(null, null);
        // No Apply press follows. Turning switch2 off alone must cancel the alarm with the cached
        // manager gone, leaving no alarm and isTaskScheduled false for the scan id.
        click(activity, R.id.switch2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(ScheduleManager.isTaskScheduled(app, ScheduleManager.SCAN_INTENT_ID));
    }

    /**
     * This package id appears in both Rate URLs.
     */
    private static final String ID = "com.totalsecurity.valsania";

    /**
     * Builds a match for addResolveInfoForIntent, so the intent resolves to an activity in the
     * named package.
     */
    private static ResolveInfo answerer(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".View";
        return info;
    }

    @Test
    public void aboutAndRateOpenTheirScreens() {
        MainActivity activity = StartTest.start();
        click(activity, R.id.relSettings);
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true);
        click(activity, R.id.relAbout);
        assertEquals(About.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ID));
        // With only a browser resolving the web URL, Rate opens that URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, answerer("com.browser"));
        click(activity, R.id.relRate);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ID));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, answerer("com.store"));
        click(activity, R.id.relRate);
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    private void network(int type) {
        // Reports a connected active network of the given type, which decides below whether the
        // update alarm records anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void updateAlarmRecordsTimeOnlyOnWifi() {
        Intent alarm = new Intent(app, TaskReceiver.class).putExtra("id", ScheduleManager.UPDATE_INTENT_ID);
        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the update alarm writes no "update time" preference.
        new TaskReceiver().onReceive(app, alarm);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("update time"));

        network(ConnectivityManager.TYPE_WIFI);
        long before = System.currentTimeMillis();
        new TaskReceiver().onReceive(app, alarm);
        // On Wi-Fi the receiver stores a time no earlier than the moment before the call.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("update time", 0) >= before);
    }

    private void screen(String action) {
        // Sent through the application context; idling the looper then runs any receivers
        // registered for the action.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnOffFollowsTheBatterySaverChoices() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        wifi.setWifiEnabled(true);
        shadowOf(bluetooth).setEnabled(true);
        screen(Intent.ACTION_SCREEN_OFF);
        // With neither preference set, screen off leaves both radios on.
        assertTrue(wifi.isWifiEnabled() && bluetooth.isEnabled());

        Prefs.putBoolean("turn off wifi", true);
        screen(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi.isWifiEnabled());
        // Only the Wi-Fi choice is set, so Bluetooth stays on while Wi-Fi goes off, and screen on
        // turns Wi-Fi back on.
        assertTrue(bluetooth.isEnabled());
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(wifi.isWifiEnabled());

        Prefs.putBoolean("turn off bluetooth", true);
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void compressZipHoldsTheListedFiles() throws Exception {
        File one = tmp.newFile("one.txt");
        // two.db sits in a subfolder, while one.txt stays empty.
        File two = new File(tmp.newFolder("sub"), "two.db");
        Files.write(two.toPath(), "second".getBytes());
        File zip = new File(tmp.getRoot(), "out.zip");
        new Compress(Arrays.asList(one.getPath(), two.getPath()), zip.getPath()).zip();
        try (ZipFile archive = new ZipFile(zip)) {
            // Entries are named by file name alone, so sub/two.db is found as two.db, and the
            // empty one.txt still gets an entry.
            assertEquals(2, archive.size());
            assertEquals("second", new String(archive.getInputStream(archive.getEntry("two.db")).readAllBytes()));
            assertNotNull(archive.getEntry("one.txt"));
        }
    }

    @Test
    public void notificationUtilsMakesChannelsAndNotification() {
        NotificationUtils utils = new NotificationUtils(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both channels exist right after construction, so building NotificationUtils is enough to
        // create them.
        assertNotNull(manager.getNotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID));
        assertNotNull(manager.getNotificationChannel(NotificationUtils.IOS_CHANNEL_ID));
        Notification notification = utils.getAndroidChannelNotification(3).build();
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, notification.getChannelId());
        // The notification uses the collapsed layout as its custom content view.
        assertEquals(R.layout.collapsed, notification.contentView.getLayoutId());
    }
}
