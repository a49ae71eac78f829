/*
 * Reads and upserts the User object in one Realm; only the first User found is ever read, so the
 * store is treated as holding a single user.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import com.draratia.iveco.easyguide.Model.User;

import io.realm.Realm;
import io.realm.RealmObject;

public class UserDataManager {
    private Realm mRealm;

    public UserDataManager(Realm realm){
        this.mRealm = realm;
    }

    public void save(RealmObject object){
        mRealm.beginTransaction();
        mRealm.insertOrUpdate(object);
        mRealm.commitTransaction();
    }

    public boolean isUserCreatedOnRealm() {
        if (mRealm.where(User.class).findFirst() != null)
            return true;
        else return false;
    }

    public User getUser() {
        // Returns the managed User, or null when none has been saved.
        return mRealm.where(User.class).findFirst();
    }
}
