/*
 * Turns a push payload into vehicle entries and builds the intent that opens MainActivity.
 * parseNotificationPayload reads each element of the payload's vehicles array into a
 * NotificationModel. notificationBuilder then looks those entries up among the stored user's
 * downloaded vehicles in the USER Realm. A single entry selects the matching vehicle through
 * SelectedVehicleSingleton and marks the intent fromPush. Several entries flag every matching
 * stored vehicle as having manuals to update and mark the intent thereAreUpdates.
 */
package com.draratia.iveco.easyguide.Service.Utility;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Model.NotificationModel;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingServiceBusinessLogic {

    private static final String TAG = "MyFirebaseMsgServiceBL";

    /**
     * A valid payload with an empty vehicles array yields an empty list, which the messaging
     * service treats as nothing to show.
     */
    public static ArrayList<NotificationModel> parseNotificationPayload(String payloadString){

        ArrayList<NotificationModel> array = new ArrayList<>();

        try {

            // A bad payload throws a JSONException and gets the placeholder entry below.
            JSONObject payload = new JSONObject(payloadString);

            // A missing vehicles key, or an element that is not an object, also throws
            // JSONException. Entries already read stay in the list, and the placeholder is added
            // after them.
            JSONArray listOfNotifications = payload.getJSONArray("vehicles");

            for (int index = 0; index < listOfNotifications.length(); index++) {
                NotificationModel notificationModel = new NotificationModel();
                // Missing vin or virtualVin fields become empty strings through JSONUtils, never
                // null.
                notificationModel.setVin(JSONUtils.getJSONString(listOfNotifications.getJSONObject(index),"vin"));
                notificationModel.setVirtualVin(JSONUtils.getJSONString(listOfNotifications.getJSONObject(index),"virtualVin"));
                array.add(notificationModel);
            }

            Log.d(TAG, "[NOTIFICATION] reveived: " + array.toString());

        } catch (JSONException e) {
            Log.e(TAG,e.getMessage());

            // The placeholder alone gives a one-entry list, so it takes the single-vehicle path
            // and selects a vehicle only if a stored VIN equals it exactly.
            NotificationModel notificationModel = new NotificationModel();
            notificationModel.setVin("VIN");
            notificationModel.setVirtualVin("VIRTUALVIN");
            array.add(notificationModel);

        }

        return array;

    }

    /**
     * Precondition: list is non-empty, because both branches read list.get(0). One entry takes the
     * selection path; two or more take the update-flagging path.
     */
    public static Intent notificationBuilder(Context context, String messageBody, ArrayList<NotificationModel> list) {

        Intent intent = null;

        if (list.size() == 1) {

            // Starts blank; if no stored vehicle matches, this blank Vehicle is still put into the
            // singleton.
            Vehicle selectedVehicle = new Vehicle();

            // The Realm opened here is closed on each of the three branches below, before the
            // intent is built.
            Realm realmUser = RealmSettings.open(RealmSettings.RealmType.USER, context);

            UserDataManager userDataManager = new UserDataManager(realmUser);

            User user = userDataManager.getUser();

            if (user != null) {

                RealmList<Vehicle> vehicleList = user.getDownloadedVehicles();

                if (vehicleList.size() > 0) {

                    for (int i = 0; i < vehicleList.size(); i++) {

                        // A stored vehicle with a VIN is compared by VIN, one without a VIN by
                        // virtual VIN; the first match wins and the loop stops.
                        if (vehicleList.get(i).getVin() != null) {

                            if (vehicleList.get(i).getVin().equals(list.get(0).getVin())) {

                                Vehicle matchedVehicle = vehicleList.get(i);

                                Log.d(TAG, "vehicleSelected.getVin() " + matchedVehicle.getVin());
                                Log.d(TAG, "vehicleSelected.getVirtualVin() " + matchedVehicle.getVirtualVin());
                                Log.d(TAG, "vehicleSelected.getId() " + matchedVehicle.getId());

                                // Copying the three fields into the unmanaged object keeps them
                                // readable after realmUser is closed, which would invalidate the
                                // managed object.
                                selectedVehicle.setVin(matchedVehicle.getVin());
                                selectedVehicle.setVirtualVin(matchedVehicle.getVirtualVin());
                                selectedVehicle.setId(matchedVehicle.getId());

                                break;
                            }

                        } else {

                            if (vehicleList.get(i).getVirtualVin().equals(list.get(0).getVirtualVin())) {

                                Vehicle matchedVehicle = vehicleList.get(i);

                                selectedVehicle.setVin(matchedVehicle.getVin());
                                selectedVehicle.setId(matchedVehicle.getId());
                                selectedVehicle.setVirtualVin(matchedVehicle.getVirtualVin());

                                break;
                            }
                        }
                    }

                    realmUser.close();

                } else {

                    realmUser.close();
                }

            } else {

                realmUser.close();
            }

            intent = new Intent(context, MainActivity.class);

            intent.putExtra("fromPush", true);
            
            // Set even when nothing matched, replacing any earlier selection.
            SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(selectedVehicle);

        } else {

            intent = new Intent(context, MainActivity.class);

            Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, context);

            UserDataManager userDataManager = new UserDataManager(realm);

            // With no user stored there are no vehicles to mark.
            User user = userDataManager.getUser();

            RealmList<Vehicle> userDownloadedVehicles = user != null ? user.getDownloadedVehicles() : new RealmList<Vehicle>();

            // The branch is chosen from the first entry only. A non-empty VIN there means every
            // entry is compared by VIN; otherwise every entry is compared by virtual VIN.
            if (list.get(0).getVin() != null && list.get(0).getVin().length() > 0) {


                // Match the notified vehicles by VIN
                for (int i = 0; i < userDownloadedVehicles.size(); i++) {

                    for (int k = 0; k < list.size(); k++) {

                        // The stored vehicle is queried by id in this Realm on each inner pass,
                        // once for every pair of downloaded vehicle and entry.
                        Vehicle storedVehicle = realm.where(Vehicle.class).equalTo("id", userDownloadedVehicles.get(i).getId()).findFirst();

                        NotificationModel notificationVehicle = list.get(k);

                        // Blank values never match, so the empty strings from missing payload
                        // fields cannot flag a vehicle.
                        if (StringUtils.isNotBlank(notificationVehicle.getVin()) && StringUtils.isNotBlank(storedVehicle.getVin()) && storedVehicle.getVin().equals(notificationVehicle.getVin())) {

                            // Each match writes in its own transaction; a vehicle matched by two
                            // entries is simply set to true twice.
                            realm.beginTransaction();
                            storedVehicle.setContainsManualsToUpdate(true);
                            realm.commitTransaction();
                        }
                    }

                }

            } else {
                // Match the notified vehicles by virtual VIN

                for (int i = 0; i < userDownloadedVehicles.size(); i++) {

                    for (int k = 0; k < list.size(); k++) {

                        Vehicle storedVehicle = realm.where(Vehicle.class).equalTo("id", userDownloadedVehicles.get(i).getId()).findFirst();

                        NotificationModel notificationVehicle = list.get(k);

                        // Both virtual VINs must be set, as the VINs in the branch above.
                        if (StringUtils.isNotBlank(notificationVehicle.getVirtualVin()) && StringUtils.isNotBlank(storedVehicle.getVirtualVin()) && storedVehicle.getVirtualVin().equals(notificationVehicle.getVirtualVin())) {

                            realm.beginTransaction();
                            storedVehicle.setContainsManualsToUpdate(true);
                            realm.commitTransaction();
                        }
                    }

                }
            }

            // Closed after all writes; the intent extra below does not need the Realm.
            realm.close();

            // Set even when no stored vehicle matched any entry.
            intent.putExtra("thereAreUpdates", true);
        }

        // If MainActivity is already in the task, the activities above it are finished and that
        // instance receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }


}
