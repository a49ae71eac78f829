/*
 * Stores the levels tree and its image references in one Realm. save and saveImages upsert, while
 * deleteLevels and deleteImages wipe their classes, each inside its own transaction. loadAll reads
 * vehicles through the first Levels record rather than querying Vehicle directly.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import com.draratia.iveco.easyguide.Model.ImageRef;
import com.draratia.iveco.easyguide.Model.Levels;
import com.draratia.iveco.easyguide.Model.Vehicle;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;

public class LevelsDataManager {
    private Realm mRealm;

    public LevelsDataManager(Realm realm){
        this.mRealm = realm;
    }

    public void save(RealmObject object){
        mRealm.beginTransaction();
        mRealm.insertOrUpdate(object);
        mRealm.commitTransaction();
    }

    /**
     * All images are written in one transaction; an existing ref is overwritten with the new image.
     */
    public void saveImages(HashMap<String, String> images) {
        mRealm.beginTransaction();
        for (Map.Entry<String, String> entry : images.entrySet()) {
            String ref = entry.getKey();
            String image = entry.getValue();
            // The map key becomes the ref and the value the image; an empty map just commits an
            // empty transaction.
            ImageRef imageRef = new ImageRef(ref, image);
            mRealm.insertOrUpdate(imageRef);
        }
        mRealm.commitTransaction();
    }

    public void deleteLevels(){
        mRealm.beginTransaction();
        // Vehicles are deleted along with every Levels object, so loadAll then returns null.
        mRealm.where(Vehicle.class).findAll().deleteAllFromRealm();
        mRealm.delete(Levels.class);
        mRealm.commitTransaction();
    }

    public void deleteImages(){
        mRealm.beginTransaction();
        mRealm.where(ImageRef.class).findAll().deleteAllFromRealm();
        mRealm.commitTransaction();
    }

    public RealmList<Vehicle> loadAll() {
        // Returns null when no Levels record exists; otherwise a live list tied to this Realm.
        if (mRealm.where(Levels.class).findFirst() != null)
            return mRealm.where(Levels.class).findFirst().getVehicles();
        else return null;
    }
}
