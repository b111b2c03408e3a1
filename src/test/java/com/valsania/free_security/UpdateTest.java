/*
 * Runs the signature update end to end against UpdateServer, an FTP server on port 21 that serves
 * a folder holding a sample update, and also calls DatabaseUpdate's FTP and HTTP downloads
 * directly. startServer() gives each test a fresh temporary folder and server, and stopServer()
 * shuts the server down unless the test already did. pressUpdate() starts MainActivity with the
 * permission granted, opens Update from the drawer and presses its button. The tests then wait
 * through ScanTest.waitFor and read the labels, the toasts, the downloaded android.db and the
 * UpdateTable rows.
 */
package com.valsania.free_security;

import android.app.Application;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valsania.free_security.av.business.database_updating.DatabaseUpdate;
import com.valsania.free_security.av.business.database_updating.iUpdateListener;
import com.valsania.free_security.av.engine.Engine;
import com.valsania.free_security.database_tables.UpdateTable;
import com.valsania.free_security.stubs.UpdateServer;
import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.fragments.Update;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static com.valsania.free_security.ScanTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signature update over FTP, against the update-server stand-in on port 21; and the other download calls. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric builds a fresh Application for each test, so this field and the data it reaches
     * start anew every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File sample;
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        File folder = tmp.newFolder("updates");
        sample = UpdateServer.writeSampleFolder(folder);
        // The server must listen on port 21 because the easyFTP client connects there whatever
        // host it is given.
        server = UpdateServer.start(folder, 21);
    }

    @After
    public void stopServer() {
        // server is null after updateWithServerStoppedShowsError stops it itself, so the server is
        // not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** Opens Update from the drawer and presses btnUpdate. */
    private Update pressUpdate() {
        // Granted before starting, so MainActivity goes straight to Home with no permission
        // dialog.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        MainActivity activity = StartTest.start();
        activity.findViewById(R.id.relUpdate).performClick();
        // Lets the fragment swap run, so the Update fragment and its view exist before the button
        // is pressed.
        shadowOf(getMainLooper()).idle();
        Update update = (Update) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        update.getView().findViewById(R.id.btnUpdate).performClick();
        return update;
    }

    private static String text(Update update, int id) {
        return ((TextView) update.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void updateDownloadsThenIsUpToDate() throws Exception {
        Update update = pressUpdate();
        // Read straight after the press, before the background update has changed anything.
        assertEquals("No update performed", text(update, R.id.txtAboutUpdate));
        waitFor(() -> "UPDATE FINISHED".equals(text(update, R.id.info)));

        // The update leaves the signature database as android.db in the app's files folder.
        File database = new File(app.getFilesDir(), "android.db");
        assertTrue(database.isFile());
        Engine engine = Engine.getInstance();
        // Loading that file into the engine and matching SAMPLE_FILE shows that the downloaded
        // signatures can be used, not only that the file is there.
        engine.initialize(database, app);
        assertTrue(engine.load());
        assertEquals("Spyware.Sample", engine.scanFile(UpdateServer.SAMPLE_FILE));
        List<UpdateTable> rows = UpdateTable.listAll(UpdateTable.class);
        // One successful update records one row, named after the server's update file.
        assertEquals(1, rows.size());
        assertEquals(UpdateServer.SAMPLE_UPDATE, rows.get(0).name);
        assertTrue(text(update, R.id.txtAboutUpdate).startsWith("Last update:"));

        // A second press finds nothing newer on the server, so it reports that the app is up to
        // date and adds no row.
        update.getView().findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "APP IS UPDATED".equals(text(update, R.id.info)));
        assertEquals("Your database is up to date", ShadowToast.getTextOfLatestToast());
        assertEquals(1, UpdateTable.count(UpdateTable.class));

        // With a newer update recorded, the screen opens on the newest one.
        UpdateTable newer = new UpdateTable();
        // The date is set 86400000 ms, that is one day, after the real update, which makes this
        // the newest row.
        newer.name = "signatures-2.db";
        newer.date = rows.get(0).date + 86400000L;
        newer.save();
        MainActivity activity = (MainActivity) update.getActivity();
        // Reopening builds a new Update fragment, which shows the newest row. The label is "Last
        // update: " and a line break, then the date as day-month-year and the time in 24-hour
        // form.
        activity.findViewById(R.id.relUpdate).performClick();
        shadowOf(getMainLooper()).idle();
        Update reopened = (Update) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals("Last update: \n" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(newer.date)),
                text(reopened, R.id.txtAboutUpdate));
    }

    @Test
    public void updateWithServerStoppedShowsError() throws Exception {
        // With nothing listening on port 21, the connection fails and the update has to report an
        // error.
        server.stop();
        // Set to null so that stopServer() does not stop it again.
        server = null;
        Update update = pressUpdate();
        waitFor(() -> "Some error happened. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, UpdateTable.count(UpdateTable.class));
        // A failed update leaves neither a row nor a database file behind.
        assertFalse(new File(app.getFilesDir(), "android.db").exists());
        assertEquals("No update performed", text(update, R.id.txtAboutUpdate));
    }

    @Test
    public void downloadAndSaveFileFetchesOverFtp() throws Exception {
        DatabaseUpdate databaseUpdate = new DatabaseUpdate(app);
        File out = tmp.newFile("out.db");
        // Called directly, it returns true once the file has been copied; the byte comparison
        // below checks the copy.
        assertTrue(databaseUpdate.downloadAndSaveFile("ftp.updates.example", 21, "anonymous", "",
                UpdateServer.SAMPLE_UPDATE, out));
        assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(out.toPath()));

        // A name the server does not have gives false rather than an exception.
        assertFalse(databaseUpdate.downloadAndSaveFile("ftp.updates.example", 21, "anonymous", "",
                "missing.db", tmp.newFile("missing.db")));
    }

    @Test
    public void downloadDbFileFetchesOverHttpWithProgress() throws Exception {
        byte[] body = new byte[50000];
        // The cast wraps the index into byte range, so the body repeats 0 to 255 as signed bytes
        // (128 becomes -128), and a shifted or cut-off copy would fail the comparison.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port on the loopback address; the port is read back
        // when building the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/android.db", exchange -> {
            // Passing the length sets Content-Length, so the download has a known total to measure
            // progress against.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // One-element arrays let the anonymous listener store results for the test to read. -1
        // means no progress has been seen yet, and max keeps the highest value reported.
        final int[] progress = {-1};
        // Stays null until onCompleted runs, which is the condition waitFor checks.
        final Boolean[] result = {null};
        try {
            DatabaseUpdate databaseUpdate = new DatabaseUpdate(app);
            databaseUpdate.setListener(new iUpdateListener() {
                @Override public void onStarted() { }
                @Override public void onUpdate(int value) { progress[0] = Math.max(progress[0], value); }
                @Override public void onCompleted(boolean isSuccess) { result[0] = isSuccess; }
                @Override public void onCalculationSizeCompleted() { }
                @Override public void onNoAvailableUpdate() { }
            });
            File dir = tmp.newFolder("http");
            databaseUpdate.downloadDbFile("http://localhost:" + http.getAddress().getPort() + "/android.db",
                    dir.getAbsolutePath(), "android.db");
            waitFor(() -> result[0] != null);
            // Success together with a highest progress of 100 shows that the whole body was
            // counted.
            assertTrue(result[0]);
            assertEquals(100, progress[0]);
            assertArrayEquals(body, Files.readAllBytes(new File(dir, "android.db").toPath()));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }
}
