package com.valsania.free_security.services;

import android.app.Service;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Log;

import com.valsania.free_security.models.CacheListItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that finds the installed apps' cache sizes and frees the caches this app may
 * delete. Work runs on its own thread; the listener is called on the main thread.
 */
public class CleanerService extends Service {

    public interface OnActionListener {
        void onScanStarted(Context context);

        void onScanProgressUpdated(Context context, int current, int max);

        void onScanCompleted(Context context, List<CacheListItem> apps);

        void onCleanStarted(Context context);

        void onCleanCompleted(Context context, long cacheSize);
    }

    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    private final CleanerServiceBinder mBinder = new CleanerServiceBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnActionListener mOnActionListener;
    private boolean mIsScanning = false;
    private boolean mIsCleaning = false;

    // Touched on the main thread only.
    private List<CacheListItem> mCacheList = new ArrayList<>();
    private long mCacheSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    public boolean isCleaning() {
        return mIsCleaning;
    }

    /**
     * Total cache of the apps found by the last scan and not cleaned since.
     */
    public long getCacheSize() {
        return mCacheSize;
    }

    /**
     * Queries each installed app's cache size off the main thread. Apps with no cache, or whose
     * size cannot be read (no usage access, or below API 26), are left out.
     */
    public void scanCache() {
        mIsScanning = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnActionListener != null)
                    mOnActionListener.onScanStarted(CleanerService.this);
            }
        });
        new Thread() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                final List<CacheListItem> found = new ArrayList<>();
                long total = 0;
                for (int i = 0; i < apps.size(); i++) {
                    ApplicationInfo app = apps.get(i);
                    long cacheSize = queryCacheSize(app.packageName);
                    if (cacheSize > 0) {
                        found.add(new CacheListItem(app.packageName, app.loadLabel(pm).toString(), app.loadIcon(pm), cacheSize));
                        total += cacheSize;
                    }
                    final int current = i + 1;
                    final int max = apps.size();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnActionListener != null)
                                mOnActionListener.onScanProgressUpdated(CleanerService.this, current, max);
                        }
                    });
                }
                final long foundTotal = total;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCacheList = found;
                        mCacheSize = foundTotal;
                        mIsScanning = false;
                        if (mOnActionListener != null)
                            mOnActionListener.onScanCompleted(CleanerService.this, new ArrayList<>(found));
                    }
                });
            }
        }.start();
    }

    private long queryCacheSize(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return 0;
        StorageStatsManager storageStatsManager = (StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE);
        try {
            return storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle()).getCacheBytes();
        } catch (PackageManager.NameNotFoundException | IOException | SecurityException e) {
            Log.e("CleanerService", "cache size of " + packageName + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Frees the caches of the selected apps from the last scan. Since API 23 no public call
     * clears another app's internal cache, so this deletes what the app can reach: its own
     * cache folders and each app's external cache folder (Android/data/package/cache) where
     * storage access allows it. Reports the bytes actually deleted.
     */
    public void cleanCache() {
        mIsCleaning = true;
        final List<CacheListItem> selected = new ArrayList<>();
        for (CacheListItem item : mCacheList) {
            if (item.mIsSelected)
                selected.add(item);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnActionListener != null)
                    mOnActionListener.onCleanStarted(CleanerService.this);
            }
        });
        final File ownExternalCache = getExternalCacheDir();
        new Thread() {
            @Override
            public void run() {
                long freed = 0;
                // Android/data, found from this app's own Android/data/<package>/cache.
                File ownPackageDir = ownExternalCache == null ? null : ownExternalCache.getParentFile();
                File externalData = ownPackageDir != null && ownPackageDir.getName().equals(getPackageName()) ? ownPackageDir.getParentFile() : null;
                for (CacheListItem item : selected) {
                    if (item.getPackageName().equals(getPackageName())) {
                        freed += deleteContents(getCacheDir());
                        if (ownExternalCache != null)
                            freed += deleteContents(ownExternalCache);
                    } else if (externalData != null) {
                        freed += deleteContents(new File(new File(externalData, item.getPackageName()), "cache"));
                    }
                }
                final long freedSize = freed;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CacheListItem item : selected) {
                            mCacheList.remove(item);
                            mCacheSize -= item.getCacheSize();
                        }
                        mIsCleaning = false;
                        if (mOnActionListener != null)
                            mOnActionListener.onCleanCompleted(CleanerService.this, freedSize);
                    }
                });
            }
        }.start();
    }

    /**
     * Deletes everything inside dir, keeping dir itself. Returns the bytes of the deleted files.
     */
    private static long deleteContents(File dir) {
        long freed = 0;
        File[] children = dir.listFiles();
        if (children == null)
            return 0;
        for (File child : children) {
            if (child.isDirectory()) {
                freed += deleteContents(child);
                child.delete();
            } else {
                long length = child.length();
                if (child.delete())
                    freed += length;
            }
        }
        return freed;
    }
}
