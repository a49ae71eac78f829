package com.draratia.iveco.easyguide.Activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.draratia.iveco.easyguide.Service.LocaleManager;

/**
 * Base of the app's screens: each one is shown in the app language the user chose.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}
