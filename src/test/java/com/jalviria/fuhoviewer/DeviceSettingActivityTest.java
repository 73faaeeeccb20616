/*
 * Tests of DeviceSettingActivity and DeviceSettingActivity2, opened with the device extras for
 * Host's recorder built by device(). savePushWindow opens the push panel, types the before and
 * after seconds, saves them and returns the dialog text. The tests check that the stored window is
 * read back through SettingUtil.getPushPBTime and shown again, that values outside 5 to 30 seconds
 * are refused, that the recorder's disk status is shown, and that row 1 of the second screen
 * forwards the eight extras to PlateAllowListActivity.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.fuhoviewer.util.SettingUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    private Application app;

    @Before
    public void launch() {
        app = Host.launch();
        Host.recorder.reset();
    }

    /** The extras the live view hands on for the stand-in recorder, added by IP as type 13. */
    private Intent device(Class<?> screen) {
        // ISP2P is put as a boolean here; every other extra is a string.
        return new Intent(app, screen).putExtra("NAME", "Shop").putExtra("TYPE", "13").putExtra("IP", Host.address())
                .putExtra("PORT", String.valueOf(Host.recorder.httpPort())).putExtra("ACC", "admin").putExtra("PWD", "admin")
                .putExtra("ISP2P", false).putExtra("CHANNEL", "4").putExtra("SELECT_CHANNEL", "2");
    }

    private DeviceSettingActivity open() {
        return Robolectric.buildActivity(DeviceSettingActivity.class, device(DeviceSettingActivity.class)).setup().get();
    }

    /** Opens the push window panel, types the window and saves it; returns the dialog's message. */
    private String savePushWindow(DeviceSettingActivity settings, String before, String after) {
        settings.findViewById(R.id.btnSetting).performClick();
        ((EditText) settings.findViewById(R.id.et_before_time)).setText(before);
        ((EditText) settings.findViewById(R.id.et_after_time)).setText(after);
        settings.findViewById(R.id.btn_save).performClick();
        // The latest alert dialog's message is read; if saving showed no dialog, the call would
        // fail with a null dialog.
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aSavedPushWindowIsWhatThePushPlaybackReadsAndIsShownAgain() {
        // A 10-second-before and 20-second-after window is accepted with the OK message.
        assertEquals(app.getString(R.string.set_io_msg_ok), savePushWindow(open(), "10", "20"));
        // Alarm_Popup's reading: seconds before the event (negative) and after it.
        assertArrayEquals(new String[] { "-10", "20" }, SettingUtil.getPushPBTime(app));
        // A new screen opened after btn_changePushTime must show the saved 10 and 20.
        DeviceSettingActivity again = open();
        again.findViewById(R.id.btn_changePushTime).performClick();
        assertEquals("10", ((EditText) again.findViewById(R.id.et_before_time)).getText().toString());
        assertEquals("20", ((EditText) again.findViewById(R.id.et_after_time)).getText().toString());
    }

    @Test
    public void aWindowOutside5To30SecondsGivesTheRangeMessageAndKeepsTheOldOne() {
        DeviceSettingActivity settings = open();
        String[] before = SettingUtil.getPushPBTime(app);
        // 40 seconds before the event is out of range, so the range message appears even though
        // "after" is valid.
        assertEquals(app.getString(R.string.deviceSetting_push_time_sec), savePushWindow(settings, "40", "10"));
        // The stored window is unchanged, and the panel stays open for correction.
        assertArrayEquals(before, SettingUtil.getPushPBTime(app));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cl_pushTime).getVisibility());
    }

    @Test
    public void theDiskInfoShowsTheRecordersStorage() {
        DeviceSettingActivity settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_info).getVisibility());
        TextView info = settings.findViewById(R.id.tv_storage_info);
        // The status and size must match exactly, with the size to two decimals in TB.
        Idle.until("the storage info", 20000, () -> info.getText().toString().equals("Normal / 2.00 TB"));
    }

    @Test
    public void row1OfTheSecondSettingsScreenOpensThePlateListWithTheDevice() {
        DeviceSettingActivity2 settings = Robolectric.buildActivity(DeviceSettingActivity2.class,
                device(DeviceSettingActivity2.class)).setup().get();
        ListView lv = settings.findViewById(R.id.lvList);
        // Position 1 is the second row.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent plate = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(PlateAllowListActivity.class.getName(), plate.getComponent().getClassName());
        // A freshly built intent is the reference, and each key is passed as the assertion message
        // so a mismatch names the extra.
        Intent sent = device(DeviceSettingActivity2.class);
        for (String key : new String[] { "NAME", "TYPE", "IP", "PORT", "ACC", "PWD", "CHANNEL", "SELECT_CHANNEL" }) {
            assertEquals(key, sent.getStringExtra(key), plate.getStringExtra(key));
        }
    }
}
