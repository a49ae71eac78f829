/*
 * Hosts the add-vehicle screen over the user Realm opened in onCreate. The up arrow appears only
 * when at least one Vehicle is already stored, and pressing it goes through onBackPressed.
 * onBackPressed finishes this screen and, if a vehicle exists, brings MainActivity forward.
 * onStart copies the "fromInit" extra into a static field.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;

import io.realm.Realm;

public class AddVehicleActivity extends BaseActivity {

    private Realm mRealm;
    /**
     * Static, so it is shared across instances; it changes only when the intent has extras and
     * otherwise keeps its last value.
     */
    private static boolean fromInit;
    private static String TAG = "AddVehicleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        mRealm = RealmSettings.open(RealmSettings.RealmType.USER, this);

        getSupportActionBar().setTitle(getResources().getString(R.string.add_vehicle));

        // findFirst() returns null when no Vehicle is stored, so when adding the first vehicle the
        // up arrow stays hidden.
        if(mRealm.where(Vehicle.class).findFirst() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();

        Log.d(TAG, "RESTART");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "RESUME");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "START");

        /** Get intent bundle from previous activity **/
        if(getIntent().getExtras() != null)
            fromInit = getIntent().getExtras().getBoolean("fromInit");
    }

    @Override
    public void onBackPressed() {
        // super runs first so this activity finishes; FLAG_ACTIVITY_CLEAR_TOP then brings a
        // running MainActivity forward and removes any activities above it.
        super.onBackPressed();

        if (mRealm.where(Vehicle.class).findFirst() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }
}
