/*
 * Hosts the app's main screen: a drawer of section entries whose clicks either swap a fragment
 * into the frame layout or start a separate activity. Startup waits on the storage-read
 * permission: onCreate calls init at once when it is already granted; otherwise askForPermission
 * shows an explanation dialog whose dismissal runs checkPermissions, and
 * onRequestPermissionsResult calls init on a grant. init looks up every view field and registers
 * this activity as their click listener, so no click reaches onClick before it runs. Section
 * clicks also show, hide or recolor the layered background images back1 to back5 and the moon view
 * before switching content.
 */
package com.valsania.free_security.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsania.free_security.R;
import com.valsania.free_security.animations.Animations;
import com.valsania.free_security.app_locker.ApplockActivity;
import com.valsania.free_security.ui.fragments.CleanerBooster;
import com.valsania.free_security.ui.fragments.Home;
import com.valsania.free_security.ui.fragments.Ignored;
import com.valsania.free_security.ui.fragments.Settings;
import com.valsania.free_security.ui.fragments.Threats;
import com.valsania.free_security.ui.fragments.Update;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * Serves as the one click listener for the drawer entries and the cleaner and booster labels, and
 * picks the action by comparing the clicked view with its fields by identity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    RelativeLayout relHome ;
    RelativeLayout relSettings ;
    RelativeLayout relUpdate ;
    RelativeLayout relThreats ;
    RelativeLayout relCredits ;
    RelativeLayout relRunningApps ;
    RelativeLayout relSystemJunk ;
    RelativeLayout relAppCache ;
    RelativeLayout relBatterySaver ;
    RelativeLayout relBackupSMS ;

    DrawerLayout drawer;
    RelativeLayout mainRoot ;
    /**
     * Stacked background layers. Sections tint back2 to back5 directly with SRC_IN, which replaces
     * each image's colors while keeping its transparency, and fade back1 to a new color through
     * Animations.changeColor.
     */
    public ImageView back5 , back4 , back3 , back1, back2 ;
    View moon ;

    /**
     * Shared-element views for the scene transitions into BatterySaver, JunkFiles and RunningApps;
     * each transition uses the view's own transition name, which the target screen has to match.
     */
    public TextView txtTransitionBatterySaver;

    public TextView txtTransitionSystemJunk;
    public TextView txtTransitionRunningApps;

    int prevX = 0 ;

    AutofitTextView title ;

    TextView txtCleaner ;
    TextView txtBooster ;

    public TextView txtBackup ;

    int titleCounter = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the permission check so that init's findViewById calls find
        // views on either path, whether init runs now or after the grant.
        setContentView(R.layout.activity_main3);

        // Only the first entry of PERMS is checked here, so the UI is wired only when storage read
        // access is already held.
        if(ContextCompat.checkSelfPermission(this, PERMS[0]) == PackageManager.PERMISSION_GRANTED)
        {
            init();
        }
        else
        {
            askForPermission();
        }


    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs rather than else-ifs, but each field holds a different view,
        // so at most one branch runs per click.
        if(view == relHome)
        {
            // Home shows every layer, tints back5 to back2 with home set colors 1 to 4, and fades
            // back1 to home color 5.
            moon.setVisibility(View.VISIBLE);
            back1.setVisibility(View.VISIBLE);
            back2.setVisibility(View.VISIBLE);
            back3.setVisibility(View.VISIBLE);
            back4.setVisibility(View.VISIBLE);
            back5.setVisibility(View.VISIBLE);

            back5.setColorFilter(getResources().getColor(R.color.colorHomeSet1), PorterDuff.Mode.SRC_IN);
            back4.setColorFilter(getResources().getColor(R.color.colorHomeSet2), PorterDuff.Mode.SRC_IN);
            back3.setColorFilter(getResources().getColor(R.color.colorHomeSet3), PorterDuff.Mode.SRC_IN);
            back2.setColorFilter(getResources().getColor(R.color.colorHomeSet4), PorterDuff.Mode.SRC_IN);

            Animations.changeColor(this , back1 , getResources().getColor(R.color.colorHomeSet5));

            setF(new Home() , "Home");
        }
        // Settings hides every layer but back1 and fades back1 to home color 1; the hidden layers
        // keep whatever tint they last had.
        if(view == relSettings)
        {
            moon.setVisibility(View.INVISIBLE);
            back1.setVisibility(View.VISIBLE);
            back2.setVisibility(View.INVISIBLE);
            back3.setVisibility(View.INVISIBLE);
            back4.setVisibility(View.INVISIBLE);
            back5.setVisibility(View.INVISIBLE);
            Animations.changeColor(this , back1 , getResources().getColor(R.color.colorHomeSet1));
            setF(new Settings() , "Settings");


        }
        // Update shows all layers without setting any tint, so they keep the colors of the section
        // chosen before, for example the danger colors right after Threats.
        if(view == relUpdate)
        {
            moon.setVisibility(View.VISIBLE);
            back1.setVisibility(View.VISIBLE);
            back2.setVisibility(View.VISIBLE);
            back3.setVisibility(View.VISIBLE);
            back4.setVisibility(View.VISIBLE);
            back5.setVisibility(View.VISIBLE);

            setF(new Update() , "UpdateTable");


        }
        // Threats tints back2 to back5 even though it hides them, so a later Update or Ignored
        // click reveals them in the danger colors.
        if(view == relThreats)
        {
            moon.setVisibility(View.INVISIBLE);
            back1.setVisibility(View.VISIBLE);
            back2.setVisibility(View.INVISIBLE);
            back3.setVisibility(View.INVISIBLE);
            back4.setVisibility(View.INVISIBLE);
            back5.setVisibility(View.INVISIBLE);

            back5.setColorFilter(getResources().getColor(R.color.colorDangerousSet1), PorterDuff.Mode.SRC_IN);
            back4.setColorFilter(getResources().getColor(R.color.colorDangerousSet2), PorterDuff.Mode.SRC_IN);
            back3.setColorFilter(getResources().getColor(R.color.colorDangerousSet3), PorterDuff.Mode.SRC_IN);
            back2.setColorFilter(getResources().getColor(R.color.colorDangerousSet4), PorterDuff.Mode.SRC_IN);

            Animations.changeColor(this, back1, getResources().getColor(R.color.colorDangerousSet5));

            setF(new Threats() , "Threats");

        }
        if(view == relCredits)
        {

            moon.setVisibility(View.VISIBLE);
            back1.setVisibility(View.VISIBLE);
            back2.setVisibility(View.VISIBLE);
            back3.setVisibility(View.VISIBLE);
            back4.setVisibility(View.VISIBLE);
            back5.setVisibility(View.VISIBLE);

            setF(new Ignored() , "Ignored");

        }

        if(view == relRunningApps)
        {
            // The shared-element options make txtTransitionRunningApps animate into the matching
            // view of the new activity; the bundle must be passed with the intent for the
            // transition to run.
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, txtTransitionRunningApps ,
                            ViewCompat.getTransitionName(txtTransitionRunningApps));

            Intent intent = new Intent(this, RunningApps.class);
            startActivity(intent, options.toBundle());
        }
        if(view == relBatterySaver)
        {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, txtTransitionBatterySaver ,
                            ViewCompat.getTransitionName(txtTransitionBatterySaver));

            Intent intent = new Intent(this , BatterySaver.class);
            startActivity(intent , options.toBundle());
        }
        // The app cache entry, the booster label and the cleaner label all load the same
        // CleanerBooster fragment.
        if(view == relAppCache)
        {
            setF(new CleanerBooster() , "CleanerActivity");
        }
        if(view == relSystemJunk)
        {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, txtTransitionSystemJunk ,
                            ViewCompat.getTransitionName(txtTransitionSystemJunk));

            Intent intent = new Intent(this, JunkFiles.class);
            startActivity(intent, options.toBundle());

        }


        if(view == txtBooster)
        {
            setF(new CleanerBooster() , "CleanerActivity");
        }

        if(view == txtCleaner)
        {
            setF(new CleanerBooster() , "CleanerActivity");
        }

        // The lock screen starts without a scene transition, unlike the other activities.
        if(view == relBackupSMS)
        {
            startActivity(new Intent(this , ApplockActivity.class));
        }

        // Runs after every click, whichever branch matched, so choosing any entry also closes the
        // drawer.
        drawer.closeDrawers();

    }

    /**
     * Replaces whatever fragment is in frameLayout with f. The transaction is created on the
     * calling thread and committed on the UI thread; runOnUiThread runs the block at once when
     * already on that thread and posts it otherwise.
     */
    public void setF(final Fragment f , String tag)
    {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.replace(R.id.frameLayout , f);
                try {
                    // commitAllowingStateLoss lets the swap happen after the activity's state was
                    // saved instead of throwing; an IllegalStateException that still occurs is
                    // swallowed, leaving the previous fragment shown.
                    transaction.commitAllowingStateLoss();
                }catch (IllegalStateException e){};
            }
        });

    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Several places read PERMS[0] directly, so the first entry must stay the permission whose
     * grant starts init.
     */
    public static String[] PERMS = {
            READ_EXTERNAL_STORAGE
    };

    /**
     * Shows the permission explanation and requests the permission only after the dialog closes,
     * whether through the OK button or any other dismissal such as Back.
     */
    private void askForPermission()
    {

        final Dialog dialog = new Dialog(this);
        // A transparent window background lets the layout's own animated background show at the
        // dialog's edges.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permisssion);

        RelativeLayout root = (RelativeLayout)dialog.findViewById(R.id.root);
        // The root's background must be an AnimationDrawable or this cast throws; each frame fades
        // in and out over 2000 ms, and the animation starts only once the dialog is on screen.
        final AnimationDrawable anim = (AnimationDrawable)root.getBackground();
        anim.setEnterFadeDuration(2000);
        anim.setExitFadeDuration(2000);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                anim.start();
            }
        });

        Button ok = (Button)dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Every dismissal path leads here, so closing the dialog always triggers the permission
        // check and request.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                checkPermissions(PERMS);
            }
        });

        dialog.show();

    }

    /**
     * Collects each permission not yet granted and requests those together; returns true only when
     * the list is empty. For example, with storage read denied the list holds one entry, a request
     * with code 10 is sent, and the method returns false.
     */
    public boolean checkPermissions(String[] permissions) {

        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // requestPermissions exists on Activity only from API 23; below that, permissions are
            // granted at install, so nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // Only the first result is read, matching the single entry in PERMS; an empty
                // result array, as when the request is interrupted, goes to the rationale check
                // instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    init();
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMS[0])) {
                    // A denial explains again before asking, instead of wiring the UI.
                    askForPermission();
                }
                else {
                    // After "never ask again" a request would be denied at once, so the app closes.
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Looks up all views, attaches listeners, builds the toolbar and drawer toggle and shows the
     * first section. It needs the content view already set and is reached only once the storage
     * permission is granted.
     */
    private void init()
    {

        txtBackup = (TextView)findViewById(R.id.txtBackup);
        relBackupSMS = (RelativeLayout)findViewById(R.id.relBackupSMS);
        txtTransitionSystemJunk  = (TextView)findViewById(R.id.txtTransitionSystemJunk);
        txtTransitionRunningApps = (TextView)findViewById(R.id.txtTransitionRunningApps);
        txtTransitionBatterySaver = (TextView)findViewById(R.id.txtTransitionBatterySaver);

        txtBooster = (TextView)findViewById(R.id.txtBooster);
        txtBooster.setOnClickListener(this);

        txtCleaner = (TextView)findViewById(R.id.txtCleaner);
        txtCleaner.setOnClickListener(this);

        mainRoot = (RelativeLayout)findViewById(R.id.mainRoot);
        moon = findViewById(R.id.moon);
        back5 = (ImageView)findViewById(R.id.back5);
        back4 = (ImageView)findViewById(R.id.back4);
        back2 = (ImageView)findViewById(R.id.back2);
        back3 = (ImageView)findViewById(R.id.back3);
        back1 = (ImageView)findViewById(R.id.back1);

        relHome = (RelativeLayout)findViewById(R.id.relHome);
        relSettings = (RelativeLayout)findViewById(R.id.relSettings);
        relUpdate = (RelativeLayout)findViewById(R.id.relUpdate);
        relThreats = (RelativeLayout)findViewById(R.id.relThreats);
        relCredits = (RelativeLayout)findViewById(R.id.relCredits);
        relRunningApps = (RelativeLayout)findViewById(R.id.relRunningApps);
        relSystemJunk = (RelativeLayout)findViewById(R.id.relSystemJunk);
        relAppCache = (RelativeLayout)findViewById(R.id.relAppCache);
        relBatterySaver = (RelativeLayout)findViewById(R.id.relBatterySaver);

        relHome.setOnClickListener(this);
        relSettings.setOnClickListener(this);
        relUpdate.setOnClickListener(this);
        relThreats.setOnClickListener(this);
        relCredits.setOnClickListener(this);
        relRunningApps.setOnClickListener(this);
        relSystemJunk.setOnClickListener(this);
        relAppCache.setOnClickListener(this);
        relBatterySaver.setOnClickListener(this);
        txtBackup.setOnClickListener(this);
        relBackupSMS.setOnClickListener(this);

        title = (AutofitTextView) findViewById(R.id.toolbar_title);

        // The custom autofit view carries the title; the toolbar's built-in title is turned off
        // below so only this one appears.
        title.setText("Antivirus & Total Security");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The app name string serves as both the open and close accessibility description; the
        // overrides only call super.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);

            }


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };

        toggle.setDrawerIndicatorEnabled(true);

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isDrawerVisible is true for any visible part of the drawer, so a partly opened
                // drawer closes instead of opening.
                if (drawer.isDrawerVisible(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);

                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        drawer.addDrawerListener(toggle);

        // syncState is called after the listener is attached so the indicator matches the drawer's
        // current open or closed state.
        toggle.syncState();

        // This is the starting section, unless a section was restored. It matches what a relHome
        // click sets up, but only back1 is tinted here.
        if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) == null)
            setF(new Home() , "fragment_home");
        // Runs on every init, including after a restore, so back1 always fades to home color 5
        // while the other layers keep their layout colors.
        Animations.changeColor(this , back1 , getResources().getColor(R.color.colorHomeSet5));

    }



}
