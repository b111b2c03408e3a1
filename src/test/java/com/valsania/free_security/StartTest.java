/*
 * Starts MainActivity under Robolectric on a 360 by 640 dp xhdpi screen and checks how its first
 * screen depends on the storage read permission. start() builds the activity through setup() and
 * drains the main looper, and UpdateTest reuses it. launch() grants the permission before
 * starting, so Home loads at once, and then draws the window into target/main-screen.png. The
 * other two tests start without the permission and answer the permission dialog and its result
 * callback by hand.
 */
package com.valsania.free_security;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.fragments.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the Application, then MainActivity from the manifest. launch() is also the
 * launcher the README names: it writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Callers that want Home without the permission dialog must grant READ_EXTERNAL_STORAGE before
     * calling this, as launch() does.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted to the main looper while starting, so fragment commits
        // and dialogs exist before callers look for them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SecurityApplication);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        MainActivity activity = start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof Home);
        assertEquals("Antivirus & Total Security", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        View root = activity.getWindow().getDecorView();
        // With NATIVE graphics the draw produces real pixels. The qualifiers give xhdpi's factor
        // of 2, so the 360 by 640 dp screen is 720 by 1280 pixels, which bounds the size of the
        // decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void withoutPermissionAsksThenWires() {
        MainActivity activity = start();
        // This is the dialog shown while starting without the permission; finding R.id.root in it
        // shows that it uses the app's own layout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.root));
        // The frame is in the layout but holds no fragment, so nothing is loaded until the
        // permission is granted.
        assertTrue(activity.findViewById(R.id.frameLayout) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) == null);

        // Pressing ok sends the permission request, which Robolectric records instead of showing a
        // system prompt.
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MainActivity.MULTIPLE_PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        // Robolectric does not answer the request itself. The test therefore grants the permission
        // in the shadow and then calls the callback with the request code MainActivity used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS,
                new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof Home);
        // The drawer entry relSettings, reached after the grant, replaces Home with Settings in
        // the same frame.
        activity.findViewById(R.id.relSettings).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout)
                instanceof com.valsania.free_security.ui.fragments.Settings);
    }

    @Test
    public void deniedPermissionExplainsAgainThenCloses() {
        MainActivity activity = start();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.ok).performClick();
        String[] perms = {READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With the rationale flag true, a denial leads to a second explanation dialog rather than
        // closing the app.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS, perms, denied);
        // A different latest dialog means a new dialog was shown after the denial.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // After "never ask again" the system would deny at once: the app closes instead of asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS, perms, denied);
        assertTrue(activity.isFinishing());
    }
}
