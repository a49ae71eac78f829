/*
 * The app user stored by Realm: ids, notification preference, language, country, OS string and
 * downloaded vehicles. It builds its own JSON for analytics. getJSON walks the downloaded vehicle
 * list and embeds each vehicle's JSON. The notification value it reports combines the stored
 * preference with the system notification setting, read through the context from Handbooks.
 */
package com.draratia.iveco.easyguide.Model;

import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.draratia.iveco.easyguide.Service.Handbooks;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject implements JsonForAnalytics {

    public void setId(String id) {
        this.id = id;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * True only when both the stored preference and the system notification setting are on. A user
     * who opted in but whose notifications are blocked by the system reads false, and getJSON
     * reports that combined value.
     */
    public boolean isAppNotificationsEnabled() {
        return appNotificationsEnabled
                && NotificationManagerCompat.from(Handbooks.getContext()).areNotificationsEnabled();
    }

    public void setAppNotificationsEnabled(boolean appNotificationsEnabled) {
        this.appNotificationsEnabled = appNotificationsEnabled;
    }

    public String getPreferredLanguageApp() {
        return preferredLanguageApp;
    }

    public void setPreferredLanguageApp(String preferredLanguageApp) {
        this.preferredLanguageApp = preferredLanguageApp;
    }
    public  void setDownloadedVehicles(RealmList<Vehicle> downloadedVehicles){
        this.downloadedVehicles = downloadedVehicles;
    }

    public RealmList<Vehicle> getDownloadedVehicles() {
        return downloadedVehicles;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getVehicleToFocusVin() {
        return vehicleToFocusVin;
    }

    public void setVehicleToFocusVin(String vehicleToFocusVin) {
        this.vehicleToFocusVin = vehicleToFocusVin;
    }

    private String id;
    private String deviceId;
    private boolean appNotificationsEnabled;
    private String preferredLanguageApp;
    private RealmList<Vehicle> downloadedVehicles;
    private String countryId;
    private String deviceOS;
    private String vehicleToFocusVin;

    public String getId(){
        return this.id;
    }

    /**
     * The OS string is fixed at construction from the running Android release, for example
     * "Android 13", and no setter exists for it.
     */
    public User() {
        this.deviceOS = "Android " + Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public JSONObject getJSON() {
        JSONArray vehicles = new JSONArray();
        try {
            // The vehicle list must be non-null here, because only JSONException is caught below.
            for (int i = 0; i < this.getDownloadedVehicles().size(); i++) {
                // Null vehicles, and vehicles whose own getJSON returned null after a failure, are
                // skipped so that one bad vehicle does not drop the whole user.
                if (this.getDownloadedVehicles().get(i) != null && this.getDownloadedVehicles().get(i).getJSON() != null) {
                    vehicles.put(this.getDownloadedVehicles().get(i).getJSON());
                }
            }
            // vehicleToFocusVin is not part of the payload, and the id goes out under the key
            // "_id".
            return new JSONObject()
                    .put("_id", this.getId())
                    .put("deviceId", this.getDeviceId())
                    .put("appNotificationsEnabled", this.isAppNotificationsEnabled())
                    .put("preferredLanguageApp", this.getPreferredLanguageApp())
                    .put("countryId", this.getCountryId())
                    .put("deviceOS", this.getDeviceOS())
                    .put("vehicles", vehicles);
        } catch (JSONException e) {
            // The failure is reported to App Center with a tag, then control falls through to
            // return null, so callers must handle a null result.
            Crashes.trackError(e, new HashMap<String, String>() {
                {
                    put("error", "User getJson");
                }
            }, null);
        }
        return null;
    }
}
