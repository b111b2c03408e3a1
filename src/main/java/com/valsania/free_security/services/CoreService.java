/*
 * Lists the running processes on a worker thread and reports them to one listener through a
 * main-looper Handler, so the scan callbacks run on the main thread in the order posted: started,
 * one progress step per process, then completed with the list. Each entry carries the app label,
 * icon, system flag and memory of its process, and the app's own package is left out. Clients
 * bind, get the service from the binder, set the listener and then call scanRunProcess;
 * killBackgroundProcesses kills by package.
 */
package com.valsania.free_security.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valsania.free_security.utils.AppProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that lists the running processes off the main thread and kills background ones.
 * Scan results reach the listener on the main thread.
 */
public class CoreService extends Service {

    /**
     * Receives scan events; scanRunProcess delivers them all through mHandler, so implementations
     * run on the main thread and may touch views.
     */
    public interface OnProcessActionListener {
        void onScanStarted(Context context);

        void onScanProgressUpdated(Context context, int current, int max);

        void onScanCompleted(Context context, List<AppProcessInfo> apps);

        void onCleanStarted(Context context);

        void onCleanCompleted(Context context, long cacheSize);
    }

    /**
     * Returned by onBind; a client in the same process casts the IBinder to this class and calls
     * getService to reach the service object directly.
     */
    public class ProcessServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    private final ProcessServiceBinder mBinder = new ProcessServiceBinder();
    /**
     * Bound to the main looper, so Runnables posted from the scan thread run on the main thread
     * whatever thread created the service.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only inside Runnables on the main thread at the moment they run, so a listener cleared
     * before a pending post runs never receives it.
     */
    private OnProcessActionListener mOnActionListener;
    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both managers are set here; scanRunProcess and killBackgroundProcesses rely on onCreate
        // having run first.
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = getPackageManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnProcessActionListener listener) {
        mOnActionListener = listener;
    }

    public void scanRunProcess() {
        new Thread() {
            @Override
            public void run() {
                // Posted, not called, because this code runs on the worker thread and listeners
                // may touch views.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnActionListener != null) {
                            mOnActionListener.onScanStarted(CoreService.this);
                        }
                    }
                });

                // The platform may return null; it becomes an empty list, so the scan still posts
                // started and completed, with no progress steps and an empty result.
                List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
                if (processes == null) {
                    processes = new ArrayList<>();
                }
                final List<AppProcessInfo> list = new ArrayList<>();
                // max counts every process, the skipped own one included, so progress ends at max
                // even when the list is shorter: for seven processes with this app among them,
                // progress runs 1 to 7 and the list holds 6.
                final int max = processes.size();
                int current = 0;
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    current++;
                    String packageName = packageOf(process.processName);
                    // This app is never offered for killing.
                    if (!packageName.equals(getPackageName())) {
                        list.add(describe(process, packageName));
                    }
                    // Copied into a final local because the Runnable captures it while current
                    // keeps changing.
                    final int progress = current;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnActionListener != null) {
                                mOnActionListener.onScanProgressUpdated(CoreService.this, progress, max);
                            }
                        }
                    });
                }

                // Posted after the last progress Runnable, so on the main thread completion
                // follows every progress update; this thread no longer changes the list once it is
                // posted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnActionListener != null) {
                            mOnActionListener.onScanCompleted(CoreService.this, list);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Label, icon and system flag come from the process's package. A package the PackageManager
     * does not know counts as system and keeps the process name as its label.
     */
    private AppProcessInfo describe(ActivityManager.RunningAppProcessInfo process, String packageName) {
        AppProcessInfo info = new AppProcessInfo(process.processName);
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, 0);
            info.appName = appInfo.loadLabel(mPackageManager).toString();
            info.icon = appInfo.loadIcon(mPackageManager);
            info.isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            info.appName = process.processName;
            info.icon = mPackageManager.getDefaultActivityIcon();
            info.isSystem = true;
        }
        // getTotalPss is in KiB, hence the factor 1024: 3000 KiB gives 3,072,000 bytes. If no info
        // comes back, memory stays 0.
        Debug.MemoryInfo[] memoryInfos = mActivityManager.getProcessMemoryInfo(new int[]{process.pid});
        if (memoryInfos != null && memoryInfos.length > 0 && memoryInfos[0] != null) {
            info.memory = memoryInfos[0].getTotalPss() * 1024L;
        }
        return info;
    }

    /**
     * Goes by package, so naming one sub-process such as com.user.mid:remote kills the background
     * processes of the whole com.user.mid package.
     */
    public void killBackgroundProcesses(String processName) {
        mActivityManager.killBackgroundProcesses(packageOf(processName));
    }

    /**
     * A process name is its package, optionally followed by ":" and a sub-process name.
     */
    private static String packageOf(String processName) {
        // For example com.user.mid:remote gives com.user.mid, and a name without a colon is
        // returned unchanged.
        int colon = processName.indexOf(':');
        return colon < 0 ? processName : processName.substring(0, colon);
    }
}
