/*
 * Runs start-up and the home screen around one user record in the USER Realm, opened in onCreate
 * and closed in onDestroy. The governance check only runs while the application object's passed
 * flag is unset; it runs on a worker thread whose completion callback posts continueStart to the
 * UI thread, and continueStart sets that flag so later creations skip the check. The vehicle
 * adapter re-reads the user's vehicles on every call, so notifyDataSetChanged is enough to show a
 * delete. Tab selection either swaps a fragment into main_content or removes it to reveal the
 * vehicle list.
 */
package com.draratia.iveco.easyguide.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.governance.governance.Environment;
import com.draratia.governance.governance.GovernanceInitializer;
import com.draratia.iveco.easyguide.Activity.Bookmark.BookmarksFragment;
import com.draratia.iveco.easyguide.Activity.Init.AllowNotificationActivity;
import com.draratia.iveco.easyguide.Activity.Init.GdprActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectCountryActivity;
import com.draratia.iveco.easyguide.Activity.Init.SelectLanguageActivity;
import com.draratia.iveco.easyguide.Activity.Settings.SettingsFragment;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadManualActivity;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Handbooks;
import com.draratia.iveco.easyguide.Service.Manuals.GetLUMs;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.Realm.VehicleDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.SendAnalyticsData;
import com.draratia.iveco.easyguide.Service.Utility.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmList;

/**
 * The launcher and the home screen. At start it makes sure the user record exists, takes a VIN
 * that another app hands in (extra "vin"), and runs the governance check; once the check lets the
 * app go on, continueStart leads a new install through the first-run steps it has not done, in the
 * order country, language (then tutorial), privacy notice, notifications, first vehicle. The home
 * screen shows the user's vehicles, the bookmarks and the settings in three tabs, and acts on the
 * extras the other screens send: fromSettings, fromBookmarks, fromPush, thereAreUpdates.
 */
public class MainActivity extends BaseActivity {

    /**
     * Compared with TabLayout positions, so these assume the layout declares the tabs in this
     * order.
     */
    private static final int TAB_VEHICLES = 0, TAB_BOOKMARKS = 1, TAB_SETTINGS = 2;

