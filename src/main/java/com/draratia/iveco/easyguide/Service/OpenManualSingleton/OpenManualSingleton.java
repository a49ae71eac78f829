/*
 * Holds the currently open Manual in one static instance, so any code can set or read it; the
 * value is null until first set.
 */
package com.draratia.iveco.easyguide.Service.OpenManualSingleton;

import com.draratia.iveco.easyguide.Model.Manual;

public class OpenManualSingleton {

    private Manual openManual;

    public final static OpenManualSingleton openManualSingleton = new OpenManualSingleton();

    public void setOpenManual(Manual openManual) {
        this.openManual = openManual;
    }

    public Manual getOpenManual() {
        return openManual;
    }
}
