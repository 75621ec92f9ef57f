/*
 * Opens the settings screen. The saved language and the settings theme are applied before the
 * layout is inflated and the title is read, so both use them. Back and the up button pop the top
 * sub-screen off the fragment back stack while one is there, and close the activity when the stack
 * is empty.
 */
package com.calrono.plaza.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.LocaleHelper;
import com.calrono.plaza.helpers.ThemeHelper;
import com.calrono.plaza.preferences.PreferencesMain;

/**
 * Holds PreferencesMain in R.id.content_frame; its sub-screens are put on the back stack.
 */
public class SettingsMenu extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so getString for the title and the inflated layout use the saved language.
        new LocaleHelper(this).setSavedLocale();
        ThemeHelper theme = new ThemeHelper(this);
        theme.setSavedThemeSettings();
        setContentView(R.layout.settings_menu);
        theme.setTitle(getString(R.string.menu_options), true);

        // A recreated activity gets its fragments back by itself
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new PreferencesMain()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a sub-screen, else close
        if (getFragmentManager().getBackStackEntryCount() > 0) getFragmentManager().popBackStack();
        else finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like back, so from a sub-screen it returns to the main list instead of
            // closing.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
