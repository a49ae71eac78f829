/*
 * Hosts the language list for first setup or settings, as the "fromInit" extra says. It loads
 * languages.json, sorts it by order weight and hands it to SelectLanguageAdapter. During setup the
 * confirm button stores a fallback preferred language on the user if none is set. It then sets the
 * "languageChosen" preference and opens TutorialActivity with "fromInit". Outside setup the button
 * is hidden and the list fills the screen.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.draratia.iveco.easyguide.Model.Language;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectLanguageFragment extends Fragment {

    private Boolean fromInit = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_language, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays false unless the launching intent carries extras with a true "fromInit" flag.
        if(getActivity().getIntent().getExtras() != null) {
            fromInit = getActivity().getIntent().getExtras().getBoolean("fromInit");
        }

        ArrayList<Language> languageList = getLanguageList();

        RecyclerView languageListRecyclerView = view.findViewById(R.id.language_selection_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getCorrectContext());
        languageListRecyclerView.addItemDecoration(new DividerItemDecoration(languageListRecyclerView.getContext(), layoutManager.getOrientation()));
        languageListRecyclerView.setLayoutManager(layoutManager);

        SelectLanguageAdapter adapter = new SelectLanguageAdapter(getCorrectContext(), languageList, fromInit);
        languageListRecyclerView.setAdapter(adapter);

        ConstraintLayout rootLayout = view.findViewById(R.id.language_selection_layout);

        Button confirmButton = view.findViewById(R.id.language_confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Realm, then the preference flag, then navigation: the user has a language before
                // setup is recorded as past this step.
                updateRealmWithChoice();
                updateSharedPreferences();
                goToNextActivity();
            }
        });

        // Outside setup a tap on a row already applies the choice. The root layout gets new
        // match-parent params with zero margins, replacing those from the XML layout.
        if(!fromInit) {
            confirmButton.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            rootLayout.setLayoutParams(params);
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
        Intent intentToNext = new Intent(getCorrectContext(), TutorialActivity.class);
        intentToNext.putExtra("fromInit",true);
        getCorrectContext().startActivity(intentToNext);
    }

    private void updateSharedPreferences(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getCorrectContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes the flag synchronously, before TutorialActivity starts.
        editor.putBoolean("languageChosen", true).commit();
    }

    private void updateRealmWithChoice(){
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());

        UserDataManager userDataManager = new UserDataManager(realm);
        User user = userDataManager.getUser();

        // An existing choice, such as one saved by an adapter tap, is kept. Only a missing one is
        // filled from "language_key", or else the device locale's language.
        if(user.getPreferredLanguageApp() == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getCorrectContext());
            String prefLanguage = sharedPref.getString("language_key", Locale.getDefault().getLanguage());

            realm.beginTransaction();
            user.setPreferredLanguageApp(prefLanguage);
            realm.commitTransaction();

            userDataManager.save(user);

            SendAnalyticsData.sendUserObjectToBackend(getCorrectContext(),user);
        }

        realm.close();
    }

    /**
     * Parses languages.json, reading "code", "description", "orderWeight", "imgBase64" and
     * "imgBase64Type" for each entry. Any failure is reported to App Center and ends parsing, so
     * only entries read before it are kept, and these are still sorted.
     */
    private ArrayList<Language> getLanguageList(){
        ArrayList<Language> languageList = new ArrayList<Language>();
        try {

            String description, resourceName;
            JSONArray languageArray = new JSONArray(JSONUtils.loadJSONFromAsset(getCorrectContext(), "languages.json"));

            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject languageObject = languageArray.getJSONObject(i);
                Language language = new Language();
                language.setCode(languageObject.getString("code"));
                description = languageObject.getString("description");
                if(description!=null) {
                    // The description is used as a string resource name with spaces turned into
                    // underscores, e.g. "English US" looks up "English_US", so the shown text
                    // follows the app locale.
                    resourceName = description.replace(" ","_");
                    language.setDescription(Utils.getStringResourceByName(getCorrectContext(), resourceName));
                }else{
                    language.setDescription("");
                }
                language.setOrderWeight(languageObject.getInt("orderWeight"));
                language.setImgBase64(languageObject.getString("imgBase64"));
                language.setImgBase64Type(languageObject.getString("imgBase64Type"));
                languageList.add(language);
            }
        } catch (Exception error) {
            Crashes.trackError(error, new HashMap<String, String>()
            {
                {
                    put("error", "[SELECT-LANGUAGES] - Error parsing data");
                }
            }, null);
        }

        sortLanguageList(languageList);

        return languageList;
    }

    /**
     * Sorts in place by ascending orderWeight only on API 24 and above, where
     * Comparator.comparingInt exists. On older devices the list keeps the file's order.
     * Collections.sort is stable, so equal weights also keep file order.
     */
    private void sortLanguageList(ArrayList<Language> languageList) {
        if(Utils.getSDKVersion() >= Build.VERSION_CODES.N) {
            Collections.sort(languageList, Comparator.comparingInt(Language::getOrderWeight));
        }
    }

}
