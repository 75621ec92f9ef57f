/*
 * Turns a month number or a day-of-week number into its localized name from the app's string
 * resources, read through the given Context. Both methods are static and keep no state, and a
 * number outside the expected range gives back an empty string rather than an error.
 */
package com.calrono.plaza.helpers;

import android.content.Context;

import com.calrono.plaza.R;

public class DateStringifier {

    /**
     * Maps m from 1 (January) to 12 (December) onto a string resource; for example
     * getMonth(context, 3) returns the salaryInfo_mar text, while 0 or 13 matches no case and
     * leaves month at its empty start value.
     */
    public static String getMonth(Context context, int m) {
        String month = "";
        switch(m) {
            case 1:  month = context.getString(R.string.salaryInfo_jan);
                break;
            case 2:  month = context.getString(R.string.salaryInfo_feb);
                break;
            case 3:  month = context.getString(R.string.salaryInfo_mar);
                break;
            case 4:  month = context.getString(R.string.salaryInfo_apr);
                break;
            case 5:  month = context.getString(R.string.salaryInfo_may);
                break;
            case 6:  month = context.getString(R.string.salaryInfo_june);
                break;
            case 7:  month = context.getString(R.string.salaryInfo_july);
                break;
            case 8:  month = context.getString(R.string.salaryInfo_aug);
                break;
            case 9:  month = context.getString(R.string.salaryInfo_sept);
                break;
            case 10: month = context.getString(R.string.salaryInfo_oct);
                break;
            case 11: month = context.getString(R.string.salaryInfo_nov);
                break;
            case 12: month = context.getString(R.string.salaryInfo_dec);
                break;
        }
        return month;
    }
    
    /**
     * Numbering starts at Monday, so 1 gives salaryInfo_mon and 7 gives salaryInfo_sun, unlike
     * Calendar.DAY_OF_WEEK where 1 is Sunday; a Calendar value must be shifted before it is passed
     * in, and any other number returns the empty string.
     */
    public static String getDayOfWeek(Context context, int dow) {
        String day ="";
        switch(dow) {
            case 1: day = context.getString(R.string.salaryInfo_mon);
                break;
            case 2: day = context.getString(R.string.salaryInfo_tue);
                break;
            case 3: day = context.getString(R.string.salaryInfo_wed);
                break;
            case 4: day = context.getString(R.string.salaryInfo_thu);
                break;
            case 5: day = context.getString(R.string.salaryInfo_fri);
                break;
            case 6: day = context.getString(R.string.salaryInfo_sat);
                break;
            case 7: day = context.getString(R.string.salaryInfo_sun);
                break;
        }
        return day;
    }
}