    /**
     * Shared by every data manager here, so it must stay open until onDestroy.
     */
    private Realm mRealm;
    /**
     * Stays null until showHome runs; onResume and onPrepareOptionsMenu use that null to tell
     * whether the home screen is shown.
     */
    private TabLayout mTabs;
    private RecyclerView mVehiclesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRealm = RealmSettings.open(RealmSettings.RealmType.USER, this);
        // Runs before continueStart can call getUser, so the user and its vehicle list exist.
        createUser();
        String vin = getIntent().getStringExtra("vin");
        // The VIN goes to the singleton because continueStart may run later, after the
        // asynchronous check.
        if (vin != null) {
            SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(true);
            SelectedVehicleSingleton.selectedVehicleSingleton.setVinFromDeepLink(vin);
        }
        if (((Handbooks) getApplication()).isGovernancePassed()) {
            continueStart();
        } else {
            final String version = Utils.getAppVersion(this);
            final String secret = getString(R.string.governance_secret);
            // Pinning waits for its test request, so the check runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The completion callback is invoked off the main thread, so continueStart is
                    // posted to the UI thread.
                    GovernanceInitializer.initialize(Environment.PROD, getPackageName(), version, secret, MainActivity.this, () -> runOnUiThread(MainActivity.this::continueStart));
                }
            }).start();
        }
    }

    private void createUser() {
        UserDataManager userDataManager = new UserDataManager(mRealm);
        if (!userDataManager.isUserCreatedOnRealm()) {
            User user = new User();
            // A random device id is set only when the user is first created.
            user.setDeviceId(UUID.randomUUID().toString());
            // An empty list, so later isEmpty and size checks never meet null.
            user.setDownloadedVehicles(new RealmList<Vehicle>());
            userDataManager.save(user);
        }
    }

    /**
     * The normal start, which the governance check hands on to: the first first-run step not done
     * yet, else the home screen.
     */
    public void continueStart() {
        ((Handbooks) getApplication()).setGovernancePassed();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A VIN handed in by another app, still to be looked up.
        String vin = SelectedVehicleSingleton.selectedVehicleSingleton.getComingFromAnotherApp() ? SelectedVehicleSingleton.selectedVehicleSingleton.getVinFromDeepLink() : null;
        // Stays null only when every first-run step is done and the user has a vehicle or a VIN is
        // pending.
        Class<?> step = null;
        if (!prefs.getBoolean("countryChosen", false)) {
            step = SelectCountryActivity.class;
        } else if (!prefs.getBoolean("languageChosen", false)) {
            step = SelectLanguageActivity.class;
        } else if (!prefs.getBoolean("gdprAccepted", false)) {
            step = GdprActivity.class;
        } else if (!prefs.getBoolean("areNotificationPreferencesChosen", false)) {
            step = AllowNotificationActivity.class;
        } else if (new UserDataManager(mRealm).getUser().getDownloadedVehicles().isEmpty() && vin == null) {
            // A pending VIN is looked up below instead.
            step = AddVehicleActivity.class;
        }
        // The step opens with fromInit true and this activity finishes, so Back from that step
        // does not land on an unbuilt home screen.
        if (step != null) {
            Intent intent = new Intent(this, step);
            intent.putExtra("fromInit", true);
            startActivity(intent);
            finish();
            return;
        }
        showHome();
        if (vin != null) {
            // Looked up once: the home screen shown again later does not repeat it.
            SelectedVehicleSingleton.selectedVehicleSingleton.setVinFromDeepLink(null);
            // The VIN is upper-cased before lookup; for example "wjme" becomes "WJME".
            GetLUMs.request(this, vin.toUpperCase(), null, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, true, new ProgressDialog(this));
        }
    }

    private void showHome() {
        mVehiclesList = findViewById(R.id.home_vehicles);
        mVehiclesList.setLayoutManager(new LinearLayoutManager(this));
        mVehiclesList.setAdapter(new VehiclesAdapter());
        mTabs = findViewById(R.id.home_tabs);
        mTabs.setVisibility(View.VISIBLE);
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        Intent intent = getIntent();
        // fromSettings wins over fromBookmarks; with both true the settings tab opens, with
        // neither the vehicles tab.
        int tab = intent.getBooleanExtra("fromSettings", false) ? TAB_SETTINGS
                : intent.getBooleanExtra("fromBookmarks", false) ? TAB_BOOKMARKS : TAB_VEHICLES;
        // The first tab is already selected when the layout loads, so selecting it again would
        // only reach onTabReselected; showTab is called directly instead.
        if (tab == TAB_VEHICLES) {
            showTab(TAB_VEHICLES);
        } else {
            mTabs.getTabAt(tab).select();
        }
        // The vehicle to focus is matched on its virtual VIN; with no match the list stays at the
        // top.
        String focus = new UserDataManager(mRealm).getUser().getVehicleToFocusVin();
        RealmList<Vehicle> vehicles = new UserDataManager(mRealm).getUser().getDownloadedVehicles();
        for (int i = 0; i < vehicles.size(); i++) {
            if (focus != null && focus.equals(vehicles.get(i).getVirtualVin())) {
                mVehiclesList.scrollToPosition(i);
            }
        }
        if (intent.getBooleanExtra("thereAreUpdates", false)) {
            Toast.makeText(this, R.string.manuals_to_update, Toast.LENGTH_LONG).show();
        }
        // A push opens the vehicle's manuals at once, but only when the singleton already holds a
        // vehicle.
        if (intent.getBooleanExtra("fromPush", false) && SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle() != null) {
            openVehicle(SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle());
        }
    }

    private void showTab(int tab) {
        // Null stands for the vehicles tab, which is the list itself rather than a fragment.
        Fragment fragment = tab == TAB_SETTINGS ? new SettingsFragment() : tab == TAB_BOOKMARKS ? new BookmarksFragment() : null;
        Fragment shown = getFragmentManager().findFragmentById(R.id.main_content);
        if (fragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        } else if (shown != null) {
            getFragmentManager().beginTransaction().remove(shown).commit();
        }
        mVehiclesList.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        if (fragment == null) {
            getSupportActionBar().setTitle(R.string.my_vehicles);
            // Rebinds because the list may have changed while another tab covered it.
            mVehiclesList.getAdapter().notifyDataSetChanged();
        }
        // Makes onPrepareOptionsMenu run again for the new tab.
        invalidateOptionsMenu();
    }

    /** Opens the vehicle's manuals screen on the stored vehicle. */
    private void openVehicle(Vehicle vehicle) {
        SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(vehicle);
        Intent intent = new Intent(this, DownloadManualActivity.class);
        intent.putExtra("responseType", "Vehicle");
        intent.putExtra("fromAddNewVehicles", false);
        startActivity(intent);
    }

    private void removeVehicle(final Vehicle vehicle) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(getString(R.string.delete_vehicle) + " \"" + vehicle.getProduct() + "\"")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    new VehicleDataManager(mRealm).delete(vehicle);
                    // Re-reads the user after the delete, so the analytics upload and the empty
                    // check see the current list.
                    User user = new UserDataManager(mRealm).getUser();
                    SendAnalyticsData.sendUserObjectToBackend(this, user);
                    if (user.getDownloadedVehicles().isEmpty()) {
                        // With no vehicles left, continueStart finds the add-vehicle step, unless
                        // an earlier step is undone or a VIN is pending.
                        continueStart();
                    } else {
                        mVehiclesList.getAdapter().notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the system's notification settings: the user's notification state may have
        // changed there.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only acts once the home screen is built, since showTab needs mTabs and the vehicle list.
        if (prefs.getBoolean("fromNotificationSettings", false) && mTabs != null) {
            // Cleared first so one trip to the system settings sends the user data only once.
            prefs.edit().putBoolean("fromNotificationSettings", false).commit();
            SendAnalyticsData.sendUserObjectToBackend(this, new UserDataManager(mRealm).getUser());
            if (mTabs.getSelectedTabPosition() == TAB_SETTINGS) {
                // A new settings fragment replaces the shown one, so it reads the new notification
                // state.
                showTab(TAB_SETTINGS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The bookmarks and settings screens hide the item again while they are shown.
        menu.findItem(R.id.add_vehicle).setVisible(mTabs != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_vehicle) {
            startActivity(new Intent(this, AddVehicleActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {

        /**
         * Read again on every call, so the count and each bind follow deletes and additions.
         */
        private RealmList<Vehicle> vehicles() {
            return new UserDataManager(mRealm).getUser().getDownloadedVehicles();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(MainActivity.this).inflate(R.layout.item_home_vehicle, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Vehicle vehicle = vehicles().get(position);
            // Falls back to the product name when there is no nickname, and to the virtual VIN
            // when there is no VIN.
            holder.name.setText(vehicle.getNickname() != null ? vehicle.getNickname() : vehicle.getProduct());
            holder.vin.setText(vehicle.getVin() != null ? vehicle.getVin() : vehicle.getVirtualVin());
            holder.updates.setVisibility(vehicle.getContainsManualsToUpdate() ? View.VISIBLE : View.GONE);
            // An unmanaged copy goes to the singleton, so the vehicle it holds does not depend on
            // this activity's Realm, which onDestroy closes.
            holder.itemView.setOnClickListener(v -> openVehicle(mRealm.copyFromRealm(vehicle)));
            holder.remove.setOnClickListener(v -> removeVehicle(vehicle));
        }

        @Override
        public int getItemCount() {
            return vehicles().size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name, vin, updates;
            final Button remove;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.home_vehicle_name);
                vin = itemView.findViewById(R.id.home_vehicle_vin);
                updates = itemView.findViewById(R.id.home_vehicle_updates);
                remove = itemView.findViewById(R.id.home_vehicle_remove);
            }
        }
    }
}
