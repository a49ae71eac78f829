package com.draratia.iveco.easyguide.Model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm flat list of catalogue vehicles, read by LevelsDataManager.
 */
public class Levels extends RealmObject {
    private RealmList<Vehicle> vehicles;

    public RealmList<Vehicle> getVehicles() {
        return vehicles;
    }
}
