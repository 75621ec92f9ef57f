/*
 * Shows a three-week work schedule kept in SharedPreferences, refreshes it by logging in through
 * NetworkClient and scraping the returned HTML with Jsoup, and can copy shifts into the device
 * calendar. onCreate calls loadData, which reads the preferences into four parallel arrays and
 * calls drawSchedule to build one ScheduleWeekOld view per week. If nothing was ever saved,
 * drawSchedule starts refreshData. refreshData shows a progress dialog and runs connect on a
 * background thread; connect logs in twice, fetches the page and hands it to parseScheduleHTML,
 * which fills the arrays, calls saveData and redraws on the UI thread. The shared cancel flag
 * stops the remaining network steps, and every view change made from the worker thread is routed
 * through runOnUiThread.
 */
package com.calrono.plaza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.NetworkClient;
import com.calrono.plaza.helpers.ThemeHelper;
import com.calrono.plaza.views.NewsScroller;
import com.calrono.plaza.views.ScheduleWeekOld;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds three week slots of seven days each in memory. Index w is the week slot from 0 to 2, and d
 * is the day from 0 to 6, Monday first; export relies on that order when it adds 1 to get a Joda
 * dayOfWeek.
 */
public class Schedule extends ActionBarActivity {

  /**
   * Set to true on the UI thread when the loading dialog is cancelled, or on the worker thread
   * when login answers 401. connect reads it before each network step, so the step already running
   * finishes but the later steps are skipped. Each new refresh clears it.
   */
  private volatile boolean cancel = false;

  /**
   * Stays null until onCreateOptionsMenu runs. loadData in onCreate can start a refresh before the
   * menu exists, so every use is null-checked.
   */
  private MenuItem refreshItem;
  /**
   * Created anew by each refreshData call, and only touched on the UI thread through
   * setLoadProgress and dismissLoader. Those two methods assume refreshData has already assigned
   * it.
   */
  private ProgressDialog progress;

  /**
   * Created by connect and reused by postNewPass, so a password change is sent through the same
   * client that just logged in.
   */
  private NetworkClient client;

  /**
   * Week numbers for the three slots, taken from the digits in the page header; 0 means nothing is
   * stored yet. The array is boxed, so saveData unboxes each value when it stores it with putInt.
   */
  private Integer[] weekInfo = new Integer[3];
  /**
   * Free text shown next to each week number, taken from the second span of the week header.
   */
  private String[] weekInfoExtra = new String[3];
  /**
   * Start times per slot and day as shown on the page; "-" marks a day without a shift, and export
   * skips any entry containing "-".
   */
  private String[][] scheduleFrom = new String[3][7];
  /**
   * End times matching scheduleFrom index for index, with the same "-" convention.
   */
  private String[][] scheduleTo = new String[3][7];

