/*
 * Tests the SettingsMenu activity under Robolectric, reading the fragment shown in its content
 * frame after pending transactions run. Preference clicks and changes are driven by calling their
 * listeners directly. The tests check that each menu entry opens its screen and Back returns, that
 * the version entry shows a dialog and the last Back finishes the activity, that choosing Dark is
 * stored and used by the About screen, that choosing Dutch recreates the activity with a Dutch
 * title, and that About shows the version.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.widget.TextView;

import com.calrono.plaza.activities.About;
import com.calrono.plaza.activities.SettingsMenu;
import com.calrono.plaza.preferences.PreferencesData;
import com.calrono.plaza.preferences.PreferencesHelp;
import com.calrono.plaza.preferences.PreferencesLayout;
import com.calrono.plaza.preferences.PreferencesLogin;
import com.calrono.plaza.preferences.PreferencesMain;
import com.calrono.plaza.preferences.PreferencesNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Fragment shown(SettingsMenu settings) {
        FragmentManager manager = settings.getFragmentManager();
        // Runs queued fragment transactions first; otherwise a just-clicked entry's fragment would
        // not yet be in the frame.
        manager.executePendingTransactions();
        return manager.findFragmentById(R.id.content_frame);
    }

    private static void click(SettingsMenu settings, String key) {
        Preference button = ((PreferenceFragment) shown(settings)).findPreference(key);
        // Calls the click listener itself instead of performing a view click; a missing key or
        // listener throws NullPointerException.
        button.getOnPreferenceClickListener().onPreferenceClick(button);
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() {
        // With beforeWork off, the notifications screen is expected to disable beforeWorkTime.
        Async.prefs().edit().putBoolean("beforeWork", false).commit();
        SettingsMenu settings = Robolectric.buildActivity(SettingsMenu.class).setup().get();
        String[] keys = {"button_login", "button_data", "button_appearance", "button_notifications", "button_help"};
        Class<?>[] screens = {PreferencesLogin.class, PreferencesData.class, PreferencesLayout.class,
                PreferencesNotifications.class, PreferencesHelp.class};

        for (int i = 0; i < keys.length; i++) {
            click(settings, keys[i]);
            assertEquals(screens[i], shown(settings).getClass());
            if (screens[i] == PreferencesNotifications.class) {
                assertFalse(((PreferenceFragment) shown(settings)).findPreference("beforeWorkTime").isEnabled());
            }
            // Back pops the sub-screen, leaving PreferencesMain in the frame.
            settings.onBackPressed();
            assertEquals(PreferencesMain.class, shown(settings).getClass());
        }

        click(settings, "button_version");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("1.0:"));

        // On the main screen there is nothing left to pop, so Back finishes the activity.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void choosingDarkIsStoredAndUsedByTheNextScreen() {
        SettingsMenu settings = Robolectric.buildActivity(SettingsMenu.class).setup().get();
        click(settings, "button_appearance");
        ListPreference theme = (ListPreference) ((PreferenceFragment) shown(settings)).findPreference("theme");

        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "Dark");

        // The resource id of the Dark style is what gets stored, not the chosen name.
        assertEquals(R.style.Dark, Async.prefs().getInt("activeTheme", 0));
        About about = Robolectric.buildActivity(About.class).setup().get();
        TypedValue text = new TypedValue();
        about.getTheme().resolveAttribute(R.attr.colorText, text, true);
        // A freshly built screen picks up the stored theme, whose colorText resolves to
        // 0xFFFAFAFA.
        assertEquals(0xFFFAFAFA, text.data);
    }

    @Test
    public void choosingDutchShowsTheSettingsInDutch() {
        ActivityController<SettingsMenu> controller = Robolectric.buildActivity(SettingsMenu.class).setup();
        SettingsMenu settings = controller.get();
        click(settings, "button_appearance");
        ListPreference language = (ListPreference) ((PreferenceFragment) shown(settings)).findPreference("language");

        // The value is set only when the listener accepts it, as the preference framework would
        // do.
        if (language.getOnPreferenceChangeListener().onPreferenceChange(language, "nl")) language.setValue("nl");
        // Lets the recreation the change posted run, after which the controller holds a new
        // activity.
        ShadowLooper.idleMainLooper();

        assertTrue(controller.get() != settings);
        assertEquals("Instellingen", controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
