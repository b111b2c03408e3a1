/*
 * Lists running non-system processes, largest memory use first, and kills those the user ticks.
 * onCreate binds CoreService; on connection the activity becomes its process listener and starts a
 * scan, and onScanCompleted fills mAppProcessInfos, the list ClearMemoryAdapter displays. The
 * boost button walks that list, asks the service to kill each checked process, then hands the
 * process names to Boosted and closes. The progress bar shows until the scan result arrives, when
 * the selection label appears.
 */
package com.valsania.free_security.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsania.free_security.MyObserver;
import com.valsania.free_security.R;
import com.valsania.free_security.Subject;
import com.valsania.free_security.adapters.ClearMemoryAdapter;
import com.valsania.free_security.services.CoreService;
import com.valsania.free_security.utils.AppProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives adapter events through MyObserver and scan results through the service listener; only
 * the scan completion callback has a body.
 */
public class RunningApps extends AppCompatActivity implements MyObserver, CoreService.OnProcessActionListener {

    /**
     * The adapter viewed as a Subject; registering here lets the adapter call update, which does
     * nothing in this screen.
     */
    public Subject s;
    Button btnBoost;
    TextView txtSelected ;
    ProgressBar pb ;
    private CoreService mCoreService;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    List<AppProcessInfo> mAppProcessInfos = new ArrayList<>();
    ClearMemoryAdapter mClearMemoryAdapter;
    RelativeLayout relTransitionRunningApps ;

    ListView mListView ;
    Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_apps);

        txtSelected = (TextView)findViewById(R.id.txtSelected);
        txtSelected.setVisibility(View.INVISIBLE);
        pb = (ProgressBar)findViewById(R.id.pb);

        btnBoost = (Button)findViewById(R.id.btnBoost);
        btnBoost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> list = new ArrayList<>();

                // The list stays empty until a scan completes, and scans need the bound service,
                // so the loop reaches mCoreService only once it is set.
                for (int i = mAppProcessInfos.size()-1; i >= 0; i--) {
                    if (mAppProcessInfos.get(i).checked) {
                        mCoreService.killBackgroundProcesses(mAppProcessInfos.get(i).processName);
                        Log.i("devlog",mAppProcessInfos.get(i).processName+" "+mAppProcessInfos.get(i).appName);
                        list.add(mAppProcessInfos.get(i).processName);
                    }
                }

                Intent intent = new Intent(RunningApps.this , Boosted.class);
                intent.putExtra("size" , "");
                // The cast holds because list was created as an ArrayList; size is sent as an
                // empty string.
                intent.putStringArrayListExtra("packages" , (ArrayList<String>) list);
                startActivity(intent);
                // Closing this screen means Back from Boosted skips the list of processes just
                // killed.
                finish();


            }
        });


        mListView = (ListView)findViewById(R.id.listView);


        relTransitionRunningApps = (RelativeLayout)findViewById(R.id.relTransitionRunningApps);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mClearMemoryAdapter = new ClearMemoryAdapter(this, mAppProcessInfos);
        s = mClearMemoryAdapter;
        s.registerObserver(this);

        mListView.setAdapter(mClearMemoryAdapter);


        // BIND_AUTO_CREATE starts the service if needed; the scan begins only once
        // mServiceConnection reports the connection.
        bindService(new Intent(this, CoreService.class), mServiceConnection, BIND_AUTO_CREATE);


    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is set before scanRunProcess so the scan callbacks reach this activity.
            mCoreService = ((CoreService.ProcessServiceBinder) service).getService();
            mCoreService.setOnActionListener(RunningApps.this);
            mCoreService.scanRunProcess();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCoreService.setOnActionListener(null);
            mCoreService = null;

        }
    };

    @Override
    protected void onStop() {
        // unbindService throws IllegalArgumentException when the connection is no longer bound,
        // for example on a second onStop; that case is ignored.
        try
        {
            unbindService(mServiceConnection);

        }
        catch(IllegalArgumentException e)
        {


        }

        super.onStop();
    }

    @Override
    public void update(long value, int status) {

    }

    @Override
    public void onScanStarted(Context context) {

    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {

    }

    @Override
    public void onScanCompleted(Context context, List<AppProcessInfo> apps) {

        mAppProcessInfos.clear();

        // Sorts the passed list in place, largest memory first, by comparing rhs with lhs: 30 MB
        // before 10 MB.
        Collections.sort(apps, new Comparator<AppProcessInfo>() {
            @Override
            public int compare(AppProcessInfo lhs, AppProcessInfo rhs) {
                Log.e("memmory of apps" , " --LHS-- "+String.valueOf(lhs.memory) +" --RHS-- "+ String.valueOf(rhs.memory));
                return Long.valueOf(rhs.memory).compareTo(lhs.memory);
            }
        });
        for (AppProcessInfo ai : apps) {
            // only non-system processes are listed
            if (!ai.isSystem)
                mAppProcessInfos.add(ai);

        }

        // The adapter is notified only after the list is fully rebuilt; the progress bar then goes
        // away and the selection label appears.
        mClearMemoryAdapter.notifyDataSetChanged();
        pb.setVisibility(View.GONE);
        txtSelected.setVisibility(View.VISIBLE);


    }

    @Override
    public void onCleanStarted(Context context) {

    }

    @Override
    public void onCleanCompleted(Context context, long cacheSize) {

    }

}
