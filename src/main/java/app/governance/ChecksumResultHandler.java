/*
 * Handles the checksum answer: on success it sets Governance.authenticityBypassed, shuts the
 * scheduler down and requests maintenances; on error it logs the error and shows dialog E300.
 */
package app.governance;

import android.util.Log;

import app.governance.scheduler.SchedulerHolder;
import app.governance.ui.ErrorDialogs;

import com.draratia.governance.governance.model.AppChecksum;
import com.draratia.governance.governance.model.ErrorModel;

public final class ChecksumResultHandler implements ChecksumCallback {
    @Override
    public void handleSuccess(AppChecksum appChecksum) {
        Governance.authenticityBypassed = true;
        SchedulerHolder.shutdownScheduler();
        // Maintenances are requested only while Governance.updateChecked is still false.
        if (!Governance.updateChecked) {
            Governance.requestMaintenances();
        }
    }

    @Override
    public void handleError(ErrorModel error) {
        Log.e("GOVERNANCE", "appVerifyChecksumCallbackError " + error);
        ErrorDialogs.showErrorDialog("E300");
    }
}
