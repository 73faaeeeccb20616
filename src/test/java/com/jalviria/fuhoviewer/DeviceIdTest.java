/*
 * Robolectric tests of devices identified by ID instead of by IP. addById goes from the device
 * list's add button to DeviceAddActivity, fills the form with 4 channels and taps save. The saved
 * device is then read back from the per-device "Dev_<name>_<field>.dat" values through
 * SettingsInfo. The tests cover the type flags saved for model "t06b", the server's error dialogs,
 * the P2P playback search's marked days and time bar, and live video from a device whose settings
 * are written directly.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.TimePickerView;

import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** A device added by its 16-character ID, reached through the P2P server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    /**
     * The Application from Host.launch, used for string resources and SettingsInfo reads and
     * writes.
     */
    private Application app;

    @Before
    public void start() {
        app = Host.launch();
        Host.recorder.reset();
    }

    /** Opens the add screen from the list, fills it with a device ID and taps save. */
    private DeviceAddActivity addById(String name, String uid, String password) {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.ibAdd).performClick();
        // The add screen is built from the intent the list started, so any extras the list adds
        // are kept.
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.editName)).setText(name);
        ((EditText) add.findViewById(R.id.editHost)).setText(uid);
        ((EditText) add.findViewById(R.id.editAcc)).setText("admin");
        ((EditText) add.findViewById(R.id.editPwd)).setText(password);
        ((EditText) add.findViewById(R.id.editChannel)).setText("4");
        add.findViewById(R.id.ibSave).performClick();
        return add;
    }

    @Test
    public void addingByIdSavesTheTypeTheServerReports() {
        // With model "t06b", the saved type is "13" and both the IsT06 and IsT06IO flags are "Y".
        Host.recorder.model = "t06b";
        DeviceAddActivity add = addById("Door", Host.recorder.uid, "admin");
        Idle.until("the device to be saved", 30000, add::isFinishing);
        assertEquals("13", SettingsInfo.ReadStringFromFile("Dev_Door_Type.dat", app));
        assertEquals(Host.recorder.uid, SettingsInfo.ReadStringFromFile("Dev_Door_UID.dat", app));
        assertEquals("Y", SettingsInfo.ReadStringFromFile("Dev_Door_IsT06.dat", app));
        assertEquals("Y", SettingsInfo.ReadStringFromFile("Dev_Door_IsT06IO.dat", app));
    }

    @Test
    public void aWrongPasswordOrAnUnknownIdShowsTheServersError() {
        // Each case is {ID, password, expected message}: the right ID with a wrong password
        // expects the 401 text, and an unknown ID with the right password expects the 404 text.
        String[][] cases = { { Host.recorder.uid, "wrong", app.getString(R.string.relay_getip_err_401) },
                { "NOSUCHDEVICE0001", "admin", app.getString(R.string.relay_getip_err_404) } };
        for (String[] c : cases) {
            // Reset for each case; without it, the second case could pass on the first case's
            // dialog.
            ShadowAlertDialog.reset();
            addById("Door", c[0], c[1]);
            Idle.until("the error dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(c[2], Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A null IP value for "Door" shows that a failed add saved nothing.
            assertNull(SettingsInfo.ReadStringFromFile("Dev_Door_IP.dat", app));
        }
    }

    @Test
    public void theP2PSearchMarksTheSummarysDaysAndPagesThroughTheDaysList() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int today = day.get(Calendar.DAY_OF_MONTH);
        // %tF gives yyyy-MM-dd, for example 2024-03-05.
        String date = String.format("%tF", day);
        // 30 ten-minute recordings today, 00:00 to 09:50: more than one reply of the server holds
        for (int i = 0; i < 30; i++) {
            // Starts are 1200000 ms (20 minutes) apart and each recording lasts 600000 ms, leaving
            // ten-minute gaps; i = 29 starts at 580 minutes, which is 09:40.
            Host.recorder.records.add(0, day.getTimeInMillis() + i * 1200000L, day.getTimeInMillis() + i * 1200000L + 600000L);
        }
        day.set(Calendar.DAY_OF_MONTH, 1);
        // A recording on the 1st of the month. If today is the 1st, the expected set below
        // collapses to {1}.
        Host.recorder.records.add(0, day.getTimeInMillis(), day.getTimeInMillis() + 600000L);
        // For P2P the IP extra carries the device ID and ISP2P is the string "Y".
        Intent it = new Intent(app, PlayBackQueryActivity.class).putExtra("Name", "Door").putExtra("Type", "13")
                .putExtra("IP", Host.recorder.uid).putExtra("Port", "24680").putExtra("ACC", "admin").putExtra("PWD", "admin")
                .putExtra("SearchCH", "0").putExtra("allCH", "4").putExtra("ISP2P", "Y");
        PlayBackQueryActivity a = Robolectric.buildActivity(PlayBackQueryActivity.class, it).setup().get();
        TimePickerView bar = a.findViewById(R.id.myTimePicker);
        // The wait ends only when the last recording, at 09:40, shows on the bar, which requires
        // the later part of the server's reply.
        Idle.until("the last recording on the day's bar", 30000, () -> bar.isColored(9, 40));

        assertEquals(new TreeSet<>(List.of(1, today)), PlayBackQueryActivityTest.marked(a));
        // 09:55 falls after the last recording ends at 09:50, so it stays uncolored.
        assertFalse(bar.isColored(9, 55));
        bar.scrollToTime(9, 40);
        Idle.until("09:40 picked", 10000, () -> bar.getSelectedTime().equals("09:40"));
        a.findViewById(R.id.btnSearch).performClick();
        // The start time is returned as "<date>+09:40:00".
        assertEquals(date + "+09:40:00", Shadows.shadowOf(a).getResultIntent().getStringExtra("StartTime"));
    }

    @Test
    public void aDeviceSavedByIdShowsTheDevicesVideo() {
        // Settings written as a saved ID device would have them: both IP and UID hold the ID.
        String[][] files = { { "IP", Host.recorder.uid }, { "UID", Host.recorder.uid }, { "NVRUIDSelect", "0" }, { "Port", "24680" },
                { "Type", "13" }, { "Acc", "admin" }, { "Pwd", "admin" }, { "ChannelSelect", "1" } };
        for (String[] kv : files) {
            SettingsInfo.WriteStringToFile("Dev_Door_" + kv[0] + ".dat", kv[1], app);
        }
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Lets the list finish loading before row 0 is tapped.
        ShadowLooper.idleMainLooper();
        ((ListView) list.findViewById(R.id.lvDeviceList)).getChildAt(0).findViewById(R.id.tv_filename).performClick();
        ActivityController<DeviceControlActivity> live = Robolectric.buildActivity(DeviceControlActivity.class,
                Shadows.shadowOf(list).getNextStartedActivity()).setup();
        DeviceControlActivityTest.untilShown(live.get(), R.id.ivWindow1);
        // The live view is taken through destroy so that it ends before the next test.
        live.pause().stop().destroy();
    }
}
