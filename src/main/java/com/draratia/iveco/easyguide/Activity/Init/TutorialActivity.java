/*
 * The tutorial: how to add a vehicle, download its manuals and read them. In the first-run flow
 * its button goes on to the privacy notice; opened from the settings, it returns there.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.MainActivity;
import com.draratia.iveco.easyguide.R;

public class TutorialActivity extends BaseActivity {

    private boolean fromInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        fromInit = getIntent().getBooleanExtra("fromInit", false);
        getSupportActionBar().setTitle(R.string.tutorial);
        if (!fromInit) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Button next = findViewById(R.id.tutorial_continue);
        next.setText(fromInit ? R.string.continue_label : R.string.close);
        next.setOnClickListener(v -> {
            if (fromInit) {
                Intent intent = new Intent(this, GdprActivity.class);
                intent.putExtra("fromInit", true);
                startActivity(intent);
            } else {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // As the other settings screens: back to the home screen's settings.
        if (!fromInit) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("fromSettings", true);
            startActivity(intent);
        }
    }
}
