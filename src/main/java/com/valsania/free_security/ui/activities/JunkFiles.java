/*
 * Lists apps with large caches and lets the user clean them. It binds CleanerService on create,
 * starts a scan once connected, and on the scan result filters and sorts the apps and sums their
 * cache sizes. The apps go to a JunkFilesRecAdapter, which is also the Subject this activity
 * observes for selection changes. Cleaning, from the button or cleanJunk, asks the service to
 * clean and replaces the stored LastJunkCleaned records with one timestamped row per selected app.
 * It then opens CleanerActivity with those package names and finishes. The stored records keep
 * recently cleaned apps out of scans for eight minutes.
 */
package com.valsania.free_security.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.valsania.free_security.MyObserver;
import com.valsania.free_security.R;
import com.valsania.free_security.Subject;
import com.valsania.free_security.adapters.JunkFilesRecAdapter;
import com.valsania.free_security.database_tables.LastJunkCleaned;
import com.valsania.free_security.models.CacheListItem;
import com.valsania.free_security.models.StorageSize;
import com.valsania.free_security.services.CleanerService;
import com.valsania.free_security.utils.StorageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;

public class JunkFiles extends AppCompatActivity   implements MyObserver,CleanerService.OnActionListener{

    /**
     * The adapter seen as a Subject; kept so onDestroy can remove this observer.
     */
    public Subject s;
    int mIndicatorCheckBoxChangingSource = 0;
    /**
     * Set in onServiceConnected and cleared on disconnect, so it is null until the binding
     * completes.
     */
    private CleanerService mCleanerService;
    Button btnBoost;
    JunkFilesRecAdapter jfa;

    RecyclerView mListView;

    ProgressBar pb;

    /**
     * Apps shown in the list; each carries its own mIsSelected flag, which the clean step reads.
     */
    List<CacheListItem> mCacheListItem = new ArrayList<>();

    /**
     * Set after the first scan result, so a reconnect does not start another scan.
     */
    private boolean mAlreadyScanned = false;
    private boolean mAlreadyCleaned = false;

    /**
     * Byte total of the apps currently ticked, rebuilt on each scan and adjusted by update.
     */
    private long selectedMemory = 0;
    private long totalMemory = 0;

