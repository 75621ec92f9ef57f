/*
 * Builds the about screen: the saved theme is applied before setContentView inflates the layout,
 * the title comes from the main menu's about string, and the version line joins a label with the
 * manifest version name; the home item closes the screen.
 */
package com.calrono.plaza.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.ChangeLog;
import com.calrono.plaza.helpers.ThemeHelper;

/**
 * Shows the app's name and version.
 */
public class About extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper theme = new ThemeHelper(this);
        theme.setSavedTheme();
        setContentView(R.layout.about);
        theme.setTitle(getString(R.string.mainMenu_aboutButton), true);

        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version) + " " + ChangeLog.getVersion(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, yet the item still goes to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }
}
