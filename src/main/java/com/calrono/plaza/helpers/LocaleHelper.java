/*
 * Reads "language" from the default shared preferences and turns it into a Locale. An empty value
 * takes the system configuration's locale. The locale is set as the JVM default and in this
 * context's resources, so strings loaded afterwards use it.
 */
package com.calrono.plaza.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the appearance settings; an empty choice keeps the device's.
 */
public class LocaleHelper {

    private Context context;

    public LocaleHelper(Context context) {
        this.context = context;
    }

    public void setSavedLocale() {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "");
        Locale locale = language.equals("") ? Resources.getSystem().getConfiguration().locale : new Locale(language);

        Locale.setDefault(locale);
        Resources res = context.getResources();
        // A copy of the current configuration, so only the locale field changes.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
