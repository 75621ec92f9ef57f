/*
 * Builds a collapsible card that shows one week of a work schedule: a header with the week label
 * and date range plus an expand icon, a row with the total hours, and a table of per-day rows.
 * Callers set the header with setWeek, add rows with fillSchedule and set the total with
 * calcTotalTime, passing the same parallel arrays of start and end times to both. Tapping the
 * header expands or collapses the table with a height animation and rotates the icon. calcTime
 * turns the time strings into hundredths of an hour, and getHours subtracts break time chosen by
 * start and end bands.
 */
package com.calrono.plaza.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.DateStringifier;

import org.joda.time.DateTime;

public class ScheduleWeekOld extends LinearLayout
{
	/**
	 * Kept for string lookups, theme color lookups and creating child views.
	 */
	private Context context;
	/**
	 * Holds the rows added by fillSchedule and stays GONE until the header is tapped.
	 */
	private TableLayout table;
	private TextView headerView;
	private TextView totalTimeView;
	private ImageView expandIcon;
	
	public ScheduleWeekOld(Context context)
	{
		super(context);
		
		this.context = context;
		
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins and padding given in dp go through dpToPx so they scale with screen density.
		params.setMargins(dpToPx(10), 0, dpToPx(10), dpToPx(10));
		
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(params);
		setPadding(0, 0, 0, dpToPx(3));
		requestLayout();
		
		// Set background
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The style id saved under "activeTheme" is used only to find the mainButton background;
		// R.style.Light is the fallback when nothing is saved.
		int activeTheme = prefs.getInt("activeTheme", R.style.Light);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(activeTheme, new int[] { R.attr.mainButton });
		// Falls back to resource id 0 when the style does not define the attribute.
		int backgroundResource = a.getResourceId(0, 0);

		setBackgroundResource(backgroundResource);
		
		// These are the parts of the schedule
		LinearLayout.LayoutParams headParam = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));
        LinearLayout headLayout = new LinearLayout(context);
        headLayout.setOrientation(LinearLayout.HORIZONTAL);
        // getThemeColors resolves against the context's current theme, not against the style read
        // from preferences above.
        headLayout.setBackgroundColor(getThemeColors(R.attr.colorButtonBGDark));
        headLayout.setLayoutParams(headParam);
        
        // Create headerView and expandIcon
        LinearLayout.LayoutParams headerViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerViewParams.weight = 0.2f;
        
        headerView = new TextView(context);
        headerView.setTextColor(getThemeColors(R.attr.colorText));
        headerView.setGravity(Gravity.CENTER);
        headerView.setPadding(20, 15, 15, 20);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scheduleHeaderSize));
        headerView.setLayoutParams(headerViewParams);

		LinearLayout.LayoutParams expandIconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		expandIconParams.weight = 1;
		
		expandIcon = new ImageView(context);
        expandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_expand));
        expandIcon.setPadding(20, 15, 15, 20);
        expandIcon.setLayoutParams(expandIconParams);

		headLayout.addView(headerView);
		headLayout.addView(expandIcon);
		
		// The total time row shares the layout params of the expand icon
		LinearLayout totalTimeLayout = new LinearLayout(context);
        totalTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The same LayoutParams instance is given to both the expand icon and this row, so this
        // change, and any later one, applies to both views.
        expandIconParams.setMargins(0, 0, 0, 0);
        totalTimeLayout.setLayoutParams(expandIconParams);
        totalTimeLayout.setBackgroundColor(getThemeColors(R.attr.colorButtonBG));
        totalTimeLayout.setGravity(Gravity.CENTER);
        totalTimeLayout.setPadding(dpToPx(20), dpToPx(5), dpToPx(20), dpToPx(5));
        // With a weight sum of 1, the title takes 0.7 and the time value takes 0.3 of the spare
        // width.
        totalTimeLayout.setWeightSum(1);

        TextView totalTitle = new TextView(context);
        totalTitle.setText(context.getString(R.string.schedule_totalTime));
        totalTitle.setTextColor(getThemeColors(R.attr.colorText));
        
        LinearLayout.LayoutParams textParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams1.weight = 0.7f;

        totalTitle.setLayoutParams(textParams1);

        totalTimeView = new TextView(context);
        totalTimeView.setTextColor(getThemeColors(R.attr.colorText));
        
        LinearLayout.LayoutParams textParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams2.weight = 0.3f;
        
        totalTimeView.setLayoutParams(textParams2);

        totalTimeLayout.addView(totalTitle);
        totalTimeLayout.addView(totalTimeView);
        
        table = new TableLayout(context);
		table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		table.setBackgroundColor(getThemeColors(R.attr.colorButtonBG));
		
		addView(headLayout);
		addView(totalTimeLayout);
		addView(table);
		
		// Returning true for the down event keeps the gesture coming to this listener, so the up
		// event reaches it and toggles the table.
		headLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
            	if(e.getAction() == MotionEvent.ACTION_UP)
                {
                	toggle(-1);

            		return false;
                }
        		
            	return true;
            }
        });
		
		// Starts hidden; expand measures the table itself, so it does not need to be laid out
		// first.
		table.setVisibility(View.GONE); // By default
	}
	
	public void setWeek(Integer week, String dateRange)
	{
		String weekString = "Week " + week;

		// Compares only the week number with the current week of the weekyear. For example, in
		// week 12, setWeek(12, range) shows the "this week" text followed by " (12)". A null week
		// throws when it is unboxed.
		if (new DateTime().getWeekOfWeekyear() == week) // Current week
		    weekString = context.getString(R.string.schedule_thisWeek) + " (" + week + ")";

		headerView.setText(weekString + "\n" + dateRange);
	}
	
	/**
	 * The float total is shown as is, for example 7.5 followed by the hours string.
	 */
	public void calcTotalTime(String[] timeFrom, String[] timeTo)
	{
		// Calc total time and show it to the user
        totalTimeView.setText(calcTime(timeFrom, timeTo) + " " + context.getString(R.string.schedule_hours));
	}
	
	// Fill the list with schedule info
    public void fillSchedule(String[] timeFrom, String[] timeTo)
    {
    	// Loops over timeFrom's length, so timeTo needs at least as many entries. Each call
    	// appends rows and never clears the earlier ones.
    	for (int i = 0; i < timeFrom.length; i++)
    	{
    		TableRow row = new TableRow(context);
    		
    		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
    		row.setLayoutParams(tableRowParams);
    		int leftRowMargin = 20;
    		int topRowMargin = 5;
    		int rightRowMargin = 20;
    		int bottomRowMargin = 5;
    		row.setPadding(dpToPx(leftRowMargin), dpToPx(topRowMargin), dpToPx(rightRowMargin), dpToPx(bottomRowMargin));
    		row.setGravity(Gravity.CENTER_VERTICAL);

    		// Day text view
    		TextView day = new TextView(context);
    		TableRow.LayoutParams dayParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
    		day.setLayoutParams(dayParams);
    		// Row i is labelled with the day for index i+1.
    		day.setText(DateStringifier.getDayOfWeek(context, i+1));
    		day.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scheduleTextSize));
    		day.setTextColor(getThemeColors(R.attr.colorText));
    		
    		// Start time text view
    		TextView from = new TextView(context);
    		TableRow.LayoutParams fromTimeParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
    		from.setLayoutParams(fromTimeParams);
    		from.setText(timeFrom[i]);
    		from.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scheduleTextSize));
    		from.setTextColor(getThemeColors(R.attr.colorText));
    		from.setGravity(Gravity.CENTER);

    		// -
    		TextView divider = new TextView(context);
    		// The divider has weight 0 and keeps its natural width, while day, start and end split
    		// the spare width equally with weight 1.
    		TableRow.LayoutParams dividerParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
    		divider.setLayoutParams(dividerParams);
    		divider.setText("-");
    		divider.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scheduleTextSize));
    		divider.setTextColor(getThemeColors(R.attr.colorText));
    		divider.setGravity(Gravity.CENTER);
    		
    		// End time text view
    		TextView to = new TextView(context);
    		TableRow.LayoutParams toTimeParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
    		to.setLayoutParams(toTimeParams);
    		to.setText(timeTo[i]);
    		to.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scheduleTextSize));
    		to.setTextColor(getThemeColors(R.attr.colorText));
    		to.setGravity(Gravity.CENTER);

    		row.addView(day);
    		row.addView(from);
    		row.addView(divider);
    		row.addView(to);

    		table.addView(row);
    	}
	}
	
	/**
	 * Converts dp to pixels, e.g. 10 at density 2 gives 20.
	 */
	private int dpToPx(float dp)
	{
		// The cast truncates: 3 dp at density 1.5 is 4.5 px and becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

    /**
     * Returns the resolved value's data field, which holds the color int when the attribute
     * resolves to a color.
     */
    private int getThemeColors(int colorID)
    {
    	TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(colorID, typedValue, true);
		return typedValue.data;
    }
  
    // Calculate total time from schedule
	private float calcTime(String[] timeFrom, String[] timeTo)
	{
		// For example, "08:30" to "17:00" gives start 800 + 30 * 100/60 = 850 and end 1700. The
		// duration of 850 loses 100 in the start-by-09:00 band, giving 750, and the final divide
		// turns that into 7.5 hours.
		float totalTime = 0;
		
		for (int i = 0; i < timeFrom.length; i++)
		{
			// A pair where either time contains "-" adds nothing. Any other pair must split on ":"
			// into at least two numeric parts, or the parsing throws.
			if (! timeFrom[i].contains("-") && ! timeTo[i].contains("-"))
			{
				// Convert to hundredths of an hour
				String[] timeFromSplit = timeFrom[i].split(":");
				float startHourToMinute = Float.parseFloat(timeFromSplit[0]) * 100;
				float startMinuteToMinute = Float.parseFloat(timeFromSplit[1]) * (100f / 60);
				float start = startHourToMinute + startMinuteToMinute;
				
				String[] timeToSplit = timeTo[i].split(":");
				float endHourToMinute = Float.parseFloat(timeToSplit[0]) * 100;
				float endMinuteToMinute = Float.parseFloat(timeToSplit[1]) * (100f / 60);
				float end = endHourToMinute + endMinuteToMinute;
				
				// Time difference in hundredths of an hour
				float duration = end - start;
				
				totalTime += getHours(start, end, duration);
			}
		}

		// Turns hundredths of an hour into hours.
		totalTime /= 100;
		
		return totalTime;
	}
	
	// Subtract half an hour or an hour of break time depending on start and end
	private float getHours(float start, float end, float duration)
	{
        // Each start band applies its own end thresholds; the first matching threshold wins, so
        // 07:00 to 14:30 loses 100 (one hour), 07:00 to 13:30 loses 50 (half an hour).
        if (end >= 900 && start <= 700)
        {
            // The first band also needs an end of at least 09:00. A 07:00 start that ends earlier
            // falls through to the next band, where it loses nothing.
            if (end >= 1400) // 14:00
                duration -= 100;
            else if (end >= 1300) // 13:00
                duration -= 50;
        }
        else if (start <= 800)
        {
            // Bands are tested in order with <=, so a start of exactly 08:00 (800) lands here and
            // not in a later band.
            if (end >= 1500) // 15:00
                duration -= 100;
            else if (end >= 1400) // 14:00
                duration -= 50;
        }
        else if (start <= 900)
        {
            if (end >= 1600) // 16:00
                duration -= 100;
            else if (end >= 1500) // 15:00
                duration -= 50;
        }
        else if (start <= 1000)
        {
            // From 19:00 on, two 50s come off, the same as one hour. Ending between 14:00 and
            // 16:59 costs only half an hour.
            if (end >= 1900) // 19:00
                duration = duration - 50 - 50;
            else if (end >= 1700) // 17:00
                duration -= 100;
            else if (end >= 1400) // 14:00
                duration -= 50;
        }
        else if (start <= 1100)
        {
            if (end >= 1900) // 19:00
                duration = duration - 50 - 50;
            else if (end >= 1800) // 18:00
                duration -= 100;
            else if (end >= 1500) // 15:00
                duration -= 50;
        }
        else if (start <= 1200)
        {
            // From a 12:00 start onward, each band removes at most half an hour, and starts after
            // 17:00 lose nothing. No wrap past midnight is handled, so an end earlier than the
            // start gives a negative duration that lowers the total.
            if (end >= 1800) // 18:00
                duration -= 50;
        }
        else if (start <= 1300)
        {
            if (end >= 1900) // 19:00
                duration -= 50;
        }
        else if (start <= 1400)
        {
            if (end >= 2000) // 20:00
                duration -= 50;
        }
        else if (start <= 1500)
        {
            if (end >= 2000) // 20:00
                duration -= 50;
        }
        else if (start <= 1600)
        {
            if (end >= 2000) // 20:00
                duration -= 50;
        }
        else if (start <= 1700)
        {
            if (end >= 2200) // 22:00
                duration -= 50;
        }
		
		return duration;
	}
	
	// 1 == expand, 0 == collapse, -1 == toggle
	private void toggle(int mode)
	{
		// The touch listener passes -1. Any value other than -1, 0 or 1 does nothing.
		if(mode == -1)
		{
			// A table that is collapsing stays VISIBLE until its animation ends, so a tap during a
			// collapse starts an expand.
			if(table.getVisibility() == View.VISIBLE)
				collapse(table);
			else
				expand(table);
		}
		else if(mode == 1)
		{
			expand(table);
		}
		else if(mode == 0)
		{
			collapse(table);
		}
	}
	
	/**
	 * Measuring at exactly the parent's width with an unspecified height gives the full height of
	 * all rows.
	 */
	public void expand(final View v)
	{
		// The table is measured at its parent's width before it is shown so the animation knows its
		// final height.
		v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();
	
		// Starting at 1 px lets the table become visible nearly empty and then grow.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// On the last frame the height returns to WRAP_CONTENT, so rows added later still
				// resize the table.
				v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}
	
			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
	
		// The duration in milliseconds equals the height in dp: for example, 300 px at density 2
		// runs for 150 ms.
		a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
		
		// The icon turns to 180 degrees in a fixed 200 ms, independent of the table animation's
		// length.
		expandIcon.animate()
	    .rotation(180)
	    .setDuration(200);
	}
	
	public void collapse(final View v)
	{
		// Uses the last measured height, which expand set when it measured the table.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// On the last frame the table is hidden and its layout height stays at the last
				// shrunk value; expand resets it to 1 before showing it again.
				if(interpolatedTime == 1)
				{
					v.setVisibility(View.GONE);
				}
				else
				{
					// For example, with an initial height of 400 and interpolated time 0.25, the
					// height is 400 - 100 = 300.
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}
	
			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};
	
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
		
		// Turns the icon back to 0 degrees, matching the 180 set by expand.
		expandIcon.animate()
	    .rotation(0)
	    .setDuration(200);
	}
	
}
