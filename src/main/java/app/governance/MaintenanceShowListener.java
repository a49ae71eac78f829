package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Links the positive button to a listener that dismisses the dialog and asks again.
 */
public class MaintenanceShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    /**
     * parent is not kept; only the dialog is needed.
     */
    public MaintenanceShowListener(MaintenanceMandatoryDialog parent, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new DismissClickListener(this));
    }
}
