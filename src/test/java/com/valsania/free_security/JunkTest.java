/*
 * Tests the System junk screen opened from the drawer. setUp gives five fake packages cache sizes
 * through the shadow StorageStatsManager and binds CleanerService in-process. scan opens JunkFiles
 * and waits for its list, rows reads the row names and can untick one row, and clean presses the
 * clean button and returns the intent that starts CleanerActivity. The tests check which caches
 * are listed and in what order, what the cleaner is asked to clean, the LastJunkCleaned rows it
 * writes, how those rows hide just-cleaned apps from the next scan, and StorageUtil's size
 * formatting.
 */
package com.valsania.free_security;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valsania.free_security.database_tables.LastJunkCleaned;
import com.valsania.free_security.models.StorageSize;
import com.valsania.free_security.services.CleanerService;
import com.valsania.free_security.ui.activities.CleanerActivity;
import com.valsania.free_security.ui.activities.JunkFiles;
import com.valsania.free_security.utils.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.valsania.free_security.BoostTest.cleanerEnds;
import static com.valsania.free_security.BoostTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * System junk from the drawer, with app caches given to the shadow StorageStatsManager.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkTest {

    /**
     * These are binary units, so MIB is 1048576 bytes and the expected totals below can be written
     * as sums.
     */
    static final long KIB = 1024, MIB = 1024 * KIB;
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        String[] packages = {"com.a", "com.b", "com.c", "com.d", "com.e"};
        // Sizes pair with packages by index. The tests expect com.c at 400 KiB and com.d at 500
        // KiB to be left off the list, while caches of 600 KiB and above are shown.
        long[] sizes = {2 * MIB, 600 * KIB, 400 * KIB, 500 * KIB, MIB};
        for (int i = 0; i < packages.length; i++) {
            BoostTest.install(packages[i], 0);
            cache(packages[i], sizes[i]);
        }
        // A bindService call for CleanerService now gets the binder of a service that Robolectric
        // has created here, so the cleaning runs against a real service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CleanerService.class),
                Robolectric.setupService(CleanerService.class).onBind(null));
    }

    /**
     * Registers cacheBytes for pkg on the default volume and the current user, which is what a
     * stats query for that package returns.
     */
    private void cache(String pkg, long bytes) {
        StorageStats stats = new StorageStats();
        stats.cacheBytes = bytes;
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), stats);
    }

    /** Opens JunkFiles from the drawer and waits for its list. */
    private JunkFiles scan() throws InterruptedException {
        Intent intent = BoostTest.fromDrawer(R.id.relSystemJunk);
        assertEquals(JunkFiles.class.getName(), intent.getComponent().getClassName());
        JunkFiles junk = Robolectric.buildActivity(JunkFiles.class, intent).setup().get();
        RecyclerView list = junk.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        return junk;
    }

    /** Binds every row as the list would; clicks the check box of the row at uncheck (or none). */
    @SuppressWarnings("unchecked")
    private List<String> rows(JunkFiles junk, int uncheck) {
        RecyclerView list = junk.findViewById(R.id.listView);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created for each position with view type 0, so a check box click
            // acts on the view bound to that row. An uncheck of -1 matches no index and leaves
            // every row as it was.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.junkName)).getText().toString());
            if (i == uncheck) {
                holder.itemView.findViewById(R.id.junkCheck).performClick();
            }
        }
        return names;
    }

    private Intent clean(JunkFiles junk) {
        // The click must finish JunkFiles and start CleanerActivity. The returned intent carries
        // the caller, the total size and the package list.
        junk.findViewById(R.id.btnBoost).performClick();
        assertTrue(junk.isFinishing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void systemJunkListsBigCachesLargestFirstAndCleansSelected() throws Exception {
        // Of the apps' caches, only this app's own is within a cleaner's reach here.
        String own = app.getPackageName();
        cache(own, 3 * MIB);
        // This real file in the app's cache directory shows that the cleaner empties the own cache
        // once it is deleted. Its 100 bytes do not appear in the size extra, which comes only from
        // the registered cacheBytes.
        File ownJunk = new File(app.getCacheDir(), "junk.tmp");
        try (FileOutputStream out = new FileOutputStream(ownJunk)) {
            out.write(new byte[100]);
        }
        JunkFiles junk = scan();
        String label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        // Rows come largest first: own 3 MiB, com.a 2 MiB, com.e 1 MiB, com.b 600 KiB. The own row
        // shows the app label, not the package name, and index 2 (com.e) is unticked.
        assertEquals(asList(label, "com.a", "com.e", "com.b"), rows(junk, 2));

        Intent intent = clean(junk);
        assertEquals("junker", intent.getStringExtra("caller"));
        // The size is the sum of the ticked rows, 3 MiB + 2 MiB + 600 KiB, with com.e's 1 MiB left
        // out.
        assertEquals(5 * MIB + 600 * KIB, intent.getLongExtra("size", -1));
        assertEquals(asList(own, "com.a", "com.b"), intent.getStringArrayListExtra("packages"));
        List<String> recorded = new ArrayList<>();
        for (LastJunkCleaned row : LastJunkCleaned.listAll(LastJunkCleaned.class)) {
            recorded.add(row.mPackageName);
            assertTrue(row.mScanTime.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        }
        // The comparison uses sets, so the order in which the rows were saved does not matter.
        assertEquals(new HashSet<>(asList(own, "com.a", "com.b")), new HashSet<>(recorded));
        waitFor(() -> !ownJunk.exists());

        assertEquals("Cleaned with", cleanerEnds(intent));
    }

    @Test
    public void secondScanLeavesJustCleanedAppsOut() throws Exception {
        JunkFiles first = scan();
        // With no own cache there are three rows (com.a, com.e, com.b), so index 2 here is com.b
        // and only com.a and com.e are cleaned.
        assertEquals(3, rows(first, 2).size());
        clean(first);

        // The rescan lists only the unticked com.b; com.a and com.e, just cleaned, are left out.
        assertEquals(asList("com.b"), rows(scan(), -1));

        // A day later, whatever the time of day, the cleaned apps are listed again.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        for (LastJunkCleaned row : LastJunkCleaned.listAll(LastJunkCleaned.class)) {
            // Each stored time is parsed, moved back 86400000 ms (24 hours) and written back in
            // the same format, so every row looks exactly one day old.
            row.mScanTime = format.format(new Date(format.parse(row.mScanTime).getTime() - 86400000L));
            row.save();
        }
        assertEquals(asList("com.a", "com.e", "com.b"), rows(scan(), -1));
    }

    @Test
    public void convertStorageSizeUnits() {
        long[] bytes = {1023, 1536, 5 * MIB + 512 * KIB, 3 * 1024 * MIB, 2048L * 1024 * MIB};
        // The expected strings show 1024-based steps with one decimal. 1023 bytes stays in B, 1536
        // bytes becomes 1.5 KB, and 2048 GiB stays 2048.0 GB, so GB is the largest unit used.
        String[] expected = {"1023.0 B", "1.5 KB", "5.5 MB", "3.0 GB", "2048.0 GB"};
        for (int i = 0; i < bytes.length; i++) {
            StorageSize size = StorageUtil.convertStorageSize(bytes[i]);
            assertEquals(expected[i], size.value + " " + size.suffix);
        }
    }
}
