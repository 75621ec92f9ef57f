/*
 * Tests the ScheduleOld screen under Robolectric with archived weeks written into shared
 * preferences under keys such as oldWeekInfo_<week>, oldWeekInfoExtra_<week> and
 * oldScheduleFrom_<week>_<day>. The first test checks that weeks 9 and 12 are listed newest first.
 * It also checks that a Monday shift from 08:00 to 17:00 is totalled as 8.0 hours, and that a tap
 * on a week's header reveals its hidden day list. The second test checks that with nothing
 * archived a dialog says so and its button closes the screen.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calrono.plaza.activities.ScheduleOld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScheduleOldTest {

    @Test
    public void listsArchivedWeeksNewestFirstAndATapOpensOne() {
        Async.prefs().edit()
                .putInt("oldWeekInfo_9", 9).putString("oldWeekInfoExtra_9", "23-02 t/m 01-03")
                .putInt("oldWeekInfo_12", 12).putString("oldWeekInfoExtra_12", "16-03 t/m 22-03")
                .putString("oldScheduleFrom_12_0", "08:00").putString("oldScheduleTo_12_0", "17:00").commit();

        ScheduleOld old = Robolectric.buildActivity(ScheduleOld.class).setup().get();

        ViewGroup weeks = (ViewGroup) old.findViewById(R.id.oldMain);
        assertEquals(2, weeks.getChildCount());
        assertTrue(Async.texts(weeks.getChildAt(0)).startsWith("Week 12\n16-03 t/m 22-03\nTotal\n8.0 hours\nMonday\n08:00"));
        assertTrue(Async.texts(weeks.getChildAt(1)).startsWith("Week 9\n"));

        ViewGroup week = (ViewGroup) weeks.getChildAt(0);
        // The third child of a week view holds its days and starts out GONE.
        View days = week.getChildAt(2);
        assertEquals(View.GONE, days.getVisibility());
        // A down and an up event at the same point inside the header make up the tap that should
        // switch the days to VISIBLE.
        long now = SystemClock.uptimeMillis();
        week.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        week.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, days.getVisibility());
    }

    @Test
    public void withNoneSaysSoAndCloses() {
        ScheduleOld old = Robolectric.buildActivity(ScheduleOld.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No old schedules saved.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before checking that the screen
        // is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(old.isFinishing());
    }
}
