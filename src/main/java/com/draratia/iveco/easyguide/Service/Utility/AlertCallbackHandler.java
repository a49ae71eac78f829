/*
 * Callback pair for a two-way alert, one method per user answer.
 */
package com.draratia.iveco.easyguide.Service.Utility;

public interface AlertCallbackHandler {

    void onPositiveResponse();
    void onNegativeResponse();

}
