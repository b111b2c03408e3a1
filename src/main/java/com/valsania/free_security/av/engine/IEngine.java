/*
 * Contract for a scanning engine: initialize it with a database location and context, load it,
 * then scan files, each scan giving a malware name or null.
 */
package com.valsania.free_security.av.engine;

import android.content.Context;

import java.io.File;
import java.util.Date;

public interface IEngine {
    boolean update(IDownloadProgressReceiver downloadProgressReceiver);
    boolean isUpdateAvailable();
    String getVersion();
    Date getBuildDate();

    void initialize(File dbFolder, Context context);
    boolean load();
    String scanFile(File fileToScan);
}
