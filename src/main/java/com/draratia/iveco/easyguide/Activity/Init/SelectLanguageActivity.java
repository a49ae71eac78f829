/*
 * Hosts the app-language screen for both first setup and settings, as the "fromInit" extra tells
 * it. Outside setup it shows an up arrow, and leaving goes back to MainActivity with a
 * "fromSettings" extra.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.R;

public class SelectLanguageActivity extends BaseActivity {

    private boolean fromInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        if(getIntent().getExtras()!=null) {
            fromInit = getIntent().getExtras().getBoolean("fromInit");
        }

        // During setup there is no screen to go up to, so the up arrow is shown only outside it.
        if (!fromInit) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setTitle(R.string.select_language);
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
    public void onBackPressed() {
        // The base call leaves this screen; outside setup MainActivity is then brought forward
        // with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing
        // MainActivity.
        super.onBackPressed();
        if(!fromInit) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("fromSettings",true);
            startActivity(intent);
        }
    }
}
