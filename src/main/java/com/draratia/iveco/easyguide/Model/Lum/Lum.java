package com.draratia.iveco.easyguide.Model.Lum;

import java.util.ArrayList;

/**
 * A manual's content in memory: its document id and its chapters, in reading order.
 */
public class Lum {
    private final String docId;
    private final ArrayList<LumChapter> chapters = new ArrayList<>();

    public Lum(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }

    public void addChapter(LumChapter chapter) {
        chapters.add(chapter);
    }

    public LumChapter getChapter(int index) {
        return chapters.get(index);
    }

    public int getChaptersCount() {
        return chapters.size();
    }
}
