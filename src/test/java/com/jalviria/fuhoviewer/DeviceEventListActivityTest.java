/*
 * Robolectric tests of DeviceEventListActivity, run against five events seeded into Host's
 * recorder before each test: one from yesterday and four from today on channels 1 to 4. Each test
 * opens the activity by intent and reads the result list through the grid's adapter. The open
 * helper returns only once content_frame is GONE, and every assertion depends on that wait. rows
 * flattens each tile into "type|time|info|channel" so whole lists compare as strings, and pick
 * drives the date and time popups of the search panel. Type "13" lists today's first three event
 * types newest first, while type "11" lists four events in ascending order.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventListActivityTest {
    /**
     * Today's date as "yyyy/MM/dd", the form the grid's time column is expected to use; for
     * example, March 5, 2024 gives "2024/03/05".
     */
    private String day;

    @Before
    public void events() {
        Host.launch();
        Host.recorder.reset();
        Host.winNVR.reset();
        Calendar c = Calendar.getInstance();
        // The "<" flag reuses the same Calendar argument for month and day, and both are
        // zero-padded.
        day = String.format("%tY/%<tm/%<td", c);
        // Calendar.MONTH is zero-based, so 1 is added here and at() subtracts it again.
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // On the first of the month d - 1 is 0, and the default lenient Calendar rolls it back to
        // the previous month's last day, so this event is always yesterday's and must stay out of
        // the default list.
        Host.recorder.events.add(at(y, m, d - 1, 12, 0, 0), "FRID", "Bob", 1);
        Host.recorder.events.add(at(y, m, d, 9, 0, 0), "FRID", "Alice", 1);
        Host.recorder.events.add(at(y, m, d, 11, 0, 0), "LPID", "ABC-1234", 2);
        Host.recorder.events.add(at(y, m, d, 13, 0, 0), "MotionDetect", "", 3);
        // A People Counting event for today on channel 4; it is absent from the type "13" list and
        // present in the type "11" list.
        Host.recorder.events.add(at(y, m, d, 14, 0, 0), "HCNT", "12", 4);
    }

    /**
     * Builds local-time epoch milliseconds from a one-based month. clear() drops the current
     * time's milliseconds that getInstance filled in, so equal arguments always give equal values.
     */
    private static long at(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }

    /**
     * Builds the extras a device row would pass: name Office, the given TYPE, Host's address and
     * HTTP port as strings, admin/admin and ISP2P "N".
     */
    private static Activity open(String type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), DeviceEventListActivity.class)
                .putExtra("NAME", "Office").putExtra("TYPE", type).putExtra("IP", Host.address())
                .putExtra("PORT", String.valueOf(Host.recorder.httpPort())).putExtra("ACC", "admin")
                .putExtra("PWD", "admin").putExtra("ISP2P", "N"));
    }

    private static Activity open(Intent it) {
        Activity a = Robolectric.buildActivity(DeviceEventListActivity.class, it).setup().get();
        // The activity is returned only after content_frame is hidden, so callers read a list that
        // has already been filled.
        Idle.until("the events fetched", 10000, () -> a.findViewById(R.id.content_frame).getVisibility() == View.GONE);
        return a;
    }

    /** Each grid row as its type, time, info and channel texts. */
    private static List<String> rows(Activity a) {
        GridView gv = a.findViewById(R.id.gv_evidence);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            // Reading items through the adapter, not gv.getChildAt, covers every item whether or
            // not it is laid out.
            View v = gv.getAdapter().getView(i, null, gv);
            rows.add(text(v, R.id.tv_name) + "|" + text(v, R.id.tv_eTime) + "|" + text(v, R.id.tv_event) + "|" + text(v, R.id.tv_eMsg));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Sets the three pickers of the popup the click opened and confirms. */
    private static void pick(View field, int a, int b, int c) {
        field.performClick();
        // The popup is taken as the application's latest PopupWindow, so this must run right after
        // the click that opens it.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = p.getContentView();
        ((NumberPicker) v.findViewById(R.id.yearPicker)).setValue(a);
        ((NumberPicker) v.findViewById(R.id.monthPicker)).setValue(b);
        ((NumberPicker) v.findViewById(R.id.dayPicker)).setValue(c);
        // The same three pickers serve times as well as dates, so pick(field, 9, 0, 0) on a time
        // field means 09:00:00.
        v.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void listsTheDevicesEventsOfTheDayNewestFirst() {
        Activity a = open("13");
        // Yesterday's Bob event and the People Counting event are left out. MotionDetect's empty
        // info shows as "--" and channel n shows as "CHn".
        assertEquals(List.of("Motion Detection|" + day + " 13:00:00|--|CH3",
                "License Plate Recognition|" + day + " 11:00:00|ABC-1234|CH2",
                "Face Recognition|" + day + " 09:00:00|Alice|CH1"), rows(a));
    }

    @Test
    public void anEventsTileShowsTheFirstFrameOfItsRecording() {
        Calendar c = Calendar.getInstance();
        long t = at(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 13, 0, 0);
        // A recording running from one minute before to one minute after 13:00, the time of the
        // Motion Detection event.
        Host.recorder.records.add(2, t - 60000, t + 60000);
        // the event list as the live view, opened from the launcher's screen, opens it
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // The live view takes its own keys (Name, Type, Port) plus allCH "4"; the event list is
        // reached through it so that the extras under test are the ones it passes on.
        ActivityController<DeviceControlActivity> live = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("Name", "Office").putExtra("Type", "13")
                        .putExtra("IP", Host.address()).putExtra("Port", String.valueOf(Host.recorder.httpPort()))
                        .putExtra("ACC", "admin").putExtra("PWD", "admin").putExtra("allCH", "4")).setup();
        live.get().findViewById(R.id.ibtn_event).performClick();
        // The intent the event button started is reused by open(it) instead of one built here.
        Intent it = shadowOf(live.get()).getNextStartedActivity();
        live.pause().stop();
        Activity a = open(it);
        GridView gv = a.findViewById(R.id.gv_evidence);
        // Child 0 is the newest event's tile, Motion Detection at 13:00.
        ImageView tile = gv.getChildAt(0).findViewById(R.id.iv_image);
        Idle.until("the event's picture", 20000, () -> tile.getDrawable().getIntrinsicWidth() == 320);
        Bitmap b = ((BitmapDrawable) tile.getDrawable()).getBitmap();
        // Once the drawable is 320 wide, its bitmap must be 240 high, a 320×240 frame.
        assertEquals(240, b.getHeight());
        // Pixels at x = 10 and x = 310 on row 10 differ, so the tile is not a single flat color.
        assertNotEquals(b.getPixel(10, 10), b.getPixel(310, 10));
        // a key that hides the event, then one that shows it again: its picture is still there
        EditText search = a.findViewById(R.id.et_search);
        // "face" filters the motion event out and "ch3" brings it back; the rebuilt tile must
        // still hold a bitmap equal to the first one.
        search.setText("face");
        search.setText("ch3");
        ImageView shown = gv.getAdapter().getView(0, null, gv).findViewById(R.id.iv_image);
        assertEquals(b, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        // Clearing the filter restores the full list before the new search.
        search.setText("");

        // its recording gone, a new search: the same event's tile shows no picture of the last list
        Host.recorder.records.list.clear();
        a.findViewById(R.id.iBtn_search).performClick();
        // Only the start and end times are picked; the search date is left as it was.
        pick(a.findViewById(R.id.tv_s_sTime), 9, 0, 0);
        pick(a.findViewById(R.id.tv_s_eTime), 14, 0, 0);
        a.findViewById(R.id.btn_s_search).performClick();
        Idle.until("the search", 10000, () -> a.findViewById(R.id.content_frame).getVisibility() == View.GONE);
        assertEquals("Motion Detection|" + day + " 13:00:00|--|CH3", rows(a).get(0));
        ImageView first = gv.getChildAt(0).findViewById(R.id.iv_image);
        // The no_video resource shows that the frame from the earlier list is not carried into the
        // new result.
        assertEquals(R.drawable.no_video, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSearchKeepsTheCheckedTypesInTheDayAndTimeRange() {
        // Five events on 2024-03-05 around the 08:00 to 10:00 search window: 07:59:59 and 10:00:01
        // lie one second outside it, and 09:00 is a motion event inside it.
        Host.recorder.events.add(at(2024, 3, 5, 7, 59, 59), "LPID", "EARLY-1", 1);
        Host.recorder.events.add(at(2024, 3, 5, 8, 30, 0), "FRID", "Carol", 1);
        Host.recorder.events.add(at(2024, 3, 5, 9, 0, 0), "MotionDetect", "", 2);
        Host.recorder.events.add(at(2024, 3, 5, 9, 45, 0), "LPID", "XYZ-987", 3);
        Host.recorder.events.add(at(2024, 3, 5, 10, 0, 1), "FRID", "Dave", 1);
        Activity a = open("13");

        a.findViewById(R.id.iBtn_search).performClick();
        pick(a.findViewById(R.id.tv_s_date), 2024, 3, 5);
        pick(a.findViewById(R.id.tv_s_sTime), 8, 0, 0);
        pick(a.findViewById(R.id.tv_s_eTime), 10, 0, 0);
        ListView menu = a.findViewById(R.id.menu_list);
        assertEquals("Motion Detection", text(menu.getChildAt(2), R.id.textView));
        // This tap takes Motion Detection out of the checked types, so the 09:00 motion event is
        // dropped by type rather than by range.
        menu.getChildAt(2).performClick();
        a.findViewById(R.id.btn_s_search).performClick();
        Idle.until("the search", 10000, () -> a.findViewById(R.id.content_frame).getVisibility() == View.GONE);

        // Only the two in-range events of checked types remain, newest first; both
        // one-second-outside events are excluded.
        assertEquals(List.of("License Plate Recognition|2024/03/05 09:45:00|XYZ-987|CH3",
                "Face Recognition|2024/03/05 08:30:00|Carol|CH1"), rows(a));
    }

    @Test
    public void theTextFilterMatchesInfoChannelAndTypeName() {
        Activity a = open("13");
        EditText search = a.findViewById(R.id.et_search);
        // Matching ignores case: "abc" finds ABC-1234 in the info, "ch3" finds the channel text
        // and "face" finds the type name.
        search.setText("abc");
        assertEquals(List.of("License Plate Recognition|" + day + " 11:00:00|ABC-1234|CH2"), rows(a));
        search.setText("ch3");
        assertEquals(List.of("Motion Detection|" + day + " 13:00:00|--|CH3"), rows(a));
        search.setText("face");
        assertEquals(List.of("Face Recognition|" + day + " 09:00:00|Alice|CH1"), rows(a));
        search.setText("");
        assertEquals(3, rows(a).size());
    }

    @Test
    public void tappingAFilteredEventOpensItsWindowInTheLiveView() {
        Activity a = open("13");
        ((EditText) a.findViewById(R.id.et_search)).setText("abc");
        GridView gv = a.findViewById(R.id.gv_evidence);
        // Position 0 of the filtered list is the plate event, while position 0 unfiltered is
        // Motion Detection, so this checks that the tap maps to the filtered item.
        gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);

        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), it.getComponent().getClassName());
        String d = day.replace('/', '-');
        // Dates in the window extras use "-" with "+" before the time, and the window runs 3
        // seconds either side of 11:00:00. The channel goes as a bare "2", and IS_EVENT and ISPUSH
        // are both "Y".
        assertEquals(day + " 11:00:00|" + d + "+10:59:57|" + d + "+11:00:03|2|ABC-1234|License Plate Recognition|Y|Y",
                String.join("|", it.getStringExtra("TIME"), it.getStringExtra("StartDatTime"), it.getStringExtra("EndDatTime"),
                        it.getStringExtra("Channel"), it.getStringExtra("REASON"), it.getStringExtra("EVENT_TYPE"),
                        it.getStringExtra("IS_EVENT"), it.getStringExtra("ISPUSH")));
        // The device details are passed on under the live view's own extra keys.
        assertEquals(Host.address() + "|admin|admin|Office|13|" + Host.recorder.httpPort(),
                String.join("|", it.getStringExtra("IPAddress"), it.getStringExtra("Account"), it.getStringExtra("Password"),
                        it.getStringExtra("deviceName"), it.getStringExtra("deviceType"), it.getStringExtra("Stream_Port")));
    }

    @Test
    public void aCmsServerListsPeopleCountsFromItsOwnPortInItsOrder() {
        Activity a = open("11");
        ListView menu = a.findViewById(R.id.menu_list);
        // Four type entries appear in the menu here, People Counting among them.
        assertEquals(4, menu.getAdapter().getCount());
        // Unlike type "13", the list is ascending by time and includes the channel 4 count.
        assertEquals(List.of("Face Recognition|" + day + " 09:00:00|Alice|CH1",
                "License Plate Recognition|" + day + " 11:00:00|ABC-1234|CH2",
                "Motion Detection|" + day + " 13:00:00|--|CH3",
                "People Counting|" + day + " 14:00:00|12|CH4"), rows(a));
    }
}
