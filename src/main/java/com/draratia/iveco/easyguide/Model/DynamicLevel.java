/*
 * Holds one node of the vehicle-catalogue tree as a Realm object that can also travel between
 * screens in a Parcel. The Parcel constructor and writeToParcel must keep one field order: five
 * strings, then the children list, then the vehicle. A Parcel carries no field names, so any field
 * added to one side has to be added at the same place on the other. The children are written with
 * writeTypedList and read back through this same CREATOR, so a whole subtree travels in one
 * parcel.
 */
package com.draratia.iveco.easyguide.Model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm node of the vehicle catalogue. A category carries catCode; every node has the i18n key of
 * its label (levelCode), its image reference, and what a tap opens: childrenType TILES or ITEM_LIST
 * (its children, under the title childrenCode) or END (the manuals of its vehicle).
 */
public class DynamicLevel extends RealmObject implements Parcelable {
    private String catCode;
    private String levelCode;
    private String imgRef;
    private String childrenType;
    private String childrenCode;
    /**
     * Nested nodes of the same type. The parcel form copies the whole subtree, so parcelling a top
     * category writes every node below it.
     */
    private RealmList<DynamicLevel> children;
    private Vehicle vehicle;

    public DynamicLevel() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, the children recursively.
     */
    protected DynamicLevel(Parcel in) {
        catCode = in.readString();
        levelCode = in.readString();
        imgRef = in.readString();
        childrenType = in.readString();
        childrenCode = in.readString();
        // readTypedList fills a list it is given, so the list is created here before the read.
        children = new RealmList<>();
        // Each child is rebuilt by this class's CREATOR, which mirrors the writeTypedList call in
        // writeToParcel.
        in.readTypedList(children, CREATOR);
        // Vehicle's class loader lets readParcelable find Vehicle's own CREATOR. A null vehicle
        // written by writeParcelable reads back as null.
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }

    public static final Creator<DynamicLevel> CREATOR = new Creator<DynamicLevel>() {
        @Override
        public DynamicLevel createFromParcel(Parcel in) {
            return new DynamicLevel(in);
        }

        @Override
        public DynamicLevel[] newArray(int size) {
            return new DynamicLevel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(catCode);
        dest.writeString(levelCode);
        dest.writeString(imgRef);
        dest.writeString(childrenType);
        dest.writeString(childrenCode);
        // Writes the list's size and then each child's own writeToParcel, which recurses down the
        // tree.
        dest.writeTypedList(children);
        dest.writeParcelable(vehicle, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCatCode() {
        return catCode;
    }

    public void setCatCode(String catCode) {
        this.catCode = catCode;
    }

    public String getLevelCode() {
        return levelCode;
    }

    public void setLevelCode(String levelCode) {
        this.levelCode = levelCode;
    }

    public String getImgRef() {
        return imgRef;
    }

    public void setImgRef(String imgRef) {
        this.imgRef = imgRef;
    }

    public String getChildrenType() {
        return childrenType;
    }

    public void setChildrenType(String childrenType) {
        this.childrenType = childrenType;
    }

    public String getChildrenCode() {
        return childrenCode;
    }

    public void setChildrenCode(String childrenCode) {
        this.childrenCode = childrenCode;
    }

    public RealmList<DynamicLevel> getChildren() {
        return children;
    }

    public void setChildren(RealmList<DynamicLevel> children) {
        this.children = children;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }
}
