/*
 * Holds, in one shared static instance, the vehicle chosen in the app, whether the launch came
 * from another app and a VIN received by deep link. Each field starts as null or false and changes
 * only through its setter.
 */
package com.draratia.iveco.easyguide.Service.SelectedVehicle;

import com.draratia.iveco.easyguide.Model.Vehicle;

public class SelectedVehicleSingleton {

    public static final SelectedVehicleSingleton selectedVehicleSingleton = new SelectedVehicleSingleton();

    /**
     * Also set by the push notification logic just before it builds the intent that opens
     * MainActivity.
     */
    private Vehicle selectedVehicle;
    private boolean isComingFromAnotherApp;
    private String vinFromDeepLink;

    public void setSelectedVehicle(Vehicle vehicle){
        this.selectedVehicle = vehicle;
    }

    public Vehicle getSelectedVehicle(){
        return this.selectedVehicle;
    }

    public boolean getComingFromAnotherApp() {
        return isComingFromAnotherApp;
    }

    public void setComingFromAnotherApp(boolean comingFromAnotherApp) {
        this.isComingFromAnotherApp = comingFromAnotherApp;
    }

    public String getVinFromDeepLink() {
        return vinFromDeepLink;
    }

    public void setVinFromDeepLink(String vinFromDeepLink) {
        this.vinFromDeepLink = vinFromDeepLink;
    }
}
