/*
 * Tests the Schedule screen under Robolectric against a local PortalServer, with the Joda-Time
 * clock fixed at 10:00 on 10 March 2015 in every test. setUp starts the server and points the
 * app's URLs at it, and tearDown stops it and restores the clock. Helpers write three weeks of
 * shifts into shared preferences, find the week views, and read the latest dialog, the next
 * started activity and the progress loader. The tests cover showing saved weeks, refreshing and
 * archiving, login and load failures, changing an expired password and exporting shifts to a
 * stubbed calendar provider.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrono.plaza.activities.MainMenu;
import com.calrono.plaza.activities.Schedule;
import com.calrono.plaza.activities.ScheduleOld;
import com.calrono.plaza.activities.SettingsMenu;
import com.calrono.plaza.helpers.UrlData;
import com.calrono.plaza.stubs.CalendarProvider;
import com.calrono.plaza.stubs.PortalServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Used to resolve the expected message strings and the connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, so password changes made in one test do not carry into the next.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        // Tuesday of week 11
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2015, 3, 10, 10, 0).getMillis());
        portal = PortalServer.start();
        // Must come after start, since the URLs carry the port the server was given.
        portal.pointUrlData();
    }

    @After
    public void tearDown() {
        portal.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    // Saves three weeks from firstWeek on; shifts[w] holds "day start-end" entries, day 0 Monday
    private static void saveWeeks(int firstWeek, String[]... shifts) {
        // Slots are always 0 to 2 whatever the week number. A shift such as "2 10:00-17:00" splits
        // on space and hyphen into day 2, from 10:00, to 17:00. Fewer than three arrays throws
        // ArrayIndexOutOfBoundsException.
        SharedPreferences.Editor editor = Async.prefs().edit();
        for (int w = 0; w < 3; w++) {
            editor.putInt("weekInfo_" + w, firstWeek + w).putString("weekInfoExtra_" + w, "range " + w);
            for (String shift : shifts[w]) {
                String[] parts = shift.split("[ -]");
                editor.putString("scheduleFrom_" + w + "_" + parts[0], parts[1]).putString("scheduleTo_" + w + "_" + parts[0], parts[2]);
            }
        }
        // latest_update is the text shown on screen; latest_update_epoch is the fixed now, so the
        // data counts as saved this week.
        editor.putString("latest_update", "10/3/2015 10:00:00").putLong("latest_update_epoch", DateTimeUtils.currentTimeMillis()).commit();
    }

    private static ViewGroup weeks(Schedule schedule) {
        // Main layout, then its first child (the scroller), then that child's first child, which
        // holds one view per week; a layout change here breaks every test that uses it.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) schedule.findViewById(R.id.schedule_mainLayout)).getChildAt(0);
        return (ViewGroup) scroller.getChildAt(0);
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" instead of null when no alert or no message exists, so polling with equals
        // needs no null check.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static String nextScreen(Schedule schedule) {
        // Idles first so an activity started by a posted click is recorded; getNextStartedActivity
        // also removes it from the queue, which the single-start check relies on.
        ShadowLooper.idleMainLooper();
        return shadowOf(schedule).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean loaderShowing() {
        ShadowLooper.idleMainLooper();
        // Idles so pending dismisses have run, then counts only progress dialogs still showing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    private static ProgressDialog latestLoader() {
        // reduce keeps the last progress dialog shown, the newest loader; get throws if none was
        // ever shown.
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).reduce((a, b) -> b).get();
    }

    @Test
    public void showsSavedWeeksWithTheirHours() {
        // The spans are 9, 7 and 6 hours, but the expected totals are 8.0, 6.0 and 5.5 hours, so
        // the screen reports less than the plain span.
        saveWeeks(11, new String[] {"0 08:00-17:00"}, new String[] {"2 10:00-17:00"}, new String[] {"4 12:00-18:00"});

        Schedule schedule = Robolectric.buildActivity(Schedule.class).setup().get();

        ViewGroup weeks = weeks(schedule);
        assertEquals(3, weeks.getChildCount());
        String first = Async.texts(weeks.getChildAt(0));
        // Week 11 is the fixed current week, so it is headed "This week"; Tuesday has no shift and
        // shows a dash.
        assertTrue(first, first.startsWith("This week (11)\nrange 0\nTotal\n8.0 hours\nMonday\n08:00\n-\n17:00\nTuesday\n-"));
        assertTrue(Async.texts(weeks.getChildAt(1)).contains("Week 12\nrange 1\nTotal\n6.0 hours"));
        assertTrue(Async.texts(weeks.getChildAt(2)).contains("5.5 hours"));
        assertEquals("Last update: 10/3/2015 10:00:00", ((TextView) schedule.findViewById(R.id.latestUpdate)).getText().toString());
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.oldSchedules).getVisibility());
        // Data saved in the current week brings up no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // One tap on the old-schedules button, through the window, opens one ScheduleOld
        int[] at = new int[2];
        // The touch goes through the activity at the button's window position plus 5 pixels, so
        // hit-testing is exercised as well as the listener.
        schedule.findViewById(R.id.oldSchedules).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        schedule.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        schedule.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        assertEquals(ScheduleOld.class.getName(), nextScreen(schedule));
        // A second null read shows the one tap started just one screen.
        assertEquals(null, shadowOf(schedule).getNextStartedActivity());

        Async.prefs().edit().putBoolean("showOldButton", false).commit();
        schedule = Robolectric.buildActivity(Schedule.class).setup().get();
        assertEquals(View.GONE, schedule.findViewById(R.id.oldSchedules).getVisibility());

        // Saved in an earlier week: the screen offers a refresh
        Async.prefs().edit().putLong("latest_update_epoch", new DateTime(2015, 3, 6, 10, 0).getMillis()).commit();
        Robolectric.buildActivity(Schedule.class).setup();
        assertEquals(app.getString(R.string.schedule_newWeek), latestMessage());
    }

    @Test
    public void refreshSavesTheNewWeeksAndArchivesTheOneThatDroppedOff() {
        // Week 10 is saved with a Tuesday 09:00-15:00 shift. A refresh from the portal brings
        // weeks 11 to 13, so week 10 should move to the old keys, and week 11, still current,
        // should not.
        saveWeeks(10, new String[] {"1 09:00-15:00"}, new String[] {}, new String[] {});
        Async.prefs().edit().putString("username", "jan").putString("password", "Rooster2015").putBoolean("debugMode", true).commit();
        final Schedule schedule = Robolectric.buildActivity(Schedule.class).setup().get();

        schedule.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // The refresh finishes off the main thread, so the test polls until the third view shows
        // week 13.
        Async.until(() -> weeks(schedule).getChildCount() == 3 && Async.texts(weeks(schedule).getChildAt(2)).contains("Week 13"));

        SharedPreferences prefs = Async.prefs();
        assertEquals(11, prefs.getInt("weekInfo_0", 0));
        // After the refresh, slot 0 holds week 11 with the portal's shifts for jan.
        assertEquals("08:00", prefs.getString("scheduleFrom_0_0", ""));
        assertEquals("21:00", prefs.getString("scheduleTo_0_2", ""));
        assertEquals("16:00", prefs.getString("scheduleFrom_2_0", ""));
        assertEquals(10, prefs.getInt("oldWeekInfo_10", 0));
        assertEquals("09:00", prefs.getString("oldScheduleFrom_10_1", ""));
        assertFalse(prefs.contains("oldWeekInfo_11"));
        // With debugMode on, the refresh is expected to leave the fetched page in
        // debug_htmltxt.txt.
        assertTrue(new File(schedule.getFilesDir(), "debug_htmltxt.txt").length() > 0);
    }

    @Test
    public void loginProblemsLeadWhereTheCodeSays() {
        // Nothing saved and no credentials: the first refresh asks for them in the settings
        final Schedule noCredentials = Robolectric.buildActivity(Schedule.class).setup().get();
        // With nothing saved, building the screen starts a load by itself, which stops at the
        // missing-credentials message with the loader closed.
        Async.until(() -> latestMessage().equals(app.getString(R.string.error_noNamePass)));
        assertFalse(loaderShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SettingsMenu.class.getName(), nextScreen(noCredentials));

        // A wrong password leads back to the main menu
        Async.prefs().edit().putString("username", "jan").putString("password", "wrong").commit();
        // A wrong password gets the login form back from the portal instead of a session.
        Schedule wrong = Robolectric.buildActivity(Schedule.class).setup().get();
        Async.until(() -> latestMessage().equals(app.getString(R.string.error_wrongNamePass)));
        assertFalse(loaderShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainMenu.class.getName(), nextScreen(wrong));

        // Cancelling the first load also returns to the main menu
        portal.stop();
        Schedule cancelled = Robolectric.buildActivity(Schedule.class).setup().get();
        latestLoader().cancel();
        // peek does not consume the started activity, so nextScreen can still read it.
        Async.until(() -> shadowOf(cancelled).peekNextStartedActivity() != null);
        assertEquals(MainMenu.class.getName(), nextScreen(cancelled));

        // Without a network a refresh only tells so
        saveWeeks(11, new String[] {}, new String[] {}, new String[] {});
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Schedule offline = Robolectric.buildActivity(Schedule.class).setup().get();
        offline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        Async.until(() -> latestMessage().equals(app.getString(R.string.error_noNetworkMessage)));
    }

    @Test
    public void aLoadThatFailsClosesTheLoaderAndSaysSo() throws Exception {
        saveWeeks(11, new String[] {}, new String[] {}, new String[] {});
        Async.prefs().edit().putString("username", "jan").putString("password", "Rooster2015").commit();
        // Port 0 takes a free port; every path answers with a page whose only element carries the
        // schedule class but holds no table.
        HttpServer unreadable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unreadable.createContext("/", exchange -> {
            byte[] page = "<p class=\"rooster_week_dataTable\">Week</p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        unreadable.start();

        // A page without the schedule, a schedule the parser can't read, then no portal at all
        String[] schedulePages = {portal.url() + "/acties", "http://127.0.0.1:" + unreadable.getAddress().getPort() + "/", null};
        // Each round points scheduleURL at the next bad page; the last round stops the portal
        // instead, so the login itself fails.
        for (String page : schedulePages) {
            if (page != null) {
                UrlData.scheduleURL = page;
            } else {
                portal.stop();
            }
            // Clears the previous round's dialog, so the poll cannot match its load-failed
            // message.
            ShadowAlertDialog.reset();
            Schedule schedule = Robolectric.buildActivity(Schedule.class).setup().get();
            schedule.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            Async.until(() -> latestMessage().equals(app.getString(R.string.schedule_loadFailed)));
            assertFalse(loaderShowing());
        }
        unreadable.stop(0);
    }

    /**
     * Waits for the expired-password prompt and confirms it. It then fills both fields of the
     * newest alert, the new-password form, with one value and submits it.
     */
    private void answerChangePassword(String password) {
        Async.until(() -> latestMessage().equals(app.getString(R.string.error_changePass)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.password1)).setText(password);
        ((EditText) form.findViewById(R.id.password2)).setText(password);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void expiredPasswordIsChangedThenTheRefreshSucceeds() {
        // Logging in as piet is expected to hit the expired-password path and to start a load
        // without a menu action.
        Async.prefs().edit().putString("username", "piet").putString("password", "Winkel2014").commit();
        final Schedule schedule = Robolectric.buildActivity(Schedule.class).setup().get();

        // "short" has 5 characters, no capital and no digit, so the portal rejects it and the
        // stored password stays unchanged.
        answerChangePassword("short");
        assertFalse(loaderShowing());
        Async.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> app.getString(R.string.newPass_fail).equals(shadowOf((AlertDialog) dialog).getMessage())));
        assertEquals("Winkel2014", Async.prefs().getString("password", ""));

        // "Nieuw2015x" has 10 characters, upper and lower case letters and digits, and differs
        // from the old password, so the portal accepts it and the refresh goes on.
        answerChangePassword("Nieuw2015x");
        Async.until(() -> weeks(schedule).getChildCount() == 3 && Async.texts(weeks(schedule).getChildAt(0)).contains("This week (11)"));
        assertEquals("Nieuw2015x", Async.prefs().getString("password", ""));
        // Checks the change on the server side too, not only in the app's preferences.
        assertEquals("Nieuw2015x", portal.password("piet"));
    }

    @Test
    public void exportAddsEachShiftOnce() {
        // Registers the stub under the calendar authority so the app's calendar calls reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Week 11 starts on Monday 9 March, so its Monday shift begins at 08:00 that day. Week 13
        // starts on Monday 23 March, so its day-6 shift ends at 12:00 on Sunday 29 March.
        saveWeeks(11, new String[] {"0 08:00-17:00", "3 13:00-21:00"}, new String[] {}, new String[] {"6 09:30-12:00"});
        Async.prefs().edit().putString("calendarEventTitle", "Shift").commit();
        Schedule schedule = Robolectric.buildActivity(Schedule.class).setup().get();

        schedule.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
        assertEquals(app.getString(R.string.schedule_finishExport), latestMessage());
        // A second export must find the same shifts already present and add none, so three events
        // remain, not six.
        schedule.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));

        Cursor events = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, null, null, null);
        assertEquals(3, events.getCount());
        events.moveToFirst();
        // The stub's events query returns title, dtstart and dtend in that order, so index 0 is
        // the title.
        assertEquals("Shift", events.getString(0));
        assertEquals(new DateTime(2015, 3, 9, 8, 0).getMillis(), events.getLong(1));
        events.moveToLast();
        assertEquals(new DateTime(2015, 3, 29, 12, 0).getMillis(), events.getLong(2));
    }
}
