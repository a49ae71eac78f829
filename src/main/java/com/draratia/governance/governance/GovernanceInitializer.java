package com.draratia.governance.governance;

import app.governance.AuthenticityResultHandler;
import app.governance.Governance;
import app.governance.GovernanceApi;
import app.governance.PinnedHashes;
import app.governance.ui.ErrorDialogs;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.text.SimpleDateFormat;

/**
 * GovernanceInitializer class.
 * The GovernanceInitializer class for initializing governance.
 */
public class GovernanceInitializer {

    /**
     * Resets the check flags, stores the parameters in Governance's static fields, then pins the
     * certificate before any request is made. The authenticity request starts only after pinning
     * returns a result and no other check is running.
     */
    public static void initialize(Environment environment, String bundleId, String version, String secret, Context context, GovernanceCallback updateFallback) {
        if(!Governance.pending) {
            Governance.pending = true;
        }

        switch (environment) {
            case PROD:
                Governance.baseUrl = "https://api.vendor.example/governance/plugin/v1";
                break;
            case CERT:
                Governance.baseUrl = "https://api-cert.vendor.example/governance/plugin/v1";
                break;
        }

        // Both flags are reset on every call, so state from an earlier initialize does not carry
        // over.
        Governance.authenticityBypassed = false;
        Governance.updateChecked = false;

        // ZZ gives a numeric zone offset such as +0100.
        Governance.sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
        Governance.bundleId = bundleId;
        Governance.version = version;
        Governance.secret = secret;

        Governance.context = context;

        Governance.updateFallback = updateFallback;

        Pair<Boolean, Exception> sslCheckResult = null;
        try {
            sslCheckResult = GovernanceApi.pinCertificate(environment, Governance.baseUrl, PinnedHashes.fingerprints);
        } catch (Exception e) {
            // Any exception from pinning counts as a failed pin and shows the dialog below.
            Log.e("GovernanceBusinessLogic", new StringBuilder("NoSuchAlgorithmException ").append(e.getMessage()).toString(), e);
            sslCheckResult = new Pair<Boolean, Exception>(false, e);
        }
        // On a failed pin the exception message is used as the error code, so it must match one of
        // the codes ErrorDialogs knows or the maintenance dialog is shown (also for no message).
        if (sslCheckResult != null && !sslCheckResult.first) {
            ErrorDialogs.showErrorDialog(String.valueOf(sslCheckResult.second.getMessage()));
        }else if (sslCheckResult != null && !Governance.checkInProgress && !Governance.authenticityBypassed) {
            // Set before the asynchronous call so a second initialize does not start a parallel
            // check.
            Governance.checkInProgress = true;
            GovernanceApi.getAppPlatformUpdateAuthenticity(Governance.baseUrl, Governance.bundleId, Governance.secret, Governance.version, new AuthenticityResultHandler());
        }
    }
}
