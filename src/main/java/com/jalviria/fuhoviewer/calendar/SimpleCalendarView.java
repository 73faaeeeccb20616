/*
 * Shows a six-week month grid, built in code below an inflated header, and keeps the shown month
 * (year, month) apart from the picked day (selectYear, selectMonth, selectDay). draw() rewrites
 * every cell whenever either of them or the recorded-day mask changes. The arrows go through
 * changeMonth, which clears the mask and reports the new month. A day tap goes through pickDay,
 * which reports a MyCalendarBean. Because setInitDate and changeMonth both clear the mask, the
 * recorded days have to be supplied again through reUpdateDate after each month change.
 */
package com.jalviria.fuhoviewer.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalviria.fuhoviewer.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month grid (select_calendar): the previous and next arrows change the month and report it as
 * "month,year"; the days of the reUpdateDate mask are marked as recorded (activated); a tap on a
 * day selects it and reports it.
 */
public class SimpleCalendarView extends LinearLayout {
    public interface OnDatePickListener {
        void onDatePick(MyCalendarBean bean);
    }

    public interface OnChangDateListener {
        void onDateChang(String monthYear);
    }

    /**
     * Header cells in column order; index 0 is the Sunday column, which matches the Sunday-first
     * offset used by draw().
     */
    private static final int[] WEEK_IDS = { R.id.week_00, R.id.week_01, R.id.week_02, R.id.week_03, R.id.week_04,
            R.id.week_05, R.id.week_06 };

    private final TextView title;
    private final List<TextView> cells = new ArrayList<>();
    /**
     * The select fields stay the same when only the shown month moves, so the highlight comes back
     * on returning to that month.
     */
    private int year, month, selectYear, selectMonth, selectDay;
    private String mask = "";
    private OnDatePickListener datePickListener;
    private OnChangDateListener changDateListener;

    public SimpleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.select_calendar, this, true);
        title = findViewById(R.id.title);
        findViewById(R.id.pre_month).setOnClickListener(v -> changeMonth(-1));
        findViewById(R.id.next_month).setOnClickListener(v -> changeMonth(1));
        // getShortWeekdays is indexed by the Calendar day constants (SUNDAY is 1, slot 0 unused),
        // so Calendar.SUNDAY + i gives Sunday through Saturday for i = 0..6.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < WEEK_IDS.length; i++) {
            ((TextView) findViewById(WEEK_IDS[i])).setText(weekdays[Calendar.SUNDAY + i]);
        }
        // 6 rows of 7 give 42 cells, enough for a 31-day month that starts on Saturday: offset 6
        // puts its last day in cell 36.
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                View item = inflater.inflate(R.layout.item_date_view, week, false);
                // Zero width with weight 1 splits each row into seven equal columns.
                week.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                TextView date = item.findViewById(R.id.date);
                // The tag holds the day number set by draw(); the constructor ends with
                // setInitDate, which draws before any tap can happen.
                date.setOnClickListener(v -> pickDay((Integer) v.getTag()));
                cells.add(date);
            }
            addView(week);
        }
        Calendar now = Calendar.getInstance();
        setInitDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /** Shows the month of the date and selects the day (month 1-based). */
    public void setInitDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        selectYear = year;
        selectMonth = month;
        selectDay = day;
        // Drops any mask left from another month; reUpdateDate has to follow to mark days.
        mask = "";
        draw();
    }

    /** Marks the recorded days of the shown month: character day-1 of the mask is '1'. */
    public void reUpdateDate(String mask) {
        // There is no length check here: a mask shorter than the month leaves the later days
        // unmarked, and extra characters are ignored.
        this.mask = mask;
        draw();
    }

    public void setOnDatePickListener(OnDatePickListener listener) {
        datePickListener = listener;
    }

    public void setOnChangDateListener(OnChangDateListener listener) {
        changDateListener = listener;
    }

    private void changeMonth(int step) {
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, hence month - 1; add() carries into the year, so month 12
        // with step 1 reads back as month 1 of year + 1.
        c.set(year, month - 1, 1);
        c.add(Calendar.MONTH, step);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        // The old mask belongs to the previous month; the listener call below is the cue to fetch
        // the new one.
        mask = "";
        draw();
        if (changDateListener != null) {
            // The month is reported without padding, so month 3 gives "3," followed by the year.
            changDateListener.onDateChang(month + "," + year);
        }
    }

    private void pickDay(int day) {
        selectYear = year;
        selectMonth = month;
        selectDay = day;
        draw();
        if (datePickListener != null) {
            datePickListener.onDatePick(new MyCalendarBean(year, month, day));
        }
    }

    private void draw() {
        // The month is padded to two digits, so month 3 shows as "03".
        title.setText(String.format("%d-%02d", year, month));
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so first is the 0-based column of day
        // 1; a month starting on Wednesday gives first = 3.
        int first = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.size(); i++) {
            TextView cell = cells.get(i);
            // With first = 3, cell 0 maps to day -2 and is hidden, and cell 3 maps to day 1.
            int day = i - first + 1;
            boolean inMonth = day >= 1 && day <= days;
            cell.setVisibility(inMonth ? VISIBLE : INVISIBLE);
            if (!inMonth) {
                continue;
            }
            // The length check guards charAt; mask "0010" marks only day 3.
            boolean recorded = day <= mask.length() && mask.charAt(day - 1) == '1';
            boolean selected = year == selectYear && month == selectMonth && day == selectDay;
            cell.setTag(day);
            cell.setText(String.valueOf(day));
            cell.setActivated(recorded);
            cell.setSelected(selected);
            cell.setTextColor(getContext().getColor(recorded || selected ? R.color.noselectDate_color : R.color.calendar_text_off));
            // Selected takes priority over recorded for the background; every other cell gets
            // color 0, which is fully transparent.
            cell.setBackgroundColor(selected ? getContext().getColor(R.color.selectDate_color)
                    : recorded ? getContext().getColor(R.color.colorDateBg) : 0);
        }
    }
}
