/*
 * A vehicle stored by Realm together with its manuals. It can be passed through a Parcel or Java
 * serialization, is listed in bookmarks and builds its own JSON for analytics. A Parcel round trip
 * carries the string fields and the update flag but neither the manuals nor lastUpdateCall, so the
 * rebuilt vehicle starts with an empty manual list. getJSON embeds only manuals whose status is
 * downloaded.
 */
package com.draratia.iveco.easyguide.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratia.iveco.easyguide.Activity.Bookmark.BookmarksList;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle extends RealmObject implements Serializable, Parcelable, BookmarksList, JsonForAnalytics {

    /**
     * Reads the fields in exactly the order writeToParcel writes them: modelCode, imgBase64,
     * imgRef, vpCode, virtualVin, seriesCode, size, licensePlate, gotIt, id, vin, nickname,
     * product, typeV, then the flag byte. Adding or moving a field means changing both methods
     * together.
     */
    protected Vehicle(Parcel in) {
        this.setId(UUID.randomUUID().toString());
        this.setModelCode(in.readString());
        this.setImgBase64(in.readString());
        this.setImgRef(in.readString());
        this.setVpCode(in.readString());
        this.setVirtualVin(in.readString());
        this.setSeriesCode(in.readString());
        this.setSize(in.readString());
        this.setLicensePlate(in.readString());
        this.setGotIt(in.readString());
        // Manuals are not in the parcel, so the copy gets an empty list rather than null.
        this.setManuals(new RealmList<Manual>());
        // Replaces the UUID set first, so the copy keeps the sender's id, or null if the sender
        // had none.
        this.setId(in.readString());
        this.setVin(in.readString());
        this.setNickname(in.readString());
        this.setProduct(in.readString());
        this.setTypeV(in.readString());

        // The flag travels as one byte, and any nonzero value reads as true.
        this.setContainsManualsToUpdate(in.readByte() != 0);
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public String getVirtualVin() {
        return virtualVin;
    }

    public void setVirtualVin(String virtualVin) {
        this.virtualVin = virtualVin;
    }

    public String getImgBase64() {
        return imgBase64;
    }

    public void setImgBase64(String imgBase64) {
        this.imgBase64 = imgBase64;
    }

    public String getVpCode() {
        return vpCode;
    }

    public void setVpCode(String vpCode) {
        this.vpCode = vpCode;
    }

    public RealmList<Manual> getManuals() {
        return manuals;
    }

    public void setManuals(RealmList<Manual> manuals) {
        this.manuals = manuals;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getGotIt() {
        return gotIt;
    }

    public void setGotIt(String gotIt) {
        this.gotIt = gotIt;
    }

    public String getSize() {
        return size;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getSeriesCode() {
        return seriesCode;
    }

    public void setSeriesCode(String seriesCode) {
        this.seriesCode = seriesCode;
    }

    private String id;
    private String imgRef;
    private String imgBase64;
    /**
     * Kept only in Realm: it is not parcelled, not in the JSON and not in toString.
     */
    private Date lastUpdateCall;

    public void setImgRef(String imgRef) {
        this.imgRef = imgRef;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    private String vin;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String nickname;

    public void setProduct(String product) {
        this.product = product;
    }

    private String product;

    public void setTypeV(String typeV) {
        this.typeV = typeV;
    }

    private String typeV;
    private RealmList<Manual> manuals;
    private String licensePlate;
    private String gotIt;
    private String size;
    private String vpCode;
    private String modelCode;
    private String virtualVin;
    private String seriesCode;


    public String getId(){
        return id;
    }

    public String getImgRef(){ return imgRef; }

    public String getVin() {return vin;}

    public String getNickname() {return nickname;}

    public String getProduct() {return product;}

    public String getTypeV() {return typeV;}

    public boolean getContainsManualsToUpdate() {
        return containsManualsToUpdate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContainsManualsToUpdate(boolean containsManualsToUpdate) {
        this.containsManualsToUpdate = containsManualsToUpdate;
    }

    private boolean containsManualsToUpdate; // if the vehicle contains at least one downloaded manual to be updated

    /**
     * Every new vehicle gets a random UUID id, which setId may later replace.
     */
    public Vehicle(){
        this.setId(UUID.randomUUID().toString());
    }

    public Date getLastUpdateCall() {
        return lastUpdateCall;
    }

    public void setLastUpdateCall(Date lastUpdateCall) {
        this.lastUpdateCall = lastUpdateCall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor; manuals and lastUpdateCall are left out.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.getModelCode());
        parcel.writeString(this.getImgBase64());
        parcel.writeString(this.getImgRef());
        parcel.writeString(this.getVpCode());
        parcel.writeString(this.getVirtualVin());
        parcel.writeString(this.getSeriesCode());
        parcel.writeString(this.getSize());
        parcel.writeString(this.getLicensePlate());
        parcel.writeString(this.getGotIt());
        parcel.writeString(this.getId());
        parcel.writeString(this.getVin());
        parcel.writeString(this.getNickname());
        parcel.writeString(this.getProduct());
        parcel.writeString(this.getTypeV());
        // Writes 1 for true and 0 for false, which the constructor turns back into a boolean with
        // a nonzero test.
        parcel.writeByte((byte) (this.getContainsManualsToUpdate() ? 1 : 0));
    }

    /**
     * The constant 1 is what the BookmarksList interface reports for vehicles, and getJSON also
     * sends it as "type".
     */
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String toString() {
        // Includes the full imgBase64 text, so the output can be very long; manuals are printed
        // through the list's own toString.
        return "Vehicle{" +
                "id='" + id + '\'' +
                ", vpCode='" + vpCode + '\'' +
                ", modelCode='" + modelCode + '\'' +
                ", seriesCode='" + seriesCode + '\'' +
                ", virtualVin='" + virtualVin + '\'' +
                ", vin='" + vin + '\'' +
                ", licensePlate='" + licensePlate + '\'' +
                ", nickname='" + nickname + '\'' +
                ", size='" + size + '\'' +
                ", imgRef='" + imgRef + '\'' +
                ", imgBase64='" + imgBase64 + '\'' +
                ", gotIt='" + gotIt + '\'' +
                ", product='" + product + '\'' +
                ", typeV='" + typeV + '\'' +
                ", containsManualsToUpdate=" + containsManualsToUpdate +
                ", manuals=" + manuals +
                '}';
    }

    @Override
    public JSONObject getJSON() {
        JSONArray manuals = new JSONArray();
        try {
            // A manual is kept only when its status string equals the name of the downloaded
            // constant; for example, a manual with any other status is left out even if it could
            // produce JSON.
            for (int i = 0; i < this.getManuals().size(); i++) {
                // only manuals in the downloaded status are included
                if (this.getManuals().get(i).getStatus().equals(Manual.ManualStatus.downloaded.toString())){
                    // Also skips manuals whose getJSON returned null after a failure, so one bad
                    // manual does not drop the vehicle.
                    if (this.getManuals().get(i) != null && this.getManuals().get(i).getJSON() != null) {
                        manuals.put(this.getManuals().get(i).getJSON());
                    }
                }
            }
            // "type" is always 1 from getType, and both virtualVin and vin are sent. A
            // JSONException here leads to a null result, which User.getJSON skips.
            return new JSONObject()
                    .put("type", this.getType())
                    .put("product", this.getProduct())
                    .put("series", this.getSeriesCode())
                    .put("model", this.getModelCode())
                    .put("virtualVin", this.getVirtualVin()).put("vin", this.getVin())
                    .put("licensePlate", this.getLicensePlate())
                    .put("nickname", this.getNickname())
                    .put("manuals", manuals);
        } catch (JSONException e) {
            // Reports the error to App Center with a tag, then falls through to return null.
            Crashes.trackError(e, new HashMap<String, String>() {
                {
                    put("error", "Vehicle getJson");
                }
            }, null);
        }
        return null;
    }
}
