/*
 * Asks the user whether app notifications are allowed, then carries the choice through in a fixed
 * order. Either button calls onChoice. It first stores the flag on the Realm user, if one is
 * stored, and sends that user to the backend. It then records in shared preferences that a
 * choice was made, and finally leaves the screen. The next screen is MainActivity when the stored
 * user already has downloaded vehicles, and AddVehicleActivity otherwise, started in a cleared
 * task.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.Realm;

public class AllowNotificationFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_allow_notification, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button allowNotificationButton = view.findViewById(R.id.allow_notification_button);
        Button notAllowNotificationButton = view.findViewById(R.id.not_allow_notification_button);
        allowNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoice(true);
            }
        });
        notAllowNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoice(false);
            }
        });
    }

    /**
     * android.app.Fragment only gained getContext() in API 23 (M), so older devices fall back to
     * the host activity.
     */
    private Context getCorrectContext() {
        return (Utils.getSDKVersion() < Build.VERSION_CODES.M) ? getActivity() : getContext();
    }

    /**
     * Leaving the screen comes last, after both the Realm write and the preference flag, because
     * the new task replaces this one.
     */
    private void onChoice(boolean isAllowed) {
        sendChoiceToBE(isAllowed);
        updatePreferences();
        goToNextActivity();
    }

    /**
     * The flag is changed inside a Realm write transaction, as Realm requires for managed objects.
     * The realm is closed before the backend call, which receives the same User object.
     */
    private void sendChoiceToBE(boolean isAllowed) {
        /* 1 - Creo oggetto realm andando a prendere le informazioni dell'utente, se ci sono */
        Realm thisRealm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
        UserDataManager thisUserDataManager = new UserDataManager(thisRealm);
        User selectedUser = thisUserDataManager.getUser();
        // With no stored user there is nothing to change or send.
        if (selectedUser == null) {
            thisRealm.close();
            return;
        }

        /* 2 - Inizio transazione con realm */
        thisRealm.beginTransaction();
        selectedUser.setAppNotificationsEnabled(isAllowed);

        /* 3 - Termino la transazione con Realm */
        thisRealm.commitTransaction();

        /* 4 - Chiudo realm */
        thisRealm.close();

        SendAnalyticsData.sendUserObjectToBackend(getCorrectContext(), selectedUser);

    }

    private void updatePreferences() {
        // commit() writes synchronously, so the flag is stored before the task is cleared and
        // restarted.
        PreferenceManager.getDefaultSharedPreferences(getCorrectContext()).edit().putBoolean("areNotificationPreferencesChosen", true).commit();
    }

    private void goToNextActivity() {

        /* Initialize intent that will lead to AddVehicleActivity */
        Intent intent = new Intent(getActivity(), AddVehicleActivity.class);

        /* Check if Vehicles are set */
        Realm thisRealm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
        UserDataManager thisUserDataManager = new UserDataManager(thisRealm);
        User selectedUser = thisUserDataManager.getUser();
        // At least one downloaded vehicle switches the target to MainActivity; a missing user or
        // an empty list keeps AddVehicleActivity.
        if (selectedUser != null && selectedUser.getDownloadedVehicles().size() > 0) {
            intent = new Intent(getCorrectContext(), MainActivity.class);
        }
        thisRealm.close();

        /* Clear the task - this is needed in order to avoid going back to this activity with back button */
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.getCorrectContext().startActivity(intent);

    }


}
