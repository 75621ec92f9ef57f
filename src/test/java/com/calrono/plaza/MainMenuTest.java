/*
 * Tests the main menu against a local PortalServer stub, with the Joda clock fixed where dates
 * matter. Each test writes default preferences first, such as schedule weeks and start times,
 * credentials or language. It then builds MainMenu and reads its texts, its status checkbox, the
 * posted notifications, the scheduled alarms or the started activities. Checks that depend on
 * background network work wait with Async.until, which pumps the main looper. tearDown stops the
 * stub and puts the clock back.
 */
package com.calrono.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrono.plaza.activities.About;
import com.calrono.plaza.activities.Loon;
import com.calrono.plaza.activities.MainMenu;
import com.calrono.plaza.activities.News;
import com.calrono.plaza.activities.Schedule;
import com.calrono.plaza.activities.SettingsMenu;
import com.calrono.plaza.notifications.BeforeWorkN;
import com.calrono.plaza.notifications.PaydayN;
import com.calrono.plaza.stubs.PortalServer;

import java.util.List;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Application context whose system services the shadows inspect.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private PortalServer portal;

    // Every MainMenu checks the portal's status
    @Before
    public void setUp() throws Exception {
        portal = PortalServer.start();
        portal.pointUrlData();
    }

    @After
    public void tearDown() {
        portal.stop();
        // Returns the clock to system time so a fixed time does not leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    // 10 March 2015, 09:00, with a shift on Thursday of week 11 at 13:00
    private void tuesdayBeforeAShift() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2015, 3, 10, 9, 0).getMillis());
        // weekInfo_0 stores week number 11. The last index of scheduleFrom_0_3 is the day counted
        // from Monday as 0, so 3 is Thursday.
        Async.prefs().edit().putInt("weekInfo_0", 11).putString("scheduleFrom_0_3", "13:00").commit();
    }

    @Test
    public void showsDaysTillSalaryBonusAndNextWorkDay() {
        tuesdayBeforeAShift();

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        assertEquals("Plaza", menu.getSupportActionBar().getTitle());
        // 20 days from 10 to 30 March, the same day as the payday alarm below; 49 days for the
        // bonus lands on 28 April.
        assertEquals("Salary in 20 days", ((TextView) menu.findViewById(R.id.daysLeft)).getText().toString());
        assertEquals("Bonus in 49 days", ((TextView) menu.findViewById(R.id.daysLeftBonus)).getText().toString());
        // Week 11, day 3 resolves to Thursday 12 March, two days after the fixed Tuesday.
        assertEquals("Thursday 12 March at 13:00 o'clock", ((TextView) menu.findViewById(R.id.nextWorkDay)).getText().toString());
    }

    @Test
    public void nextWorkDaySkipsPastWeeksAndStartsALaterWeekOnMonday() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2015, 3, 10, 9, 0).getMillis());
        // Week 12 is the coming week, so its day 0 gives Monday 16 March at 08:00, and the
        // Wednesday 10:00 start is passed over.
        Async.prefs().edit().putInt("weekInfo_0", 12).putInt("weekInfo_1", 13)
                .putString("scheduleFrom_0_0", "08:00").putString("scheduleFrom_0_2", "10:00").commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals("Monday 16 March at 08:00 o'clock", ((TextView) menu.findViewById(R.id.nextWorkDay)).getText().toString());

        // Weeks 9 and 10 are both before the current week 11, so no next shift is found and the
        // text is empty.
        Async.prefs().edit().putInt("weekInfo_0", 9).putInt("weekInfo_1", 10).commit();
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals("", ((TextView) menu.findViewById(R.id.nextWorkDay)).getText().toString());
    }

    @Test
    public void savedLanguageIsShown() {
        tuesdayBeforeAShift();
        // Texts and the date format both follow the stored language, so Dutch month and day names
        // appear.
        Async.prefs().edit().putString("language", "nl").commit();

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        assertEquals("Salaris over 20 dagen", ((TextView) menu.findViewById(R.id.daysLeft)).getText().toString());
        assertEquals("donderdag 12 maart om 13:00 uur", ((TextView) menu.findViewById(R.id.nextWorkDay)).getText().toString());
    }

    @Test
    public void changeLogShowsOnFirstRunOfAVersionOnly() {
        Robolectric.buildActivity(MainMenu.class).setup();
        // The first build for this version shows the full change log, whose first entry starts
        // with "1.0:".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("1.0:"));

        // Reset so the next check sees only dialogs from the second build; with the version now
        // saved, the change log is not shown.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainMenu.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void plazaStatusFollowsThePortal() {
        final CheckBox online = (CheckBox) Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.plazaStatus);
        // The status is checked off the main thread, so the test waits until the text reads
        // online.
        Async.until(() -> online.getText().toString().equals("Plaza status: online"));
        assertTrue(online.isChecked());

        portal.stop();
        Async.prefs().edit().remove("latest_test").commit();
        final CheckBox offline = (CheckBox) Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.plazaStatus);
        Async.until(() -> offline.getText().toString().equals("Plaza status: offline"));

        // With no active network the text is set straight away, so this check needs no waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CheckBox noNet = (CheckBox) Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.plazaStatus);
        assertEquals("Plaza status: no network", noNet.getText().toString());
    }

    @Test
    public void expiredPasswordPostsChangePassNotification() {
        // The stub answers these credentials with an expired password.
        Async.prefs().edit().putString("username", "piet").putString("password", "Winkel2014").commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Robolectric.buildActivity(MainMenu.class).setup();
        // Waits for the single notification posted after the background login.
        Async.until(() -> shadowOf(manager).size() == 1);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Password expired", shadowOf(notification).getContentTitle());
        // A tap on it opens Schedule, the activity ChangePassN passes to post.
        assertEquals(Schedule.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remindersAreScheduledAndPostWhenFired() throws Exception {
        tuesdayBeforeAShift();
        Robolectric.buildActivity(MainMenu.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Two alarms: index 0 is the reminder before work, index 1 is payday.
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm beforeWork = scheduled.get(0);
        ShadowAlarmManager.ScheduledAlarm payday = scheduled.get(1);
        // One hour before the 13:00 shift on Thursday 12 March.
        assertEquals(new DateTime(2015, 3, 12, 12, 0).getMillis(), beforeWork.getTriggerAtMs());
        assertEquals(BeforeWorkN.class.getName(), shadowOf(beforeWork.operation).getSavedIntent().getComponent().getClassName());
        // Midnight at the start of 30 March, the payday 20 days ahead.
        assertEquals(new DateTime(2015, 3, 30, 0, 0).getMillis(), payday.getTriggerAtMs());
        assertEquals(PaydayN.class.getName(), shadowOf(payday.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With "beforeWork" false the receiver returns before posting, so the count stays at 0.
        Async.prefs().edit().putBoolean("beforeWork", false).commit();
        beforeWork.operation.send();
        // The broadcasts are delivered on the main looper, so it is idled before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(manager).size());

        // 45 appears in the text. The two notifications are looked up by the ids they are posted
        // under, 0 for before work and 1 for payday.
        Async.prefs().edit().putBoolean("beforeWork", true).putString("beforeWorkTime", "45").commit();
        beforeWork.operation.send();
        payday.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Your shift starts in 45 minutes.", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
        assertEquals("Payday", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        int[] buttons = {R.id.button_schedule, R.id.button_news, R.id.button_payslips, R.id.button_status};
        // Buttons and screens pair up by index.
        Class<?>[] screens = {Schedule.class, News.class, Loon.class, About.class};

        for (int i = 0; i < buttons.length; i++) {
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point make the view's click handling run.
            menu.findViewById(buttons[i]).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            menu.findViewById(buttons[i]).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        // The options item starts SettingsMenu.
        assertEquals(SettingsMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_version));
        // The version item shows a dialog right away.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        menu.onBackPressed();
        // Back starts the home screen instead of only finishing the menu.
        assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