  /**
   * Overridden onCreate
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ThemeHelper theme = new ThemeHelper(this);
    // Set theme, should be first
    theme.setSavedTheme();

    // Set layout, needs to be after theme is set
    setContentView(R.layout.schedules);

    // Set title, needs to be after layout is set
    theme.setTitle(getString(R.string.mainMenu_scheduleButton), true);

    // Draw the schedule
    loadData();

    // Opens ScheduleOld from a touch listener rather than a click listener, so it reacts to the
    // touch events delivered to it; returning false leaves the event unconsumed.
    findViewById(R.id.oldSchedules).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        Intent nextScreen = new Intent(getApplicationContext(), ScheduleOld.class);
        startActivity(nextScreen);
        return false;
      }
    });

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Schedule.this);
    // The button to old schedules is hidden when "showOldButton" is off; it is on by default.
    if (!preferences.getBoolean("showOldButton", true)) {
      findViewById(R.id.oldSchedules).setVisibility(LinearLayout.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    // Ends this activity directly instead of using the default back handling.
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items
    getMenuInflater().inflate(R.menu.schedule_menu, menu);
    // Kept so refreshData can swap in a spinning image and stopRefreshAnimation can remove it
    // again.
    refreshItem = menu.findItem(R.id.menu_refresh);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh button
    if (item.getItemId() == R.id.menu_refresh) {
      // Connectivity is checked only for a manual refresh; the automatic refresh started from
      // drawSchedule runs without this check.
      if (isNetworkConnected()) {
        refreshData(false);
      } else {
        showAlert(getString(R.string.error_noNetworkTitle),
            getString(R.string.error_noNetworkMessage));
      }
    }

    // Back button
    if (item.getItemId() == android.R.id.home) {
      finish();
    }

    // Export button
    if (item.getItemId() == R.id.menu_export) {
      export();
    }


    return super.onOptionsItemSelected(item);
  }

  /**
   * Load the data
   */
  private void loadData() {
    // Missing keys fall back to week 0, an empty extra text and "-" for every time. On a first run
    // everything is therefore "-", and drawSchedule then starts a forced refresh.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    int i;
    // Load the week info
    for (i = 0; i < weekInfo.length; i++) {
      // Keys are "weekInfo_0" to "weekInfo_2", one per slot, in the same scheme that saveData
      // writes.
      weekInfo[i] = preferences.getInt("weekInfo_" + i, 0);
    }
    // Load the week extra info
    for (i = 0; i < weekInfoExtra.length; i++) {
      weekInfoExtra[i] = preferences.getString("weekInfoExtra_" + i, "");
    }
    // Load the schedule from
    for (int w = 0; w < weekInfo.length; w++) {
      for (int d = 0; d < scheduleFrom[w].length; d++) {
        // Key example: "scheduleFrom_1_4" holds the start time of slot 1, day 4, which is the
        // Friday of the second week.
        scheduleFrom[w][d] = preferences.getString("scheduleFrom_" + w + "_" + d, "-");
      }
    }
    // Load the schedule to
    for (int w = 0; w < weekInfo.length; w++) {
      for (int d = 0; d < scheduleTo[w].length; d++) {
        scheduleTo[w][d] = preferences.getString("scheduleTo_" + w + "_" + d, "-");
      }
    }

    drawSchedule();
  }

