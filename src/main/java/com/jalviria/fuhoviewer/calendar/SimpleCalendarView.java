package com.jalviria.fuhoviewer.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SimpleCalendarView extends LinearLayout {
    public interface OnDatePickListener {
        void onDatePick(MyCalendarBean bean);
    }

    public interface OnChangDateListener {
        void onDateChang(String monthYear);
    }

    public SimpleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitDate(int year, int month, int day) {
    }

    public void reUpdateDate(String mask) {
    }

    public void setOnDatePickListener(OnDatePickListener listener) {
    }

    public void setOnChangDateListener(OnChangDateListener listener) {
    }
}
