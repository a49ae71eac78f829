/*
 * Builds the settings screen and wires each of its rows to an action. On view creation it reads
 * the cellular-download preference and the stored user's notification flag to set the switch and
 * the on/off label, then places a country selector in the detail pane. The language, country and
 * GDPR rows share one routing rule: a small screen, or a large screen in portrait, starts a
 * separate activity, while a large screen in landscape swaps a fragment into show_settings_item.
 * Other rows open the system notification settings, flip the cellular preference, start the
 * tutorial, or show the device id. getCorrectContext supplies the context for all of these,
 * choosing by API level.
 */
package com.draratia.iveco.easyguide.Activity.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draratia.iveco.easyguide.Activity.Init.GdprActivity;
import com.draratia.iveco.easyguide.Activity.Init.GdprFragment;
import com.draratia.iveco.easyguide.Activity.Init.SelectCountryActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectCountryFragment;
import com.draratia.iveco.easyguide.Activity.Init.SelectLanguageActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectLanguageFragment;
import com.draratia.iveco.easyguide.Activity.Init.TutorialActivity;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.Realm;

public class SettingsFragment extends Fragment {

    /**
     * Mirrors the stored "downloadOnCellularEnabled" preference; it is loaded in onViewCreated and
     * inverted on every switch click, so it stays correct only while it starts equal to the
     * switch's checked state.
     */
    private boolean downloadOnCellularEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Requires the host to be an AppCompatActivity that has a support action bar; the title is
        // set again each time the view is created.
        AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
        supportActionBar.setTitle(R.string.settings);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout language = view.findViewById(R.id.set_language);
        final Switch downloadOnCellular = view.findViewById(R.id.download_on_celluar_toggle);
        LinearLayout country = view.findViewById(R.id.set_country);
        LinearLayout tutorial = view.findViewById(R.id.show_tutorial);
        LinearLayout gdpr = view.findViewById(R.id.show_gdpr);
        TextView version = view.findViewById(R.id.version_value);
        LinearLayout pushEnabled = view.findViewById(R.id.push_enabled_layout);
        LinearLayout vcVersion = view.findViewById(R.id.version);
        // Final so the switch click listener below can capture it and write to the same
        // preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getCorrectContext());

        // With no stored key the default is true, so downloading over cellular starts enabled.
        downloadOnCellularEnabled = prefs.getBoolean("downloadOnCellularEnabled", true);

        /** Get last notification choice of the user **/
        Realm mRealm = RealmSettings.open(RealmSettings.RealmType.USER, getCorrectContext());
        UserDataManager mUserManager = new UserDataManager(mRealm);
        final User user = mUserManager.getUser();
        // The label reflects only the choice stored on the user record, not the system
        // notification setting.
        boolean notifications = user.isAppNotificationsEnabled();
        final String deviceId = user.getDeviceId();
        mRealm.close();
        TextView onOff = view.findViewById(R.id.on_off_notification);
        if (notifications)
            onOff.setText(getCorrectContext().getString(R.string.on));
        else
            onOff.setText(getCorrectContext().getString(R.string.off));

