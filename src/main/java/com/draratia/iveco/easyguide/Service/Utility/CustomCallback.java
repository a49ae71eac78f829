/*
 * Result callback: success with or without a message, or an error message.
 */
package com.draratia.iveco.easyguide.Service.Utility;

public interface CustomCallback {

    void onSuccess(String message);
    void onSuccess();
    void onError(String message);

}
