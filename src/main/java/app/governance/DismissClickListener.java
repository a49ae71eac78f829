/*
 * Handles the positive button of a mandatory maintenance dialog: it closes that dialog, then
 * fetches maintenances again, so the dialog comes back while the maintenance is still active.
 */
package app.governance;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final MaintenanceShowListener showListener;

    public DismissClickListener(MaintenanceShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        showListener.dialog.dismiss();
        Governance.requestMaintenances();
    }
}
