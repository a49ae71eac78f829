/*
 * Localized dialog text for one language: a title, a message and the labels for the ok and skip
 * buttons, plus a flag marking the default entry.
 */
package com.draratia.governance.governance.model;

import com.google.gson.annotations.SerializedName;

public class Label {

    /**
     * Gson reads and writes this field under the JSON key "default", which can't be used as a Java
     * field name because it is a keyword.
     */
    @SerializedName("default")
    public Boolean asDefault;
    public String language;
    public String message;
    public String okLabel;
    public String skipLabel;
    public String title;

    /**
     * Leaves every field null. Gson can use this constructor when it builds instances.
     */
    public Label() {
    }

    public Label(String language, String title, String message, String okLabel, String skipLabel, Boolean asDefault) {
        this.language = language;
        this.title = title;
        this.message = message;
        this.okLabel = okLabel;
        this.skipLabel = skipLabel;
        this.asDefault = asDefault;
    }

    /**
     * Returns a new Label with the same six values. The Strings and the Boolean are shared, but
     * both types are immutable, so reassigning the copy's fields never changes the original.
     */
    public Label cloneLabel() {
        return new Label(getLanguage(), getTitle(), getMessage(), getOkLabel(), getSkipLabel(), getAsDefault());
    }

    public Boolean getAsDefault() {
        return asDefault;
    }

    public void setAsDefault(Boolean asDefault) {
        this.asDefault = asDefault;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOkLabel() {
        return okLabel;
    }

    public void setOkLabel(String okLabel) {
        this.okLabel = okLabel;
    }

    public String getSkipLabel() {
        return skipLabel;
    }

    public void setSkipLabel(String skipLabel) {
        this.skipLabel = skipLabel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
