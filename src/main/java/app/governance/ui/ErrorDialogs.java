/*
 * Maps an error code to a pair of string resources and shows them in an alert on the UI thread of
 * the shared Governance.context. The alert can't be dismissed, and its only button ends the
 * current process. Each known code gets its own title and message. Any other code, including the
 * text of a failed pinning exception passed in by GovernanceInitializer, falls back to the
 * maintenance warning pair.
 */
package app.governance.ui;

import app.governance.Governance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draratia.governance.governance.R;

/**
 * Shows a blocking error dialog for an error code; confirming it kills the process.
 */
public class ErrorDialogs {

    /**
     * Reads Governance.context, so GovernanceInitializer.initialize must have stored it first, and
     * that context must be an Activity because it is cast to one before posting. A null code makes
     * the String switch throw a NullPointerException.
     */
    public static void showErrorDialog(String code) {
        Context ctx = Governance.context;

        // Every switch branch assigns both exactly once, which keeps them effectively final so the
        // anonymous Runnable below can capture them.
        String title;
        String message;

        switch (code) {
            case "E100":
                title = ctx.getResources().getString(R.string.e100_error_title);
                message = ctx.getResources().getString(R.string.e100_error_message);
                break;
            case "E200":
                title = ctx.getResources().getString(R.string.e200_error_title);
                message = ctx.getResources().getString(R.string.e200_error_message);
                break;
            case "E300":
                title = ctx.getResources().getString(R.string.e300_error_title);
                message = ctx.getResources().getString(R.string.e300_error_message);
                break;
            case "P100":
                title = ctx.getResources().getString(R.string.p100_error_title);
                message = ctx.getResources().getString(R.string.p100_error_message);
                break;
            case "P200":
                title = ctx.getResources().getString(R.string.p200_error_title);
                message = ctx.getResources().getString(R.string.p200_error_message);
                break;
            case "P300":
                title = ctx.getResources().getString(R.string.p300_error_title);
                message = ctx.getResources().getString(R.string.p300_error_message);
                break;
            // Unmatched codes, for example "E400" or the string "null", land here and show the
            // maintenance warning instead of an error.
            default:
                title = ctx.getResources().getString(R.string.maintenance_warning_title);
                message = ctx.getResources().getString(R.string.maintenance_warning_message);
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds the dialog from Governance.context as read at run time, not from the ctx
                // captured above. setCancelable(false) blocks back presses and outside taps, so OK
                // is the only way out.
                new AlertDialog.Builder(Governance.context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Kills the app's own process rather than finishing the Activity,
                                // so nothing else runs after this click.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }
}
