/*
 * Holds one manual's catalogue data, local storage path and download state as a Realm record with
 * a String primary key. The same object can be passed between Android components as a Parcelable
 * and exported as JSON for analytics. writeToParcel and the Parcel constructor must read and write
 * fields in the same order, and groupNumber, manualToUpdateId and orderWeight are not carried
 * through a parcel. Download state is kept as text in status. getSize reads that text to decide
 * whether to measure the manual's folder on disk.
 */
package com.draratia.iveco.easyguide.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratia.iveco.easyguide.Activity.Bookmark.BookmarksList;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manual extends RealmObject implements Parcelable, Serializable, BookmarksList, JsonForAnalytics
{
    /**
     * The constant names become the stored status text through setStatus(ManualStatus). getSize
     * compares against them ignoring case, so the stored text can differ in case from the names.
     */
    public enum ManualStatus {
        toDownload,
        downloaded,
        toUpdate,
        downloading
    }

    /**
     * Both constructors fill this with a random UUID, so a new object has a unique key until setId
     * or a parcel replaces it.
     */
    @PrimaryKey
    private String id;
    private String groupNumber;
    private String name;
    private String webPubNumber;
    private String language;
    private String languageName;
    private String languageImg;
    private boolean isPresent;
    private String version;
    private String pubDate;
    /**
     * Kept as free text rather than a boolean; nothing here checks or parses its value.
     */
    private String isUpToDate;
    private String downloadDate;
    private String lastUpdateNotification;
    private String pathAzure;
    private String pathOnDeviceStorage;
    /**
     * Holds either a ManualStatus name or any text passed to setStatus(String); nothing checks it
     * against the enum.
     */
    private String status;
    private String manualToUpdateId;
    private double downloadProgress;
    private String pdfPubNumber;
    private String pubNumber;
    private double downloadedByte;
    /**
     * Inverse link that Realm fills with every Vehicle whose manuals list contains this manual. It
     * must stay final and is only populated on objects managed by Realm.
     */
    @LinkingObjects("manuals")
    private final RealmResults<Vehicle> vehicles = null;
    private RealmList<Bookmark> bookmarks;
    private boolean provideByManufacturing;
    private boolean showManual;

    /**
     * ManualsGroup sorts its shown manuals by this value in ascending order; it defaults to 0 and
     * is not parceled.
     */
    private int orderWeight;

    public Manual() {
        // showManual starts true, so a new manual is shown unless hidden explicitly.
        id = UUID.randomUUID().toString();
        showManual = true;
    }

    protected Manual(Parcel in) {
        id = UUID.randomUUID().toString();

        showManual = true;

        name = in.readString();
        webPubNumber = in.readString();
        language = in.readString();
        languageName = in.readString();
        languageImg = in.readString();
        // Booleans travel as one byte, and any nonzero byte reads back as true.
        isPresent = in.readByte() != 0;
        version = in.readString();
        pubDate = in.readString();
        isUpToDate = in.readString();
        downloadDate = in.readString();
        lastUpdateNotification = in.readString();
        pathAzure = in.readString();
        pathOnDeviceStorage = in.readString();
        status = in.readString();
        downloadProgress = in.readDouble();
        id = in.readString();
        pdfPubNumber = in.readString();
        pubNumber = in.readString();
        downloadedByte = in.readDouble();
        // readTypedList fills the list it is given, so the list must exist before the call.
        bookmarks = new RealmList<>();
        in.readTypedList(bookmarks, Bookmark.CREATOR);
        provideByManufacturing = in.readByte() != 0;
    }

    public static final Creator<Manual> CREATOR = new Creator<Manual>() {
        @Override
        public Manual createFromParcel(Parcel in) {
            return new Manual(in);
        }

        @Override
        public Manual[] newArray(int size) {
            return new Manual[size];
        }
    };

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebPubNumber() {
        return webPubNumber;
    }

    public void setWebPubNumber(String webPubNumber) {
        this.webPubNumber = webPubNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLanguageImg() {
        return languageImg;
    }

    public void setLanguageImg(String languageImg) {
        this.languageImg = languageImg;
    }

    public boolean isPresent() {
        return isPresent;
    }

    public void setIsPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getIsUpToDate() {
        return isUpToDate;
    }

    public void setIsUpToDate(String isUpToDate) {
        this.isUpToDate = isUpToDate;
    }

    public String getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(String downloadDate) {
        this.downloadDate = downloadDate;
    }

    public String getLastUpdateNotification() {
        return lastUpdateNotification;
    }

    public void setLastUpdateNotification(String lastUpdateNotification) {
        this.lastUpdateNotification = lastUpdateNotification;
    }

    public String getPathAzure() {
        return pathAzure;
    }

    public void setPathAzure(String pathAzure) {
        this.pathAzure = pathAzure;
    }

    public String getPathOnDeviceStorage() {
        return pathOnDeviceStorage;
    }

    public void setPathOnDeviceStorage(String pathOnDeviceStorage) {
        this.pathOnDeviceStorage = pathOnDeviceStorage;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores the constant's name, so ManualStatus.downloaded is saved as "downloaded".
     */
    public void setStatus(ManualStatus status) {
        this.status = status.toString();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(double downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdfPubNumber() {
        return pdfPubNumber;
    }

    public void setPdfPubNumber(String pdfPubNumber) {
        this.pdfPubNumber = pdfPubNumber;
    }

    public String getPubNumber() {
        return pubNumber;
    }

    public void setPubNumber(String pubNumber) {
        this.pubNumber = pubNumber;
    }

    public float getSize() {
        if(pathOnDeviceStorage != null)
            if ((status.equalsIgnoreCase(ManualStatus.downloaded.toString())) ||
                status.equalsIgnoreCase(ManualStatus.toUpdate.toString()))
                return Utils.folderSize(new File(pathOnDeviceStorage));
        return 0;
    }

    public double getDownloadedByte() {
        return downloadedByte;
    }

    public void setDownloadedByte(double downloadedByte) {
        this.downloadedByte = downloadedByte;
    }

    /**
     * The write order here defines the parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(webPubNumber);
        dest.writeString(language);
        dest.writeString(languageName);
        dest.writeString(languageImg);
        dest.writeByte((byte) (isPresent ? 1 : 0));
        dest.writeString(version);
        dest.writeString(pubDate);
        dest.writeString(isUpToDate);
        dest.writeString(downloadDate);
        dest.writeString(lastUpdateNotification);
        dest.writeString(pathAzure);
        dest.writeString(pathOnDeviceStorage);
        dest.writeString(status);
        dest.writeDouble(downloadProgress);
        dest.writeString(id);
        dest.writeString(pdfPubNumber);
        dest.writeString(pubNumber);
        dest.writeDouble(downloadedByte);
        dest.writeTypedList(bookmarks);
        dest.writeByte((byte)(provideByManufacturing ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RealmList<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(RealmList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public int getType() {
        return 2;
    }

    public boolean isProvideByManufacturing() {
        return provideByManufacturing;
    }

    public void setProvideByManufacturing(boolean provideByManufacturing) {
        this.provideByManufacturing = provideByManufacturing;
    }

    public String getManualToUpdateId() {
        return manualToUpdateId;
    }

    public void setManualToUpdateId(String manualToUpdateId) {
        this.manualToUpdateId = manualToUpdateId;
    }

    public boolean isShowManual() {
        return showManual;
    }

    public void setShowManual(boolean showManual) {
        this.showManual = showManual;
    }

    /**
     * Returns the first vehicle from the Realm inverse link.
     */
    public Vehicle getVehicle() {
        return vehicles.get(0);
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * Builds the analytics JSON from the publication fields plus an array of each bookmark's own
     * JSON. It returns null if a JSONException is raised.
     */
    public JSONObject getJSON()
    {
        JSONArray jsBookmarks = new JSONArray();
        JSONObject jsonObject = null;

        try
        {
            for(int i=0;i<getBookmarks().size(); i++)
            {
                // Skips null bookmarks and bookmarks whose getJSON returns null. getJSON is called
                // twice for each kept bookmark.
                if(getBookmarks().get(i) != null)
                    if(getBookmarks().get(i).getJSON() != null)
                        jsBookmarks.put(getBookmarks().get(i).getJSON());
            }

            // With org.json, putting a null value removes the key, so any field that is still null
            // is left out of the object rather than written as null.
            jsonObject = new JSONObject()
                    .put("webPubNumber", this.getWebPubNumber())
                    .put("pdfPubNumber", getPdfPubNumber())
                    .put("pubNumber", getPubNumber())
                    .put("version", this.getVersion())
                    .put("language", this.getLanguage())
                    .put("pubDate", getPubDate())
                    .put("downloadDate", getDownloadDate())
                    .put("name", getName())
                    .put("bookmarks", jsBookmarks);
        } catch (JSONException e) {
            // Reports the failure to App Center under the tag "Manual getJSON" and lets the method
            // fall through to return null.
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "Manual getJSON");
            }}, null);
        }

        return jsonObject;
    }
}
