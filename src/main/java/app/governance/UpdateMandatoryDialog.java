/*
 * Shows a non-cancellable mandatory update dialog. Its only button opens the store link and leaves
 * the dialog up, so the user can't continue past it, and Back ends the process.
 */
package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.draratia.governance.governance.model.Label;

public final class UpdateMandatoryDialog implements Runnable {
    public final Drawable icon;
    public final Label label;
    /**
     * Store link taken from the update's app platform and opened with ACTION_VIEW.
     */
    public final String storeUrl;

    public UpdateMandatoryDialog(Label label, Drawable icon, String link) {
        this.label = label;
        this.icon = icon;
        this.storeUrl = link;
    }

    public void run() {
        // The positive listener is left null here and replaced in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(Governance.context)
                .setTitle(label.getTitle())
                .setMessage(label.getMessage())
                .setIcon(icon)
                .setPositiveButton(label.getOkLabel(), null)
                .setCancelable(false)
                .create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back kills the process, and returning true consumes every key, so the dialog
                // can't be left another way.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return true;
            }
        });
        // Buttons exist only after show, so the click handler is attached here; a handler set this
        // way does not dismiss the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                // the button opens the store without closing the dialog
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Governance.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateMandatoryDialog.this.storeUrl)));
                    }
                });
            }
        });
        dialog.show();
    }
}
