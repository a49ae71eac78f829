package com.draratia.iveco.easyguide.Model.Lum;

/**
 * A paragraph of a manual: its title and its page as a whole HTML document. In the A-Z view the
 * chapter and paragraph indexes point back to its place in the table of contents, and refId is
 * shared by the two copies of the same paragraph.
 */
public class LumParagraph {
    private final String iuid;
    private final String title;
    private final String html;
    private final int chapterIndex;
    private final int paragraphIndex;
    private final String refId;

    public LumParagraph(String iuid, String title, String html, int chapterIndex, int paragraphIndex, String refId) {
        this.iuid = iuid;
        this.title = title;
        this.html = html;
        this.chapterIndex = chapterIndex;
        this.paragraphIndex = paragraphIndex;
        this.refId = refId;
    }

    public String getIuid() {
        return iuid;
    }

    public String getTitle() {
        return title;
    }

    public String getHTML() {
        return html;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public String getRefId() {
        return refId;
    }
}
