/*
 * Builds and shows, on the UI thread, a maintenance dialog that can't be cancelled. Its one button
 * dismisses it and refetches maintenances through MaintenanceShowListener, so the dialog reappears
 * while the maintenance is still active.
 */
package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.draratia.governance.governance.model.Label;

public final class MaintenanceMandatoryDialog implements Runnable {
    public final Drawable icon;
    public final Label label;

    public MaintenanceMandatoryDialog(Label label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    public void run() {
        // The positive listener is null here; the real handler is set by MaintenanceShowListener
        // once the button exists.
        final AlertDialog dialog = new AlertDialog.Builder(Governance.context)
                .setTitle(label.getTitle())
                .setMessage(label.getMessage())
                .setIcon(icon)
                .setCancelable(false)
                .setPositiveButton(label.getOkLabel(), null)
                .create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back ends the whole process, and returning true swallows every other key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return true;
            }
        });
        dialog.setOnShowListener(new MaintenanceShowListener(dialog));
        dialog.show();
    }
}
