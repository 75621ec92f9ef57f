package com.calrono.plaza.helpers;

/**
 * Paydays are stored as {day, month, year} rows in date order; callers receive the arrays
 * themselves, so changes made through the getters affect this instance.
 */
public class SalaryData {

    // Dates on which [0] day, [1] month and [2] year is payday (non-bonus)
    private int[][] salaryData = new int[][] {
            {5, 1, 2015},
            {2, 2, 2015},
            {2, 3, 2015},
            {30, 3, 2015},
            {28, 4, 2015},
            {26, 5, 2015},
            {22, 6, 2015},
            {20, 7, 2015},
            {17, 8, 2015},
            {14, 9, 2015},
            {12, 10, 2015},
            {9, 11, 2015},
            {7, 12, 2015},
            {4, 1, 2016}
    };
    
    // Dates on which [0] day, [1] month and [2] year is payday (only bonus)
    // Bonus is paid with the first or last salary paid in every month that is in the list above
    // In the example above, the bonus months are: jan, april, july, oct, jan
    private int[][] bonusData = new int[][] {
            {5, 1, 2015},
            {28, 4, 2015},
            {20, 7, 2015},
            {12, 10, 2015},
            {4, 1, 2016}
    };
    
    public int[][] getSalaryData() {
        return salaryData;
    }
    
    public int[][] getBonusData() {
        return bonusData;
    }
}
