package com.draratia.iveco.easyguide.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratia.iveco.easyguide.Activity.Bookmark.BookmarksList;
import com.microsoft.appcenter.crashes.Crashes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

/**
 * Realm bookmark of a manual's paragraph: its table-of-contents indexes [chapter, paragraph] and
 * the two titles shown in the bookmarks list, where it is kind 3 among BookmarksList entries.
 */
public class Bookmark extends RealmObject implements Parcelable, BookmarksList, JsonForAnalytics {

    private RealmList<Integer> indexes;
    private String chapterName;
    private String paragraphName;
    /**
     * Filled by Realm with the manual whose "bookmarks" list holds this bookmark; null on an
     * unmanaged instance.
     */
    @LinkingObjects("bookmarks")
    private final RealmResults<Manual> manuals = null;

    public Bookmark() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Bookmark(Parcel in) {
        indexes = new RealmList<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            indexes.add(in.readInt());
        }
        chapterName = in.readString();
        paragraphName = in.readString();
    }

    public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(indexes == null ? 0 : indexes.size());
        if (indexes != null) {
            for (Integer index : indexes) {
                dest.writeInt(index);
            }
        }
        dest.writeString(chapterName);
        dest.writeString(paragraphName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RealmList<Integer> getIndexes() {
        return indexes;
    }

    public void setIndexes(RealmList<Integer> indexes) {
        this.indexes = indexes;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getParagraphName() {
        return paragraphName;
    }

    public void setParagraphName(String paragraphName) {
        this.paragraphName = paragraphName;
    }

    /**
     * Returns the manual holding this bookmark; throws on an unmanaged instance.
     */
    public Manual getManual() {
        return manuals.get(0);
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     * Builds the analytics payload; on a JSONException the error is reported to Crashes and null
     * is returned.
     */
    @Override
    public JSONObject getJSON() {
        try {
            return new JSONObject()
                    .put("chapterName", getChapterName())
                    .put("paragraphName", getParagraphName())
                    .put("indexes", new JSONArray(getIndexes()));
        } catch (JSONException e) {
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "Bookmark getJSON");
            }}, null);
        }
        return null;
    }
}
