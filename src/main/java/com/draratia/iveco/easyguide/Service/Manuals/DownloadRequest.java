/*
 * Runs one manual download and mirrors it into the stored manual. start fetches the zip through
 * AndroidNetworking and writes a progress of 1 to 99 on each tick. When the download completes,
 * DecompressionManager unpacks the zip. downloaded then marks the manual downloaded at 100, unless
 * its stored status is no longer downloading, in which case it falls into failed. failed resets
 * the manual and deletes the zip. Both end states remove the request from DownloadManager before
 * notifying observers. Every Realm change goes through updateManual, which opens and closes a
 * Realm of its own.
 */
package com.draratia.iveco.easyguide.Service.Manuals;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Service.Manuals.Interfaces.DownloadObservable;
import com.draratia.iveco.easyguide.Service.Manuals.Interfaces.DownloadObserver;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.CustomCallback;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import io.realm.Realm;

/**
 * The download of one manual: its zip is fetched from the manual's pathAzure (tagged with the
 * manual's id, so AndroidNetworking.cancel(id) stops it), unpacked into the manual's folder, and
 * the stored manual follows along: its progress while downloading, then downloaded; on a failure
 * or a cancel it is reset to be downloaded again. Observers hear of every change on the main
 * thread.
 */
public class DownloadRequest implements DownloadObservable {

    /**
     * DOWNLOADING from construction and UNZIPPING once the zip is on disk. COMPLETED and FAILED
     * are the end states, set just before the request leaves DownloadManager.
     */
    public enum RequestState {DOWNLOADING, UNZIPPING, COMPLETED, FAILED}

    /** This download's own observers. */
    private final List<DownloadObserver> observers = new ArrayList<>();
    /**
     * The application context, so a download that outlives its screen does not keep an Activity
     * alive.
     */
    private final Context context;
    private final String manualId;
    private final String url;
    /**
     * The folder the zip is unpacked into, read from the manual when the request is built.
     */
    private final String destPath;
    private RequestState requestState = RequestState.DOWNLOADING;

    DownloadRequest(Context context, Manual manual) {
        this.context = context.getApplicationContext();
        this.manualId = manual.getId();
        this.url = manual.getPathAzure();
        this.destPath = manual.getPathOnDeviceStorage();
    }

    public String getUrl() {
        return url;
    }

    public String getManualId() {
        return manualId;
    }

    public RequestState getRequestState() {
        return requestState;
    }

    @Override
    public void register(DownloadObserver observer) {
        // Duplicate registrations are ignored, so an observer is updated once per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregister(DownloadObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        // Iterates over a copy, so an observer may unregister itself inside update without a
        // ConcurrentModificationException.
        for (DownloadObserver observer : new ArrayList<>(observers)) {
            observer.update(this);
        }
    }

    void start() {
        AndroidNetworking.initialize(context);
        // The zip is named after the manual id, the same name failed uses to delete it.
        final String fileName = manualId + ".zip";
        final File zip = new File(FileManager.zipFolder(context), fileName);
        AndroidNetworking.download(url, zip.getParent(), fileName)
                .setTag(manualId)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    // 100 is written only once the manual is unpacked.
                    double progress = totalBytes > 0 ? Math.min(99, Math.max(1, bytesDownloaded * 100 / totalBytes)) : 1;
                    // The stored value uses integer division. 250 of 1000 bytes gives 25. 3 of
                    // 1000 gives 0, raised to 1. 1000 of 1000 is capped at 99. A total of 0 or
                    // less gives 1.
                    updateManual(manual -> {
                        manual.setDownloadProgress(progress);
                        manual.setDownloadedByte(bytesDownloaded);
                    });
                    // Observers hear of each tick after the stored manual already holds it.
                    notifyObservers();
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // getRequestState reports UNZIPPING while DecompressionManager runs.
                        requestState = RequestState.UNZIPPING;
                        new DecompressionManager(context, zip.getPath(), destPath, fileName, new CustomCallback() {
                            @Override
                            public void onSuccess(String message) {
                                // A success with a message is handled like one without.
                                onSuccess();
                            }

                            @Override
                            public void onSuccess() {
                                downloaded();
                            }

                            @Override
                            public void onError(String message) {
                                // An unpacking error takes the same path as a network error.
                                failed(new Exception(message));
                            }
                        }).execute();
                    }

                    @Override
                    public void onError(ANError anError) {
                        failed(anError);
                    }
                });
    }

    private void downloaded() {
        if (!isStillDownloading()) {
            // Cancelled while the zip was unpacked: the manual stays to be downloaded.
            failed(new Exception("cancelled while unpacking"));
            return;
        }
        // Status, progress 100 and the date are written in one transaction, so a reader never sees
        // downloaded without 100.
        updateManual(manual -> {
            manual.setStatus(Manual.ManualStatus.downloaded);
            manual.setDownloadProgress(100);
            manual.setDownloadDate(Calendar.getInstance().getTime().toString());
        });
        requestState = RequestState.COMPLETED;
        // Removed from DownloadManager before observers hear COMPLETED, so a lookup made inside
        // their update finds no running download.
        DownloadManager.finished(this);
        // The user is read from a Realm opened here and sent while that Realm is still open, since
        // sendUserObjectToBackend builds its payload on the calling thread.
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        User user = new UserDataManager(realm).getUser();
        SendAnalyticsData.sendUserObjectToBackend(context, user);
        realm.close();
        notifyObservers();
    }

    private void failed(final Exception error) {
        // Reported to App Center Crashes with the error's message.
        Crashes.trackError(error, new HashMap<String, String>() {{
            put("error", "[DOWNLOAD-MANUAL] - download stopped: " + error.getMessage());
        }}, null);
        updateManual(manual -> {
            manual.setStatus(Manual.ManualStatus.toDownload);
            manual.setDownloadProgress(0);
            manual.setDownloadedByte(0);
        });
        // Removes the partly or fully downloaded zip; File.delete just returns false when there is
        // no file.
        new File(FileManager.zipFolder(context), manualId + ".zip").delete();
        requestState = RequestState.FAILED;
        DownloadManager.finished(this);
        notifyObservers();
    }

    /**
     * Reads the stored status fresh from Realm; a manual that is no longer stored counts as not
     * downloading.
     */
    private boolean isStillDownloading() {
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        Manual manual = realm.where(Manual.class).equalTo("id", manualId).findFirst();
        boolean downloading = manual != null && Manual.ManualStatus.downloading.toString().equals(manual.getStatus());
        realm.close();
        return downloading;
    }

    private interface ManualChange {
        void apply(Manual manual);
    }

    /**
     * Opens a Realm, applies the change in one transaction and closes the Realm. A manual that is
     * no longer stored is skipped without error.
     */
    private void updateManual(ManualChange change) {
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        Manual manual = realm.where(Manual.class).equalTo("id", manualId).findFirst();
        if (manual != null) {
            realm.beginTransaction();
            change.apply(manual);
            realm.commitTransaction();
        }
        realm.close();
    }
}
