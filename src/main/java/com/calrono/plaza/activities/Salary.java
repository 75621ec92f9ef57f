/*
 * Lists upcoming salary and bonus dates in two tables. Each row of the SalaryData arrays holds
 * day, month and year at indices 0, 1 and 2. Dates before today are skipped, and each remaining
 * date becomes a table row with a localized weekday and month name. Both loops build rows the same
 * way and differ only in source array and target table.
 */
package com.calrono.plaza.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.DateStringifier;
import com.calrono.plaza.helpers.SalaryData;
import com.calrono.plaza.helpers.ThemeHelper;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class Salary extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeHelper theme = new ThemeHelper(this);
		theme.setSavedTheme();
		setContentView(R.layout.salary);
		theme.setTitle(getString(R.string.mainMenu_salaryButton), true);
		
		SalaryData data = new SalaryData();
		int[][] salData = data.getSalaryData();
		int[][] bonusData = data.getBonusData();
		
		TableLayout layout = (TableLayout) findViewById(R.id.salaryTable);
		
		// Captured once so both tables are filtered against the same moment.
		DateTime now = new DateTime();
		
		for (int i = 0; i < salData.length; i++) {
			// Midnight at the start of that day, built as DateTime(year, month, day, 0, 0).
			DateTime date = new DateTime(salData[i][2], salData[i][1], salData[i][0], 0, 0);
			
			// Whole days from now to the date, truncated toward zero. At 14:00 today, today's
			// midnight is -14 hours, which gives 0 days, so today is still shown. Yesterday's
			// midnight is -38 hours, which gives -1, so it is hidden.
			int diff = Days.daysBetween(now, date).getDays();
			if (diff >= 0) {
				// Builds "<weekday> <day> <month name> <year>" from the localized weekday and
				// month names.
				String dateString = DateStringifier.getDayOfWeek(this, date.getDayOfWeek()) + " " + salData[i][0]
						+ " " + DateStringifier.getMonth(this, salData[i][1]) + " " + salData[i][2];
				
				TableRow row = new TableRow(this);
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(rowParams);
				// Padding is in pixels, but 5 is divided by density and truncated, so at density 2
				// it becomes 2.
				row.setPadding(pxToDp(5), pxToDp(5), pxToDp(5), pxToDp(5));
				row.setGravity(Gravity.CENTER_VERTICAL);
				// Stripes follow the parity of the source index i, not the count of rows shown, so
				// skipped past dates affect which shown rows are tinted.
				if ((i & 1) == 0) {
					row.setBackgroundColor(getThemeColors(R.attr.colorScheduleLighter));
				}
				
				TextView dateView = new TextView(this);
				dateView.setText(dateString);
				dateView.setTextColor(getThemeColors(R.attr.colorText));
				dateView.setPadding(20, 10, 20, 10);
				// The dimension comes back in pixels and is divided by density; setTextSize(float)
				// reads the number as scaled pixels, so 32px at density 2 becomes size 16.
				dateView.setTextSize(pxToDp(getResources().getDimension(R.dimen.scheduleTextSize)));
				row.addView(dateView);
				
				
				layout.addView(row);
			}
		}
		
		layout = (TableLayout) findViewById(R.id.bonusTable);
		
		for (int i = 0; i < bonusData.length; i++) {
			DateTime date = new DateTime(bonusData[i][2], bonusData[i][1], bonusData[i][0], 0, 0);
			
			int diff = Days.daysBetween(now, date).getDays();
			if (diff >= 0) {
				String dateString = DateStringifier.getDayOfWeek(this, date.getDayOfWeek()) + " " + bonusData[i][0]
						+ " " + DateStringifier.getMonth(this, bonusData[i][1]) + " " + bonusData[i][2];
				
				TableRow row = new TableRow(this);
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(rowParams);
				row.setPadding(pxToDp(5), pxToDp(5), pxToDp(5), pxToDp(5));
				row.setGravity(Gravity.CENTER_VERTICAL);
				if ((i & 1) == 0) {
					row.setBackgroundColor(getThemeColors(R.attr.colorScheduleLighter));
				}
				
				TextView dateView = new TextView(this);
				dateView.setText(dateString);
				dateView.setTextColor(getThemeColors(R.attr.colorText));
				dateView.setPadding(20, 10, 20, 10);
				dateView.setTextSize(pxToDp(getResources().getDimension(R.dimen.scheduleTextSize)));
				row.addView(dateView);
				
				
				layout.addView(row);
			}
		}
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
	            // Home finishes the activity and reports the item handled; any other item goes to
	            // the superclass.
	            this.finish();
	            returnval = true;
	            break;
	        default:
	            returnval = super.onOptionsItemSelected(item);
	    }
	 
	    return returnval;
	}
	
	/**
	 * Uses the system display metrics and truncates toward zero, so 5 at density 3 gives 1.
	 */
	private int pxToDp(float px) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int) (px / metrics.density);
	}
	
	private int getThemeColors(int colorID) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getTheme();
		theme.resolveAttribute(colorID, typedValue, true);
		return typedValue.data;
	}
	
}
