package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.jalviria.fuhoviewer.util.TimePickerView;
import com.jalviria.fuhoviewer.util.TimeRange;
import com.jalviria.fuhoviewer.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import standin.Host;

/** The date rules and the time bar that the playback search screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSearchRulesTest {
    private TimeZone zone;
    private Application app;

    @Before
    public void utc() {
        app = Host.launch();
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** The month search ends on the month's last day: that of the asked year, today for this month. */
    @Test
    public void monthLengthIsThatOfTheAskedYearAndMonth() {
        assertEquals(29, Util.getDayForMonth("2", "2024"));
        assertEquals(28, Util.getDayForMonth("2", "2023"));
        assertEquals(31, Util.getDayForMonth("12", "2023"));
        assertEquals(30, Util.getDayForMonth("4", "2023"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DATE), Util.getDayForMonth(String.valueOf(now.get(Calendar.MONTH) + 1),
                String.valueOf(now.get(Calendar.YEAR))));
    }

    /** The NK time query's end (30 min on) stays inside the chosen day; records are matched at their ends. */
    @Test
    public void searchEndStaysInTheDayAndRecordEndsCompareAsTheyShould() {
        assertEquals("2024-06-05+23:59:59", Util.getResetDate("2024-06-05+23:45:00", "2024-06-05", 1));
        // compare2 takes a record starting at the chosen second, compare does not
        assertTrue(Util.compare2("2024-06-05+10:00:00", "2024-06-05+10:00:00"));
        assertFalse(Util.compare("2024-06-05+10:00:00", "2024-06-05+10:00:00"));
        assertTrue(Util.compare("2024-06-05+10:00:01", "2024-06-05+10:00:00"));
        assertFalse(Util.compare2("not a date", "2024-06-05+10:00:00"));
    }

    /** An IP camera's record list is in UTC: the request goes out in UTC, the records come back local, keyed by local day. */
    @Test
    public void recordListTimesMoveBetweenUtcAndTheLocalOffset() {
        assertEquals("2024-06-04T16:00:00Z", Util.dateMinUTCDate("2024-06-05+00:00:00", "480"));
        assertEquals("2024-06-05T05:00:00Z", Util.dateMinUTCDate("2024-06-05+00:00:00", "-300"));
        assertArrayEquals(new String[] { "2024-06-06+04:00:00", "06" }, Util.dateAddDate2("2024-06-05T20:00:00Z", "480"));
        assertArrayEquals(new String[] { "2024-06-04+22:00:00", "04" }, Util.dateAddDate2("2024-06-05T03:00:00Z", "-300"));
        assertArrayEquals(new String[] { "bad", "-1" }, Util.dateAddDate2("bad", "480"));
        // the recorder's event bar is asked for from local midnight, in UTC
        assertEquals("2024-06-05T00:00:00Z", Util.convertToISO8601("2024-06-05+00:00:00"));
    }

    /** The bar colours a minute by the recorder's event code first, then by the first record range holding it. */
    @Test
    public void timeBarColoursByEventCodeThenFirstRangeElseWhite() {
        TimePickerView bar = new TimePickerView(app);
        List<TimeRange> ranges = new ArrayList<>();
        ranges.add(new TimeRange(9, 0, 13, 0, Color.GREEN));
        ranges.add(new TimeRange(12, 0, 14, 0, Color.RED));
        bar.setRanges(ranges);
        List<Integer> codes = new ArrayList<>(Collections.nCopies(12 * 60, 0));
        codes.set(10 * 60, 3);
        codes.set(8 * 60, 5);
        bar.setMinuteCodeList(codes);

        assertEquals(Color.YELLOW, bar.getColorForTime(10, 0));
        assertEquals(Color.parseColor("#FFA500"), bar.getColorForTime(8, 0));
        assertEquals(Color.GREEN, bar.getColorForTime(10, 1));
        assertEquals(Color.GREEN, bar.getColorForTime(12, 30));
        assertEquals(Color.GREEN, bar.getColorForTime(13, 0));
        assertEquals(Color.RED, bar.getColorForTime(13, 1));
        assertEquals(Color.WHITE, bar.getColorForTime(14, 1));
        assertFalse(bar.isColored(8, 59));

        bar.resetColors();
        assertFalse(bar.isColored(10, 0));
    }
}
