/*
 * Callback that receives the DownloadRequest when an observed download subject notifies its
 * observers.
 */
package com.draratia.iveco.easyguide.Service.Manuals.Interfaces;

import com.draratia.iveco.easyguide.Service.Manuals.DownloadRequest;

public interface DownloadObserver {
    void update(DownloadRequest downloadRequest);
}