  /**
   * Save the data
   */
  private void saveData() {
    // Runs on the worker thread from parseScheduleHTML. apply updates the in-memory preferences at
    // once and writes them to disk in the background.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();

    // Should we save old data
    if (preferences.getBoolean("saveOldData", true)) {
      // Temporary copies of the values stored before this refresh, read back from preferences
      // because the fields already hold the newly parsed weeks.
      Integer[] weekInfoTemp = new Integer[3];
      String[] weekInfoExtraTemp = new String[3];
      String[][] scheduleFromTemp = new String[3][7];
      String[][] scheduleToTemp = new String[3][7];

      int i;

      // Load the old week info
      for (i = 0; i < weekInfo.length; i++) {
        weekInfoTemp[i] = preferences.getInt("weekInfo_" + i, 0);
        // The default here is "-", while loadData uses "" for the same key when it is missing.
        weekInfoExtraTemp[i] = preferences.getString("weekInfoExtra_" + i, "-");
      }
      // Load the old schedules
      for (int w = 0; w < scheduleFromTemp.length; w++) {
        for (int d = 0; d < scheduleFromTemp[w].length; d++) {
          scheduleFromTemp[w][d] = preferences.getString("scheduleFrom_" + w + "_" + d, "-");
          scheduleToTemp[w][d] = preferences.getString("scheduleTo_" + w + "_" + d, "-");
        }
      }


      // Save the old schedules
      for (i = 0; i < weekInfo.length; i++) {
        // A stored week is archived only when its number is lower than the new first week.
        // Example: stored weeks 10, 11 and 12 with new weeks 11, 12 and 13 archive only week 10. A
        // slot still holding the default 0 also passes this test whenever the new first week is
        // above 0.
        if (weekInfoTemp[i] < weekInfo[0]) {
          // Archive keys use the week number, not the slot, so archiving the same week number
          // again overwrites the earlier copy.
          editor.putInt("oldWeekInfo_" + weekInfoTemp[i], weekInfoTemp[i]);
          editor.putString("oldWeekInfoExtra_" + weekInfoTemp[i], weekInfoExtraTemp[i]);

          for (int d = 0; d < scheduleFromTemp[i].length; d++) {
            editor.putString("oldScheduleFrom_" + weekInfoTemp[i] + "_" + d, scheduleFromTemp[i][d]);
          }

          for (int d = 0; d < scheduleToTemp[i].length; d++) {
            editor.putString("oldScheduleTo_" + weekInfoTemp[i] + "_" + d, scheduleToTemp[i][d]);
          }
        }
      }
    }


    // Save the new data
    // Save the week info
    for (int w = 0; w < scheduleFrom.length; w++) {
      // The new weeks always overwrite slots 0 to 2, whether or not old data was archived above.
      editor.putInt("weekInfo_" + w, weekInfo[w]);
      editor.putString("weekInfoExtra_" + w, weekInfoExtra[w]);

      // Save the schedule from
      for (int d = 0; d < scheduleFrom[w].length; d++) {
        editor.putString("scheduleFrom_" + w + "_" + d, scheduleFrom[w][d]);
      }

      // Save the schedule to
      for (int d = 0; d < scheduleTo[w].length; d++) {
        editor.putString("scheduleTo_" + w + "_" + d, scheduleTo[w][d]);
      }
    }

    Calendar c = Calendar.getInstance();
    // Builds a "day/month/year HH:mm:ss" text; day and month are not zero-padded, while the time
    // fields are padded to two digits.
    int day = c.get(Calendar.DATE);
    // Calendar months are zero-based
    int month = c.get(Calendar.MONTH) + 1;
    int year = c.get(Calendar.YEAR);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    int second = c.get(Calendar.SECOND);
    String curTime = String.format("%02d:%02d:%02d", hour, minute, second);
    String latestUpdate = "" + day + "/" + month + "/" + year + " " + curTime;

    // drawSchedule shows this text and treats an empty value as "never loaded".
    editor.putString("latest_update", latestUpdate);
    // The timestamp in milliseconds is what drawSchedule uses to detect that a new week has
    // started since the last update.
    editor.putLong("latest_update_epoch", System.currentTimeMillis());
    editor.apply();
  }

