// Stand-in for com.androidnetworking.common.ANRequest (android-networking): a file download over
// HttpURLConnection on a background thread, with progress and the result posted to the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private final Priority priority;
    private DownloadProgressListener downloadProgressListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        tag = builder.tag;
        priority = builder.priority;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener downloadProgressListener) {
        this.downloadProgressListener = downloadProgressListener;
        return this;
    }

    /** Downloads on a thread of its own (named after the tag, at the request's priority). */
    public void startDownload(final DownloadListener downloadListener) {
        // Each call starts a new thread here, whereas the library runs requests through its own
        // request queue and thread pool.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(downloadListener);
            }
        }, "AndroidNetworking-" + tag);
        thread.setPriority(priority.threadPriority);
        thread.start();
    }

    private void download(final DownloadListener downloadListener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // A status outside 2xx reaches onError with only a message here, whereas the library's
            // ANError also carries the error code and the response body.
            if (code < 200 || code >= 300) {
                postError(downloadListener, new ANError("HTTP " + code + " for " + url));
                return;
            }
            final long totalBytes = connection.getContentLengthLong();
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    postProgress(downloaded, totalBytes);
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadListener.onDownloadComplete();
                }
            });
        } catch (IOException e) {
            postError(downloadListener, new ANError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final long bytesDownloaded, final long totalBytes) {
        if (downloadProgressListener == null) {
            return;
        }
        final DownloadProgressListener progressListener = downloadProgressListener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressListener.onProgress(bytesDownloaded, totalBytes);
            }
        });
    }

    private void postError(final DownloadListener downloadListener, final ANError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadListener.onError(error);
            }
        });
    }

    public static class DownloadBuilder {

        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;
        private Priority priority = Priority.MEDIUM;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
