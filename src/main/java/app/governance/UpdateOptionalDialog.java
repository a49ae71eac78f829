/*
 * Shows a non-cancellable optional update dialog. The ok button opens the store link and keeps the
 * dialog up, the skip button closes it and hands control to Governance.updateFallback, and Back
 * ends the process.
 */
package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.draratia.governance.governance.model.Label;

public final class UpdateOptionalDialog implements Runnable {
    public final Drawable icon;
    public final Label label;
    /**
     * Store link taken from the update's app platform.
     */
    public final String storeUrl;

    public UpdateOptionalDialog(Label label, Drawable icon, String link) {
        this.label = label;
        this.icon = icon;
        this.storeUrl = link;
    }

    public void run() {
        // The null listeners here are replaced in onShow, the earliest point where getButton
        // returns the buttons.
        final AlertDialog dialog = new AlertDialog.Builder(Governance.context)
                .setTitle(label.getTitle())
                .setMessage(label.getMessage())
                .setIcon(icon)
                .setPositiveButton(label.getOkLabel(), null)
                .setNegativeButton(label.getSkipLabel(), null)
                .setCancelable(false)
                .create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Every key is consumed and Back kills the process, so skip is the only way past
                // the dialog besides updating.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return true;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    // Opening the store does not dismiss the dialog, so it is still there when the
                    // user returns.
                    public void onClick(View view) {
                        Log.i(Governance.getTag(), "confirm");
                        Governance.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateOptionalDialog.this.storeUrl)));
                    }
                });
                // Dismisses the dialog before updateFallback runs, so the fallback starts with the
                // dialog gone.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i(Governance.getTag(), "negative");
                        dialog.dismiss();
                        Governance.updateFallback.execute();
                    }
                });
            }
        });
        dialog.show();
    }
}