    /**
     * Records from the last clean, loaded once in onCreate and used to hide recently cleaned apps.
     */
    List < LastJunkCleaned > currentList = new ArrayList<>();
    Resources res;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_files);

        btnBoost = (Button) findViewById(R.id.btnBoost);

        btnBoost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is asked to clean only when bound, idle and holding some cache; the
                // rest of the click runs either way.
                if(mCleanerService != null && !mCleanerService.isScanning() && !mCleanerService.isCleaning() && mCleanerService.getCacheSize() > 0) {
                    // reset the cleaned flag
                    mAlreadyCleaned = false;
                    mCleanerService.cleanCache();
                }
                final List < String > packages = new ArrayList<>();

                // All old records are dropped first, so only this clean's packages and time stay
                // stored.
                LastJunkCleaned.deleteAll(LastJunkCleaned.class);
                for (int i = 0; i < mCacheListItem.size(); i++) {
                    if (mCacheListItem.get(i).mIsSelected) {
                        // Stored in the same format that onScanCompleted parses back.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        Date resultdate = new Date(System.currentTimeMillis());

                        LastJunkCleaned lastJunkCleaned = new LastJunkCleaned(sdf.format(resultdate), mCacheListItem.get(i).getPackageName());
                        lastJunkCleaned.save();
                        packages.add(mCacheListItem.get(i).getPackageName());
                    }
                }
                Intent i=new Intent(JunkFiles.this,CleanerActivity.class);
                i.putExtra("size",selectedMemory);
                i.putExtra("caller","junker");
                // The cast holds because packages was created as an ArrayList.
                i.putStringArrayListExtra("packages", (ArrayList<String>) packages);
                startActivity(i);
                finish();
            }
        });
        pb = (ProgressBar) findViewById(R.id.pb);

        try {
            // If loading fails with either exception, the list stays empty and no app is hidden.
            currentList = LastJunkCleaned.listAll(LastJunkCleaned.class);
        } catch (NullPointerException e) {

        } catch (IndexOutOfBoundsException i) {

        }

        mListView = (RecyclerView) findViewById(R.id.listView);
        SlideInLeftAnimator animator = new SlideInLeftAnimator();
        mListView.setItemAnimator(animator);
        // Removed rows slide out over a full second.
        mListView.getItemAnimator().setRemoveDuration(1000);

        res=getResources();

        Intent intent = new Intent(this, CleanerService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection result arrives in
        // mServiceConnection.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCleanerService = ((CleanerService.CleanerServiceBinder)service).getService();
            mCleanerService.setOnActionListener(JunkFiles.this);
            // No scan starts if the service is already scanning or this activity already has a
            // result.
            if(!mCleanerService.isScanning() && !mAlreadyScanned)
                mCleanerService.scanCache();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches this activity so the service stops calling back before the reference is
            // dropped.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;

        }
    };

    @Override
    public void onScanStarted(Context context) {

        // The spinner stays up until onScanCompleted hides it.
        pb.setVisibility(View.VISIBLE);


    }

    protected static final int PROCESS_MAX = 8;
    protected  static final int PROCESS_PROCESS = 9;
    protected static final int SCANNING = 5;
    protected static final int SCAN_FINISH = 6;

    @Override
    public void onScanProgressUpdated(Context context, final int current, final int max) {
        JunkFiles.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onScanCompleted(Context context, List<CacheListItem> apps) {

        // Both are reset so a repeated scan does not add to the previous result.
        selectedMemory = 0;
        mCacheListItem.clear();

        try {
            // jfa is null on the first scan, so the swallowed exception makes this a no-op until
            // an adapter exists.
            jfa.allSelected = true;
        } catch (NullPointerException e) {

        }
        Collections.sort(apps, new Comparator<CacheListItem>() {
            @Override
            public int compare(CacheListItem lhs, CacheListItem rhs) {
                Log.e("memmory of apps", " --LHS-- " + String.valueOf(lhs.getCacheSize()) + " --RHS-- " + String.valueOf(rhs.getCacheSize()));
                // Comparing rhs to lhs puts the largest cache first; 2 MB and 700 KB give 2 MB at
                // the top.
                return Long.valueOf(rhs.getCacheSize()).compareTo(Long.valueOf(lhs.getCacheSize()));
            }
        });

        // Both times are parsed back with their date, so a clean on an earlier day counts in full.
        // For example, 10:00:00 now against 09:50:00 saved the same day gives 600000 ms.
        long date1 = 0, date2 = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String dateString = sdf.format(new Date(System.currentTimeMillis()));
        try {
            Date d1 = sdf.parse(dateString);
            date1 = d1.getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        try {
            // Only the first stored record's time is used; with no records, the index error leaves
            // date2 at 0.
            Date d2 = sdf.parse(currentList.get(0).mScanTime);
            date2 = d2.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException i) {
        }

        for (CacheListItem cl : apps) {
            // 500 * 1024 is 512000 bytes. An app over that size is kept if it was not in the last
            // clean, or if that clean was more than 480000 ms (eight minutes) ago. For example, an
            // app with a 1 MB cache cleaned five minutes ago fails both tests and is left out.
            if (cl.getCacheSize() > 500 * 1024 && !isFounded(cl.getPackageName(), currentList)) {
                mCacheListItem.add(cl);
            } else if (date1 - date2 > 1000 * 60 * 8 && cl.getCacheSize() > 500 * 1024) {
                mCacheListItem.add(cl);
            }

        }

        for (int i = 0; i < mCacheListItem.size(); i++) {
            selectedMemory += mCacheListItem.get(i).getCacheSize();
        }
        // totalMemory keeps the scan total. selectedMemory then moves as the adapter reports changes.
        totalMemory = selectedMemory;
        StorageUtil.convertStorageSize(selectedMemory);


        // A new adapter is built per scan; registering makes update receive its selection changes.
        jfa = new JunkFilesRecAdapter(this,mCacheListItem);
        s=jfa;
        s.registerObserver(this);
        mListView.setAdapter(jfa);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        // Marks the result as received, so onServiceConnected will not scan again.
        if(!mAlreadyScanned)
            mAlreadyScanned = true;
        pb.setVisibility(View.GONE);
    }

    @Override
    public void onCleanStarted(Context context) {
        if(isFinishing())
            return;
    }

    @Override
    public void onCleanCompleted(Context context, long cacheSize) {
        // clear the list
        mCacheListItem.clear();
    }



    @Override
    public void onDestroy() {
        // Unbinding and removing the observer undo what onCreate and onScanCompleted set up; s is
        // still null if no scan finished.
        unbindService(mServiceConnection);
        if(s!=null){
            s.removeObserver(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset flag
        mIndicatorCheckBoxChangingSource = 0;
    }
    /**
     * id == 0 subtracts value and id == 1 adds it. Other ids leave the total unchanged.
     */
    @Override
    public void update(long value,int id) {
        mIndicatorCheckBoxChangingSource = 1;
        if(id==0)selectedMemory-=value;
        else if(id==1)selectedMemory+=value;
        // For example, with 3 MB selected, unticking a 1 MB app calls update with id 0 and leaves
        // 2 MB.
        countdownTextFields(selectedMemory);

    }

    /**
     * On a worker thread, converts value to a StorageSize and runs one step for each whole unit
     * from 0 up to its rounded value; each step posts an empty UI task and sleeps 1 ms. For
     * example, a value converting to 3.6 runs five steps.
     */
    public void countdownTextFields(long value) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    StorageSize ms=StorageUtil.convertStorageSize(value);
                    for(int i = 0; i <= Math.round(ms.value); i++)
                    {
                        JunkFiles.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        try{
                            sleep(1);}catch (InterruptedException e){e.printStackTrace();}
                    }
                }
            };
            t.start();
    }

    /**
     * Runs the same steps as the boost button handler; its View parameter lets the layout bind it
     * as a click handler.
     */
    public void cleanJunk(View view) {

        if (mCleanerService != null && !mCleanerService.isScanning() && !mCleanerService.isCleaning() && mCleanerService.getCacheSize() > 0) {
            // reset the cleaned flag
            mAlreadyCleaned = false;
            mCleanerService.cleanCache();
        }
        List < String > packages = new ArrayList<>();

        LastJunkCleaned.deleteAll(LastJunkCleaned.class);
        for (int i = 0; i < mCacheListItem.size(); i++) {
            if (mCacheListItem.get(i).mIsSelected) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date resultdate = new Date(System.currentTimeMillis());

                LastJunkCleaned lastJunkCleaned = new LastJunkCleaned(sdf.format(resultdate), mCacheListItem.get(i).getPackageName());
                lastJunkCleaned.save();
                packages.add(mCacheListItem.get(i).getPackageName());


            }
        }
        Intent i=new Intent(this,CleanerActivity.class);
        i.putExtra("size",selectedMemory);
        i.putExtra("caller","junker");
        i.putStringArrayListExtra("packages", (ArrayList<String>) packages);
        startActivity(i);
        finish();
    }


    /**
     * Linear search by package name; returns false for an empty list or no match.
     */
    private boolean isFounded(String packageName, List<LastJunkCleaned> currentList) {
        boolean isFounded = false;
        for (int i = 0; i < currentList.size(); i++) {
            if (packageName.equals(currentList.get(i).mPackageName)) {
                isFounded = true;
                break;
            }

        }
        return isFounded;
    }

}
