// Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking, android-networking), which no
// registry serves in a fitting version: only the file download that DatabaseUpdate starts.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Starts building a download of url into the file fileName in the folder dirPath. */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
