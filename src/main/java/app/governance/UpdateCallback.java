package app.governance;

import com.draratia.governance.governance.model.AppPlatformUpdate;
import com.draratia.governance.governance.model.ErrorModel;

/**
 * Receives the answer of the updates request.
 */
public interface UpdateCallback {
    void handleSuccess(AppPlatformUpdate response);

    void handleError(ErrorModel error);
}
