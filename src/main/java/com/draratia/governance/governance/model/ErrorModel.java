/*
 * Plain holder for an error message and its list of detail strings.
 */
package com.draratia.governance.governance.model;

public class ErrorModel {

    /**
     * getDetails returns the array itself, so writes to it show up in this object.
     */
    public String[] details;
    public String message;

    public String[] getDetails() {
        return details;
    }

    public void setDetails(String[] details) {
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
