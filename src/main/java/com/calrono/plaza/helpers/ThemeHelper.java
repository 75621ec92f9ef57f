/*
 * Applies the theme saved under the activeTheme preference to the wrapped activity, with a
 * separate variant for settings screens, and sets up the support action bar title. Any stored
 * value other than the Light or Dark style is replaced by Light and written back.
 */
package com.calrono.plaza.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.calrono.plaza.R;

public class ThemeHelper {

    private ActionBarActivity context;
    
    public ThemeHelper(ActionBarActivity context) {
        this.context = context;
    }

    public void setSavedTheme() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int theme = pref.getInt("activeTheme", R.style.Light);
        
        if(theme != R.style.Light && theme != R.style.Dark) {
            theme = R.style.Light;
            pref.edit().putInt("activeTheme", R.style.Light).apply();
        }
        
        // setTheme only affects views inflated afterwards, so this must run before the activity
        // calls setContentView.
        context.setTheme(theme);
    }
    
    public void setSavedThemeSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int theme = pref.getInt("activeTheme", R.style.Light);

        if (theme != R.style.Light && theme != R.style.Dark) {
            theme = R.style.Light;
            pref.edit().putInt("activeTheme", R.style.Light).apply();
        }
        
        if(theme == R.style.Dark) {
            context.setTheme(R.style.DarkSettings);
        }
        if(theme == R.style.Light) {
            context.setTheme(R.style.LightSettings);
        }
    }
    
    public void setTitle(String title, boolean upButton) {
    	// Needs an activity whose theme provides a support action bar; setDisplayOptions replaces
    	// all display flags at once.
    	ActionBar ab = context.getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        ab.setIcon(R.drawable.icon_silhouette);
        ab.setDisplayHomeAsUpEnabled(upButton);
        ab.setTitle(title);
    }
}
