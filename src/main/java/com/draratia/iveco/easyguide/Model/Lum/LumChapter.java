package com.draratia.iveco.easyguide.Model.Lum;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a manual: its title and its paragraphs, in reading order.
 */
public class LumChapter {
    private final String title;
    private final List<LumParagraph> paragraphs = new ArrayList<>();

    public LumChapter(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void addParagraph(LumParagraph paragraph) {
        paragraphs.add(paragraph);
    }

    public LumParagraph getParagraph(int index) {
        return paragraphs.get(index);
    }

    public int getParagraphsCount() {
        return paragraphs.size();
    }

    /**
     * The chapter's own list, so sorting it reorders the chapter.
     */
    public List<LumParagraph> getParagraphs() {
        return paragraphs;
    }
}
