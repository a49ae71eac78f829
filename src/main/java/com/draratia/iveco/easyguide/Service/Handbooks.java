package com.draratia.iveco.easyguide.Service;

import android.app.Application;
import android.content.Context;

import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;

/**
 * The application: keeps its context for code without one, opens the encrypted Realms' settings
 * before anything uses them, and knows whether the governance check let this process start.
 */
public class Handbooks extends Application {

    private static Context context;
    /** The governance check let the app start in this process. */
    private boolean governancePassed;

    public static Context getContext() {
        return context;
    }

    public boolean isGovernancePassed() {
        return governancePassed;
    }

    public void setGovernancePassed() {
        governancePassed = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        RealmSettings.init(this, false);
    }
}
