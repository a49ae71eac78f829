package com.draratia.iveco.easyguide.Service.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.draratia.iveco.easyguide.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers of the screens: sizes, network state, images and texts.
 */
public class Utils {

    /** Screens of this diagonal, in inches, and larger are tablets. */
    private static final double LARGE_SCREEN_INCHES = 7;
    private static final AtomicInteger notificationId = new AtomicInteger();

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The string resource of that name, or the name itself when the app has none.
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    /**
     * A language's name (e.g. "English") in the app's language: the string resource named after
     * it, spaces written as underscores.
     */
    public static String localizeLanguageName(Context context, String languageName) {
        return languageName == null ? "" : getStringResourceByName(context, languageName.replace(" ", "_"));
    }

    public static Bitmap imageFromString(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The screen's diagonal in inches. */
    public static double getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static boolean isLargeScreen(Activity activity) {
        return getScreenSize(activity) >= LARGE_SCREEN_INCHES;
    }

    public static double convertDoubleToPx(Context context, double dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int convertToPx(Context context, int dp) {
        return (int) Math.round(convertDoubleToPx(context, dp));
    }

    /** dp to px with the system's display, for callers without a Context. */
    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Bytes of all the files under a folder. */
    public static long folderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? folderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Light status bar icons on a dark bar (dark true), dark icons on a light one; from API 23.
     */
    public static void setSystemBarTheme(Activity activity, boolean dark) {
        if (getSDKVersion() >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(dark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? network : null;
    }

    public static boolean isConnectedToNetwork(Context context) {
        return activeNetwork(context) != null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnectedToNetwork(context);
    }

    public static boolean isConnectedOnWifi(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedOnCellular(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The base URL of the app's backend: the "backend_url" preference, else the resource default.
     */
    public static String getBackendUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("backend_url", context.getString(R.string.backend_url));
    }

    /** Shows a request's loading dialog, which the user cannot dismiss. */
    public static void showLoading(Context context, ProgressDialog progress) {
        progress.setTitle(context.getString(R.string.loading));
        progress.setMessage(context.getString(R.string.wait_while_loading));
        progress.setCancelable(false);
        progress.show();
    }

    /** Shows an error with an OK button. */
    public static void showError(Context context, int message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /** A new id for each notification, so a new one does not replace the last. */
    public static int getNotificationId() {
        return notificationId.incrementAndGet();
    }
}
