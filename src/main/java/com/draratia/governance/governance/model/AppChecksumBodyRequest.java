/*
 * Jackson-mapped request body carrying an app's bundle id, platform, version and checksum, written
 * in that key order.
 */
package com.draratia.governance.governance.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * NON_NULL drops any field left unset, so a request built without a checksum carries only the
 * other three keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "bundleId",
    "platform",
    "version",
    "checksum"
})
public class AppChecksumBodyRequest {

    // Each key is named on the field and on both of its accessors, so renaming a key means
    // changing it in all three places.
    @JsonProperty("bundleId")
    public String bundleId;
    @JsonProperty("platform")
    public String platform;
    @JsonProperty("version")
    public String version;
    @JsonProperty("checksum")
    public String checksum;

    @JsonProperty("bundleId")
    public String getBundleId() {
        return bundleId;
    }

    @JsonProperty("checksum")
    public String getChecksum() {
        return checksum;
    }

    @JsonProperty("platform")
    public String getPlatform() {
        return platform;
    }

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("bundleId")
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    @JsonProperty("checksum")
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @JsonProperty("platform")
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.version = version;
    }
}
