/*
 * Tests PlayBackQueryActivity with three recorder kinds picked by the Type extra and port: "13" on
 * the recorder's HTTP port, "4" on the records stream port, and "11" through winNVR, either as
 * CM128 or with CMS sign-in extras. @Before stores a 09:00 to 13:00 recording on channel 0 today
 * and on the 1st. Each test waits until the calendar marks exactly those days, then picks a time,
 * searches and reads the window from the result intent. StartTime and EndTime come as date, "+",
 * time; e.g. a search at 11:00 returns 11:00:00 to 11:10:00.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalviria.fuhoviewer.util.TimePickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.Host;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayBackQueryActivityTest {
    /**
     * Milliseconds per hour, added to a day's midnight to place recordings.
     */
    private static final long HOUR = 3600000L;
    private Calendar today;
    private String day;

    @Before
    public void recordings() {
        Host.launch();
        Host.recorder.reset();
        today = Calendar.getInstance();
        // %tF gives the year-month-day form used as the date part of every expected StartTime and
        // EndTime.
        day = String.format("%tF", today);
        // 09:00-13:00 on channel 0 today (recording 0) and on the 1st of the month
        int d = today.get(Calendar.DAY_OF_MONTH);
        Host.recorder.records.add(0, midnight(d) + 9 * HOUR, midnight(d) + 13 * HOUR);
        // On the 1st both recordings would fall on the same day, so only one is added.
        if (d > 1) {
            Host.recorder.records.add(0, midnight(1) + 9 * HOUR, midnight(1) + 13 * HOUR);
        }
    }

    private long midnight(int dayOfMonth) {
        // Cloned so today keeps its value; the result is in the default time zone and in today's
        // month.
        Calendar c = (Calendar) today.clone();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static Activity open(String type, int port, Intent extra) {
        // The test's own extras go in first, so any fixed extra below with the same key replaces
        // them.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PlayBackQueryActivity.class).putExtras(extra)
                .putExtra("Name", "Office").putExtra("Type", type).putExtra("IP", Host.address())
                .putExtra("Port", String.valueOf(port)).putExtra("ACC", "admin").putExtra("PWD", "admin")
                .putExtra("SearchCH", "0").putExtra("allCH", "4").putExtra("ISP2P", "N");
        return Robolectric.buildActivity(PlayBackQueryActivity.class, it).setup().get();
    }

    private static void dayCells(View v, List<TextView> out) {
        // Depth-first, so cells come in layout order; hidden date cells are skipped, so visible
        // cell n-1 is day n, as cell expects.
        if (v.getId() == R.id.date && v.getVisibility() == View.VISIBLE) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dayCells(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static TextView cell(Activity a, int dayOfMonth) {
        List<TextView> cells = new ArrayList<>();
        dayCells(a.findViewById(R.id.calendarView), cells);
        return cells.get(dayOfMonth - 1);
    }

    static Set<Integer> marked(Activity a) {
        List<TextView> cells = new ArrayList<>();
        dayCells(a.findViewById(R.id.calendarView), cells);
        Set<Integer> days = new TreeSet<>();
        for (TextView c : cells) {
            if (c.isActivated()) {
                // An activated cell counts as a marked day, and its text is parsed as the day
                // number.
                days.add(Integer.valueOf(c.getText().toString()));
            }
        }
        return days;
    }

    private Set<Integer> recordedDays() {
        // On the 1st the two values are equal and the set holds just {1}.
        return new TreeSet<>(List.of(today.get(Calendar.DAY_OF_MONTH), 1));
    }

    private void searchAt11(Activity a) {
        TimePicker picker = a.findViewById(R.id.timePicker);
        picker.setHour(11);
        picker.setMinute(0);
        a.findViewById(R.id.btnSearch).performClick();
    }

    /** The window the search returned: StartTime, EndTime and the ID of the first recording. */
    private static String result(Activity a) {
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent r = sa.getResultIntent();
        // DateList is a list of maps; only the first entry's ID is read.
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) r.getSerializableExtra("DateList");
        return r.getStringExtra("StartTime") + " " + r.getStringExtra("EndTime") + " " + list.get(0).get("ID");
    }

    @Test
    public void dkRecorderMarksItsDaysAndTheSearchReturnsTheChosenWindow() {
        Activity a = open("13", Host.recorder.httpPort(), new Intent());
        Idle.until("the recorded days marked", 10000, () -> marked(a).equals(recordedDays()));

        cell(a, today.get(Calendar.DAY_OF_MONTH)).performClick();
        TimePickerView bar = a.findViewById(R.id.myTimePicker);
        bar.scrollToTime(11, 0);
        // 11:00 lies inside the 09:00 to 13:00 recording, so the bar must show it coloured before
        // the search.
        Idle.until("11:00 picked on a coloured bar", 10000,
                () -> bar.getSelectedTime().equals("11:00") && bar.isColored(11, 0));
        a.findViewById(R.id.btnSearch).performClick();
        // Worked: picking 11:00 returns the window 11:00:00 to 11:10:00 on today's date, with ID
        // "0" from the first recording.
        assertEquals(day + "+11:00:00 " + day + "+11:10:00 0", result(a));
    }

    @Test
    public void aDayWithNoRecordingsGivesTheNoRecordingsMessage() {
        Activity a = open("13", Host.recorder.httpPort(), new Intent());
        Idle.until("the recorded days marked", 10000, () -> marked(a).equals(recordedDays()));

        cell(a, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1).performClick();
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals(a.getString(R.string.PlayBackPlayProgressMsg02), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nkRecorderMonthQueryMarksItsDaysAndTheTimeQueryFindsTheWindow() {
        Activity a = open("4", Host.recorder.records.streamPort(), new Intent());
        Idle.until("the recorded days marked", 10000, () -> marked(a).equals(recordedDays()));

        searchAt11(a);
        // Here the result is read only once the screen is finishing, unlike the other kinds, where
        // it is read right after the tap.
        Idle.until("the search result", 10000, () -> a.isFinishing());
        // This kind returns no ID, so the joined string ends in "null".
        assertEquals(day + "+11:00:00 " + day + "+11:10:00 null", result(a));
    }

    @Test
    public void nkFourWindowMonthQueryTakesNoSlotsOfTheNextChannel() {
        // A 15:00 to 16:00 recording on channel 1 today, while SearchCH is "0".
        Host.recorder.records.add(1, midnight(today.get(Calendar.DAY_OF_MONTH)) + 15 * HOUR,
                midnight(today.get(Calendar.DAY_OF_MONTH)) + 16 * HOUR);
        Activity a = open("4", Host.recorder.records.streamPort(), new Intent());
        Idle.until("the recorded days marked", 10000, () -> marked(a).equals(recordedDays()));

        TimePickerView bar = a.findViewById(R.id.myTimePicker);
        assertTrue(bar.isColored(10, 0));
        // 10:00 falls in the channel-0 recording and 15:30 only in the channel-1 one, which must
        // not colour the bar.
        assertFalse(bar.isColored(15, 30));
    }

    @Test
    public void cm128RecordListIsReadAndSearched() {
        // IS_CM128 true with SearchIndex "0" reads the record list through winNVR on the "11"
        // path.
        Activity a = open("11", Host.winNVR.port(), new Intent().putExtra("IS_CM128", true).putExtra("SearchIndex", "0"));
        Idle.until("the recorded days marked", 10000, () -> marked(a).equals(recordedDays()));

        searchAt11(a);
        assertEquals(day + "+11:00:00 " + day + "+11:10:00 0", result(a));
    }

    @Test
    public void cmsRecordListIsReadWithAnAmpersandAndSpaceInThePassword() {
        // The recorder now expects a password holding & and a space, and the same string goes in
        // SearchNetPasswd, so the marked days show the record list was read with it.
        Host.recorder.password = "p&ss w";
        Activity a = open("11", Host.winNVR.port(), new Intent().putExtra("IS_CM128", false).putExtra("SearchIndex", "0")
                .putExtra("SearchDriverName", Host.address() + ":" + Host.recorder.httpPort())
                .putExtra("SearchNetUserid", "admin").putExtra("SearchNetPasswd", "p&ss w"));
        Idle.until("the recorded days marked", 10000, () -> marked(a).equals(recordedDays()));
    }
}
