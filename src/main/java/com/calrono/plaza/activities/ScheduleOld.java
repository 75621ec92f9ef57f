/*
 * Shows saved past schedule weeks from the default SharedPreferences, highest week number first.
 * Week numbers are the int values of every key containing "oldWeekInfo_" except "oldWeekInfo_0".
 * For each week, an extra text and seven from/to strings are read under keys built from the week
 * number and day index, defaulting to "-", and drawn by a ScheduleWeekOld view. With no weeks, a
 * dialog is shown instead, and dismissing it closes the activity.
 */
package com.calrono.plaza.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.ThemeHelper;
import com.calrono.plaza.views.ScheduleWeekOld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class ScheduleOld extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeHelper theme = new ThemeHelper(this);
		theme.setSavedTheme();
		setContentView(R.layout.schedules_old);
		theme.setTitle(getString(R.string.oldSchedules_titel), true);

		loadData();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean returnval = false;
	 
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            this.finish();
	            returnval = true;
	            break;
	        default:
	            returnval = super.onOptionsItemSelected(item);
	    }
	 
	    return returnval;
	}
	
	
	private void loadData() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Map<String, ?> keys = preferences.getAll();

		ArrayList<Integer> weeks = new ArrayList<Integer>();

		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			// contains() matches the text anywhere in the key, not only as a prefix.
			if (entry.getKey().contains("oldWeekInfo_") && !entry.getKey().equals("oldWeekInfo_0")) {
				// The week number is the stored int value, not the key's suffix; two keys holding
				// the same value add that week twice.
				weeks.add(preferences.getInt(entry.getKey(), 0));
			}
		}

		if (weeks.size() == 0) {
			emptyReturn();
		} else {
			
			// Sort, then reverse, gives descending order, so [12, 15, 13] becomes [15, 13, 12].
			Collections.sort(weeks);
			Collections.reverse(weeks);
			
			for (int week : weeks) {
				String weekExtra = preferences.getString("oldWeekInfoExtra_" + week, "-");

				int d;
				String[] from = new String[7];
				String[] to = new String[7];
				for (d = 0; d < from.length; d++) {
					// Keys run from "oldScheduleFrom_<week>_0" to "_6", one per day; a missing day
					// reads as "-".
					from[d] = preferences.getString("oldScheduleFrom_" + week + "_" + d, "-");
				}
				for (d = 0; d < to.length; d++) {
					to[d] = preferences.getString("oldScheduleTo_" + week + "_" + d, "-");
				}

				ScheduleWeekOld layout = new ScheduleWeekOld(this);
				layout.setWeek(week, weekExtra);
				layout.calcTotalTime(from, to);
				layout.fillSchedule(from, to);
				((LinearLayout) findViewById(R.id.oldMain)).addView(layout);
			}
		}
	}
	
	/**
	 * OK and cancel both finish the activity, so it never stays open empty; the same string is
	 * used as title and message.
	 */
	private void emptyReturn() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.oldSchedules_noOldScheduleM)).setMessage(getString(R.string.oldSchedules_noOldScheduleM)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	
}
