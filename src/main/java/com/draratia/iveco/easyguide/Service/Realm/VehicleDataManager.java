/*
 * Removes a vehicle and everything attached to it in one Realm transaction. For each downloaded
 * manual it deletes the manual's folder on storage and its bookmarks, then deletes all of the
 * vehicle's manuals and the vehicle itself. File errors are reported to crash tracking but do not
 * stop the Realm deletions.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class VehicleDataManager {
    private Realm mRealm;

    public VehicleDataManager(Realm realm){
        this.mRealm = realm;
    }

    public void delete(final Vehicle vehicle) {
        // executeTransaction commits when execute returns and cancels if it throws; the vehicle
        // must be managed by this Realm.
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // delete all bookmarks and manual's data
                for(Manual manual : vehicle.getManuals())    {
                    // Only manuals whose status is downloaded have a folder and bookmarks cleared
                    // here.
                    if(Manual.ManualStatus.downloaded.name().equals(manual.getStatus())){
                        // delete manual file on device storeage
                        String path = manual.getPathOnDeviceStorage();
                        try {
                            // delete only if the folder exists
                            File directory = new File(path);
                            if (directory.exists()) {
                                FileUtils.deleteDirectory(directory);
                            }
                            // Checks again after deletion and reports a folder that still exists.
                            if (new File(path).exists())
                                Crashes.trackError(new Exception(), new HashMap<String, String>(){{put("error", "[DOWNLOAD-MANUAL] - error deleting folder!!");}}, null);
                        } catch (IOException e){
                            // An IOException from the deletion is reported and the loop moves on
                            // to the next manual.
                            Crashes.trackError(e, new HashMap<String, String>(){{put("error", "[DOWNLOAD-MANUAL] - Folder not found");}}, null);
                        }
                        // delete manual's bookmarks
                        manual.getBookmarks().deleteAllFromRealm();
                    }
                }
                // delete manuals from realm
                vehicle.getManuals().deleteAllFromRealm();
                // delete vehicle from relam
                vehicle.deleteFromRealm();
            }
        });
    }
}
