package com.androidnetworking.error;

/**
 * Part of the Fast Android Networking stand-in (stubs/): why a request failed; the detail is
 * "requestCancelledError", "connectionError" or "responseFromServerError" (with the HTTP code).
 */
public class ANError extends Exception {
    private final int errorCode;
    private final String errorDetail;

    public ANError(int errorCode, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
