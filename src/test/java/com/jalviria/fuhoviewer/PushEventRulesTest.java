package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;

import com.jalviria.fuhoviewer.event.EventUtil;
import com.jalviria.fuhoviewer.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import standin.Host;

/** The time zones that push alarms and device events carry to the playback window. */
@RunWith(RobolectricTestRunner.class)
public class PushEventRulesTest {
    /** A device-by-ID push's time is read in the zone it came with; an event opens with the phone's zone in that same form. */
    @Test
    public void zoneOffsetsAreWrittenAndReadAsSignedHoursAndMinutes() {
        Host.launch();
        assertEquals(1717561800L, Util.TimeConversion("2024-06-05 10:00:00", "+05:30"));
        assertEquals(1717615800L, Util.TimeConversion("2024-06-05 10:00:00", "-09:30"));
        assertEquals(1717581600L, Util.TimeConversion("2024-06-05 10:00:00", "+00:00"));

        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("+05:30", EventUtil.getTimeZoneOffsetString());
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Marquesas"));
            assertEquals("-09:30", EventUtil.getTimeZoneOffsetString());
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("+00:00", EventUtil.getTimeZoneOffsetString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
