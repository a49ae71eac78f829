package com.draratia.iveco.easyguide.Model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * Realm root of the vehicle catalogue: its three categories (light, medium, heavy), when it was
 * last fetched (null asks for a new fetch) and the server's date of the data.
 */
public class DynamicLevels extends RealmObject {
    private DynamicLevel cat1;
    private DynamicLevel cat2;
    private DynamicLevel cat3;
    private Date lastUpdateCall;
    private String lastUpdateDate;

    public DynamicLevel getCat1() {
        return cat1;
    }

    public void setCat1(DynamicLevel cat1) {
        this.cat1 = cat1;
    }

    public DynamicLevel getCat2() {
        return cat2;
    }

    public void setCat2(DynamicLevel cat2) {
        this.cat2 = cat2;
    }

    public DynamicLevel getCat3() {
        return cat3;
    }

    public void setCat3(DynamicLevel cat3) {
        this.cat3 = cat3;
    }

    public Date getLastUpdateCall() {
        return lastUpdateCall;
    }

    public void setLastUpdateCall(Date lastUpdateCall) {
        this.lastUpdateCall = lastUpdateCall;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
