/*
 * Checks that, with the Joda-Time clock fixed at 08:00 on 12 October 2015, the Salary screen's
 * salary and bonus tables list only dates from that day on.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;

import com.calrono.plaza.activities.Salary;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalaryTest {

    @After
    public void tearDown() {
        // Puts the clock back on system time so the fixed instant does not leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void listsOnlyComingDates() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2015, 10, 12, 8, 0).getMillis());

        Salary salary = Robolectric.buildActivity(Salary.class).setup().get();

        TableLayout salaries = (TableLayout) salary.findViewById(R.id.salaryTable);
        // The fixed day is itself the first expected row, so a pay date falling on today still
        // counts as coming.
        assertEquals("Monday 12 October 2015\nMonday 9 November 2015\nMonday 7 December 2015\nMonday 4 January 2016\n",
                Async.texts(salaries));
        assertEquals("Monday 12 October 2015\nMonday 4 January 2016\n", Async.texts(salary.findViewById(R.id.bonusTable)));
    }
}
