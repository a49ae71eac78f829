package com.draratia.iveco.easyguide.Model;

/**
 * A training video of assets/videoJSON.json: its title and its YouTube video id.
 */
public class Video {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
