// Stand-in for com.androidnetworking.interfaces.DownloadProgressListener (android-networking): download progress,
// reported on the main thread.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
