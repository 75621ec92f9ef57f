/*
 * Top-level settings screen built from preferences_main: each navigation button swaps a sub-screen
 * into content_frame, and the version button opens the full change log dialog. The five navigation
 * listeners share one pattern: replace the current fragment with animations and add the
 * transaction to the back stack, so Back returns here. Once the activity is created the dividers
 * are removed from the screen's ListView.
 */
package com.calrono.plaza.preferences;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.ChangeLog;

public class PreferencesMain extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners below look up keys that must exist in this XML; a missing key makes
        // findPreference return null and setOnPreferenceClickListener throw.
        addPreferencesFromResource(R.xml.preferences_main);
    
        getPreferenceManager().findPreference("button_login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The four animators are enter, exit, pop-enter and pop-exit, so the same
                // animations play both when a sub-screen opens and when Back pops it.
                ft.setCustomAnimations(R.animator.enter_anim,R.animator.exit_anim,R.animator.enter_anim,R.animator.exit_anim );
                // addToBackStack(null) records the replace without a name, so pressing Back undoes
                // it and shows this screen again.
                ft.replace(R.id.content_frame, new PreferencesLogin()).addToBackStack(null).commit();
                // Returning false leaves the click unconsumed, so any default handling of the
                // preference, such as an intent set in XML, still runs.
                return false;
            }
        });
        
        getPreferenceManager().findPreference("button_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.animator.enter_anim,R.animator.exit_anim,R.animator.enter_anim,R.animator.exit_anim );
                ft.replace(R.id.content_frame, new PreferencesData()).addToBackStack(null).commit();
                return false;
            }
        });

        getPreferenceManager().findPreference("button_appearance").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.animator.enter_anim,R.animator.exit_anim,R.animator.enter_anim,R.animator.exit_anim );
                ft.replace(R.id.content_frame, new PreferencesLayout()).addToBackStack(null).commit();
                return false;
            }
        });
        
        getPreferenceManager().findPreference("button_notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.animator.enter_anim,R.animator.exit_anim,R.animator.enter_anim,R.animator.exit_anim );
                ft.replace(R.id.content_frame, new PreferencesNotifications()).addToBackStack(null).commit();
                return false;
            }
        });

        getPreferenceManager().findPreference("button_help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.animator.enter_anim,R.animator.exit_anim,R.animator.enter_anim,R.animator.exit_anim );
                ft.replace(R.id.content_frame, new PreferencesHelp()).addToBackStack(null).commit();
                return false;
            }
        });
        
        // Set onClickListener and show Changelog when button "button_version" is clicked
        getPreferenceManager().findPreference("button_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A new ChangeLog is built on each click from the hosting activity, and its full
                // log dialog is shown at once.
                ChangeLog cl = new ChangeLog(getActivity());
                cl.getFullLogDialog().show();
                return false;
            }
        });
    }
    
    // Remove dividers in preference layout
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // android.R.id.list is the ListView that PreferenceFragment inflates; the catch covers
            // a null view or a layout without that list, leaving the dividers in place.
            ListView lv = (ListView) getView().findViewById(android.R.id.list);
            lv.setDivider(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
