/*
 * Static JSON helpers that do not throw. The getters return a default (empty string, 0, false)
 * when the object, key or value is missing or cannot be read as the wanted type. The converters
 * return null and report any parse error to App Center. The asset loader reads a file into a UTF-8
 * string, or returns null on an I/O error.
 */
package com.draratia.iveco.easyguide.Service.Utility;

import android.content.Context;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static String getJSONString(JSONObject jsonObject, String element) {
        String result = "";
        // A null object, a null key or an empty key skips the lookup and keeps the default.
        if (jsonObject != null && element != null && !element.equals("")) {
            try {
                // has() avoids the exception for an absent key; any other read failure is
                // swallowed below and leaves the empty string.
                if (jsonObject.has(element)) {
                    result = jsonObject.getString(element);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static Integer getJSONInteger(JSONObject jsonObject, String element) {
        Integer result = 0;
        if (jsonObject != null && element != null && !element.equals("")) {
            try {
                if (jsonObject.has(element)) {
                    // A value that cannot be read as an int throws, and the catch leaves the
                    // result at 0.
                    result = jsonObject.getInt(element);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean getJSONBoolean(JSONObject jsonObject, String element) {
        boolean result = false;
        if (jsonObject != null && element != null && !element.equals("")) {
            try {
                if (jsonObject.has(element)) {
                    // A value that cannot be read as a boolean throws, and the catch leaves the
                    // result false.
                    result = jsonObject.getBoolean(element);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static JSONObject convertToJSONObject(String result) {
        JSONObject obj = null;
        try {
            // Malformed text throws JSONException, which is reported and becomes a null result the
            // caller must check.
            obj = new JSONObject(result);
        } catch (JSONException e) {
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "convertToJSONObject");
            }}, null);
        }
        return obj;
    }

    public static JSONArray convertToJSONArray(String result) {
        JSONArray obj = null;
        try {
            // Same contract as the object converter: text that is not a JSON array gives null
            // after reporting.
            obj = new JSONArray(result);
        } catch (JSONException e) {
            Crashes.trackError(e, new HashMap<String, String>() {{
                put("error", "convertToJSONArray");
            }}, null);
        }
        return obj;
    }

    public static String loadJSONFromAsset(Context context, String path) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(path);

            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            // On an open or read failure the error is reported and null is returned instead of any
            // partial text.
            Crashes.trackError(ex, new HashMap<String, String>() {{
                put("error", "loadJSONFromAsset");
            }}, null);
            return null;
        }
        return json;
    }

}
