/*
 * Stores one language's translation set as a Realm record with a random String primary key. It
 * holds the update date, a base64 image with its type text, and a list of translation
 * associations. Objects can also cross Android components as a Parcelable.
 */
package com.draratia.iveco.easyguide.Model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

public class Translation extends RealmObject implements Parcelable {

    @PrimaryKey
    private String id;

    private String language;
    private String lastUpdateDate;
    private String imgBase64Type;
    private String imgBase64;
    private RealmList<TranslationAssociation> translations;
    /**
     * Uses a Date, unlike the String lastUpdateDate, and is not written to the parcel.
     */
    private Date lastUpdateCall;

    public Translation() {
        id = UUID.randomUUID().toString();
    }

    /**
     * Reads fields in the order writeToParcel writes them. The id is not parceled, so each
     * unparceled object gets a fresh random id and a null lastUpdateCall.
     */
    protected Translation(Parcel in) {
        id = UUID.randomUUID().toString();
        language = in.readString();
        lastUpdateDate = in.readString();
        imgBase64Type = in.readString();
        imgBase64 = in.readString();
        // readTypedList fills an existing list, so the list is created first.
        translations = new RealmList<>();
        in.readTypedList(translations, TranslationAssociation.CREATOR);
    }

    public static final Creator<Translation> CREATOR = new Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel in) {
            return new Translation(in);
        }

        @Override
        public Translation[] newArray(int size) {
            return new Translation[size];
        }
    };

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getImgBase64Type() {
        return imgBase64Type;
    }

    public void setImgBase64Type(String imgBase64Type) {
        this.imgBase64Type = imgBase64Type;
    }

    public String getImgBase64() {
        return imgBase64;
    }

    public void setImgBase64(String imgBase64) {
        this.imgBase64 = imgBase64;
    }

    public RealmList<TranslationAssociation> getTranslations() {
        return translations;
    }

    public void setTranslations(RealmList<TranslationAssociation> translations) {
        this.translations = translations;
    }

    public Date getLastUpdateCall() {
        return lastUpdateCall;
    }

    public void setLastUpdateCall(Date lastUpdateCall) {
        this.lastUpdateCall = lastUpdateCall;
    }

    /**
     * Writes the field order that the Parcel constructor expects; adding a field means changing
     * both methods the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
        dest.writeString(lastUpdateDate);
        dest.writeString(imgBase64Type);
        dest.writeString(imgBase64);
        dest.writeTypedList(translations);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
