/*
 * Hosts the country selection layout. Like GdprActivity, it changes navigation by the optional
 * fromInit extra, which stays false when no extras are passed.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.R;

public class SelectCountryActivity extends BaseActivity {

    private boolean fromInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        if (getIntent().getExtras() != null) {
            fromInit = getIntent().getExtras().getBoolean("fromInit");
        }
        // When not in the first-run flow it gets an up arrow; during first run there is none.
        if (!fromInit) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(R.string.select_country);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled exactly like the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When not in the first-run flow, back also reopens MainActivity with CLEAR_TOP and the
        // fromSettings extra after the default handling; on first run only the default back runs.
        if (!fromInit) {
            this.finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("fromSettings", true);
            startActivity(intent);
        }
    }
}
