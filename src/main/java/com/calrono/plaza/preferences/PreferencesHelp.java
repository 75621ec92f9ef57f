/*
 * Preference fragment that shows the screen defined in R.xml.preferences_help and adds no handling
 * of its own.
 */
package com.calrono.plaza.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.calrono.plaza.R;

public class PreferencesHelp extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_help);
    }
}
