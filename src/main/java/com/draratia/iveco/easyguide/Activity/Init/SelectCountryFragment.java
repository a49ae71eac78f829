/*
 * Hosts the country step, either during first setup or when the screen is opened from elsewhere,
 * as the launching intent's "fromInit" extra says. During setup it first stores the SIM country on
 * the user and sends the user to the backend. Otherwise it reads the stored country. It then
 * scrolls the list to that country and hands the list to SelectCountryAdapter, which saves later
 * taps itself. The confirm button is shown only during setup. It moves on to
 * SelectLanguageActivity once the user has a non-empty country id, after setting the
 * "countryChosen" preference.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Model.Country;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.JSONUtils;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.microsoft.appcenter.crashes.Crashes;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCountryFragment extends Fragment {

    /**
     * Stays false unless the launching intent carries extras with a true "fromInit" flag.
     */
    private Boolean fromInit = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_select_country, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getActivity().getIntent().getExtras() != null) {
            fromInit = getActivity().getIntent().getExtras().getBoolean("fromInit");
        }

        ArrayList<Country> countryList = getCountryList();

        RecyclerView countryListRecyclerView = view.findViewById(R.id.country_selection_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getCorrectContext());

        String countryIso = "";

        // During setup the SIM country replaces any country the user already had, so the list
        // opens with the device's country marked.
        if(fromInit) {
            String simSavedCountryIso = ((TelephonyManager) getCorrectContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

            countryIso = simSavedCountryIso.toUpperCase();

            Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
            UserDataManager userDataManager = new UserDataManager(realm);
            User user = userDataManager.getUser();
            realm.beginTransaction();
            user.setCountryId(countryIso);
            realm.commitTransaction();
            userDataManager.save(user);

            SendAnalyticsData.sendUserObjectToBackend(getCorrectContext(),user);

            realm.close();
        }else{
            Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
            UserDataManager userDataManager = new UserDataManager(realm);
            countryIso = userDataManager.getUser().getCountryId();
            realm.close();
        }

        // Stays 0 when no code matches; without a break, the last matching index wins.
        int position = 0;

        for(int i=0;i<countryList.size();i++){
            if(countryList.get(i).getCode().equals(countryIso)){
                position = i;
            }
        }

        // Puts the chosen row 650 pixels below the top of the list rather than flush against it.
        layoutManager.scrollToPositionWithOffset(position, 650);

        countryListRecyclerView.addItemDecoration(new DividerItemDecoration(countryListRecyclerView.getContext(), layoutManager.getOrientation()));
        countryListRecyclerView.setLayoutManager(layoutManager);

        SelectCountryAdapter adapter = new SelectCountryAdapter(getCorrectContext(), countryList);
        countryListRecyclerView.setAdapter(adapter);

        Button confirmButton = view.findViewById(R.id.country_confirm);

        confirmButton.setText(R.string.continue_label);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
                UserDataManager userDataManager = new UserDataManager(realm);

                // Reads the country back from Realm instead of the adapter, because the adapter
                // writes each tap there directly; with no country nothing happens and the screen
                // stays.
                if(userDataManager.getUser().getCountryId() == null || userDataManager.getUser().getCountryId().isEmpty()){
                    //Nessuna nazione scelta
                }else{
                    updateSharedPreferences();
                    goToNextActivity();
                }
                realm.close();
            }
        });

        ConstraintLayout confirmLayout = view.findViewById(R.id.country_confirm_layout);

        // Outside setup a tap on a row already saves the choice, so the confirm area is hidden.
        if(!fromInit) {
            confirmLayout.setVisibility(View.GONE);
        }
    }

    /**
     * android.app.Fragment gained getContext only in API 23, so older devices use the host
     * activity instead.
     */
    private Context getCorrectContext(){
        if(Utils.getSDKVersion() < Build.VERSION_CODES.M){
            return getActivity();
        }else{
            return getContext();
        }
    }

    private void goToNextActivity(){
        Intent intentToNext = new Intent(getCorrectContext(), SelectLanguageActivity.class);
        intentToNext.putExtra("fromInit",true);
        getCorrectContext().startActivity(intentToNext);
    }

    private void updateSharedPreferences(){
        SharedPreferences sharedPreferences =PreferenceManager.getDefaultSharedPreferences(getCorrectContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes the flag synchronously, before the next activity starts.
        editor.putBoolean("countryChosen", true).commit();
    }

    /**
     * Parses country.json as an array of objects, each with a "name" and a "code". Any failure is
     * reported to App Center and ends parsing, so the list keeps only the entries read before the
     * failure and may be empty.
     */
    private ArrayList<Country> getCountryList(){
        ArrayList<Country> countryList = new ArrayList<Country>();
        try {

            JSONArray countryArray = new JSONArray(JSONUtils.loadJSONFromAsset(getCorrectContext(), "country.json"));

            // Add items read from JSON to the list
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject countryObject = countryArray.getJSONObject(i);
                Country country = new Country();
                country.setName(countryObject.getString("name"));
                country.setCode(countryObject.getString("code"));
                countryList.add(country);
            }
        } catch (Exception error) {
            Crashes.trackError(error, new HashMap<String, String>()
            {
                {
                    put("error", "[SELECT-COUNTRY] - Error parsing data");
                }
            }, null);
        }
        return countryList;
    }
}
