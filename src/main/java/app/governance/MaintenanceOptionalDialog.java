/*
 * Builds and shows a non-cancellable optional maintenance dialog. Its ok and skip buttons are
 * wired in MaintenanceOptionalShowListener, and both dismiss it and move on to the update check.
 */
package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.draratia.governance.governance.model.Label;

public final class MaintenanceOptionalDialog implements Runnable {
    public final Drawable icon;
    public final Label label;

    public MaintenanceOptionalDialog(Label label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    public void run() {
        // Both buttons get null listeners here, which are replaced once the dialog is shown.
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
                // Back kills the app process, and every key event is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return true;
            }
        });
        dialog.setOnShowListener(new MaintenanceOptionalShowListener(dialog));
        dialog.show();
    }
}
