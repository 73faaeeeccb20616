package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.jalviria.fuhoviewer.util.GetDKP2PList;
import com.jalviria.fuhoviewer.util.SettingsInfo;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** A device added by its 16-character ID, reached through the P2P server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private Application app;

    private DeviceListActivity list;

    @Before
    public void start() {
        app = Host.launch();
        Host.recorder.reset();
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    }

    /** Opens the add screen from the list, fills it with a device ID and taps save. */
    private DeviceAddActivity addById(String name, String uid, String password) {
        list.findViewById(R.id.ibAdd).performClick();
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
        String[][] cases = { { Host.recorder.uid, "wrong", app.getString(R.string.relay_getip_err_401) },
                { "NOSUCHDEVICE0001", "admin", app.getString(R.string.relay_getip_err_404) } };
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            addById("Door", c[0], c[1]);
            Idle.until("the error dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(c[2], Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(SettingsInfo.ReadStringFromFile("Dev_Door_IP.dat", app));
        }
    }

    @Test
    public void theP2PSearchMarksRecordedDaysAndPagesThroughTheDaysList() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        long day10 = f.parse("2026-03-10+00:00:00").getTime();
        // 30 ten-minute recordings on the 10th: more than one reply of the server holds
        for (int i = 0; i < 30; i++) {
            Host.recorder.records.add(0, day10 + i * 1200000L, day10 + i * 1200000L + 600000L);
        }
        Host.recorder.records.add(0, day10 + 2 * 86400000L, day10 + 2 * 86400000L + 60000L);
        Host.recorder.records.add(1, day10 + 86400000L, day10 + 86400000L + 60000L);
        Map<Integer, Object> got = new ConcurrentHashMap<>();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.put(msg.what, msg.obj);
            }
        };
        new GetDKP2PList(Host.recorder.uid, 0, "admin", "admin", h, "2026-03-01+00:00:00", 31).start();
        new GetDKP2PList(Host.recorder.uid, 0, "admin", "admin", h, "2026-03-10+00:00:00", "2026-03-10+23:59:59", "10").start();
        Idle.until("the summary and the list", 30000, () -> got.size() == 2);

        Map<String, Map<String, String>> summary = (Map<String, Map<String, String>>) got.get(1);
        assertEquals(31, summary.size());
        assertEquals("Y", summary.get("10").get("IS_SUMMARY"));
        assertEquals("N", summary.get("11").get("IS_SUMMARY"));
        assertEquals("Y", summary.get("12").get("IS_SUMMARY"));
        List<Map<String, String>> list = (List<Map<String, String>>) ((Map<String, Object>) got.get(2)).get("10");
        assertEquals(30, list.size());
        assertEquals("2026-03-10+00:20:00", list.get(1).get("START"));
        assertEquals("2026-03-10+09:50:00", list.get(29).get("END"));
    }
}
