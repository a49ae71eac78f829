/*
 * Shows the download-manual screen and routes every back action through one rule. If the screen
 * was reached from another app, it restarts the task at a landing screen. Otherwise it clicks a
 * visible close control, or else falls back to the default back behaviour. The landing screen
 * depends on whether the stored user has downloaded vehicles.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Model.User;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;

import io.realm.Realm;

public class DownloadManualActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manual);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is sent through onBackPressed, so it follows exactly the same rule
        // as the system back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        LinearLayout closeVehicle = (LinearLayout) findViewById(R.id.close_vehicle);
        if (SelectedVehicleSingleton.selectedVehicleSingleton.getComingFromAnotherApp()) {
            // The flag is cleared before navigating so that the redirect happens only once per
            // visit from another app.
            SelectedVehicleSingleton.selectedVehicleSingleton.setComingFromAnotherApp(false);

            goToMainActivity();
        } else if (closeVehicle != null && closeVehicle.getVisibility() == View.VISIBLE) {
            closeVehicle.performClick();
        } else {
            super.onBackPressed();
        }
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this, AddVehicleActivity.class);

        Realm userRealm = RealmSettings.open(RealmSettings.RealmType.USER, this);
        UserDataManager userDataManager = new UserDataManager(userRealm);
        User user = userDataManager.getUser();

        // A null user or an empty downloaded list keeps AddVehicleActivity as the target. For
        // example, one downloaded vehicle gives a size of 1 and selects MainActivity.
        if (user != null && user.getDownloadedVehicles().size() > 0) {
            intent = new Intent(this, MainActivity.class);
        }
        userRealm.close();

        finish();

        intent.putExtra("fromInit", true);
        // NEW_TASK combined with CLEAR_TASK discards the existing back stack, so the chosen screen
        // becomes the root of a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