        // Seeds the switch from the field, so the first click's inversion starts from the
        // persisted value.
        if (downloadOnCellularEnabled)
            downloadOnCellular.setChecked(true);
        else
            downloadOnCellular.setChecked(false);
        /** Load layout select country **/
        SelectCountryFragment selectCountryFragment = new SelectCountryFragment();
        // Runs on every view creation, so the detail pane always opens on the country selector,
        // whatever the screen size.
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.show_settings_item, selectCountryFragment);
        mFragmentTransaction.commit();

        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three outcomes: a small screen starts SelectLanguageActivity; a large screen in
                // landscape swaps SelectLanguageFragment into the detail pane; a large screen in
                // portrait starts the activity. The result goes to the host activity's
                // onActivityResult, not this fragment's.
                if (!Utils.isLargeScreen(((Activity) getCorrectContext()))) {
                    getActivity().startActivityForResult(new Intent(getActivity(), SelectLanguageActivity.class), 1);
                } else {
                    // Orientation is read from the current configuration on each click, so
                    // rotating the device changes which path the next click takes.
                    if (getCorrectContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        SelectLanguageFragment selectLanguageFragment = new SelectLanguageFragment();
                        FragmentManager mFragmentManager = getFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        mFragmentTransaction.replace(R.id.show_settings_item, selectLanguageFragment);
                        mFragmentTransaction.commit();
                    } else {
                        getActivity().startActivityForResult(new Intent(getActivity(), SelectLanguageActivity.class), 1);
                    }
                }
            }
        });

        // Same screen-size and orientation routing as the language row, with the country activity
        // and fragment.
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isLargeScreen((Activity) (getCorrectContext()))) {
                    getActivity().startActivityForResult(new Intent(getActivity(), SelectCountryActivity.class), 1);
                } else {
                    if (getCorrectContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        SelectCountryFragment selectCountryFragment = new SelectCountryFragment();
                        FragmentManager mFragmentManager = getFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        mFragmentTransaction.replace(R.id.show_settings_item, selectCountryFragment);
                        mFragmentTransaction.commit();
                    } else {
                        getActivity().startActivityForResult(new Intent(getActivity(), SelectCountryActivity.class), 1);
                    }
                }
            }
        });

        pushEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // Three cases: above API 25 it uses the platform's EXTRA_APP_PACKAGE; on API 21 to
                // 25 it passes the package and uid under the "app_package" and "app_uid" extra
                // keys; below 21 it opens the app's details page through a "package:" URI.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) { // Android 8.0 and later
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getCorrectContext().getPackageName());
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { // from Lollipop to Nougat
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", getCorrectContext().getPackageName());
                    intent.putExtra("app_uid", getCorrectContext().getApplicationInfo().uid);
                } else { // Kitkat or earlier
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getCorrectContext().getPackageName()));
                }
                // commit() writes synchronously, so the flag is stored before the system settings
                // screen takes the foreground.
                PreferenceManager.getDefaultSharedPreferences(getCorrectContext()).edit().putBoolean("fromNotificationSettings", true).commit();
                startActivity(intent);
            }
        });

        downloadOnCellular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the field rather than reading the switch state, then stores it at once
                // with a synchronous commit.
                downloadOnCellularEnabled = !downloadOnCellularEnabled;
                prefs.edit().putBoolean("downloadOnCellularEnabled", downloadOnCellularEnabled).commit();
            }
        });

        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                // Every launch from this screen uses request code 1, so the host activity cannot
                // tell the launches apart by code.
                getActivity().startActivityForResult(intent, 1);
            }
        });

        gdpr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same routing as the language and country rows, with GdprActivity and
                // GdprFragment.
                if (!Utils.isLargeScreen((Activity) (getCorrectContext()))) {
                    Intent intent = new Intent(getActivity(), GdprActivity.class);
                    getActivity().startActivityForResult(intent, 1);
                } else {
                    if (getCorrectContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        GdprFragment gdprFragment = new GdprFragment();
                        FragmentManager mFragmentManager = getFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        mFragmentTransaction.replace(R.id.show_settings_item, gdprFragment);
                        mFragmentTransaction.commit();
                    } else {
                        Intent intent = new Intent(getActivity(), GdprActivity.class);
                        getActivity().startActivityForResult(intent, 1);
                    }
                }
            }
        });

        version.setText(Utils.getAppVersion(getCorrectContext()));

        // Enables the options-menu callbacks, which is what makes onPrepareOptionsMenu below run
        // and hide the add-vehicle item.
        setHasOptionsMenu(true);

        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the stored user's device id in a selectable view so it can be copied; the
                // padding values are in pixels.
                TextView deviceIdText = new TextView(getCorrectContext());
                deviceIdText.setPadding(80,10,0,0);
                deviceIdText.setTextSize(14);
                deviceIdText.setText(deviceId);
                deviceIdText.setTextIsSelectable(true);
                // setCancelable(true) lets the back key or a tap outside close the dialog, which
                // then reaches the cancel listener.
                new AlertDialog.Builder(getCorrectContext())
                        .setView(deviceIdText)
                        .setTitle("Device id")
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Below API 23 it returns getActivity(), from 23 on it returns getContext(); callers cast the
     * result to Activity, so the fragment must be attached to its host when they run.
     */
    private Context getCorrectContext() {
        if(Utils.getSDKVersion() < Build.VERSION_CODES.M){
            return getActivity();
        }else{
            return getContext();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Assumes the host menu contains add_vehicle, because findItem returns null when the item
        // is absent.
        MenuItem item = menu.findItem(R.id.add_vehicle);
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
