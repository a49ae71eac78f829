package com.draratia.iveco.easyguide.Model;

import org.json.JSONObject;

/**
 * An object sent to the backend in the user's analytics payload; getJSON returns null when the
 * object cannot be written.
 */
public interface JsonForAnalytics {
    JSONObject getJSON();
}
