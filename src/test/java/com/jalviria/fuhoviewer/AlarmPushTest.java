/*
 * Drives the alarm-push path under Robolectric. A tapped alarm notification starts
 * DeviceListActivity with the event in its extras. That is expected to store one alarm_data row,
 * start Alarm_Popup, and post a notification whose intent opens DeviceControlActivity on the
 * event's playback window. Each test must call launchWithDevice first, because it resets Util's
 * shared push state and saves the Office device that the push's address, port and type match. The
 * playback window comes from SettingUtil's before and after seconds.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jalviria.fuhoviewer.util.DBService;
import com.jalviria.fuhoviewer.util.ScrollView;
import com.jalviria.fuhoviewer.util.SettingUtil;
import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    /** A cold start (no screen open, no push seen yet) with one saved device that takes pushes. */
    private static Application launchWithDevice() throws Exception {
        Application app = Host.launch();
        // Clearing the current activity makes the push arrive as if no screen were open.
        Util.CurrentActivity = null;
        // The private static field lastReceiveGCMTime is reset by reflection, so a push time left
        // by an earlier test does not carry into this one.
        Field lastPush = Util.class.getDeclaredField("lastReceiveGCMTime");
        lastPush.setAccessible(true);
        lastPush.setLong(null, 0);
        // The device's files share the Office name, which the popup page and the Display intent
        // are expected to show.
        SettingsInfo.WriteStringToFile("Dev_Office_IP.dat", Host.address(), app);
        SettingsInfo.WriteStringToFile("Dev_Office_Port.dat", String.valueOf(Host.recorder.httpPort()), app);
        SettingsInfo.WriteStringToFile("Dev_Office_Type.dat", "13", app);
        SettingsInfo.WriteStringToFile("Dev_Office_PushCheck.dat", "Y", app);
        return app;
    }

    /** Starts the app from a tapped alarm notification of the device; returns the screen it started. */
    private static Intent push(String time, String reason) {
        // The push carries channel "0", and the screens are expected to show it one-based as
        // channel 1.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("collapse_key", "alarms").putExtra("EVENT", "1")
                .putExtra("REASON", reason).putExtra("CHANNEL", "0").putExtra("TIME", time)
                .putExtra("ADDRESS", Host.address()).putExtra("DEVICE_TYPE", "13").putExtra("STREAMPORT", String.valueOf(Host.recorder.httpPort()))
                .putExtra("ACCOUNT", "admin").putExtra("PASSWORD", "admin").putExtra("DEVICE_ID", "");
        // setup() runs the activity through create, start and resume, which is where the extras
        // are handled; whatever it started is returned for the caller to build.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get();
        return Shadows.shadowOf(list).getNextStartedActivity();
    }

    private static int alarmRows(Application app) {
        DBService db = new DBService(app);
        // The cursor closes through try-with-resources before the database is closed in finally.
        try (Cursor c = db.executeQuery("select * from alarm_data", new String[0])) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    private static Alarm_Popup popup(Intent started) {
        assertEquals(Alarm_Popup.class.getName(), started.getComponent().getClassName());
        Alarm_Popup popup = Robolectric.buildActivity(Alarm_Popup.class, started).setup().get();
        // Idling the main looper runs the popup's posted work before its views are read.
        ShadowLooper.idleMainLooper();
        return popup;
    }

    private static String title(Alarm_Popup popup) {
        return ((TextView) popup.findViewById(R.id.tvPopupTitle)).getText().toString();
    }

    @Test
    public void pushIsStoredOnceAndShownInThePopup() throws Exception {
        Application app = launchWithDevice();
        Alarm_Popup popup = popup(push("2024-05-06 12:00:40", "Motion"));
        // A single push must give exactly one stored row.
        assertEquals(1, alarmRows(app));
        ScrollView pages = popup.findViewById(R.id.svOrderList);
        assertEquals(1, pages.getChildCount());
        String page = ((TextView) pages.getChildAt(0)).getText().toString();
        assertTrue(page, page.contains("Device: Office") && page.contains("CH: 1") && page.contains("Motion"));
        assertEquals("Alarm (1/1)", title(popup));
        // the alarm's notification opens the event's playback
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = Shadows.shadowOf(manager).getAllNotifications().get(0);
        // from Android 8 a notification is shown only on a channel the app made
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        Intent play = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DeviceControlActivity.class.getName(), play.getComponent().getClassName());
        // With no saved window, SettingUtil falls back to -5 and 25 seconds, so 12:00:40 becomes
        // 12:00:35 to 12:01:05.
        assertEquals("2024-05-06 12:00:35", play.getStringExtra("StartDatTime"));
        assertEquals("2024-05-06 12:01:05", play.getStringExtra("EndDatTime"));
        // tapped, it plays the event's window on the recorder
        Host.recorder.reset();
        // Channel 0 of the recorder gets a recording from 12:00:00 to 12:02:00, which covers the
        // whole 12:00:35 to 12:01:05 window.
        Host.recorder.records.add(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 12:00:00").getTime(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 12:02:00").getTime());
        ActivityController<DeviceControlActivity> tapped = Robolectric.buildActivity(DeviceControlActivity.class, play).setup();
        TextView shown = tapped.get().findViewById(R.id.tvTotalTime);
        // The times share the fixed-width yyyy-MM-dd+HH:mm:ss form, so string comparison orders
        // them like the times themselves; the wait ends once a frame at or after the window's
        // start is shown.
        Idle.until("a frame of the window", 30000, () -> shown.getText().toString().compareTo("2024-05-06+12:00:35") >= 0);
        assertTrue(shown.getText().toString(), shown.getText().toString().compareTo("2024-05-06+12:01:05") <= 0);
        // Ending the playback activity stops it before the repeat push below.
        tapped.pause().stop().destroy();

        // The same time and reason are pushed again, and the row count must stay 1, so a duplicate
        // push is not stored twice.
        push("2024-05-06 12:00:40", "Motion");
        assertEquals(1, alarmRows(app));
    }

    @Test
    public void twoAlarmsAreTwoPagesAndDisplayOpensThePlaybackAroundTheEvent() throws Exception {
        Application app = launchWithDevice();
        // Saving -7 and 12 replaces the default window for both pushes.
        SettingUtil.savePushPBTime(app, "-7", "12");
        Intent started = push("2024-05-06 12:00:40", "Motion");
        push("2024-05-06 12:05:00", "Alarm in");
        Alarm_Popup popup = popup(started);
        ScrollView pages = popup.findViewById(R.id.svOrderList);
        assertEquals(2, pages.getChildCount());
        assertEquals("Alarm (1/2)", title(popup));

        int w = pages.getWidth();
        // The drag runs from near the right edge, through the middle, to near the left, which is
        // expected to move the pager to the next page.
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 10, 10, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, w / 2, 10, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("Alarm (2/2)", title(popup));

        popup.findViewById(R.id.btnPopupDisplay).performClick();
        Intent play = Shadows.shadowOf(popup).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), play.getComponent().getClassName());
        // The asserted window is 12:00:40 minus 7 s to plus 12 s, so the page shown after the
        // swipe is expected to be the 12:00:40 alarm; these intents join date and time with '+',
        // unlike the notification's space.
        assertEquals("2024-05-06+12:00:33", play.getStringExtra("StartDatTime"));
        assertEquals("2024-05-06+12:00:52", play.getStringExtra("EndDatTime"));
        assertEquals("1", play.getStringExtra("Channel"));
        assertEquals("Office", play.getStringExtra("deviceName"));
        // Choosing Display must also close the popup.
        assertTrue(popup.isFinishing());
    }
}
