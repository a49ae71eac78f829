/*
 * Reports an error code to App Center crash tracking and logs it. When an activity is given, it
 * then shows a dialog that cannot be dismissed and whose only button ends the app's process.
 */
package com.draratia.iveco.easyguide.Service.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashMap;

public class AlertDialogBeforeCrash {

    /**
     * Static, so the most recently built dialog stays referenced; each call replaces it.
     */
    static AlertDialog alertDialog;

    /**
     * Synchronized on the class, so concurrent callers log and report one at a time; the dialog
     * itself is built later on the UI thread.
     */
    public synchronized static void showAlert(Activity activity, String code) {

        Log.e("AlertDialogBeforeCrash", "code: " + code);
        Crashes.trackError(new Exception(), new HashMap<String, String>() {{
            put("error", "showAlert : " + code);
        }}, null);

        // With a null activity the error is still reported, but no dialog appears and the process
        // keeps running.
        if (activity != null) {

            Log.e("AlertDialogBeforeCrash", "a class name: " + activity.getClass().getName());

            // Dialogs must be built and shown on the UI thread, so the work is posted there from
            // any calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog = new AlertDialog.Builder(activity)
                            .setTitle("Internal Server Error")
                            .setMessage("The application will be forcibly closed")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Kills the app's own process; setCancelable(false) below
                                    // leaves this button as the only way to close the dialog.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                            .setCancelable(false)
                            .create();

                    alertDialog.show();
                }
            });
        }
    }
}
