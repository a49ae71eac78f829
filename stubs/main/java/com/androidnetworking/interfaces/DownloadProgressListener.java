package com.androidnetworking.interfaces;

/**
 * Part of the Fast Android Networking stand-in (stubs/): bytes downloaded so far, on the main thread;
 * totalBytes is -1 when the server sends no Content-Length.
 */
public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
