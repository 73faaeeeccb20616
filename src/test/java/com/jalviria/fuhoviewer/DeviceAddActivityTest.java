/*
 * Drives the device add and edit screen through a Robolectric device list against the recorder
 * Host serves, and checks what ends up in the per-device settings files named
 * "Dev_<name>_<key>.dat" and in the list's rows. Each test starts from openList, which launches
 * the host, resets the recorder and builds the list, so the helpers that click through the list
 * (openAdd, openOfficeForEditing) and read it back (listed, stored) need that setup first. Saves
 * need a round trip to the recorder, so tests wait with Idle.until for the screen to finish before
 * reading files.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalviria.fuhoviewer.scan.CaptureActivity;
import com.jalviria.fuhoviewer.util.SettingsInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceAddActivityTest {
    private Application app;
    private ActivityController<DeviceListActivity> list;

    @Before
    public void openList() {
        // Host.launch runs before the recorder is reset and before the list is built, so each test
        // gets a reset recorder and the list reads the current application's files.
        app = Host.launch();
        Host.recorder.reset();
        list = Robolectric.buildActivity(DeviceListActivity.class).setup();
    }

    /** Opens the add screen from the list's add button. */
    private DeviceAddActivity openAdd() {
        list.get().findViewById(R.id.ibAdd).performClick();
        // Robolectric records started intents instead of launching them, so the intent is taken
        // from the list's shadow and used to build the add screen with whatever extras the list
        // put on it.
        Intent intent = Shadows.shadowOf(list.get()).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
    }

    private static void type(DeviceAddActivity add, int id, String text) {
        ((EditText) add.findViewById(id)).setText(text);
    }

    /** Fills the screen for the stand-in recorder and taps save. */
    private void save(DeviceAddActivity add, String name, String password) {
        type(add, R.id.editName, name);
        // Host and port point at the recorder's HTTP server and the account is always "admin";
        // across the tests only the password differs between a save that works and one that is
        // refused.
        type(add, R.id.editHost, Host.address());
        type(add, R.id.editPort, String.valueOf(Host.recorder.httpPort()));
        type(add, R.id.editAcc, "admin");
        type(add, R.id.editPwd, password);
        type(add, R.id.editChannel, "4");
        add.findViewById(R.id.ibSave).performClick();
    }

    private String stored(String file) {
        // Returns null when no such file was written, which the wrong-password and rename tests
        // rely on.
        return SettingsInfo.ReadStringFromFile(file, app);
    }

    /** The names the device list shows after it comes back. */
    private String listed() {
        // Cycling the list through pause and resume stands for coming back to it, so rows reflect
        // settings written since it was built; names are joined with commas, e.g. "Shop" for one
        // device and "" for none.
        list.pause().resume();
        ListView lv = list.get().findViewById(R.id.lvDeviceList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView name = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_filename);
            names.append(names.length() > 0 ? "," : "").append(name.getText());
        }
        return names.toString();
    }

    @Test
    public void addingADkRecorderByIpSavesType13AndListsIt() {
        DeviceAddActivity add = openAdd();
        save(add, "Shop", "admin");
        // The test treats the screen finishing as the sign that the recorder was reached and the
        // device saved.
        Idle.until("the device to be saved", 30000, add::isFinishing);
        assertEquals("13", stored("Dev_Shop_Type.dat"));
        assertEquals("4", stored("Dev_Shop_ChannelSelect.dat"));
        assertEquals("Shop", listed());
    }

    @Test
    public void anIpCameraSavesAsType3() {
        // The recorder reports this model string, which is expected to be saved as type 3 instead
        // of the 13 saved for the default recorder.
        Host.recorder.model = "VIN Series IPCAM";
        DeviceAddActivity add = openAdd();
        save(add, "Gate", "admin");
        Idle.until("the camera to be saved", 30000, add::isFinishing);
        assertEquals("3", stored("Dev_Gate_Type.dat"));
    }

    @Test
    public void aWrongPasswordShowsTheCodesMessageAndSavesNothing() {
        DeviceAddActivity add = openAdd();
        save(add, "Shop", "wrong");
        // The error dialog comes after the recorder refuses the login, so the test waits for it;
        // the screen stays open and no IP file is written for the name.
        Idle.until("the error dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.info_AlertTitle1), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.info_msg4), dialog.getMessage().toString());
        assertFalse(add.isFinishing());
        assertNull(stored("Dev_Shop_IP.dat"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        DeviceAddActivity add = openAdd();
        save(add, "", "admin");
        // Checked right after the click with no wait, so the refusal toast is expected
        // synchronously, before any round trip to the recorder.
        assertEquals(app.getString(R.string.info_msg7), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void aQrCodeInAPreviewFrameFillsTheHost() throws Exception {
        DeviceAddActivity add = openAdd();
        add.findViewById(R.id.btnQRCode).performClick();
        // The scan screen is started for a result; its intent is kept so the result can later be
        // delivered back under the same request.
        Intent scan = Shadows.shadowOf(add).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The window system creates the preview's surface.
        ShadowSurfaceView.FakeSurfaceHolder surface = Shadows.shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder();
        // Robolectric's fake holder does not call its callbacks by itself; calling surfaceCreated
        // on each one lets the capture screen open its camera, and iterating a copy keeps a
        // callback that changes the registrations from disturbing the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        // The capture screen's private camera field is read by reflection so one preview frame can
        // be fed through its shadow.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Shadows.shadowOf(camera).invokePreviewCallback(frame("A1B2C3D4E5F6A7B8", 640, 480));
        Idle.until("the scan result", 10000, capture::isFinishing);
        // The capture screen's result code and intent are handed back to the add screen, whose
        // host field is then expected to hold the decoded text.
        Shadows.shadowOf(add).receiveResult(scan, Shadows.shadowOf(capture).getResultCode(),
                Shadows.shadowOf(capture).getResultIntent());
        assertEquals("A1B2C3D4E5F6A7B8", ((EditText) add.findViewById(R.id.editHost)).getText().toString());
    }

    /** An NV21 preview frame of a QR code holding the text, on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn at 300x300 pixels and centred: for 640x480 the offsets are (640-300)/2
        // = 170 and (480-300)/2 = 90, so frame pixel (170, 90) reads code module (0, 0).
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full luma plane of width*height bytes followed by interleaved chroma at
        // quarter resolution, width*height*3/2 bytes in all, 460800 for 640x480; filling with 128
        // leaves the chroma neutral so only luma carries the picture.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - (width - 300) / 2;
                int cy = y - (height - 300) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
                // Only the luma plane is written: 0 for a dark module and 255 for everything else,
                // including the white border around the code.
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /** Opens the saved device "Office" (the stand-in recorder) from its row's edit button. */
    private DeviceAddActivity openOfficeForEditing() {
        // Writes the same six settings files the add screen writes, with the recorder's address
        // and port, then confirms the list shows exactly this one device before clicking the edit
        // button of row 0.
        String[][] files = { { "IP", Host.address() }, { "Port", String.valueOf(Host.recorder.httpPort()) }, { "Acc", "admin" },
                { "Pwd", "admin" }, { "Type", "13" }, { "ChannelSelect", "4" } };
        for (String[] file : files) {
            SettingsInfo.WriteStringToFile("Dev_Office_" + file[0] + ".dat", file[1], app);
        }
        assertEquals("Office", listed());
        ListView lv = list.get().findViewById(R.id.lvDeviceList);
        // getView with no view to reuse builds a fresh row for position 0; clicking its edit
        // button still starts the edit screen, whose intent is taken from the list's shadow.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_edit).performClick();
        Intent intent = Shadows.shadowOf(list.get()).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
    }

    @Test
    public void editingRenamesTheDeviceAndFreesItsOldName() {
        DeviceAddActivity add = openAdd();
        save(add, "Office", "admin");
        Idle.until("the device to be saved", 30000, add::isFinishing);
        DeviceAddActivity edit = openOfficeForEditing();
        // The edit screen must open with the saved host filled in before the name is changed.
        assertEquals(Host.address(), ((EditText) edit.findViewById(R.id.editHost)).getText().toString());
        type(edit, R.id.editName, "Lobby");
        edit.findViewById(R.id.ibSave).performClick();
        Idle.until("the device to be saved", 30000, edit::isFinishing);
        assertEquals("Lobby", listed());
        assertEquals("13", stored("Dev_Lobby_Type.dat"));
        // After the rename the old name's IP file must be gone and the new name keep type 13;
        // adding "Office" again must then finish, showing the old name is free.
        assertNull(stored("Dev_Office_IP.dat"));
        DeviceAddActivity again = openAdd();
        save(again, "Office", "admin");
        Idle.until("the old name to be added again", 30000, again::isFinishing);
    }

    @Test
    public void deleteRemovesTheDevicesFilesAndRow() {
        DeviceAddActivity edit = openOfficeForEditing();
        edit.findViewById(R.id.btnDelete).performClick();
        // Counts every file in the app's files directory starting with "Dev_Office_", so all six
        // written settings must be gone as well as the row.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("Dev_Office_")).length);
        assertEquals("", listed());
    }
}