  /**
   * Start the refresh animation, show the loading dialog and load the schedule in the background
   * 
   * @param forceLoad
   *          Whether there was no previous data; cancelling then returns to the main menu
   */
  private void refreshData(final boolean forceLoad) {
    cancel = false;
    try {
      // Inflates a fresh ImageView and spins it endlessly as the refresh item's action view;
      // stopRefreshAnimation clears it again.
      ImageView iv =
          (ImageView) getLayoutInflater().inflate(R.layout.refresh_action_view, null);
      Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
      rotation.setRepeatCount(Animation.INFINITE);
      iv.startAnimation(rotation);

      if (refreshItem != null) {
        refreshItem.setActionView(iv);
      }
    } catch (NumberFormatException e) {

    }

    progress = new ProgressDialog(this);
    progress.setTitle(getString(R.string.schedule_loadTitle));
    progress.setMessage("Logging in");
    // Cancelling the dialog with back or a touch outside runs the listener below instead of
    // stopping the thread directly.
    progress.setCancelable(true);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Only raises the flag; the worker thread keeps running its current request and stops at
        // the next check in connect.
        cancel = true;
        Log.i("Loading", "Canceled loading process");

        stopRefreshAnimation();

        // If we had no previous data, go back to main menu
        if (forceLoad) {
          Intent nextScreen = new Intent(getApplicationContext(), MainMenu.class);
          startActivity(nextScreen);
        }
      }
    });
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setIndeterminate(false);
    // Four steps, matching the progress values 0 to 4 set by connect and parseScheduleHTML.
    progress.setMax(4);
    progress.show();

    // The network work runs off the UI thread, so everything reached from connect must post its
    // view changes with runOnUiThread.
    Thread thread = new Thread(new Runnable() {
      public void run() {
        connect();
      }
    });
    thread.start();
  }

  /**
   * Connect to the rooster url and get the schedule
   */
  private void connect() {
    // Try to connect
    try {
      if (!cancel) {
        setLoadProgress(0, getString(R.string.schedule_load1));

        // The client is built with this activity, and postNewPass uses it again later.
        client = new NetworkClient(this);

        // ----- Log in -----
        int loginResult = client.login();

        // Only an HTTP-style 200 from the first login moves on to step 1; the other codes are
        // handled in the branches below.
        if (!cancel && loginResult == 200) {
          setLoadProgress(1, getString(R.string.schedule_load2));

          // ----- Log in -----
          if (!cancel && client.login2() == 200) {
            setLoadProgress(2, getString(R.string.schedule_load3));

            // Get the schedule page
            String results = client.getSchedulePage();

            // A null page or a cancel at this point skips both parsing and saving the debug file.
            if (!cancel && results != null) {
              setLoadProgress(3, getString(R.string.schedule_load4));
              parseScheduleHTML(results);

              // If debug is enabled, save the HTML page
              saveHTML(results);
            } else if (!cancel) {
              loadFailed();
            }
          } else if (!cancel) {
            loadFailed();
          }
        } else if (loginResult == 0) {
          runOnUiThread(new Runnable() {
            public void run() {
              dismissLoader();
              stopRefreshAnimation();
              AlertDialog.Builder builder = new AlertDialog.Builder(Schedule.this);
              builder.setMessage(getString(R.string.error_noNamePass)).setCancelable(false)
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      // Show the settings menu
                      Intent nextScreen = new Intent(getApplicationContext(), SettingsMenu.class);
                      startActivity(nextScreen);
                    }
                  });
              AlertDialog alert = builder.create();
              alert.show();
            }
          });
        } else if (loginResult == 401) {
          // Set cancel to true to stop the loading process
          cancel = true;
          runOnUiThread(new Runnable() {
            public void run() {
              dismissLoader();
              stopRefreshAnimation();
              changePassword();
            }
          });
        } else if (loginResult == 403) {
          runOnUiThread(new Runnable() {
            public void run() {
              dismissLoader();
              stopRefreshAnimation();
              AlertDialog.Builder builder = new AlertDialog.Builder(Schedule.this);
              builder.setMessage(getString(R.string.error_wrongNamePass));
              builder.setCancelable(false);
              builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Show the main menu
                  Intent nextScreen = new Intent(getApplicationContext(), MainMenu.class);
                  startActivity(nextScreen);
                }
              });
              AlertDialog alert = builder.create();
              alert.show();
            }
          });
        } else if (!cancel) {
          loadFailed();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      loadFailed();
    }
  }

  /**
   * End a load that failed: remove the loader and the animation and tell the user
   */
  private void loadFailed() {
    runOnUiThread(new Runnable() {
      public void run() {
        dismissLoader();
        stopRefreshAnimation();
        showAlert(getString(R.string.schedule_loadTitle), getString(R.string.schedule_loadFailed));
      }
    });
  }

  /**
   * Ask if the user wants to change their password
   */
  private void changePassword() {
    // Wrapped in runOnUiThread because postNewPass calls this method again from a worker thread.
    // When it is called on the UI thread, the runnable runs at once.
    runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Schedule.this);
        builder.setMessage(getString(R.string.error_changePass));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.default_yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

                // A new dialog layout is inflated each time Yes is pressed, so both password
                // fields always start empty.
                final View dialogLayout =
                    getLayoutInflater().inflate(R.layout.dialog_changepass, null);

                Button button = (Button) dialogLayout.findViewById(R.id.requirements);
                button.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Lists the password requirements in one alert, one requirement per line.
                    showAlert(
                        getString(R.string.newPass_requirementsTitel),
                        getString(R.string.newPass_req1) + "\n"
                            + getString(R.string.newPass_req5) + "\n"
                            + getString(R.string.newPass_req2) + "\n"
                            + getString(R.string.newPass_req3) + "\n"
                            + getString(R.string.newPass_req4) + "\n"
                            + getString(R.string.newPass_req6) + "\n"
                            + getString(R.string.newPass_req7));
                  }
                });

                new AlertDialog.Builder(Schedule.this).setTitle(getString(R.string.newPass_titel))
                    .setView(dialogLayout)
                    .setPositiveButton(getString(R.string.newPass_confirm),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                            final String pass1 =
                                ((EditText) dialogLayout.findViewById(R.id.password1)).getText().toString();
                            String pass2 =
                                ((EditText) dialogLayout.findViewById(R.id.password2)).getText().toString();

                            // check if passwords are equal
                            if (pass1.equals(pass2)) {
                              // The password is posted on a new thread because postNewPass makes a
                              // network call.
                              new Thread(new Runnable() {
                                public void run() {
                                  postNewPass(pass1);
                                }
                              }).start();
                            }
                          }
                        })
                    .setNegativeButton(getString(R.string.newPass_cancel),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {}
                        }).show();
              }
            }).setNegativeButton(getString(R.string.default_no),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {}
            });

        AlertDialog alert = builder.create();
        alert.show();
      }
    });
  }

  /**
   * Try to post the new password to the server
   * 
   * @param newPass
   *          New password
   */
  private void postNewPass(String newPass) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Both the stored username and the current password are sent along with the new password.
    String username = preferences.getString("username", "");
    String password = preferences.getString("password", "");

    // Depends on the client created in connect; this method is only reached from the 401 path
    // there, after the client has been assigned.
    int result = client.postPassword(username, password, newPass);

    // If we successfully changed the password
    if (result == 200) {
      showAlert("", getString(R.string.newPass_success));
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("password", newPass);
      editor.apply();

      // Refresh the schedule
      runOnUiThread(new Runnable() {
        public void run() {
          refreshData(false);
        }
      });
    } else if (result == 403) {
      showAlert("", getString(R.string.newPass_fail));
      changePassword();
    }
  }

  /**
   * Parse an intern debug file
   */
  private void parseCustomHTML() {
    // Reads the bundled debug_html resource line by line without keeping line breaks, then parses
    // it exactly like a downloaded page.
    String html = "";
    try {
      InputStream inputStream = getResources().openRawResource(R.raw.debug_html);
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String receiveString = reader.readLine();
      while (receiveString != null) {
        html += receiveString;
        receiveString = reader.readLine();
      }
      parseScheduleHTML(html);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Parse the HTML document of the schedule page
   * 
   * @param html
   *          HTML text from the schedule page
   */
  private void parseScheduleHTML(String html) {
    // Takes the first table with class rooster_week_dataTable and then its first child, the row
    // container, so each row is one week. If no such table exists, first() gives null, the next
    // call throws, and connect's catch ends the load.
    Elements trs =
        Jsoup.parse(html).select("table.rooster_week_dataTable").first().child(0).children();


    int weekIndex = 0, dayIndex;
    for (Element tr : trs) {
      Element weekHeader = tr.child(0).child(0);
      // Keeps only the digits of the header text, so "Week 12" becomes 12. A header without any
      // digits makes parseInt throw.
      weekInfo[weekIndex] = Integer.parseInt(weekHeader.child(0).text().replaceAll("\\D+", ""));
      weekInfoExtra[weekIndex] = weekHeader.child(1).text();

      // Handle all days
      Elements days = tr.child(0).child(1).child(0).child(0).child(0).children();
      // The first cell is dropped, so dayIndex 0 is the first real day.
      days.remove(0); // Remove the first child, is not a day

      dayIndex = 0;
      for (Element day : days) {

        // The first two spans under the cell are read as start and end time, in that order.
        Elements spans = day.child(0).child(1).select("span");

        // More than seven days or three weeks overruns the arrays and throws. Fewer leave the
        // slots they do not reach holding their earlier values.
        scheduleFrom[weekIndex][dayIndex] = spans.get(0).text();
        scheduleTo[weekIndex][dayIndex] = spans.get(1).text();

        // Go to the next day
        dayIndex++;
      }

      // Go to the next week
      weekIndex++;
    }

    // Saved before redrawing, so latest_update is already set in memory when drawSchedule checks
    // it and no second refresh is started.
    saveData();

    setLoadProgress(4, getString(R.string.schedule_load5));
    runOnUiThread(new Runnable() {
      public void run() {

        // drawSchedule replaces all week views, then the dialog and the spinning icon are removed.
        drawSchedule();
        dismissLoader();
        stopRefreshAnimation();

      }
    });
  }

  /**
   * Save the HTML to a file
   * 
   * @param results
   *          The HTML text
   */
  private void saveHTML(String results) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // The page is written only in debug mode. It goes to app-private storage and overwrites the
    // previous copy each time.
    if (preferences.getBoolean("debugMode", false)) {
      Log.i("Debug", "Saving debug HTML");
      try {
        OutputStreamWriter outputStreamWriter =
            new OutputStreamWriter(openFileOutput("debug_htmltxt.txt", Context.MODE_PRIVATE));
        outputStreamWriter.write(results);
        outputStreamWriter.close();
      } catch (Exception e) {
        Log.i("Debug", "Failed to save debug HTML");
        Log.i("Debug", e.toString());
      }
    }
  }

  /**
   * Stop the animation of the refresh button
   */
  private void stopRefreshAnimation() {
    // Called both from the cancel listener and after a successful parse, possibly before the menu
    // exists, hence the null checks.
    if (refreshItem != null) {
      if (refreshItem.getActionView() != null) {
        refreshItem.getActionView().clearAnimation();
        refreshItem.setActionView(null);
      }
    }
  }

  /**
   * Draw the schedule on the screen
   */
  private void drawSchedule() {
    // Setup the horizontal scrolling view
    NewsScroller scroller = new NewsScroller(this);
    // A horizontal row inside NewsScroller holds one ScheduleWeekOld per slot; addItem is called once
    // per week added.
    LinearLayout innerScroller = new LinearLayout(this);
    innerScroller.setOrientation(LinearLayout.HORIZONTAL);
    scroller.addView(innerScroller);

    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.schedule_mainLayout);
    // Old views are removed first, so a redraw after a refresh replaces the schedule instead of
    // appending to it.
    mainLayout.removeAllViews();
    mainLayout.addView(scroller);

    // Add a schedule for every week
    for (int i = 0; i < scheduleFrom.length; i++) {
      ScheduleWeekOld weekLayout = new ScheduleWeekOld(this);
      weekLayout.setWeek(weekInfo[i], weekInfoExtra[i]);
      // Totals are calculated from the same from and to arrays that are then shown.
      weekLayout.calcTotalTime(scheduleFrom[i], scheduleTo[i]);
      weekLayout.fillSchedule(scheduleFrom[i], scheduleTo[i]);

      innerScroller.addView(weekLayout);
      scroller.addItem();
    }


    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String latestUpdate = preferences.getString("latest_update", "");

    // An empty text means no refresh has ever been saved, so a forced refresh starts; cancelling
    // that one leads to MainMenu.
    if (latestUpdate.equals("")) {
      // Refresh the schedule
      refreshData(true);
    } else {


      // Set the latest update time
      ((TextView) findViewById(R.id.latestUpdate)).setText(getString(R.string.schedule_lastUpdate)
          + ": " + latestUpdate);

      // A missing timestamp defaults to 0, which almost always differs in week number from now and
      // so triggers the prompt.
      DateTime oldTime = new DateTime(preferences.getLong("latest_update_epoch", 0L));
      DateTime newTime = new DateTime();
      // Only the week-of-weekyear numbers are compared, not the years.
      if (oldTime.getWeekOfWeekyear() != newTime.getWeekOfWeekyear()) {
        // Show dialog if the previous update was in another week
        runOnUiThread(new Runnable() {
          public void run() {
            new AlertDialog.Builder(Schedule.this)
                .setMessage(getString(R.string.schedule_newWeek))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.default_yes),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        refreshData(false);
                      }
                    })
                .setNegativeButton(getString(R.string.default_no),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {}
                    }).show();
          }
        });
      } else {
        // Asks the runtime for garbage collection when no prompt is needed.
        System.gc();
      }
    }
  }

  /**
   * Set the loading progress
   * 
   * @param progressN
   *          Step of the loading process
   * @param message
   *          Loading progress message
   */
  private void setLoadProgress(final int progressN, final String message) {
    // Lets the worker thread update the dialog; progressN is 0 to 4 against the maximum of 4.
    runOnUiThread(new Runnable() {
      public void run() {
        progress.setProgress(progressN);
        progress.setMessage(message);
      }
    });
  }

  /**
   * Dismiss the loading bar
   */
  private void dismissLoader() {
    runOnUiThread(new Runnable() {
      public void run() {


        progress.dismiss();

      }
    });
  }

  /**
   * Show an alert
   * 
   * @param title
   *          Title of the alert
   * @param message
   *          Message of the alert
   */
  private void showAlert(final String title, final String message) {
    // Safe to call from any thread because the dialog is always built on the UI thread;
    // postNewPass uses it from a worker thread.
    runOnUiThread(new Runnable() {
      public void run() {
        new AlertDialog.Builder(Schedule.this).setTitle(title).setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {}
            }).show();
      }
    });
  }

  /**
   * Check if the phone is connected to the Internet
   * 
   * @return Is the phone connected
   */
  private boolean isNetworkConnected() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only checks that an active network entry exists.
    return (cm.getActiveNetworkInfo() != null);
  }

  /**
   * Export the schedule to the calendar
   */
  private void export() {
    // Get the name for the events
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
    // Every exported shift gets this title, "Work" unless the preference is set.
    String eventTitle = sPref.getString("calendarEventTitle", "Work");

    // Create some DateTime variables to make adding time easier
    DateTime dateStart = new DateTime();
    DateTime dateEnd = new DateTime();

    for (int w = 0; w < weekInfo.length; w++) {
      for (int d = 0; d < scheduleFrom[w].length; d++) {

        // Check if a no event is present
        if (scheduleFrom[w][d].contains("-") || scheduleTo[w][d].contains("-")) {
          continue;
        }

        // Add the right week and day
        dateStart = dateStart.weekOfWeekyear().setCopy(weekInfo[w]).dayOfWeek().setCopy(d + 1);
        dateEnd = dateEnd.weekOfWeekyear().setCopy(weekInfo[w]).dayOfWeek().setCopy(d + 1);

        // Split the string to get the hour and minute
        String[] startDateHour = scheduleFrom[w][d].split(":");
        String[] endDateHour = scheduleTo[w][d].split(":");
        // Split finished, add the time to the DateTime
        dateStart =
            dateStart.hourOfDay().setCopy(Integer.parseInt(startDateHour[0])).minuteOfHour()
                .setCopy(Integer.parseInt(startDateHour[1]));
        dateEnd =
            dateEnd.hourOfDay().setCopy(Integer.parseInt(endDateHour[0])).minuteOfHour()
                .setCopy(Integer.parseInt(endDateHour[1]));

        long timeStart = dateStart.getMillis();
        long timeEnd = dateEnd.getMillis();
        // Queries existing calendar instances that overlap the shift. Any hit skips the shift,
        // which also prevents duplicates when exporting again.
        Cursor cursor =
            CalendarContract.Instances.query(getContentResolver(), new String[] {}, timeStart,
                timeEnd);

        // Only add the event when nothing is planned in that time range yet
        if (cursor.getCount() <= 0) {
          // The event is added as confirmed (status 1) without a reminder.
          pushToCalendar(this, eventTitle, "", "", 1, timeStart, timeEnd, false);
        }
        cursor.close();
      }
    }

    // Show a small alert to let the user know we are done
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.schedule_done));
    builder.setMessage(getString(R.string.schedule_finishExport));
    builder.setCancelable(true);

    builder.setPositiveButton(getString(R.string.schedule_openApp),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            try {
              Intent calendarIntent = new Intent();
              calendarIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                  | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              // Opens the stock calendar by explicit class name; if that activity does not exist,
              // an alert is shown instead.
              calendarIntent.setClassName("com.android.calendar",
                  "com.android.calendar.LaunchActivity");
              startActivity(calendarIntent);
              dialog.cancel();
            } catch (ActivityNotFoundException e) {
              dialog.cancel();
              showAlert("No Calendar", "Failed to launch default calendar app");
            }
          }
        });
    builder.setNegativeButton(getString(R.string.schedule_close),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Add an event to the Android default calendar
   * 
   * @param curActivity
   *          The current activity, will be used for getting the content resolver
   * @param title
   *          Title for the event
   * @param addInfo
   *          An optional description
   * @param place
   *          Place were the event is at. Leave "" if you don't want to use it
   * @param status
   *          Event status: tentative (0), confirmed (1) or canceled (2)
   * @param startDate
   *          The time in milliseconds when the event starts
   * @param endDate
   *          The time in milliseconds when the event ends
   * @param needReminder
   *          Whether or not a reminder should be set
   * @return The id of the created event
   */
  private long pushToCalendar(Activity curActivity, String title, String addInfo, String place,
      int status, long startDate, long endDate, boolean needReminder) {
    // Inserts through the provider using raw column names instead of the CalendarContract
    // constants.
    String eventUriString = "content://com.android.calendar/events";

    ContentValues eventValues = new ContentValues();
    // Always writes to calendar id 1.
    eventValues.put("calendar_id", 1); // id of the calendar to add the event to
    eventValues.put("title", title);
    eventValues.put("description", addInfo);
    eventValues.put("eventLocation", place);
    eventValues.put("eventTimezone", TimeZone.getDefault().getID());

    eventValues.put("dtstart", startDate);
    eventValues.put("dtend", endDate);

    eventValues.put("eventStatus", status); // tentative (0),
                                            // confirmed (1) or
                                            // canceled (2)
    eventValues.put("hasAlarm", needReminder ? 1 : 0); // 0 for false, 1 for true

    Uri eventUri =
        curActivity.getApplicationContext().getContentResolver()
            .insert(Uri.parse(eventUriString), eventValues);
    // The new event id is the last path segment of the URI returned by insert.
    long eventID = Long.parseLong(eventUri.getLastPathSegment());

    if (needReminder) {
      /*** Add reminder for the event ***/
      String reminderUriString = "content://com.android.calendar/reminders";

      ContentValues reminderValues = new ContentValues();

      // The reminder row points at the event just created through its id, and fires 5 minutes
      // before with method 1.
      reminderValues.put("event_id", eventID);
      reminderValues.put("minutes", 5); // Minutes before the event
      reminderValues.put("method", 1); // Alert Methods: Default(0),
                                       // Alert(1), Email(2),
                                       // SMS(3)

      curActivity.getApplicationContext().getContentResolver()
          .insert(Uri.parse(reminderUriString), reminderValues);
    }

    return eventID;
  }
}
