/*
 * Installs the click handlers on both buttons of an optional maintenance dialog when it is shown,
 * the first point where getButton returns them. Both handlers reach this listener's dialog to
 * dismiss it.
 */
package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public class MaintenanceOptionalShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public MaintenanceOptionalShowListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new PositiveClickListener(this));
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new NegativeClickListener(this));

    }
}
