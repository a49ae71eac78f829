/*
 * Looks up a VIN on the backend's /vehicles endpoint. On a 200 it stores the raw JSON body in the
 * DownloadedLumsString singleton and starts DownloadManualActivity with the VIN and extras that
 * tell the screen how it was reached. A 404 shows the VIN-not-found message. Other statuses and
 * network failures are reported to Crashes and show a connection error. The loading dialog is
 * shown before the call and closed on every outcome, and all UI work is posted to the main thread.
 */
package com.draratia.iveco.easyguide.Service.Manuals;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadManualActivity;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.DownloadedLumsString.DownloadedLumsString;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the backend for the vehicle and the manuals (LUMs) of a VIN, or of a catalogue vehicle's
 * virtual VIN, and opens the vehicle's manuals screen on the answer, which it keeps in
 * DownloadedLumsString. An unknown VIN or a failure shows an error.
 */
public class GetLUMs {

    /**
     * One OkHttp client shared by all lookups, so connections are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * @param vehicle the catalogue vehicle being opened, or null for a VIN search
     * @param flags   intent flags of the manuals screen
     */
    public static void request(final Context context, final String vin, final Vehicle vehicle, final int flags, final boolean fromAddNewVehicles, final ProgressDialog progress) {
        Utils.showLoading(context, progress);
        final Handler mainThread = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(Utils.getBackendUrl(context) + "/vehicles/" + vin).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure is reported from the OkHttp thread; only the dialog and the error
                // message go to the main thread.
                track(e);
                mainThread.post(() -> showError(context, progress, R.string.error_connection));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                // Read and closed before posting, because reading the body can block.
                final String body = response.body().string();
                response.close();
                mainThread.post(() -> {
                    // A 404 means the backend does not know the VIN. It is shown to the user but
                    // not reported as an error.
                    if (code == 404) {
                        showError(context, progress, R.string.vin_not_found);
                    } else if (code != 200) {
                        track(new IOException("HTTP " + code));
                        showError(context, progress, R.string.error_connection);
                    } else {
                        // The JSON travels through the singleton rather than as an extra; the
                        // activity receives only the VIN and the flags below.
                        DownloadedLumsString.lumsStringSingleton.setLumsString(body);
                        progress.dismiss();
                        Intent intent = new Intent(context, DownloadManualActivity.class);
                        intent.putExtra("responseType", "String");
                        intent.putExtra("vin", vin);
                        intent.putExtra("fromAddNewVehicles", fromAddNewVehicles);
                        // A null vehicle marks a screen reached from a VIN search.
                        intent.putExtra("fromSearchForVin", vehicle == null);
                        // The caller's flags decide how the new screen joins the back stack.
                        intent.addFlags(flags);
                        context.startActivity(intent);
                    }
                });
            }
        });
    }

    private static void showError(Context context, ProgressDialog progress, int message) {
        if (progress.isShowing()) {
            progress.dismiss();
        }
        Utils.showError(context, message);
    }

    private static void track(Exception e) {
        Crashes.trackError(e, new HashMap<String, String>() {{
            put("error", "[GET-LUMS] - VIN lookup failed");
        }}, null);
    }
}
