package com.jalviria.fuhoviewer.calendar;

public class MyCalendarBean {
    public int getYear() {
        return 0;
    }

    public int getMonth() {
        return 0;
    }

    public int getDay() {
        return 0;
    }
}
