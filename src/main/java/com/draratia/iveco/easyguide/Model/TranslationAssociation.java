/*
 * A translation entry pairing a key with its translated value, stored by Realm and able to travel
 * in an Android Parcel. Each constructor gives the entry a fresh random UUID as primary key. The
 * parcel carries only the key and value, so an entry rebuilt from a parcel gets a new id, not the
 * sender's.
 */
package com.draratia.iveco.easyguide.Model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class TranslationAssociation extends RealmObject implements Parcelable {
    /**
     * Reads the key and then the value, the same order writeToParcel writes them; swapping either
     * side would swap key and value on arrival.
     */
    protected TranslationAssociation(Parcel in) {
        this.id = UUID.randomUUID().toString();
        this.seti18nKey(in.readString());
        this.seti18nValue(in.readString());
    }

    public static final Creator<TranslationAssociation> CREATOR = new Creator<TranslationAssociation>() {
        @Override
        public TranslationAssociation createFromParcel(Parcel in) {
            return new TranslationAssociation(in);
        }

        @Override
        public TranslationAssociation[] newArray(int size) {
            return new TranslationAssociation[size];
        }
    };

    public TranslationAssociation(String i18nKey, String i18nValue){
        this.id = UUID.randomUUID().toString();
        this.seti18nKey(i18nKey);
        this.seti18nValue(i18nValue);
    }

    public TranslationAssociation(){
        this.id = UUID.randomUUID().toString();
    }

    public String geti18nKey() {
        return i18nKey;
    }

    public void seti18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String geti18nValue() {
        return i18nValue;
    }

    public void seti18nValue(String i18nValue) {
        this.i18nValue = i18nValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the Parcel constructor, and the id is not written.
        parcel.writeString(this.geti18nKey());
        parcel.writeString(this.geti18nValue());
    }

    @PrimaryKey
    private String id;
    private String i18nKey;
    private String i18nValue;
}
