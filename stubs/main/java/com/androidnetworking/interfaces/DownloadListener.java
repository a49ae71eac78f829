package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Part of the Fast Android Networking stand-in (stubs/): the end of a download, on the main thread.
 */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
