// Stand-in for com.androidnetworking.interfaces.DownloadListener (android-networking): the end of a download,
// reported on the main thread.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
