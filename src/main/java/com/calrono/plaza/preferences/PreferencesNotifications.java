/*
 * Notification settings screen from preferences_notifications, where clicking the beforeWork
 * checkbox turns the beforeWorkTime setting on or off.
 */
package com.calrono.plaza.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.calrono.plaza.R;

public class PreferencesNotifications extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_notifications);
        
        // Set default values
        SharedPreferences sPref = getPreferenceScreen().getSharedPreferences();
        // The stored lead time, or "60" when none is saved, becomes the default shown for
        // beforeWorkTime.
        findPreference("beforeWorkTime").setDefaultValue(sPref.getString("beforeWorkTime", "60"));
       
        addNotificationListeners();
    }

    public void onSharedPreferenceChanged(SharedPreferences sPref, String key) {
        
    }
    
    private void addNotificationListeners() {
        final CheckBoxPreference beforeWork = (CheckBoxPreference) findPreference("beforeWork");
        beforeWork.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when this listener runs, so isChecked gives the
                // new state; returning true stops further click handling.
                getPreferenceManager().findPreference("beforeWorkTime").setEnabled(beforeWork.isChecked());
                return true;    
            }
        });
    }
}
