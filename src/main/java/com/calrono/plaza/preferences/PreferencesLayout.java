/*
 * Loads the appearance preferences and attaches change listeners to two of them. The theme list's
 * selection is set from the stored style id, and a choice is mapped back to a style id. A language
 * change only triggers a recreate, because SettingsMenu's onCreate reads the saved language again.
 */
package com.calrono.plaza.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.calrono.plaza.R;

/**
 * Theme and language. The theme is stored as the style id under "activeTheme" with putInt, as
 * ThemeHelper reads it; every change recreates the screen so it shows at once.
 */
public class PreferencesLayout extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_layout);

        final SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        ListPreference theme = (ListPreference) findPreference("theme");
        // Entry 1 only for the Dark style; any other stored id selects entry 0, and with nothing
        // stored the Light default also gives entry 0.
        theme.setValueIndex(pref.getInt("activeTheme", R.style.Light) == R.style.Dark ? 1 : 0);

        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                int index = ((ListPreference) preference).findIndexOfValue((String) value);
                // commit writes synchronously, so the new id is stored before recreate runs.
                pref.edit().putInt("activeTheme", index == 1 ? R.style.Dark : R.style.Light).commit();
                getActivity().recreate();
                // Returning true lets the list also store the chosen string under "theme".
                return true;
            }
        });

        findPreference("language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                // Returning true stores the new value, which setSavedLocale reads when the
                // recreated activity is created.
                getActivity().recreate();
                return true;
            }
        });
    }
}
