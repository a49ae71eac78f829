/*
 * Shows the GDPR layout and adjusts navigation by the optional fromInit extra, which stays false
 * when no extras are passed.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.R;

public class GdprActivity extends BaseActivity {

    private boolean fromInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        if (getIntent().getExtras() != null) {
            fromInit = getIntent().getExtras().getBoolean("fromInit");
        }
        // Outside the first-run flow the screen shows an up arrow.
        if (!fromInit) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a non-first-run visit also reopens MainActivity with
        // CLEAR_TOP and fromSettings, removing activities above an existing MainActivity; during
        // first run only the default back runs.
        if (!fromInit) {
            this.finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("fromSettings", true);
            startActivity(intent);
        }
    }
}
