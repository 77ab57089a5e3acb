// Stand-in for android-networking's DownloadProgressListener: bytes written so far during a
// download, called on the main thread (totalBytes is -1 when the server gave no length).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
