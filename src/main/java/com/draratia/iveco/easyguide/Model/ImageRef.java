package com.draratia.iveco.easyguide.Model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm image of the vehicle catalogue: the image's reference code and the image as Base64.
 */
public class ImageRef extends RealmObject {
    @PrimaryKey
    private String HMKey;
    private String HMValue;

    public ImageRef() {
    }

    public ImageRef(String HMKey, String HMValue) {
        this.HMKey = HMKey;
        this.HMValue = HMValue;
    }

    public String getHMKey() {
        return HMKey;
    }

    public String getHMValue() {
        return HMValue;
    }
}
