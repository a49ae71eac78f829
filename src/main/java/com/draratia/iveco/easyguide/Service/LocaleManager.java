package com.draratia.iveco.easyguide.Service;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app language: stored as "language_key" in the default preferences (a lowercase code such as
 * "it"), the device language until the user picks one, and applied to each screen's resources.
 */
public class LocaleManager {

    private static final String LANGUAGE_KEY = "language_key";

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }

    /** Stores the language and returns the context with it applied. */
    public static Context setNewLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, language).commit();
        return updateResources(context, language);
    }

    /** The context with the stored language applied. */
    public static Context setLocale(Context context) {
        return updateResources(context, getLanguage(context));
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Code that asks the default locale (e.g. translated catalogue titles) follows the app language.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
