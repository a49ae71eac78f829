/*
 * Keeps a process-wide list of the manual downloads in progress. start adds a request and then
 * starts it, finished removes it, and getRequestForManual finds a request by its manual's id so a
 * screen can attach to a download that is already running.
 */
package com.draratia.iveco.easyguide.Service.Manuals;

import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.Vehicle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The manual downloads running in this process.
 */
public class DownloadManager {

    /**
     * Iteration walks a snapshot, so a download that is added or removed during a lookup does not
     * break the loop.
     */
    private static final List<DownloadRequest> requests = new CopyOnWriteArrayList<>();

    /** The running download of the manual, or null. */
    public static DownloadRequest getRequestForManual(Manual manual, Vehicle vehicle) {
        for (DownloadRequest request : requests) {
            if (request.getManualId().equals(manual.getId())) {
                return request;
            }
        }
        return null;
    }

    static void start(DownloadRequest request) {
        requests.add(request);
        request.start();
    }

    static void finished(DownloadRequest request) {
        requests.remove(request);
    }
}
