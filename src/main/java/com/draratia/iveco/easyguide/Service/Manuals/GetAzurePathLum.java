/*
 * Turns a tap on a manual into a running download in two steps. request shows a loading dialog the
 * user cannot dismiss. It then asks the backend's /manuals/path for the zip address, using the
 * manual's publication number, language and version, and handles the answer on the main thread. On
 * a 200 with a path, the dialog closes and start stores the manual in Realm as downloading. start
 * then builds a DownloadRequest, registers the adapter on it and hands it to DownloadManager. Any
 * failure is reported, shows a connection error and refreshes the adapter.
 */
package com.draratia.iveco.easyguide.Service.Manuals;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadableManualsAdapter;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the backend where a manual's zip can be downloaded, then starts its download: the vehicle
 * is stored on the user with its manuals when it is new, the stored manual gets the address, its
 * folder and the downloading state, and the adapter watches the download.
 */
public class GetAzurePathLum {

    /**
     * One OkHttp client shared by all calls, so its connection pool and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void request(final Context context, final Vehicle vehicle, final Manual manual, final DownloadableManualsAdapter adapter, final Boolean isNewVehicle, final ProgressDialog progress) {
        Utils.showLoading(context, progress);
        // The builder encodes the query values, so a language or version with spaces or symbols
        // reaches the backend intact.
        HttpUrl url = HttpUrl.parse(Utils.getBackendUrl(context) + "/manuals/path").newBuilder()
                .addQueryParameter("pubNumber", manual.getPubNumber())
                .addQueryParameter("language", manual.getLanguage())
                .addQueryParameter("version", manual.getVersion())
                .build();
        // OkHttp calls back on its own threads. The dialog, the Realm write and the adapter are
        // reached through this handler on the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainThread.post(() -> failed(context, adapter, progress, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                // The body is read and the response closed on the background thread, before
                // posting, because reading the body can block.
                final String body = response.body().string();
                response.close();
                mainThread.post(() -> {
                    try {
                        // A status other than 200, a body that is not JSON, or one without a
                        // string "path" all go to failed.
                        if (code != 200) {
                            throw new IOException("HTTP " + code);
                        }
                        manual.setPathAzure(new JSONObject(body).getString("path"));
                    } catch (Exception e) {
                        failed(context, adapter, progress, e);
                        return;
                    }
                    // The dialog closes only after the path is stored on the manual.
                    progress.dismiss();
                    start(context, vehicle, manual, adapter, isNewVehicle);
                });
            }
        });
    }

    private static void start(Context context, Vehicle vehicle, Manual manual, DownloadableManualsAdapter adapter, Boolean isNewVehicle) {
        // The unpack folder is set before the Realm copy, because the DownloadRequest built below
        // reads it from this manual.
        manual.setPathOnDeviceStorage(FileManager.manualFolder(context, manual.getId()));
        manual.setStatus(Manual.ManualStatus.downloading);
        // Starts at 1, the same floor the progress listener keeps until bytes arrive.
        manual.setDownloadProgress(1);
        manual.setShowManual(true);
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);
        realm.beginTransaction();
        // The vehicle is linked to the user only when the caller marks it new and Realm has no
        // vehicle with that id, so this path does not link it twice.
        if (isNewVehicle && realm.where(Vehicle.class).equalTo("id", vehicle.getId()).findFirst() == null) {
            User user = new UserDataManager(realm).getUser();
            user.getDownloadedVehicles().add(vehicle);
        }
        // copyToRealmOrUpdate writes the manual by its primary key, creating it or overwriting the
        // stored copy.
        realm.copyToRealmOrUpdate(manual);
        realm.commitTransaction();
        realm.close();

        // Built after the commit, so the request's progress writes find the stored manual.
        DownloadRequest request = new DownloadRequest(context, manual);
        request.register(adapter);
        DownloadManager.start(request);
        // A first notification right after the start lets the adapter show the downloading state
        // before any progress arrives.
        request.notifyObservers();
    }

    private static void failed(Context context, DownloadableManualsAdapter adapter, ProgressDialog progress, final Exception e) {
        Crashes.trackError(e, new HashMap<String, String>() {{
            put("error", "[DOWNLOAD-MANUAL] - no download address");
        }}, null);
        progress.dismiss();
        Utils.showError(context, R.string.error_connection);
        // After the error, the adapter's lists are refreshed.
        adapter.handleRecyclerViewsRefresh(null);
    }
}
