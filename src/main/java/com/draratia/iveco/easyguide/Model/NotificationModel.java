/*
 * Carries a vehicle's vin and virtualVin as a plain object with no persistence or parceling.
 */
package com.draratia.iveco.easyguide.Model;

public class NotificationModel {
    private String vin;
    private String virtualVin;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVirtualVin() {
        return virtualVin;
    }

    public void setVirtualVin(String virtualVin) {
        this.virtualVin = virtualVin;
    }
}
