package app.governance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Buttons only exist after show, so the listeners are attached here rather than in the builder.
 */
public class MaintenanceOptionalShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public MaintenanceOptionalShowListener(MaintenanceOptionalDialog parent, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button bp = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        bp.setOnClickListener(new PositiveClickListener(this));
        Button bn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        bn.setOnClickListener(new NegativeClickListener(this));

    }
}
