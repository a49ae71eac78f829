package app.governance;

import com.draratia.governance.governance.model.AppPlatformUpdateAuthenticity;
import com.draratia.governance.governance.model.ErrorModel;

/**
 * Receives the answer of the authenticity request.
 */
public interface AuthenticityCallback {
    void handleSuccess(AppPlatformUpdateAuthenticity authenticityData);

    void handleError(ErrorModel errorModel);
}
