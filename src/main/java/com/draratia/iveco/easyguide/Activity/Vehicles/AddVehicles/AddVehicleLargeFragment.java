/*
 * Builds the vehicle-adding screen: three category images with titles, plus a search bar that
 * takes a VIN. Submitting a query of exactly 17 characters clears the selected vehicle and hands
 * the VIN to GetLUMs.request; any other length shows an error dialog. When the view is created, it
 * calls GetVehiclesFromLevelsApi.request unless the activity intent carries "dontReloadVehicles"
 * as true. In that case it wires the category buttons from the first stored DynamicLevels record
 * and replays a remembered tab from SelectedTabHelper. Each category click shows a
 * TilePageFragment for that category in R.id.show_vehicles and highlights that category's frame.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles.TilePageFragment;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Levels.GetVehiclesFromLevelsApi;
import com.draratia.iveco.easyguide.Service.Manuals.GetLUMs;
import com.draratia.iveco.easyguide.Service.Realm.DynamicLevelsDataManager;
import com.draratia.iveco.easyguide.Service.Realm.LevelsDataManager;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.SelectedTabHelper.SelectedTabHelper;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;

import io.realm.Realm;

import java.util.Locale;

public class AddVehicleLargeFragment extends Fragment {

    /**
     * Static, so one value is shared by every instance of this fragment; this class only passes it
     * on to GetVehiclesFromLevelsApi.request.
     */
    private static DynamicVehiclesFragmentPagerAdapter adapter;
    private Context context;
    private SharedPreferences sharedPref;
    boolean vehiclesDownloaded;

    /**
     * Created in onViewCreated and handed to GetLUMs.request on each valid VIN submit; onDestroy
     * cancels it if it is still showing.
     */
    private ProgressDialog progress;

    /**
     * Static and reassigned whenever initButtons or onSaveInstanceState opens the dynamic-levels
     * realm, and each of those closes it before returning, so loadVehicles passes on whichever
     * instance was assigned last.
     */
    private static Realm mRealm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_vehicle_large, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity serves as the context for the dialogs, the realm opens and both
        // request calls.
        context = getActivity();

        progress = new ProgressDialog(context);

        final ImageView lightCategory = (ImageView) view.findViewById(R.id.category_light);
        final FrameLayout lightFrame = (FrameLayout) view.findViewById(R.id.frame_light);
        final ImageView mediumCategory = (ImageView) view.findViewById(R.id.category_medium);
        final FrameLayout mediumFrame = (FrameLayout) view.findViewById(R.id.frame_medium);
        final ImageView heavyCategory = (ImageView) view.findViewById(R.id.category_heavy);
        final FrameLayout heavyFrame = (FrameLayout) view.findViewById(R.id.frame_heavy);

        final SearchView searchView = (SearchView) view.findViewById(R.id.search_bar_vin);

        TextView searchTextView = searchView.findViewById(R.id.search_src_text);

        // The asset font is applied to the query text of the search field.
        Typeface myCustomFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sansserif.ttf");
        searchTextView.setTypeface(myCustomFont);

        // Clicking anywhere on the search bar expands it for typing, not only clicking its search
        // icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // a VIN is exactly 17 characters long
                if (query.length() != 17) {
                    wrongFormVinAlert();
                } else {
                    // The current vehicle selection is set to null before the VIN lookup request
                    // starts.
                    SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(null);
                    GetLUMs.request(context, query, null, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, true, progress);
                }

                // Returning false lets the SearchView also run its default submit handling after
                // this listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        final TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // LengthFilter(17) stops typing at 17 characters, so a submit can fail the length check
        // only for shorter input; AllCaps upper-cases each typed letter, so "abc" is entered as
        // "ABC".
        searchText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17), new InputFilter.AllCaps()});
        searchText.setTextColor(getResources().getColor(R.color.darkGrey));
        searchText.setHintTextColor(getResources().getColor(R.color.darkGrey));

        // Stays false when the intent has no extras or the key is absent, because getBoolean
        // returns false for a missing key.
        Boolean dontReloadVehicles = false;

        if (getActivity().getIntent().getExtras() != null) {
            if (getActivity().getIntent().getExtras().getBoolean("dontReloadVehicles")) {
                dontReloadVehicles = true;
            }
        }

        if (!dontReloadVehicles) {
            loadVehicles(view);
        } else {
            // Listeners must be installed before performClick below, or the restored tab click
            // would do nothing.
            initButtons(lightCategory, lightFrame, mediumCategory, mediumFrame, heavyCategory, heavyFrame, view);

            // 0 selects light and 1 selects medium; any other value except -1 selects heavy, so an
            // index of 5 also opens heavy.
            int selectedTab = SelectedTabHelper.selectedTabHelper.getTabIndex();
            if (selectedTab != -1) {
                if (selectedTab == 0) {
                    lightCategory.performClick();
                } else if (selectedTab == 1) {
                    mediumCategory.performClick();
                } else {
                    heavyCategory.performClick();
                }

                // Reset to -1 so the remembered tab is replayed only once.
                SelectedTabHelper.selectedTabHelper.setTabIndex(-1);
            }

        }
    }

    private void loadVehicles(View view) {
        GetVehiclesFromLevelsApi.request(context, mRealm, adapter, view);
    }


    /**
     * Returns early without setting titles or listeners when no DynamicLevels record is stored,
     * closing the realm it opened first.
     */
    private void initButtons(ImageView catLightImg, final FrameLayout catLightFrameBorder,
                             ImageView catMediumImg, final FrameLayout catMediumFrameBorder,
                             ImageView catHeavyImg, final FrameLayout catHeavyFrameBorder, final View view) {

        mRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);

        if (mRealm.where(DynamicLevels.class).findFirst() == null) {
            mRealm.close();
            return;
        }

        // copyFromRealm gives a detached copy, so the click listeners can still read the
        // categories after the realm is closed below.
        final DynamicLevels dynamicLevels = mRealm.copyFromRealm(mRealm.where(DynamicLevels.class).findFirst());

        TextView catLightTitle = (TextView) view.findViewById(R.id.light_placeholder_text_view);
        TextView catMediumTitle = (TextView) view.findViewById(R.id.medium_placeholder_text_view);
        TextView catHeavyTitle = (TextView) view.findViewById(R.id.heavy_placeholder_text_view);


        // The language code is upper-cased to match the stored "language" field, e.g. "it" becomes
        // "IT".
        String lang = Locale.getDefault().getLanguage();

        // category titles: translated value for the current language, falling back to the category code
        String catLightTitleText = mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst() != null ? ((mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst()).getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat1().getCatCode()).findFirst() != null ? mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst().getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat1().getCatCode()).findFirst().geti18nValue() : dynamicLevels.getCat1().getCatCode()) : dynamicLevels.getCat1().getCatCode();
        String catMediumTitleText = mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst() != null ? ((mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst()).getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat2().getCatCode()).findFirst() != null ? mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst().getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat2().getCatCode()).findFirst().geti18nValue() : dynamicLevels.getCat2().getCatCode()) : dynamicLevels.getCat2().getCatCode();
        String catHeavyTitleText = mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst() != null ? ((mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst()).getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat3().getCatCode()).findFirst() != null ? mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst().getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat3().getCatCode()).findFirst().geti18nValue() : dynamicLevels.getCat3().getCatCode()) : dynamicLevels.getCat3().getCatCode();

        catLightTitle.setText(catLightTitleText);
        catMediumTitle.setText(catMediumTitleText);
        catHeavyTitle.setText(catHeavyTitleText);

        // Closed only after the titles are set.
        mRealm.close();


        // replace swaps out whatever page is in show_vehicles, so at most one category page is
        // shown there at a time.
        catLightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TilePageFragment();

                Bundle bundle = new Bundle();
                bundle.putParcelable("level", dynamicLevels.getCat1());
                // Positions 0, 1 and 2 match the page positions used by
                // DynamicVehiclesFragmentPagerAdapter for the same categories.
                bundle.putInt("position", 0);
                fragment.setArguments(bundle);

                // The child fragment manager is used because the show_vehicles container sits
                // inside this fragment's own view.
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.show_vehicles, fragment);
                fragmentTransaction.commit();

                // Only the clicked category's frame gets the selected border, and the other two
                // are reset to the plain one.
                catLightFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner_selected);
                catMediumFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner);
                catHeavyFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner);
            }
        });

        // Same as the light listener, but shows the second category at position 1 and highlights
        // the medium frame.
        catMediumImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TilePageFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("level", dynamicLevels.getCat2());
                bundle.putInt("position", 1);
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.show_vehicles, fragment);
                fragmentTransaction.commit();

                catLightFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner);
                catMediumFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner_selected);
                catHeavyFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner);
            }
        });

        // Same as the light listener, but shows the third category at position 2 and highlights
        // the heavy frame.
        catHeavyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TilePageFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("level", dynamicLevels.getCat3());
                bundle.putInt("position", 2);
                fragment.setArguments(bundle);


                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.show_vehicles, fragment);
                fragmentTransaction.commit();

                catLightFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner);
                catMediumFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner);
                catHeavyFrameBorder.setBackgroundResource(R.drawable.round_category_image_corner_selected);

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This overwrites the static mRealm with a new instance, which is closed again at the end
        // of this method.
        mRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, context);

        LevelsDataManager levelsDataManager = new LevelsDataManager(mRealm);
        DynamicLevelsDataManager dynamicLevelsDataManager = new DynamicLevelsDataManager(mRealm);

        // "vehiclesDownloaded" is saved as false when levels are stored and true when the list is
        // empty; nothing is written when loadAll returns null. The realm opened here is closed
        // once that is read.
        if (dynamicLevelsDataManager.loadAll() != null) {
            if (dynamicLevelsDataManager.loadAll().size() != 0) {
                outState.putBoolean("vehiclesDownloaded", false);
            } else {
                outState.putBoolean("vehiclesDownloaded", true);
            }
        }
        mRealm.close();
    }



    /**
     * Both buttons have empty handlers, so pressing either one only dismisses the dialog, and
     * setCancelable(true) also lets Back dismiss it.
     */
    private void wrongFormVinAlert() {

        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(R.string.wrong_vin_form)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true).show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is cancelled here so that it is not left attached to a window whose fragment
        // is destroyed.
        if (progress != null && progress.isShowing()) {
            progress.cancel();
        }
    }
}
