/*
 * Lets the user add a vehicle either by typing a 17-character VIN into a search bar or by browsing
 * a tabbed list backed by the dynamic-levels Realm. Submitting the search checks the length,
 * clears the selected vehicle, and passes the uppercased VIN and the shared progress dialog to
 * GetLUMs. The tab pager is attached directly when the "dontReloadVehicles" extra is set, and the
 * tab saved in SelectedTabHelper is then restored. Otherwise the Realm, adapter and view go to
 * GetVehiclesFromLevelsApi to load the vehicles. onDestroy cancels the progress dialog if it is
 * still showing.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Levels.GetVehiclesFromLevelsApi;
import com.draratia.iveco.easyguide.Service.Manuals.GetLUMs;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.SelectedTabHelper.SelectedTabHelper;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

public class AddVehicleFragment extends Fragment {

    /**
     * Static, so each instance's onViewCreated replaces the Realm that every instance sees.
     */
    private static Realm mRealm;
    /**
     * Static like mRealm; the latest instance's adapter is the one both loading paths use.
     */
    private static DynamicVehiclesFragmentPagerAdapter adapter;
    private Context context;
    //region Loading progress dialog
    private ProgressDialog progress;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_add_vehicle, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Context **/
        context = getActivity();

        /** Open or create Realm instance **/
        mRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);

        /** Initialize progress dialog **/
        progress = new ProgressDialog(context);

        /** Set Custom Font on SearchView Text **/
        SearchView searchView = view.findViewById(R.id.search_bar);
        // search_src_text is the text field inside the SearchView; createFromAsset throws if the
        // font asset cannot be found.
        TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
        Typeface myCustomFont = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/sansserif.ttf");
        textView.setTypeface(myCustomFont);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // The length must be exactly 17. The filters below cap input at 17, so a
                // 16-character entry shows the alert while a 17-character one starts the request.
                if (query.length() != 17)
                    wrongFormVinAlert();
                else {
                    // Clears any previously selected vehicle before the VIN lookup starts.
                    SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(null);
                    /** Request to get LUMs **/
                    GetLUMs.request(context, query.toUpperCase(), null, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, true, progress);
                }
                // Returning false lets the SearchView also perform its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        TextView searchTextElement = searchView.findViewById(R.id.search_src_text);
        // LengthFilter drops characters beyond 17, and AllCaps uppercases letters as they are
        // entered.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        searchTextElement.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17), new InputFilter.AllCaps()});
        searchTextElement.setTextColor(getResources().getColor(R.color.darkGrey));
        searchTextElement.setHintTextColor(getResources().getColor(R.color.darkGrey));

        /** Check bundles flags **/
        boolean dontReloadVehicles = getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras().getBoolean("dontReloadVehicles") : false;
        // A missing extras bundle counts as false, so by default the vehicles are reloaded through
        // loadVehicles. The adapter is built on both paths, but only the dontReloadVehicles path
        // attaches it to the pager here.
        adapter = new DynamicVehiclesFragmentPagerAdapter(getActivity(), getChildFragmentManager());
        if (dontReloadVehicles) {
            ViewPager viewPager = view.findViewById(R.id.viewpager);
            viewPager.setAdapter(adapter);
            TabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);

            // -1 means no saved tab; resetting it to -1 after use makes the restore happen only
            // once.
            int tabIndex = SelectedTabHelper.selectedTabHelper.getTabIndex();
            if (tabIndex != -1) {
                viewPager.setCurrentItem(tabIndex);
                SelectedTabHelper.selectedTabHelper.setTabIndex(-1);
            }

        } else loadVehicles(view);
    }

    /**
     * Both button handlers are empty; clicking a button closes the dialog without further action.
     */
    private void wrongFormVinAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(R.string.wrong_vin_form)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                .show();
    }

    /**
     * Uses mRealm and adapter, so it may run only after onViewCreated has assigned them.
     */
    private void loadVehicles(View view) {
        /** Request to get vehicles levels **/
        GetVehiclesFromLevelsApi.request(context, mRealm, adapter, view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the dialog only if it is showing, so a request still running when the fragment
        // is destroyed does not leave the dialog attached to a window that is going away.
        if (progress != null && progress.isShowing())
            progress.cancel();
        mRealm.close();
    }
}
