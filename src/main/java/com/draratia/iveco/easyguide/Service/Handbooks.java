package com.draratia.iveco.easyguide.Service;

import android.app.Application;
import android.content.Context;

import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;

/**
 * The application: keeps its context for code without one, and opens the encrypted Realms'
 * settings before anything uses them.
 */
public class Handbooks extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        RealmSettings.init(this, false);
    }
}
