/*
 * Replaces the positive button's handler of a mandatory maintenance dialog once it is shown, so a
 * click dismisses the dialog and refetches maintenances through DismissClickListener.
 */
package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public class MaintenanceShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public MaintenanceShowListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new DismissClickListener(this));
    }
}
