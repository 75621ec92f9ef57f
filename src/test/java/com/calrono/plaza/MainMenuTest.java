package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;


import com.calrono.plaza.activities.MainMenu;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void showsDaysTillSalaryBonusAndNextWorkDay() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2015, 3, 10, 9, 0).getMillis());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("weekInfo_0", 11).putString("scheduleFrom_0_3", "13:00").commit();

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        assertEquals("Salary in 20 days", ((TextView) menu.findViewById(R.id.daysLeft)).getText().toString());
        assertEquals("Bonus in 49 days", ((TextView) menu.findViewById(R.id.daysLeftBonus)).getText().toString());
        assertEquals("Thursday 12 March at 13:00 o'clock", ((TextView) menu.findViewById(R.id.nextWorkDay)).getText().toString());
    }
}
