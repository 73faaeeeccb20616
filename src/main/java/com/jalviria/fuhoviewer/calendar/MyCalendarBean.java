/*
 * Immutable holder for one day, created by SimpleCalendarView when a day cell is tapped and passed
 * to its OnDatePickListener.
 */
package com.jalviria.fuhoviewer.calendar;

/** A day picked on SimpleCalendarView; the month is 1-based. */
public class MyCalendarBean {
    private final int year;
    private final int month;
    private final int day;

    public MyCalendarBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
