/*
 * Holds one string shared across the app through a static instance; it is null until setLumsString
 * runs, and each call replaces it.
 */
package com.draratia.iveco.easyguide.Service.DownloadedLumsString;

public class DownloadedLumsString {

    public static final DownloadedLumsString lumsStringSingleton = new DownloadedLumsString();

    private String lumsString;

    public void setLumsString(String lumsString){

        this.lumsString =  lumsString;

    }

    public String getLumsString() { return lumsString; }
}
