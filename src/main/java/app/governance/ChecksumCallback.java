package app.governance;

import com.draratia.governance.governance.model.AppChecksum;
import com.draratia.governance.governance.model.ErrorModel;

/**
 * Receives the answer of the checksum request.
 */
public interface ChecksumCallback {
    void handleSuccess(AppChecksum appChecksum);

    void handleError(ErrorModel error);
}
