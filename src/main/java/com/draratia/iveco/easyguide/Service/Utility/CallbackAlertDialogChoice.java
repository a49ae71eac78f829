/*
 * Callback pair reporting which of two dialog choices the user picked.
 */
package com.draratia.iveco.easyguide.Service.Utility;

public interface CallbackAlertDialogChoice {

    void onPositiveChoice();
    void onNegativeChoice();

}
