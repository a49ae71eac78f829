/*
 * Supplies three fixed pages for a view pager, one TilePageFragment each for the three categories
 * of the stored DynamicLevels record. Both getItem and getPageTitle open the dynamic-levels realm,
 * read the first DynamicLevels record and close the realm again before returning, so no realm
 * stays open between calls. Position 0 maps to cat1, 1 to cat2 and 2 to cat3, the same mapping the
 * category buttons of AddVehicleLargeFragment use. Titles are the translated category codes for
 * the device language, falling back to the raw code.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles.TilePageFragment;
import com.draratia.iveco.easyguide.Model.DynamicLevels;
import com.draratia.iveco.easyguide.Model.Translation;
import com.draratia.iveco.easyguide.Service.Realm.RealmSettings;

import io.realm.Realm;

import java.util.Locale;

public class DynamicVehiclesFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private Realm mRealm;

    /**
     * The context is kept only to open the realm on each page or title request.
     */
    public DynamicVehiclesFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {

        // The realm is opened on each call and closed right after copying, so the adapter holds no
        // open realm between requests.
        mRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, mContext);

        // The detached copy stays readable after close, which the category getters below depend
        // on.
        DynamicLevels dynamicLevels = mRealm.copyFromRealm(mRealm.where(DynamicLevels.class).findFirst());

        mRealm.close();

        // Any position other than 0 or 1 yields the cat3 page; with getCount fixed at 3, the pager
        // only asks for 0 to 2.
        if (position == 0) {
            Fragment fragment = new TilePageFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("level", dynamicLevels.getCat1());
            bundle.putInt("position", 0);
            fragment.setArguments(bundle);
            return fragment;

        } else if (position == 1) {
            Fragment fragment = new TilePageFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("level", dynamicLevels.getCat2());
            bundle.putInt("position", 1);
            fragment.setArguments(bundle);
            return fragment;
        } else {
            Fragment fragment = new TilePageFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("level", dynamicLevels.getCat3());
            bundle.putInt("position", 2);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {


        // The language code is upper-cased before the lookup to match the stored "language"
        // values, e.g. "de" becomes "DE".
        String lang = Locale.getDefault().getLanguage();
        mRealm = RealmSettings.open(RealmSettings.RealmType.DYNAMIC_LEVELS, mContext);

        DynamicLevels dynamicLevels = mRealm.copyFromRealm(mRealm.where(DynamicLevels.class).findFirst());
        CharSequence title;

        if (position == 0) {
            // Looks up the Translation for the language, then the entry among its translations
            // whose i18nKey equals the category code, and uses its i18nValue; if either lookup
            // finds nothing, the raw category code is the title.
            title = mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst() != null ? ((mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst()).getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat1().getCatCode()).findFirst() != null ? mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst().getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat1().getCatCode()).findFirst().geti18nValue() : dynamicLevels.getCat1().getCatCode()) : dynamicLevels.getCat1().getCatCode();

        } else if (position == 1) {
            title = mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst() != null ? ((mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst()).getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat2().getCatCode()).findFirst() != null ? mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst().getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat2().getCatCode()).findFirst().geti18nValue() : dynamicLevels.getCat2().getCatCode()) : dynamicLevels.getCat2().getCatCode();

        } else if (position == 2) {
            title = mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst() != null ? ((mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst()).getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat3().getCatCode()).findFirst() != null ? mRealm.where(Translation.class).equalTo("language", lang.toUpperCase()).findFirst().getTranslations().where().equalTo("i18nKey", dynamicLevels.getCat3().getCatCode()).findFirst().geti18nValue() : dynamicLevels.getCat3().getCatCode()) : dynamicLevels.getCat3().getCatCode();

        } else {
            // Positions outside 0 to 2 get no title.
            title = null;
        }
        // Closed once the title is built, as the queries above run on it.
        mRealm.close();
        return title;
    }

    @Override
    public int getCount() {
        // This count matches the three branches in getItem and getPageTitle.
        return 3;
    }
}
