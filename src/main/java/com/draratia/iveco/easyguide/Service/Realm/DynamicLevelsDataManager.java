/*
 * Wraps one Realm to store and clear dynamic-levels data: vehicles, DynamicLevel rows, the
 * DynamicLevels record and i18n translations. Each write method begins and commits its own
 * transaction, so none may be called while a transaction on the same Realm is already open.
 * loadAll treats the presence of a DynamicLevels record as the sign that vehicles are stored.
 */
package com.draratia.iveco.easyguide.Service.Realm;

import com.draratia.iveco.easyguide.Model.DynamicLevel;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.Model.TranslationAssociation;
import com.draratia.iveco.easyguide.Model.Vehicle;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class DynamicLevelsDataManager {
    private Realm mRealm;

    public DynamicLevelsDataManager(Realm realm){
        this.mRealm = realm;
    }

    public void save(RealmObject object){
        mRealm.beginTransaction();
        mRealm.insertOrUpdate(object);
        mRealm.commitTransaction();
    }

    public void clear(){
        mRealm.beginTransaction();
        mRealm.where(Vehicle.class).findAll().deleteAllFromRealm();
        mRealm.where(DynamicLevel.class).findAll().deleteAllFromRealm();
        // Removes every DynamicLevels object, so loadAll returns null afterwards.
        mRealm.delete(DynamicLevels.class);
        mRealm.commitTransaction();
    }

    /**
     * Keeps the Translation and DynamicLevels records but nulls their last-update call and date,
     * unlike cleari18n, which deletes the translations outright.
     */
    public void cleari18nLastUpdate(){
        mRealm.beginTransaction();
        // delete all i18n tranlsation association
        mRealm.where(TranslationAssociation.class).findAll().deleteAllFromRealm();
        // delete last Update call of translation and dynamic levels
        // clear last update call
        Translation translation = mRealm.where(Translation.class).findFirst();
        // With no stored translation there is nothing to reset, so the step is skipped.
        if (translation != null) {
            translation.setLastUpdateCall(null);
            translation.setLastUpdateDate(null);
        }
        DynamicLevels dynamicLevels = mRealm.where(DynamicLevels.class).findFirst();
        if (dynamicLevels != null){
            dynamicLevels.setLastUpdateCall(null);
            dynamicLevels.setLastUpdateDate(null);
        }
        mRealm.commitTransaction();
    }

    public void cleari18n(){
        mRealm.beginTransaction();
        // delete all i18n tranlsation association
        mRealm.where(TranslationAssociation.class).findAll().deleteAllFromRealm();
        // delete all translations
        mRealm.where(Translation.class).findAll().deleteAllFromRealm();
        mRealm.commitTransaction();
    }

    public Translation getCurrenti18n(){
        Translation result = null;
        Translation localTranslation = mRealm.where(Translation.class).findFirst();
        if (localTranslation != null) {
            // copyFromRealm gives a detached copy that stays readable after this Realm is closed;
            // the result is null when no Translation exists.
            result = mRealm.copyFromRealm(mRealm.where(Translation.class).findFirst());
        }
        return result;
    }

    public RealmResults<Vehicle> loadAll() {
        // Returns null rather than empty results when no DynamicLevels record exists, so callers
        // must check for null.
        if (mRealm.where(DynamicLevels.class).findFirst() != null)
            return mRealm.where(Vehicle.class).findAll();
        else return null;
    }
}
