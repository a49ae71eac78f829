/*
 * Handles the outcome of an authenticity request. A failure whose message contains "404" is
 * reported to Governance and shown as error dialog E200. Any other failure, including a null error
 * model, starts a single-thread scheduler that runs ShutdownStateLogger every 12 seconds and then
 * calls Governance.checkSavedAuthenticity. A success is serialised to JSON with Gson, stored
 * encrypted under "appAuthenticity" and then also passed on to checkSavedAuthenticity.
 */
package app.governance;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.governance.crypto.KeystoreCryptor;
import app.governance.crypto.LegacySecureStorage;
import app.governance.crypto.SecureStorage;
import app.governance.scheduler.SchedulerHolder;
import app.governance.scheduler.ShutdownStateLogger;
import app.governance.ui.ErrorDialogs;

import com.draratia.governance.governance.model.AppPlatformUpdateAuthenticity;
import com.draratia.governance.governance.model.ErrorModel;
import com.google.gson.Gson;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class AuthenticityResultHandler implements AuthenticityCallback {

    @Override
    public void handleError(ErrorModel errorModel) {
        // The null checks send a missing model or message to the scheduling branch instead of
        // throwing.
        if (errorModel != null && errorModel.getMessage() != null && errorModel.getMessage().contains("404")) {
            Governance.onResponseReceived();
            Log.e("GOVERNANCE", "ERROR versionError " + errorModel);
            ErrorDialogs.showErrorDialog("E200");
        } else {
            Log.d("SES GOVERNANCE", "SCHEDULE");
            ShutdownStateLogger shutDown = new ShutdownStateLogger();
            // Replaces whatever executor SchedulerHolder held; the first run fires after 12000 ms
            // and then repeats every 12000 ms.
            SchedulerHolder.executor = Executors.newScheduledThreadPool(1);
            SchedulerHolder.executor.scheduleAtFixedRate(shutDown, 12000L, 12000L, TimeUnit.MILLISECONDS);
            Governance.checkSavedAuthenticity();
        }
    }

    @Override
    public void handleSuccess(final AppPlatformUpdateAuthenticity authenticityData) {
        Governance.onResponseReceived();
        Log.i("GOVERNANCE", "appUpdateCallbackSuccess");
        final Gson gson = new Gson();
        // convert java object to JSON format,
        // and returned as JSON formatted string
        String json = gson.toJson(authenticityData);
        try {
            Context ctx = Governance.context;
            SecureStorage secureStorage = null;
            try {
                // API 23 (M) and later use the Keystore-backed AES-GCM store; older devices use
                // LegacySecureStorage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    secureStorage = new KeystoreCryptor(ctx);
                } else {
                    secureStorage = new LegacySecureStorage(ctx);
                }
                // init must run before put because it prepares the key and ciphers that put writes
                // with.
                secureStorage.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (json != null) {
                secureStorage.put("appAuthenticity", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when storing failed, since both catch blocks only print the stack trace.
        Governance.checkSavedAuthenticity();
    }
}
