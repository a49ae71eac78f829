/*
 * Handles the ok button of an optional maintenance dialog: it starts the update request, then
 * dismisses the dialog, with the same effect as the skip button apart from the log line.
 */
package app.governance;

import android.util.Log;
import android.view.View;

public class PositiveClickListener implements View.OnClickListener {
    public final MaintenanceOptionalShowListener showListener;

    public PositiveClickListener(MaintenanceOptionalShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        Log.i(Governance.getTag(), "positive");
        Governance.requestUpdate();
        showListener.dialog.dismiss();
    }
}
