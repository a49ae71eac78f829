/*
 * Shows one level of the tile navigation, with a translated toolbar title, a localized cancel
 * action and back handling tied to the shared navigation-level stack. onCreate reads the user's
 * preferred language from the user Realm, then looks up the "nextTitle" extra as a translation key
 * in the dynamic-levels Realm. Back pops one level from CurrentNavigationLevel; when none remain,
 * AddVehicleActivity is started as a fresh task instead of returning to the previous screen.
 * Cancel clears every level and starts AddVehicleActivity the same way.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.AddVehicleActivity;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.Model.TranslationAssociation;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.CurrentNavigationLevel.CurrentNavigationLevel;
import com.draratia.iveco.easyguide.Service.LocaleManager;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;
import com.draratia.iveco.easyguide.Service.Realm.UserDataManager;

import io.realm.Realm;

import java.util.Locale;

public class TilePageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiles);

        Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView mTitleTextView = (TextView) findViewById(R.id.toolbar_title);

        // The language comes from the user Realm and defaults to "EN"; this Realm is closed before
        // the dynamic-levels Realm is opened under the same variable.
        Realm realm = RealmSettings.open(RealmSettings.RealmType.USER, this);
        UserDataManager manager = new UserDataManager(realm);
        String i18nCode = manager.getUser().getPreferredLanguageApp();
        if (i18nCode == null) i18nCode = "EN";
        realm.close();

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; TilesAdapter passes the clicked level's children
        // code here.
        String title = bundle.getString("nextTitle");

        realm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, this);
        // Two-step lookup: the first Translation whose language equals the uppercased code (for
        // example "it" becomes "IT"), then the first entry in its translations whose i18nKey
        // equals the title; if either is missing, the raw key is shown.
        if (realm.where(Translation.class).equalTo("language", i18nCode.toUpperCase()).findFirst() != null) {
            if (realm.where(Translation.class).equalTo("language", i18nCode.toUpperCase()).findFirst().getTranslations()
                    .where().equalTo("i18nKey", title).findFirst() != null) {
                mTitleTextView.setText(realm.where(Translation.class).equalTo("language", i18nCode.toUpperCase()).findFirst()
                    .getTranslations().where().equalTo("i18nKey", title).findFirst().geti18nValue());
            } else {
                mTitleTextView.setText(title);
            }
        } else {
            mTitleTextView.setText(title);
        }
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The cancel text uses the language from LocaleManager, not the Realm preference used for
        // the title.
        String cancelString = getStringByLocal(this, R.string.cancel, LocaleManager.getLanguage(this));

        getMenuInflater().inflate(R.menu.menu_cancel_navigation, menu);
        // This assumes the cancel entry is the first item in menu_cancel_navigation.
        MenuItem item = menu.getItem(0);
        SpannableString s = new SpannableString(cancelString);
        // The span covers the whole string, from 0 to its length, so the full label takes the
        // accent color.
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, s.length(), 0);
        item.setTitle(s);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                // Up goes through onBackPressed so that it pops a navigation level just as the
                // system back key does.
                onBackPressed();
                return true;

            // Cancel drops the whole task and the navigation levels and restarts the add-vehicle
            // screen; the extra tells it to keep its already loaded vehicle list.
            case R.id.cancel_navigation:
                CurrentNavigationLevel.currentNavigationLevel.clearNavigationLevels();
                Intent intent = new Intent(this, AddVehicleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("dontReloadVehicles", true);
                startActivity(intent);
                break;
        }

        // Home returns early; cancel breaks out of the switch and, like any other item, falls
        // through to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // The pop happens before the check, so leaving the first tile level empties the stack and
        // restarts the add-vehicle screen.
        CurrentNavigationLevel.currentNavigationLevel.popNavigationLevel();
        if (CurrentNavigationLevel.currentNavigationLevel.getCurrentLevel().size() == 0) {
            Intent intent = new Intent(this, AddVehicleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("dontReloadVehicles", true);
            startActivity(intent);
        } else {
            super.onBackPressed();

        }
    }

    /**
     * Copies the current configuration with only the locale replaced and reads the string through
     * a context built from that copy, so the activity's own configuration stays unchanged.
     */
    private static String getStringByLocal(Activity context, int id, String locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(locale));
        return context.createConfigurationContext(configuration).getResources().getString(id);
    }
}
