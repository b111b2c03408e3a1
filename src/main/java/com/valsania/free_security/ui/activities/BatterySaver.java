/*
 * Stores two switch states in preferences and, when the optimise button is pressed, binds
 * CoreService, runs one scan and kills the background processes of each non-system package it
 * finds. Control flows from the click to bindService, onServiceConnected, scanRunProcess and then
 * onScanCompleted on the main thread. That method records each killed package with one shared
 * timestamp, hands the list to CleanerActivity and closes this screen. Only onScanCompleted does
 * work; the other listener methods are empty.
 */
package com.valsania.free_security.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pixplicity.easyprefs.library.Prefs;
import com.valsania.free_security.R;
import com.valsania.free_security.database_tables.OptimizedTable;
import com.valsania.free_security.services.CoreService;
import com.valsania.free_security.utils.AppProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Two switches for what ScreenOnOffReceiver turns off with the screen, and an optimise button that
 * kills the non-system background apps, records each in OptimizedTable and shows them in
 * CleanerActivity.
 */
public class BatterySaver extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, CoreService.OnProcessActionListener {

    Switch switchWifi, switchBluetooth;
    Button btnOptimize;
    private CoreService mCoreService;
    /**
     * Set from bindService's result; onDestroy unbinds only when it is true, and the disabled
     * button keeps it from being set twice per screen.
     */
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_saver);

        switchWifi = (Switch) findViewById(R.id.switchWifi);
        switchBluetooth = (Switch) findViewById(R.id.switchBluetooth);
        // Listeners are attached after setChecked, so restoring the saved state does not write it
        // back.
        switchWifi.setChecked(Prefs.getBoolean("turn off wifi", false));
        switchBluetooth.setChecked(Prefs.getBoolean("turn off bluetooth", false));
        switchWifi.setOnCheckedChangeListener(this);
        switchBluetooth.setOnCheckedChangeListener(this);

        btnOptimize = (Button) findViewById(R.id.btnOptimize);
        btnOptimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One optimisation per screen: the scan starts once the service connects.
                btnOptimize.setEnabled(false);
                // If bindService returns false, no scan runs and the button stays disabled.
                bound = bindService(new Intent(BatterySaver.this, CoreService.class), mServiceConnection, BIND_AUTO_CREATE);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == switchWifi) {
            Prefs.putBoolean("turn off wifi", isChecked);
        } else if (buttonView == switchBluetooth) {
            Prefs.putBoolean("turn off bluetooth", isChecked);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because CoreService.onBind returns its ProcessServiceBinder and the
            // service runs in this process; the listener is set before the scan starts so every
            // posted callback finds it.
            mCoreService = ((CoreService.ProcessServiceBinder) service).getService();
            mCoreService.setOnActionListener(BatterySaver.this);
            mCoreService.scanRunProcess();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the listener so callbacks still queued on the main thread are discarded.
            mCoreService.setOnActionListener(null);
            mCoreService = null;
        }
    };

    @Override
    protected void onDestroy() {
        if (bound) {
            if (mCoreService != null) {
                // Cleared before unbinding so a scan still running cannot reach onScanCompleted,
                // and start CleanerActivity, after this screen is gone.
                mCoreService.setOnActionListener(null);
            }
            unbindService(mServiceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onScanCompleted(Context context, List<AppProcessInfo> apps) {
        // Processes of one package are killed and recorded once, under the package name.
        ArrayList<String> packages = new ArrayList<>();
        // One timestamp in milliseconds, shared by all rows of this run.
        String time = String.valueOf(System.currentTimeMillis());
        for (AppProcessInfo info : apps) {
            // Same split as CoreService's packageOf: com.user.mid:remote gives com.user.mid.
            String packageName = info.processName.split(":")[0];
            // Unknown packages are marked system by CoreService, so they are skipped too. For
            // processes small, mid:remote, big and mid in that order, kills and rows go to small,
            // mid and big, with mid only once.
            if (info.isSystem || packages.contains(packageName)) {
                continue;
            }
            // The process name is enough, since the service kills by its package.
            mCoreService.killBackgroundProcesses(info.processName);
            OptimizedTable optimized = new OptimizedTable();
            optimized.mPackage = packageName;
            optimized.mTtime = time;
            optimized.save();
            packages.add(packageName);
        }

        // The caller extra tells CleanerActivity where it came from; packages is in kill order.
        Intent intent = new Intent(this, CleanerActivity.class);
        intent.putExtra("caller", "battery");
        intent.putStringArrayListExtra("packages", packages);
        startActivity(intent);
        finish();
    }

    @Override
    public void onScanStarted(Context context) {
    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {
    }

    @Override
    public void onCleanStarted(Context context) {
    }

    @Override
    public void onCleanCompleted(Context context, long cacheSize) {
    }
}
