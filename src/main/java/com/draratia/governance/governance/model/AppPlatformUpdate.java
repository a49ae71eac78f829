package com.draratia.governance.governance.model;

import java.util.List;

/**
 * Update published for an app platform, with its level, publication date (raw string, parsed
 * elsewhere) and labels per language.
 */
public class AppPlatformUpdate {

    public LevelType levelType;
    public String publicationDate;
    public List<Label> labels;
    public AppPlatform appPlatform;

    public LevelType getLevelType() {
        return levelType;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public AppPlatform getAppPlatform() {
        return appPlatform;
    }
}
