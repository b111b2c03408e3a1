/*
 * Fills the infections table directly, launches the app through ScanTest's helpers, and checks the
 * Threats and Ignored lists that the drawer opens, along with their two action buttons. row()
 * saves one record, open() clicks a drawer entry and returns the adapter of the shared R.id.rec
 * list, and toggle() clicks the checkbox of a shown row. The tests cover which rows each list
 * shows, how checked rows move between the lists through their ignored flag, and how checked
 * threats are deleted.
 */
package com.valsania.free_security;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.valsania.free_security.adapters.RecAdapter;
import com.valsania.free_security.database_tables.InfectionsTable;
import com.valsania.free_security.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.valsania.free_security.ScanTest.app;
import static com.valsania.free_security.ScanTest.launch;
import static com.valsania.free_security.ScanTest.install;
import static com.valsania.free_security.ScanTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Threats and Ignored sections, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ThreatsTest {

    /**
     * packa holds either "package;apk path" for an app (type 2 in these tests) or a bare file path
     * (type 1). ignored is the text "true" or "false", not a boolean.
     */
    static InfectionsTable row(String packa, int type, String ignored) {
        InfectionsTable row = new InfectionsTable();
        row.infection = "Trojan.FakeBank";
        row.packa = packa;
        row.type = type;
        row.ignored = ignored;
        row.date = "01-02-2024";
        // Saved before launch(), so the lists read the row when they are first opened.
        row.save();
        return row;
    }

    static RecAdapter open(MainActivity activity, int drawerItem) {
        activity.findViewById(drawerItem).performClick();
        // Advances the paused main looper by half a second, so any work posted by the click with a
        // delay of up to 500 ms has run before the list is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return (RecAdapter) ((RecyclerView) activity.findViewById(R.id.rec)).getAdapter();
    }

    static void toggle(MainActivity activity, int position) {
        RecyclerView rec = activity.findViewById(R.id.rec);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen; the three rows used in these tests fit.
        rec.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox).performClick();
    }

    @Test
    public void threatsListsLiveRowsAndSendsToIgnored() {
        install("com.example.bad", new File("/data/app/bad.apk"));
        install("com.example.kept", new File("/data/app/kept.apk"));
        // The rows are two equal rows for an installed app, one for another installed app, one for
        // an app that is not installed, one for a missing file and one already ignored.
        row("com.example.bad;/data/app/bad.apk", 2, "false");
        row("com.example.bad;/data/app/bad.apk", 2, "false");
        row("com.example.kept;/data/app/kept.apk", 2, "false");
        row("com.example.gone;/data/app/gone.apk", 2, "false");
        row("/storage/emulated/0/Download/gone.txt", 1, "false");
        row("com.example.kept;/data/app/other.apk", 2, "true");
        MainActivity activity = launch();
        RecAdapter adapter = open(activity, R.id.relThreats);

        assertEquals("Send to Ignored", text(activity, R.id.btnSendToIgnore));
        assertEquals("Delete threats", text(activity, R.id.btnDeleteThreats));
        // Traced through the rows above: the duplicate bad row shows once, gone.apk's package and
        // gone.txt are left out, and the ignored row belongs to Ignored, which leaves 2.
        assertEquals(2, adapter.getItemCount());
        assertEquals("com.example.bad;/data/app/bad.apk", adapter.getItem(0).packa);
        assertEquals("com.example.kept;/data/app/kept.apk", adapter.getItem(1).packa);

        // Position 1 is the kept row; checking it marks it for sending to Ignored.
        toggle(activity, 1);
        activity.findViewById(R.id.btnSendToIgnore).performClick();
        adapter = open(activity, R.id.relCredits);
        // Ignored now holds the row just sent, first, plus the row that was saved as ignored with
        // other.apk.
        assertEquals(2, adapter.getItemCount());
        assertEquals("com.example.kept;/data/app/kept.apk", adapter.getItem(0).packa);
        // On the Ignored screen the same btnDeleteThreats button carries this label and moves rows
        // back.
        assertEquals("Send to Threats", text(activity, R.id.btnDeleteThreats));
    }

    @Test
    public void ignoredSendsCheckedRowsBack() {
        install("com.example.bad", new File("/data/app/bad.apk"));
        InfectionsTable back = row("com.example.bad;/data/app/bad.apk", 2, "true");
        InfectionsTable stays = row("com.example.bad;/data/app/other.apk", 2, "true");
        MainActivity activity = launch();
        assertEquals(2, open(activity, R.id.relCredits).getItemCount());

        // Position 1 holds back, as the asserts below prove, and only its ignored flag turns to
        // "false".
        toggle(activity, 1);
        activity.findViewById(R.id.btnDeleteThreats).performClick();
        assertEquals("false", InfectionsTable.findById(InfectionsTable.class, back.getId()).ignored);
        assertEquals("true", InfectionsTable.findById(InfectionsTable.class, stays.getId()).ignored);
        // Threats then lists back alone, since stays is still ignored.
        assertEquals(1, open(activity, R.id.relThreats).getItemCount());
    }

    @Test
    public void deleteThreatsAsksToUninstallPackageAndDeletesEveryCheckedFile() throws Exception {
        install("com.example.bad", new File("/data/app/bad.apk"));
        row("com.example.bad;/data/app/bad.apk", 2, "false");
        // Both files are written to external storage so that they exist on disk, unlike gone.txt
        // in the first test.
        File file = ScanTest.write(new File(Environment.getExternalStorageDirectory(), "bad.txt"), ScanTest.BAD, false);
        row(file.getAbsolutePath(), 1, "false");
        File zip = ScanTest.write(new File(Environment.getExternalStorageDirectory(), "bad.zip"), ScanTest.BAD, true);
        row(zip.getAbsolutePath(), 1, "false");
        MainActivity activity = launch();
        assertEquals(3, open(activity, R.id.relThreats).getItemCount());
        toggle(activity, 0);
        toggle(activity, 1);
        toggle(activity, 2);
        // One press handles both kinds of row: the package row opens the system uninstall screen,
        // and the file rows delete their files.
        activity.findViewById(R.id.btnDeleteThreats).performClick();

        // Robolectric records started activities, so the uninstall request is read back here
        // rather than carried out.
        Intent uninstall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
        for (File f : new File[]{file, zip}) {
            assertFalse(f.exists());
            assertTrue(InfectionsTable.find(InfectionsTable.class, "packa = ?", f.getAbsolutePath()).isEmpty());
        }
        // A count of 0 shows that the package row is removed as well, even though the app stays
        // installed under Robolectric.
        assertEquals(0, InfectionsTable.count(InfectionsTable.class));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rec)).getAdapter().getItemCount());
    }
}
