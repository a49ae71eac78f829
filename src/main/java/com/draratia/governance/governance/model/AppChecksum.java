/*
 * Jackson-mapped result of an app checksum check, holding an error flag, its message and an
 * integrity verdict.
 */
package com.draratia.governance.governance.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * NON_NULL leaves unset fields out when writing, so an unset Boolean is absent from the JSON
 * rather than written as null. The fields are public, so they can be read or set directly as well
 * as through the accessors.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "error",
    "errorMessage",
    "appIntegrity"
})
public class AppChecksum {

    @JsonProperty("error")
    public Boolean error;
    @JsonProperty("errorMessage")
    public String errorMessage;
    @JsonProperty("appIntegrity")
    public Boolean appIntegrity;

    @JsonProperty("appIntegrity")
    public Boolean getAppIntegrity() {
        return appIntegrity;
    }

    @JsonProperty("error")
    public Boolean getError() {
        return error;
    }

    @JsonProperty("errorMessage")
    public String getErrorMessage() {
        return errorMessage;
    }

    @JsonProperty("appIntegrity")
    public void setAppIntegrity(Boolean appIntegrity) {
        this.appIntegrity = appIntegrity;
    }

    @JsonProperty("error")
    public void setError(Boolean error) {
        this.error = error;
    }

    @JsonProperty("errorMessage")
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
