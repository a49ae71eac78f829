/*
 * Jackson-mapped settings for an app platform update: an id, the update itself as an untyped
 * object, five Boolean switches named for the authenticity, checksum, root/jailbreak, debug and
 * emulator checks, and a checksum string.
 */
package com.draratia.governance.governance.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * NON_NULL skips unset fields when writing, and the property order fixes the key order in the
 * output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "id",
    "appPlatformUpdate",
    "authenticityEnabled",
    "checksumEnabled",
    "rootJailbreakEnabled",
    "debugEnabled",
    "emulatorEnabled",
    "checksum"
})
public class AppPlatformUpdateAuthenticity {

    // id is an Integer here, while AppMaintenance and AppPlatform use Long, so ids above
    // 2147483647 won't fit this field.
    @JsonProperty("id")
    public Integer id;
    // Typed as Object, so Jackson fills it with whatever shape the JSON has, typically a Map for
    // an object or a List for an array. Callers must cast or convert it themselves.
    @JsonProperty("appPlatformUpdate")
    public Object appPlatformUpdate;
    // Each switch is a boxed Boolean, so a missing key leaves it null. A test like if
    // (getDebugEnabled()) unboxes and throws a NullPointerException on null, whereas
    // Boolean.TRUE.equals(getDebugEnabled()) treats null as off.
    @JsonProperty("authenticityEnabled")
    public Boolean authenticityEnabled;
    @JsonProperty("checksumEnabled")
    public Boolean checksumEnabled;
    @JsonProperty("rootJailbreakEnabled")
    public Boolean rootJailbreakEnabled;
    @JsonProperty("debugEnabled")
    public Boolean debugEnabled;
    @JsonProperty("emulatorEnabled")
    public Boolean emulatorEnabled;
    // Stored as a plain string with no format or length check.
    @JsonProperty("checksum")
    public String checksum;

    @JsonProperty("appPlatformUpdate")
    public Object getAppPlatformUpdate() {
        return appPlatformUpdate;
    }

    @JsonProperty("authenticityEnabled")
    public Boolean getAuthenticityEnabled() {
        return authenticityEnabled;
    }

    @JsonProperty("checksum")
    public String getChecksum() {
        return checksum;
    }

    @JsonProperty("checksumEnabled")
    public Boolean getChecksumEnabled() {
        return checksumEnabled;
    }

    @JsonProperty("debugEnabled")
    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    @JsonProperty("emulatorEnabled")
    public Boolean getEmulatorEnabled() {
        return emulatorEnabled;
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("rootJailbreakEnabled")
    public Boolean getRootJailbreakEnabled() {
        return rootJailbreakEnabled;
    }

    @JsonProperty("appPlatformUpdate")
    public void setAppPlatformUpdate(Object appPlatformUpdate) {
        this.appPlatformUpdate = appPlatformUpdate;
    }

    @JsonProperty("authenticityEnabled")
    public void setAuthenticityEnabled(Boolean authenticityEnabled) {
        this.authenticityEnabled = authenticityEnabled;
    }

    @JsonProperty("checksum")
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @JsonProperty("checksumEnabled")
    public void setChecksumEnabled(Boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    @JsonProperty("debugEnabled")
    public void setDebugEnabled(Boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    @JsonProperty("emulatorEnabled")
    public void setEmulatorEnabled(Boolean emulatorEnabled) {
        this.emulatorEnabled = emulatorEnabled;
    }

    @JsonProperty("id")
    public void setId(Integer id) {
        this.id = id;
    }

    @JsonProperty("rootJailbreakEnabled")
    public void setRootJailbreakEnabled(Boolean rootJailbreakEnabled) {
        this.rootJailbreakEnabled = rootJailbreakEnabled;
    }
}
