/*
 * Builds the home screen. After applying the saved locale and theme, it shows the change log on
 * first run, checks the server status on a background thread and wires four touch buttons that
 * open other activities. It also fills in countdowns to the next payday and bonus date from
 * SalaryData, and the next shift from the schedule kept in shared preferences. The calculations
 * run before the notification methods because calculateSalary sets nextPayday and
 * calculateNextWorkDay sets nextWorkTime, which beforeWorkNoti and paydayNoti read to schedule
 * alarms. The status thread updates the checkbox on the UI thread and then calls changePassNoti.
 */
package com.calrono.plaza.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.ChangeLog;
import com.calrono.plaza.helpers.DateStringifier;
import com.calrono.plaza.helpers.LocaleHelper;
import com.calrono.plaza.helpers.NetworkClient;
import com.calrono.plaza.helpers.SalaryData;
import com.calrono.plaza.helpers.ThemeHelper;
import com.calrono.plaza.notifications.BeforeWorkN;
import com.calrono.plaza.notifications.ChangePassN;
import com.calrono.plaza.notifications.PaydayN;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainMenu extends ActionBarActivity {
    /**
     * Source of the payday and bonus tables; each row is read as day, month, year.
     */
    private SalaryData data = new SalaryData();
    /**
     * nextPayday stays null only when the payday table has fewer than two rows, and nextWorkTime
     * stays null when no shift is found; a null value makes the matching notification method
     * return at once.
     */
    private DateTime nextPayday, nextWorkTime;
    ChangeLog cl;
    /**
     * Built with this during field initialisation, before onCreate runs; it serves the
     * connectivity check, the server check and the change-password flag.
     */
    private NetworkClient client = new NetworkClient( this );

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Set locale
        LocaleHelper languages = new LocaleHelper( this );
        languages.setSavedLocale();

        // Set theme
        ThemeHelper theme = new ThemeHelper( this );
        this.cl = new ChangeLog( this );
        theme.setSavedTheme();

        // Initialize xml & title
        setContentView( R.layout.main_menu );
        theme.setTitle( this.getString( R.string.app_name ), false );

        // Show change log on first run
        if ( this.cl.firstRun() ) this.cl.getFullLogDialog().show();

        // Check Plaza status
        if ( this.client.isNetworkConnected() ) statusCheck();
        else {
            // Without a connection the server is not contacted and changePassNoti, called only
            // from statusCheck, does not run in this onCreate.
            CheckBox status = ( CheckBox ) this.findViewById( R.id.plazaStatus );
            status.setText( "Plaza status: " + this.getString( R.string.mainMenu_noNet ) );
        }

        // Buttons
        createButtons();

        // Show salary days left
        calculateSalary();

        // Show bonus days left
        calculateBonus();

        // Show next work day
        calculateNextWorkDay();

        // Animation
        animateButtons();

        // Notifications
        beforeWorkNoti();
        paydayNoti();
    }

    /**
     * Create buttons
     */
    private void createButtons() {
        // Colors
        TypedValue valueActive = new TypedValue();
        TypedValue valueActiveDark = new TypedValue();
        TypedValue valueNormal = new TypedValue();
        TypedValue valueNormalDark = new TypedValue();
        TypedValue valueNoBg = new TypedValue();
        // Theme attributes are resolved to color ints once here, so the listeners below only swap
        // backgrounds on the two parts of each button.
        Resources.Theme theme = this.getTheme();
        theme.resolveAttribute( R.attr.colorButtonBG, valueNormal, true );
        theme.resolveAttribute( R.attr.colorButtonBGDark, valueNormalDark, true );
        theme.resolveAttribute( R.attr.colorButtonNoBG, valueNoBg, true );
        theme.resolveAttribute( R.attr.colorButtonBGActive, valueActive, true );
        theme.resolveAttribute( R.attr.colorButtonBGDarkActive, valueActiveDark, true );
        final int colorActive = valueActive.data;
        final int colorActiveDark = valueActiveDark.data;
        final int colorNormal = valueNormal.data;
        final int colorNormalDark = valueNormalDark.data;
        final int colorNoBg = valueNoBg.data;

        // Buttons
        View scheduleButton = this.findViewById( R.id.button_schedule );
        View newsButton = this.findViewById( R.id.button_news );
        View loonButton = this.findViewById( R.id.button_payslips );
        View aboutButton = this.findViewById( R.id.button_status );

        // Schedule button
        scheduleButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // ACTION_DOWN colors both parts active and returns true so the view keeps
                // receiving the gesture. ACTION_UP resets the colors, starts the activity and
                // falls through to return false, as every other action does.
                switch ( event.getAction() ) {
                    // Swap button colors to active
                    case MotionEvent.ACTION_DOWN:
                        MainMenu.this.findViewById( R.id.button_schedule_left ).setBackgroundColor( colorActive );
                        MainMenu.this.findViewById( R.id.button_schedule_right ).setBackgroundColor( colorActiveDark );
                        return true;

                    // Swap button colors to normal
                    case MotionEvent.ACTION_UP:
                        MainMenu.this.findViewById( R.id.button_schedule_left ).setBackgroundColor( colorNormal );
                        MainMenu.this.findViewById( R.id.button_schedule_right ).setBackgroundColor( colorNormalDark );

                        // Switch activity
                        MainMenu.this.switchActivity( Schedule.class );
                }

                return false;
            }
        } );

        // News button
        newsButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                switch ( event.getAction() ) {
                    // Swap button colors to active
                    case MotionEvent.ACTION_DOWN:
                        MainMenu.this.findViewById( R.id.button_news_right ).setBackgroundColor( colorActive );
                        MainMenu.this.findViewById( R.id.button_news_left ).setBackgroundColor( colorActiveDark );
                        return true;

                    // Swap button colors to normal
                    case MotionEvent.ACTION_UP:
                        // The news and status buttons reset their right part to colorNoBg, while
                        // schedule and payslips reset their left part to colorNormal.
                        MainMenu.this.findViewById( R.id.button_news_right ).setBackgroundColor( colorNoBg );
                        MainMenu.this.findViewById( R.id.button_news_left ).setBackgroundColor( colorNormalDark );

                        // Switch activity
                        MainMenu.this.switchActivity( News.class );
                }

                return false;
            }
        } );

        // Loon button
        loonButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                switch ( event.getAction() ) {
                    // Swap button colors to active
                    case MotionEvent.ACTION_DOWN:
                        MainMenu.this.findViewById( R.id.button_payslips_left ).setBackgroundColor( colorActive );
                        MainMenu.this.findViewById( R.id.button_payslips_right ).setBackgroundColor( colorActiveDark );
                        return true;

                    // Swap button colors to normal
                    case MotionEvent.ACTION_UP:
                        MainMenu.this.findViewById( R.id.button_payslips_left ).setBackgroundColor( colorNormal );
                        MainMenu.this.findViewById( R.id.button_payslips_right ).setBackgroundColor( colorNormalDark );

                        // Switch activity
                        MainMenu.this.switchActivity( Loon.class );
                }

                return false;
            }
        } );

        // About button
        aboutButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                switch ( event.getAction() ) {
                    // Swap button colors to active
                    case MotionEvent.ACTION_DOWN:
                        MainMenu.this.findViewById( R.id.button_status_right ).setBackgroundColor( colorActive );
                        MainMenu.this.findViewById( R.id.button_status_left ).setBackgroundColor( colorActiveDark );
                        return true;

                    // Swap button colors to normal
                    case MotionEvent.ACTION_UP:
                        MainMenu.this.findViewById( R.id.button_status_right ).setBackgroundColor( colorNoBg );
                        MainMenu.this.findViewById( R.id.button_status_left ).setBackgroundColor( colorNormalDark );

                        // Switch activity
                        MainMenu.this.switchActivity( About.class );
                }

                return false;
            }
        } );
    }

    private void animateButtons() {
        WindowManager wm = ( WindowManager ) this.getSystemService( Context.WINDOW_SERVICE );
        // The full display width in pixels is the start offset, so schedule and payslips begin one
        // screen to the left and news and status one screen to the right. All four slide to
        // translation 0 together over 500 ms.
        int width = wm.getDefaultDisplay().getWidth();

        // Create animations
        ObjectAnimator schedule = ObjectAnimator.ofFloat( this.findViewById( R.id.button_schedule ), "translationX", -width, 0 );
        schedule.setDuration( 500 );
        ObjectAnimator news = ObjectAnimator.ofFloat( this.findViewById( R.id.button_news ), "translationX", width, 0 );
        news.setDuration( 500 );
        ObjectAnimator loon = ObjectAnimator.ofFloat( this.findViewById( R.id.button_payslips ), "translationX", -width, 0 );
        loon.setDuration( 500 );
        ObjectAnimator about = ObjectAnimator.ofFloat( this.findViewById( R.id.button_status ), "translationX", width, 0 );
        about.setDuration( 500 );

        // Set animations
        AnimatorSet set = new AnimatorSet();
        set.playTogether( schedule, news, loon, about );
        set.start();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Load menu
        this.getMenuInflater().inflate( R.menu.main_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Version
        if ( item.getItemId() == R.id.menu_version ) this.cl.getFullLogDialog().show();

        // Options
        if ( item.getItemId() == R.id.menu_options ) this.switchActivity( SettingsMenu.class );

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed() {
        // Back to home screen
        Intent intent = new Intent( Intent.ACTION_MAIN );
        // Sends the user to the home screen instead of finishing, so this activity stays in its
        // task.
        intent.addCategory( Intent.CATEGORY_HOME );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( intent );
    }

    /**
     * Open new activity
     */
    private void switchActivity( Class next ) {
        Intent nextScreen = new Intent( this.getApplicationContext(), next );
        startActivity( nextScreen );
    }

    private void statusCheck() {
        // Load preferences
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
        final SharedPreferences.Editor editor = preferences.edit();

        // Server check
        Thread thread = new Thread() {
            // Runs off the UI thread because checkServer uses the network; only the result is
            // handed back to the UI thread.
            public void run() {
                final CheckBox statusBox = ( CheckBox ) MainMenu.this.findViewById( R.id.plazaStatus );
                boolean status;

                // latest_test defaults to 0, so the first run always checks, and a result is
                // reused for two minutes. Example: a check stored at t followed by a start at t +
                // 90000 ms reads latest_status, which counts as offline when absent.
                long oldTest = preferences.getLong( "latest_test", 0 );
                long newTest = System.currentTimeMillis();

                // Checked more than 2 minutes ago
                if ( newTest - oldTest > 2 * 60 * 1000 ) {
                    status = MainMenu.this.client.checkServer();
                    editor.putLong( "latest_test", newTest );
                    editor.putBoolean( "latest_status", status );
                    // commit writes synchronously on this background thread, so time and status
                    // are stored together before the UI update.
                    editor.commit();
                }

                // Checked less than 2 minutes ago
                else status = preferences.getBoolean( "latest_status", false );
                final boolean finalStatus = status;

                // Update checkbox
                MainMenu.this.runOnUiThread( new Runnable() {
                    // Views may only be changed on the UI thread, so the checkbox text and
                    // changePassNoti are posted there.
                    @Override
                    public void run() {
                        statusBox.setChecked( finalStatus );
                        statusBox.setText( "Plaza status: " + ( finalStatus ? MainMenu.this.getString( R.string.mainMenu_online ) : MainMenu.this.getString( R.string.mainMenu_offline ) ) );
                        MainMenu.this.changePassNoti();
                    }
                } );
            }
        };

        // Start thread
        thread.start();
    }

    /**
     * Show days left till next salary day
     */
    public void calculateSalary() {
        // Walks consecutive pairs of rows and stops at the first later date that is today or
        // after. Each [day, month, year] row becomes a midnight DateTime. Example: previous 25
        // Jan, next 25 Feb is 31 days apart; on 20 Feb the text shows 5 days and the bar 26 of 31.
        int[][] dates = this.data.getSalaryData();

        // Loop through dates
        for ( int i = 1; i < dates.length; i++ ) {
            // Get current dates
            int[] lastDate = dates[ i - 1 ];
            int[] date = dates[ i ];

            // Create days
            DateTime dt0 = new DateTime( lastDate[ 2 ], lastDate[ 1 ], lastDate[ 0 ], 0, 0 );
            DateTime dt1 = new DateTime( date[ 2 ], date[ 1 ], date[ 0 ], 0, 0 );
            DateTime dtNow = new DateTime().withTimeAtStartOfDay();
            // Set before the past-date check, so if every date has passed nextPayday ends as the
            // last row, which paydayNoti then skips as past.
            this.nextPayday = dt1;

            // Skip dates that have passed
            int days = Days.daysBetween( dt1, dtNow ).getDays();
            // daysBetween(next, today) is positive only for past dates; zero, the payday itself,
            // is kept and shows 0 days.
            if ( days > 0 ) continue;

            // Days counter
            days = -days;
            // days was negated above to count days still to go; the bar's max is the gap between
            // the two dates and its progress the days already passed.
            int daysBetweenPaydays = Days.daysBetween( dt0, dt1 ).getDays();
            ProgressBar pBar = ( ProgressBar ) this.findViewById( R.id.daysLeftProgress );
            pBar.setMax( daysBetweenPaydays );
            pBar.setProgress( daysBetweenPaydays - days );

            // Show days
            TextView daysLeft = ( TextView ) this.findViewById( R.id.daysLeft );
            daysLeft.setText( this.getString( R.string.mainMenu_daysTill ) + " " + days + " " + this.getString( R.string.mainMenu_days ) );

            // Only the first upcoming date is shown; if none is found, the views keep their layout
            // text.
            break;
        }
    }

    /**
     * Show days left till next bonus day
     */
    public void calculateBonus() {
        // Same walk as calculateSalary over the bonus table, writing to the bonus views; it sets
        // no field, so no bonus alarm follows.
        int[][] dates = this.data.getBonusData();

        // Loop through dates
        for ( int i = 1; i < dates.length; i++ ) {
            // Get current dates
            int[] lastDate = dates[ i - 1 ];
            int[] date = dates[ i ];

            // Create days
            DateTime dt0 = new DateTime( lastDate[ 2 ], lastDate[ 1 ], lastDate[ 0 ], 0, 0 );
            DateTime dt1 = new DateTime( date[ 2 ], date[ 1 ], date[ 0 ], 0, 0 );
            DateTime dtNow = new DateTime().withTimeAtStartOfDay();

            // Skip dates that have passed
            int days = Days.daysBetween( dt1, dtNow ).getDays();
            if ( days > 0 ) continue;

            // Days counter
            days = -days;
            int daysBetweenPaydays = Days.daysBetween( dt0, dt1 ).getDays();
            ProgressBar pBar = ( ProgressBar ) this.findViewById( R.id.daysLeftBonusProgress );
            pBar.setMax( daysBetweenPaydays );
            pBar.setProgress( daysBetweenPaydays - days );

            // Show days
            TextView daysLeft = ( TextView ) this.findViewById( R.id.daysLeftBonus );
            daysLeft.setText( this.getString( R.string.mainMenu_daysTillBonus ) + " " + days + " " + this.getString( R.string.mainMenu_days ) );

            break;
        }
    }

    /**
     * Reads three stored weeks: weekInfo_i is a week-of-year number (default 0), and
     * scheduleFrom_w_d is the start for day d, with Monday as 0. A start is "H:M", or any text
     * containing "-" for a day off (default "-"). It picks where to start searching, takes the
     * first working day from there and stores its start as nextWorkTime.
     */
    private void calculateNextWorkDay() {
        // Load preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );

        // Create arrays
        Integer[] weekInfo = new Integer[ 3 ];
        String[][] scheduleFrom = new String[ 3 ][ 7 ];

        // Load saved schedule
        for ( int i = 0; i < weekInfo.length; i++ ) {
            weekInfo[ i ] = preferences.getInt( "weekInfo_" + i, 0 );
        }
        for ( int w = 0; w < scheduleFrom.length; w++ ) {
            for ( int d = 0; d < scheduleFrom[ w ].length; d++ ) {
                scheduleFrom[ w ][ d ] = preferences.getString( "scheduleFrom_" + w + "_" + d, "-" );
            }
        }

        // Defaults
        DateTime date = new DateTime();
        int weekNow = date.getWeekOfWeekyear();
        int searchFromWeek = -1;
        // Joda numbers Monday as 1, so subtracting 1 gives the 0-based day index of the arrays.
        int searchFromDay = date.getDayOfWeek() - 1;

        // Get index of current week
        for ( int i = 0; i < weekInfo.length; i++ ) {
            if ( weekInfo[ i ] == weekNow ) {
                searchFromWeek = i;
                break;
            }
        }

        // Without the current week, search from monday of the first later week; past weeks are skipped
        if ( searchFromWeek == -1 ) {
            // If no later week is stored, the index is 3, the search loop below does not run and
            // nextWorkTime stays null.
            searchFromWeek = weekInfo.length;
            searchFromDay = 0;
            for ( int i = 0; i < weekInfo.length; i++ ) {
                if ( weekInfo[ i ] > weekNow ) {
                    searchFromWeek = i;
                    break;
                }
            }
        }

        int nextWorkWeek = -1;
        int nextWorkDay = -1;
        int nextWorkSecond = -1;

        // Go through all weeks
        weeks:
        for ( int w = searchFromWeek; w < scheduleFrom.length; w++ ) {
            // Go through all days
            for ( int d = searchFromDay; d < 7; d++ ) {
                // Skip free days
                if ( scheduleFrom[ w ][ d ].contains( "-" ) ) continue;

                // Extract start time
                String[] startTime = scheduleFrom[ w ][ d ].split( ":" );
                // Start in seconds of the day: "09:30" gives 9*3600 + 30*60 = 34200. A value
                // without "-" must split into two numeric parts, or parseInt throws.
                int workSecond = ( Integer.parseInt( startTime[ 0 ] ) * ( 60 * 60 ) ) + ( Integer.parseInt( startTime[ 1 ] ) * 60 );

                // If this week & day then test time
                if ( weekInfo[ w ] == weekNow && d == searchFromDay ) {
                    // Today in the current week counts only if the shift has not started. Example:
                    // at Wednesday 14:30 (52200 s), a 13:00 start (46800 s) is passed over and the
                    // search goes on to Thursday; any other day is taken as soon as it is not a
                    // day off.
                    int currentSecond = date.getSecondOfDay();
                    if ( currentSecond < workSecond ) {
                        nextWorkWeek = w;
                        nextWorkDay = d;
                        nextWorkSecond = workSecond;
                        break weeks;
                    }
                }

                // Set work times
                else {
                    nextWorkWeek = w;
                    nextWorkDay = d;
                    nextWorkSecond = workSecond;
                    break weeks;
                }
            }

            // Search from monday in next weeks
            searchFromDay = 0;
        }

        // Only when a work day was found
        if ( nextWorkWeek != -1 && nextWorkDay != -1 && nextWorkSecond != -1 ) {

            // Get date time
            int week = weekInfo[ nextWorkWeek ];
            // Built on the current date: the week is set within the current week-year, the index
            // turned back into Joda's 1 for Monday, and the start applied as second of day.
            DateTime time = new DateTime();

            // Set start time
            time = time.weekOfWeekyear().setCopy( week ).dayOfWeek().setCopy( nextWorkDay + 1 ).secondOfDay().setCopy( nextWorkSecond );
            this.nextWorkTime = time;

            // Show next work time
            TextView nextWorkDayTextView = ( TextView ) this.findViewById( R.id.nextWorkDay );
            // The start time is shown as stored, not reformatted from the DateTime.
            nextWorkDayTextView.setText( DateStringifier.getDayOfWeek( this, time.getDayOfWeek() ) + " " + time.getDayOfMonth() + " " + DateStringifier.getMonth( this, time.getMonthOfYear() ) + " " + this.getString( R.string.mainMenu_at ) + " " + scheduleFrom[ nextWorkWeek ][ nextWorkDay ] + " " + this.getString( R.string.mainMenu_hour ) );
        }
    }

    /**
     * The lead time is a preference holding minutes as a string, default "60", and must parse as
     * an int. Example: a shift at 09:00 with "45" gives an alarm at 08:15; nothing is scheduled
     * once that moment has passed.
     */
    public void beforeWorkNoti() {
        if ( this.nextWorkTime == null ) return;

        // Load preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );

        // Calculate before work notification
        DateTime alarmTime = this.nextWorkTime.minusMinutes( Integer.parseInt( preferences.getString( "beforeWorkTime", "60" ) ) );
        DateTime now = new DateTime();

        // Test time
        if ( now.getMillis() < alarmTime.getMillis() ) {
            Intent intentAlarm = new Intent( this, BeforeWorkN.class );
            AlarmManager alarmManager = ( AlarmManager ) this.getSystemService( Context.ALARM_SERVICE );
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
            // AlarmManager.set replaces an alarm from an earlier start instead of adding one;
            // paydayNoti uses code 1 so the two alarms stay apart.
            alarmManager.set( AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), PendingIntent.getBroadcast( this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT ) );
        }
    }

    /**
     * nextPayday is midnight at the start of that day, so on payday itself the time has passed and
     * no alarm is set; otherwise the alarm fires at that midnight.
     */
    public void paydayNoti() {
        if ( this.nextPayday == null ) return;

        // Calculate payday notification
        DateTime now = new DateTime();

        // Test time
        if ( now.getMillis() < this.nextPayday.getMillis() ) {
            Intent intentAlarm = new Intent( this, PaydayN.class );
            AlarmManager alarmManager = ( AlarmManager ) this.getSystemService( Context.ALARM_SERVICE );
            alarmManager.set( AlarmManager.RTC_WAKEUP, this.nextPayday.getMillis(), PendingIntent.getBroadcast( this, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT ) );
        }
    }

    public void changePassNoti() {
        // ChangePassN is only created when the client's getChangePass returns true.
        if ( this.client.getChangePass() ) new ChangePassN( this );
    }
}
