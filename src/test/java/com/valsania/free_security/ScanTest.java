/*
 * Tests the antivirus paths reached from the home screen. Helpers build a signature database whose
 * one entry is the CRC-64 of BAD, write plain or zipped files, register fake installed packages
 * and poll the main looper until a condition holds. The app scan test starts ScannerService by
 * hand, then checks the threat count, the InfectionsTable and ApkHashes rows, and the package list
 * CollectPackages writes afterward. The file scan tests check which files on external storage are
 * flagged and that Stop ends a scan midway. The last two tests check the redirect to Update when
 * no database exists, and the CRC-64 and Engine directly.
 */
package com.valsania.free_security;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import com.valsania.free_security.av.CollectPackages;
import com.valsania.free_security.av.business.antivirus_scanning.ScannerService;
import com.valsania.free_security.av.engine.CRC64;
import com.valsania.free_security.av.engine.Engine;
import com.valsania.free_security.database_tables.ApkHashes;
import com.valsania.free_security.database_tables.InfectionsTable;
import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.fragments.ScanningApps1;
import com.valsania.free_security.ui.fragments.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan apps and scan files from Home, and the CRC-64 and Engine they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * A file is flagged by signature only when its scanned bytes have exactly this content's
     * CRC-64.
     */
    static final byte[] BAD = "planted malware body".getBytes();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** files/android.db in SQLiteContainer's schema, holding BAD's CRC-64 as Trojan.FakeBank. */
    static File signatures() {
        // The signature is stored as the decimal text of the signed long that getValue returns.
        CRC64 crc = new CRC64();
        crc.update(BAD);
        File f = new File(app().getFilesDir(), "android.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("create table malware_signatures(signature text, meta integer)");
        db.execSQL("create table malware_names(id integer, name text)");
        db.execSQL("create table malware_categories(id integer, name text)");
        // meta packs the category id from bit 26 up and the name id in the low bits. (3 << 26) | 7
        // = 201326599, which the inserts below tie to category 3, Trojan, and name 7, FakeBank,
        // giving Trojan.FakeBank.
        db.execSQL("insert into malware_signatures values(?, ?)", new Object[]{Long.toString(crc.getValue()), (3 << 26) | 7});
        db.execSQL("insert into malware_names values(7, 'FakeBank')");
        db.execSQL("insert into malware_categories values(3, 'Trojan')");
        db.close();
        return f;
    }

    static File write(File f, byte[] body, boolean zip) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (!zip) {
                out.write(body);
                return f;
            }
            // In zip form, BAD sits in a separate entry beside a small classes.dex. The archive as
            // a whole has a different CRC-64, so a hit means the engine checked the entries.
            ZipOutputStream z = new ZipOutputStream(out);
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write("dex".getBytes());
            z.putNextEntry(new ZipEntry("assets/payload.bin"));
            z.write(body);
            z.close();
        }
        return f;
    }

    /**
     * Only packageName and sourceDir are set; sourceDir points the scanner at the APK file written
     * beforehand.
     */
    static void install(String pkg, File apk) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app().getPackageManager()).installPackage(p);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds and idles the main looper each round, so results
        // posted from other threads reach the views. Passing the deadline fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    static MainActivity launch() {
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        return StartTest.start();
    }

    static MainActivity click(int id) {
        MainActivity activity = launch();
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanAppsFromHome() throws Exception {
        assertTrue(new CollectPackages(app(), null).getPackagesFromFile().isEmpty());
        signatures();
        File dir = app().getDir("apks", 0);
        // Entries are keyed as package;path, the same string later stored in InfectionsTable.packa
        // and ApkHashes.path.
        String bad = "com.example.bad;" + write(new File(dir, "bad.apk"), BAD, true);
        String good = "com.example.good;" + write(new File(dir, "good.apk"), "clean".getBytes(), true);
        install("com.example.bad", new File(dir, "bad.apk"));
        install("com.example.good", new File(dir, "good.apk"));
        MainActivity activity = click(R.id.btnScanApps);

        Intent service;
        // Services started earlier at launch are skipped until ScannerService comes up.
        // Robolectric only records started services, so this one is built and started by hand with
        // start id 1.
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(ScannerService.class.getName()));
        Robolectric.buildService(ScannerService.class, service).create().startCommand(0, 1);
        waitFor(() -> text(activity, R.id.txtScanned).equals("Scanned"));

        // Only bad.apk matches, so there is one threat and the stop button reads Delete Threats.
        assertEquals("1", text(activity, R.id.txtThreatsNumber));
        assertEquals("Delete Threats", text(activity, R.id.btnStopScan));
        List<InfectionsTable> rows = InfectionsTable.listAll(InfectionsTable.class);
        assertEquals(1, rows.size());
        assertEquals(bad, rows.get(0).packa);
        // Type 2 marks an app infection; the file scan below records type 1.
        assertEquals(2, rows.get(0).type);
        assertEquals("Trojan.FakeBank", rows.get(0).infection);
        // ApkHashes holds a row per scanned APK, with infected "1" or "0".
        assertEquals("1", ApkHashes.find(ApkHashes.class, "path = ?", bad).get(0).infected);
        assertEquals("0", ApkHashes.find(ApkHashes.class, "path = ?", good).get(0).infected);

        AtomicBoolean collected = new AtomicBoolean();
        // writePackagesToFile reports through the callback, so the file is read only once
        // collected is true. By then it holds the infected entry and not the clean one.
        CollectPackages next = new CollectPackages(app(), () -> collected.set(true));
        next.writePackagesToFile();
        waitFor(collected::get);
        assertTrue(next.getPackagesFromFile().contains(bad));
        assertFalse(next.getPackagesFromFile().contains(good));
    }

    @Test
    public void scanFilesFromHome() throws Exception {
        signatures();
        // Both files hold BAD, yet only the Download text file is expected to be recorded, not the
        // DCIM PNG.
        File hit = write(new File(Environment.getExternalStorageDirectory(), "Download/notes.txt"), BAD, false);
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"), BAD, false);
        MainActivity activity = click(R.id.btnScanFiles);
        waitFor(() -> text(activity, R.id.txtScanned).equals("Scanned"));

        assertEquals("1", text(activity, R.id.txtThreatsNumber));
        List<InfectionsTable> rows = InfectionsTable.listAll(InfectionsTable.class);
        assertEquals(1, rows.size());
        assertEquals(hit.getAbsolutePath(), rows.get(0).packa);
        assertEquals(1, rows.get(0).type);
    }

    @Test
    public void stopEndsTheFileScan() throws Exception {
        signatures();
        write(new File(Environment.getExternalStorageDirectory(), "Download/a.txt"), BAD, false);
        write(new File(Environment.getExternalStorageDirectory(), "Download/b.txt"), BAD, false);
        MainActivity activity = launch();
        TextView scanned;
        // While the engine is held, the scan waits at its first file and Stop is pressed.
        synchronized (Engine.getInstance()) {
            activity.findViewById(R.id.btnScanFiles).performClick();
            shadowOf(getMainLooper()).idle();
            // With two files, 50% is the progress shown on reaching the first one.
            waitFor(() -> "50%".equals(text(activity, R.id.progress)));
            scanned = activity.findViewById(R.id.txtScanned);
            activity.findViewById(R.id.btnStopScan).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Once the monitor is released the first file completes. A count of 1 shows the second
        // file was never scanned, though it also holds BAD.
        waitFor(() -> "Scanned".equals(scanned.getText().toString()));
        assertEquals(1, InfectionsTable.count(InfectionsTable.class));
    }

    @Test
    public void scanFilesWithoutDatabaseSendsToUpdate() throws Exception {
        // signatures() is not called here, so no android.db exists, and the scan must toast and
        // switch to the Update fragment.
        MainActivity activity = click(R.id.btnScanFiles);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof Update);
        assertEquals("You have to download database first", ShadowToast.getTextOfLatestToast());

        // The older twin of scan apps does the same; its dots stop with its view.
        ScanningApps1 older = new ScanningApps1();
        TextView dots;
        // Holding the Engine class monitor while the fragment is shown stops any code synchronized
        // on that class until the dots view has been captured.
        synchronized (Engine.class) {
            activity.setF(older, "ScanningApps1");
            shadowOf(getMainLooper()).idle();
            dots = older.getView().findViewById(R.id.txtScanned);
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof Update);
        String last = dots.getText().toString();
        // One second of looper time passes with the text unchanged, so no further dot updates run
        // once the view is gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(last, dots.getText().toString());
    }

    @Test
    public void crc64AndEngine() throws Exception {
        CRC64 crc = new CRC64();
        // "123456789" is the conventional CRC check input, so this constant pins the table and bit
        // order of the CRC-64 in use.
        crc.update("123456789".getBytes());
        assertEquals(0x62EC59E3F1A4F00AL, crc.getValue());

        Engine engine = Engine.getInstance();
        engine.initialize(signatures(), app());
        // load must succeed on the initialized database before scanFile can match; a clean file
        // then gives null.
        assertTrue(engine.load());
        File dir = app().getDir("scan", 0);
        assertEquals("Trojan.FakeBank", engine.scanFile(write(new File(dir, "a.apk"), BAD, true)));
        assertNull(engine.scanFile(write(new File(dir, "b.apk"), "clean".getBytes(), true)));
        // This body is clean and is not a zip, so the Malware.Eicar result comes from the file's
        // path alone.
        assertEquals("Malware.Eicar", engine.scanFile(write(new File(dir, "com.zoner.android.eicar-1/base.apk"), "clean".getBytes(), false)));
    }
}
