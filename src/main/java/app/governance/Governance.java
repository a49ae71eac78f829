/*
 * Runs a startup check chain over static shared state that must be set before any call: context
 * (an Activity, since dialogs are posted through it), baseUrl, bundleId, secret, version, sdf and
 * updateFallback. checkSavedAuthenticity either stops with error E200, posts a dex checksum, or
 * goes to requestMaintenances. That stores the server's maintenances and calls
 * checkSavedMaintenances, which shows an active maintenance or calls requestUpdate, which stores
 * update data and ends in checkSavedUpdates. Each check reads its data back from secure storage,
 * so a failed request still runs on the last stored copy.
 */
package app.governance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import app.governance.scheduler.SchedulerHolder;
import app.governance.crypto.KeystoreCryptor;
import app.governance.crypto.LegacySecureStorage;
import app.governance.crypto.SecureStorage;
import app.governance.ui.ErrorDialogs;

import com.draratia.governance.governance.GovernanceCallback;
import com.draratia.governance.governance.model.AppMaintenance;
import com.draratia.governance.governance.model.AppPlatformUpdate;
import com.draratia.governance.governance.model.AppPlatformUpdateAuthenticity;
import com.draratia.governance.governance.model.ErrorModel;
import com.draratia.governance.governance.model.Label;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Governance {

    /**
     * Used both as a Context and cast to Activity for runOnUiThread, so it must be an Activity
     * whenever a dialog is shown.
     */
    public static Context context;
    /**
     * Server address and app identity, passed unchanged to the GovernanceApi calls.
     */
    public static String baseUrl;
    public static String bundleId;
    public static String secret;
    public static String version;
    /**
     * Called when the chain ends without an update dialog, and when the user skips an optional
     * update.
     */
    public static GovernanceCallback updateFallback;
    /**
     * Parses the maintenance and publication dates and must be set before the check methods run; a
     * string it can't parse makes a maintenance skipped and an update count as unpublished.
     */
    public static SimpleDateFormat sdf;
    public static Boolean checkInProgress = false;

    /**
     * Reassigned to the tint each time a dialog icon is colored.
     */
    public static int colorMandatory;
    public static int colorOptional;



    /**
     * Log tag shared by the dialog and click classes.
     */
    public static String getTag() {
        return "GOVERNANCE";
    }
    /**
     * Declared without a value, and checkSavedAuthenticity unboxes it, so it must be assigned
     * before that call; checkSavedUpdates sets it true when it finishes.
     */
    public static Boolean updateChecked;
    /**
     * Set true when the checksum step is skipped, either because authenticity is off or because
     * checksums are disabled.
     */
    public static Boolean authenticityBypassed;
    public static Boolean pending = false;

    /**
     * The authenticity request has been answered: the check started by initialize is no longer
     * pending.
     */
    public static void onResponseReceived() {
        pending = false;
    }

    /**
     * Picks one of four outcomes from the stored appAuthenticity settings. Missing or unreadable
     * settings show error E200. With authenticity off, it bypasses the checksum, shuts down the
     * scheduler and fetches maintenances unless updates were already checked. With checksums on,
     * it posts the dex checksum. Otherwise it bypasses and fetches maintenances only if updates
     * were not checked yet; once they have been checked, nothing happens.
     */
    public static void checkSavedAuthenticity() {

        Log.d("Governance", "checkOnSavedAuthenticity");
        String secureStorageValues;
        try {
            SecureStorage secureStorage = null;
            try {
                // API 23 and up use the Keystore-backed storage, and older versions the legacy
                // one; the other checks and request callbacks repeat this same choice.
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.M) {
                    secureStorage = new KeystoreCryptor(context);

                }else{
                    secureStorage = new LegacySecureStorage(context);
                }
                secureStorage.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If init threw, secureStorage may still be null here and the outer catch turns the
            // failure into a null value.
            secureStorageValues = secureStorage.get("appAuthenticity");
        } catch (Exception e) {
            e.printStackTrace();
            secureStorageValues = null;
        }
        // Gson returns null for a null string, so a failed read ends in the E200 branch.
        AppPlatformUpdateAuthenticity appAuthenticity = new Gson().fromJson(secureStorageValues, AppPlatformUpdateAuthenticity.class);

        if (appAuthenticity == null) {
            ErrorDialogs.showErrorDialog("E200");
        } else if (!appAuthenticity.getAuthenticityEnabled()){
            authenticityBypassed = true;
            SchedulerHolder.shutdownScheduler();
            // Keeps the chain from running a second time once checkSavedUpdates has finished.
            if (!updateChecked) {
                requestMaintenances();
            }
        } else if (appAuthenticity.getChecksumEnabled()){
            // Builds the checksum from the CRC-32 values recorded in the zip directory of the
            // installed APK.
            String checksum = "";
            ZipFile zipFile = null;

            try {
                zipFile = new ZipFile(context.getPackageCodePath());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("GOVERNANCE", "CHECKSUM error: " + e.getMessage(), e);
            }

            // CRCs of classes.dex, classes2.dex, classes3.dex, ... joined with "-"
            String dexName = "classes";
            // Starts at 2 because the first dex file has no number, and the loop stops at the
            // first missing classesN.dex. Example: CRCs 111 and 222 for classes.dex and
            // classes2.dex, with no classes3.dex, give "111-222".
            int dexIndex = 2;
            long crc0 = zipFile.getEntry(dexName + ".dex").getCrc();
            checksum += crc0;

            ZipEntry dexEntry;
            // The post-increment builds the name from the current index, then advances it for the
            // next lookup.
            dexEntry = zipFile.getEntry(dexName + dexIndex++ + ".dex");
            while (dexEntry != null) {
                long crc = dexEntry.getCrc();
                checksum += "-" + crc;

                dexEntry = zipFile.getEntry(dexName + dexIndex++ + ".dex");
            }
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The server decides whether the checksum is valid; ChecksumResultHandler continues the
            // flow or shows an error.
            GovernanceApi.postAppChecksum(baseUrl, bundleId, secret, version, checksum, new ChecksumResultHandler());
        } else if (!updateChecked) {
            authenticityBypassed = true;
            SchedulerHolder.shutdownScheduler();
            requestMaintenances();

        }
    }

    /**
     * Last step of the chain. It shows an update dialog only after the publication date has
     * passed, and hands control to updateFallback when the stored data has no level type, the
     * type is unknown or the update is not published yet (or has no readable publication date).
     */
    public static void checkSavedUpdates() {
        Log.d("GOVERNANCE", "checkOnSavedUpdates");

        String secureStorageValues;
        try {
            SecureStorage secureStorage = null;
            try {
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.M) {
                    secureStorage = new KeystoreCryptor(context);
                }else{
                    secureStorage = new LegacySecureStorage(context);
                }
                secureStorage.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            secureStorageValues = secureStorage.get("appUpdate");
        } catch (Exception e) {
            e.printStackTrace();
            secureStorageValues = null;
        }
        // A missing or unreadable stored value gives null and goes straight to updateFallback.
        AppPlatformUpdate appUpdate = new Gson().fromJson(secureStorageValues, AppPlatformUpdate.class);

        if (appUpdate == null || appUpdate.getLevelType() == null || appUpdate.getLevelType().getType() == null) {
            updateFallback.execute();
        } else{

            Date publicationDate = null;
            try {
                publicationDate = sdf.parse(appUpdate.getPublicationDate());

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A parse failure leaves publicationDate null, which is handled like an update not
            // published yet.
            if (publicationDate != null && new Date().after(publicationDate)) {
                Log.d("GOVERNANCE", "Found App update...");
                Label languageLabel = null;
                Label defaultLabel = null;

                // prefer the label in the device language, else the default one
                for (int i = 0; i < appUpdate.getLabels().size(); i++) {
                    Locale locale = new Locale(appUpdate.getLabels().get(i).getLanguage());

                    if (Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
                        languageLabel = appUpdate.getLabels().get(i);
                    }
                    if (appUpdate.getLabels().get(i).getAsDefault()) {
                        defaultLabel = appUpdate.getLabels().get(i);
                    }
                }
                Label label = (languageLabel != null) ? languageLabel : defaultLabel;
                Label clonedLabel = label.cloneLabel();

                // Level names match case-insensitively, so "mandatory" also counts.
                if ("MANDATORY".equalsIgnoreCase(appUpdate.getLevelType().getType())) {
                    final String link = appUpdate.getAppPlatform().getLinkStore();
                    final Drawable icon = context.getDrawable(android.R.drawable.ic_dialog_alert);
                    colorMandatory = Color.parseColor("#a71930");
                    icon.setColorFilter(colorMandatory, PorterDuff.Mode.SRC_ATOP);
                    ((Activity) context).runOnUiThread(new UpdateMandatoryDialog(clonedLabel, icon, link));
                    // Returning here skips the two flag updates at the end, so updateChecked and
                    // checkInProgress keep their old values after a mandatory update dialog.
                    return;
                } else if ("OPTIONAL".equalsIgnoreCase(appUpdate.getLevelType().getType())) {
                    final String link = appUpdate.getAppPlatform().getLinkStore();
                    final Drawable icon = context.getDrawable(android.R.drawable.ic_dialog_info);
                    colorOptional = Color.parseColor("#898989");
                    icon.setColorFilter(colorOptional, PorterDuff.Mode.SRC_ATOP);
                    ((Activity) context).runOnUiThread(new UpdateOptionalDialog(clonedLabel, icon, link));
                } else {
                    updateFallback.execute();
                }
            } else {
                updateFallback.execute();
            }
        }
        // Reached on the optional and fallback paths; checkSavedAuthenticity reads updateChecked
        // to skip a second pass.
        updateChecked = true;
        checkInProgress = false;
    }

    /**
     * Finds the first stored maintenance whose window holds the current time and shows it. If none
     * is found, or its level is neither mandatory nor optional, it moves on to the update check.
     */
    public static void checkSavedMaintenances() {
        String secureStorageValues;
        try {
            SecureStorage secureStorage = null;
            try {
                if (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.M) {
                    secureStorage = new KeystoreCryptor(context);
                }else{
                    secureStorage = new LegacySecureStorage(context);
                }
                secureStorage.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            secureStorageValues = secureStorage.get("appMaintenances");
        } catch (Exception e) {
            e.printStackTrace();
            secureStorageValues = null;
        }

        Gson gson = new Gson();
        AppMaintenance[] appMaintenances = null;
        try {
            // A parse failure leaves the array null, the loop then runs over an empty array, and
            // the flow goes on to requestUpdate.
            appMaintenances = gson.fromJson(secureStorageValues, AppMaintenance[].class);
        } catch (Exception ex) {
            Log.e("GOVERNANCE",new StringBuilder("checkOnSavedMaintenances ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        boolean maintenanceFound = false;
        AppMaintenance appMaintenance = null;
        // first maintenance whose time window contains the current time
        for (AppMaintenance maintenance : Arrays.asList(appMaintenances != null ? appMaintenances : new AppMaintenance[0])) {
            Date startDate = null,
                    endDate = null;
            try {
                // An entry whose dates can't be parsed is logged and skipped, and the scan goes on
                // to the next one.
                startDate = sdf.parse(maintenance.getFromDate());
                endDate = sdf.parse(maintenance.getToDate());

                Date nowDate = new Date();
                // Both bounds are exclusive: a window from 10:00 to 12:00 matches at 11:00, but
                // not at exactly 10:00 or 12:00.
                if (nowDate.before(endDate) && nowDate.after(startDate)) {
                    appMaintenance = maintenance;
                    maintenanceFound = true;
                    break;
                }
            } catch (ParseException e) {
                Log.e("GOVERNANCE", new StringBuilder("SDF parse :").append(e.getMessage()).toString());
                e.printStackTrace();
            }
        }

        if (maintenanceFound) {
            Label languageLabel = null;
            Label defaultLabel = null;

            // Same label choice as in checkSavedUpdates: the last label in the device language,
            // else the last default label.
            for (int i = 0; i < appMaintenance.getLabels().size(); i++) {
                Locale locale = new Locale(appMaintenance.getLabels().get(i).getLanguage());

                if (Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
                    languageLabel = appMaintenance.getLabels().get(i);
                }
                if (appMaintenance.getLabels().get(i).getAsDefault()) {
                    defaultLabel = appMaintenance.getLabels().get(i);
                }
            }
            Label label = (languageLabel != null) ? languageLabel : defaultLabel;
            Label clonedLabel = label.cloneLabel();

            // A mandatory maintenance gets a red alert icon and a dialog whose button only
            // refetches maintenances; an optional one gets a grey info icon and buttons that move
            // on to requestUpdate.
            if ("MANDATORY".equalsIgnoreCase(appMaintenance.getLevelType().getType())) {
                final Drawable icon = context.getDrawable(android.R.drawable.ic_dialog_alert);
                colorMandatory = Color.parseColor("#a71930");
                icon.setColorFilter(colorMandatory, PorterDuff.Mode.SRC_ATOP);
                ((Activity) context).runOnUiThread(new MaintenanceMandatoryDialog(clonedLabel, icon));
            } else if ("OPTIONAL".equalsIgnoreCase(appMaintenance.getLevelType().getType())) {
                final Drawable icon = context.getDrawable(android.R.drawable.ic_dialog_info);
                colorOptional = Color.parseColor("#898989");
                icon.setColorFilter(colorOptional, PorterDuff.Mode.SRC_ATOP);
                ((Activity) context).runOnUiThread(new MaintenanceOptionalDialog(clonedLabel, icon));
            } else {
                requestUpdate();
            }
        }
        if (!maintenanceFound) {
            Log.d("GOVERNANCE", "call checkUpdateLogic()");
            requestUpdate();
        }
    }

    /**
     * Fetches maintenances and stores them as JSON under appMaintenances before checking them; on
     * error, the last stored list is checked instead. A null response on success stores and checks
     * nothing, so the chain stops there.
     */
    public static void requestMaintenances() {
        GovernanceApi.getAppMaintenances(baseUrl, bundleId, secret, new MaintenanceCallback() {
            @Override
            public void handleSuccess(AppMaintenance[] response) {

                String appMaintenance;
                if (response != null) {
                    appMaintenance = new Gson().toJson(response);
                    try {
                        SecureStorage secureStorage = null;
                        try {
                            if (Build.VERSION.SDK_INT >=
                                    Build.VERSION_CODES.M) {
                                secureStorage = new KeystoreCryptor(context);
                            }else{
                                secureStorage = new LegacySecureStorage(context);
                            }
                            secureStorage.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (appMaintenance != null) {
                            secureStorage.put("appMaintenances", appMaintenance);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkSavedMaintenances();
                }
            }

            @Override
            public void handleError(ErrorModel error) {
                Governance.checkSavedMaintenances();
            }
        });
    }

    /**
     * Fetches the available update for this version, stores it as JSON under appUpdate, then runs
     * checkSavedUpdates; on error, the last stored update is checked instead.
     */
    public static void requestUpdate() {
        GovernanceApi.getAvailableUpdates(baseUrl, bundleId, secret, version, new UpdateCallback() {
            @Override
            public void handleSuccess(AppPlatformUpdate response) {

                Log.i(getTag(), "appUpdateCallbackSuccess");
                String appUpdate = new Gson().toJson(response);
                try {
                    SecureStorage secureStorage = null;
                    try {
                        if (Build.VERSION.SDK_INT >=
                                Build.VERSION_CODES.M) {
                            secureStorage = new KeystoreCryptor(context);
                        }else{
                            secureStorage = new LegacySecureStorage(context);
                        }
                        secureStorage.init();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (appUpdate != null) {
                        secureStorage.put("appUpdate", appUpdate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkSavedUpdates();
            }

            @Override
            public void handleError(ErrorModel error) {
                Governance.checkSavedUpdates();
            }
        });
    }

}
