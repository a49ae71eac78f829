/*
 * Plain data holder for a maintenance window: an enabled flag, start and end dates as strings, an
 * id, a level type and a list of labels.
 */
package com.draratia.governance.governance.model;

import java.util.List;

public class AppMaintenance {

    public Boolean enabled;
    /**
     * Dates are kept as raw strings, and nothing here parses them or checks that fromDate comes
     * before toDate.
     */
    public String fromDate;
    public Long id;
    /**
     * The getter and setter pass the same list reference through, so callers share the list with
     * this object.
     */
    public List<Label> labels;
    public LevelType levelType;
    public String toDate;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    public LevelType getLevelType() {
        return levelType;
    }

    public void setLevelType(LevelType levelType) {
        this.levelType = levelType;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

}
