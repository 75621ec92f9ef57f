/*
 * The host's part for a run: starts the portal stand-in, points UrlData at it, saves an account
 * from its data file, launches MainMenu as the launcher does and prints what its screen shows.
 * The README gives the command that runs it.
 */
package com.calrono.plaza.stubs;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.activities.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        PortalServer portal = PortalServer.start();
        portal.pointUrlData();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "jan").putString("password", portal.password("jan")).commit();

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        TextView status = (TextView) menu.findViewById(R.id.plazaStatus);
        for (int i = 0; i < 500 && !status.getText().toString().contains("line"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        System.out.println("---- " + menu.getSupportActionBar().getTitle() + " ----");
        print(menu.findViewById(android.R.id.content));
        portal.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
