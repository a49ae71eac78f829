package app.governance;

import com.draratia.governance.governance.model.AppMaintenance;
import com.draratia.governance.governance.model.ErrorModel;

/**
 * Receives the answer of the maintenances request.
 */
public interface MaintenanceCallback {
    void handleSuccess(AppMaintenance[] response);

    void handleError(ErrorModel error);
}
