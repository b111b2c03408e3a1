/*
 * Callback for update progress per file and completion with an exception.
 */
package com.valsania.free_security.av.engine;

public interface IDownloadProgressReceiver {
	void onProgress(String currentFile, int percent, int total);
	void onCompleted(Exception error);
}
