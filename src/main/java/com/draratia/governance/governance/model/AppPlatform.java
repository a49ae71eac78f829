/*
 * Plain data holder for an app on one platform: bundle id, enabled flag, id, store link and
 * Platform value.
 */
package com.draratia.governance.governance.model;

public class AppPlatform {

    public String bundleId;
    public Boolean enabled;
    /**
     * All fields are boxed or reference types, so each starts as null. Unboxing getEnabled() or
     * getId() with no value set throws a NullPointerException.
     */
    public Long id;
    public String linkStore;
    public Platform platform;

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLinkStore() {
        return linkStore;
    }

    public void setLinkStore(String linkStore) {
        this.linkStore = linkStore;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

}
