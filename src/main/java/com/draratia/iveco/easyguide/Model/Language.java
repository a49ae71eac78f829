/*
 * Holds one entry of the app's language list: its code, its shown description, a sort weight, and
 * its flag image as Base64 text along with that image's type.
 */
package com.draratia.iveco.easyguide.Model;

/**
 * An app language of the list in assets/languages.json, with its flag as a Base64 image.
 */
public class Language {
    private String code;
    private String description;
    /**
     * As a primitive int, this stays 0 when it is never set.
     */
    private int orderWeight;
    private String imgBase64;
    /**
     * Only written here: no getter reads it back in this class.
     */
    private String imgBase64Type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    public String getImgBase64() {
        return imgBase64;
    }

    public void setImgBase64(String imgBase64) {
        this.imgBase64 = imgBase64;
    }

    public void setImgBase64Type(String imgBase64Type) {
        this.imgBase64Type = imgBase64Type;
    }
}
