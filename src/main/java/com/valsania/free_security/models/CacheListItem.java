/*
 * Holds one app's package name, label, icon and cache size in bytes, all fixed at construction;
 * only the selection flag changes afterwards.
 */
package com.valsania.free_security.models;

import android.graphics.drawable.Drawable;

/**
 * One installed app with the cache size CleanerService found for it. Rows start selected.
 */
public class CacheListItem {

    private final String mPackageName;
    private final String mApplicationName;
    private final Drawable mApplicationIcon;
    private final long mCacheSize;

    /**
     * A public field that JunkFilesRecAdapter's check boxes write and CleanerService.cleanCache
     * reads to choose which apps to clean.
     */
    public boolean mIsSelected = true;

    public CacheListItem(String packageName, String applicationName, Drawable applicationIcon, long cacheSize) {
        mPackageName = packageName;
        mApplicationName = applicationName;
        mApplicationIcon = applicationIcon;
        mCacheSize = cacheSize;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public Drawable getApplicationIcon() {
        return mApplicationIcon;
    }

    public long getCacheSize() {
        return mCacheSize;
    }
}
