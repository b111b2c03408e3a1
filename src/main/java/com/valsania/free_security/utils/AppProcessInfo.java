package com.valsania.free_security.utils;

import android.graphics.drawable.Drawable;

/**
 * One running process as CoreService found it: its name, its app's label and icon, its memory in
 * bytes, whether it belongs to the system, and whether its row is checked for killing.
 */
public class AppProcessInfo {
    public String processName;
    public String appName;
    public long memory;
    public boolean isSystem;
    public boolean checked;
    public Drawable icon;

    public AppProcessInfo(String processName) {
        this.processName = processName;
    }
}
