/*
 * Checks the app's exchanges with the host's cloud server. The tests cover the version check and
 * its forced-update dialog, the device-list upload keyed by the phone's ANDROID_ID, binding a P2P
 * device with its cloud password, and sending the FCM token only once. Each test starts from the
 * state the @Before method sets. The app does this work on background threads that report back
 * through the main looper, so the tests wait on files, server state or dialogs. Host.cloud is read
 * under its own lock because the server's threads write to it.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private Application app;

    @Before
    public void launch() {
        // Each test gets a freshly launched app, and the cloud's recorded versions, lists,
        // bindings and tokens are cleared.
        app = Host.launch();
        Host.cloud.reset();
    }

    /** Waits for the app's threads of a kind that are still running (they post when they end). */
    private static void join(Class<? extends Thread> kind) throws InterruptedException {
        // Running threads are found through the JVM's map of all live threads, and each one of the
        // given class gets up to 20 s to end.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (kind.isInstance(t)) {
                t.join(20000);
            }
        }
        // After the joins, the messages those threads posted are handled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newerServerVersionForcesTheUpdateDialog() {
        // A server version of 1.1 is newer than the app's, so versionCompare gives "N" and the
        // dialog is forced.
        Host.cloud.version = "1.1";
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Idle.until("the forced-update dialog", 20000, () -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.VersionCheckMsg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The server's version is written to the file before the result message is posted.
        assertEquals("1.1", Util.ReadStringFromFile(Util.ServerVersionFileName, app));
        // Accepting the forced update must finish the device list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
    }

    @Test
    public void equalServerVersionShowsNoDialog() throws InterruptedException {
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Here the stored version is 1.0, matching the app, so no dialog should appear.
        Idle.until("the stored server version", 20000, () -> "1.0".equals(Util.ReadStringFromFile(Util.ServerVersionFileName, app)));
        // The thread writes the file before it sends its message, so seeing the file is not
        // enough; joining the thread ensures the message has been posted and handled before the
        // check.
        join(com.jalviria.fuhoviewer.util.versionCheckThread.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The device list the server holds for a phone, or null. */
    private static java.util.List<java.util.Map<String, String>> held(String phone) {
        // Locking Host.cloud keeps this read from overlapping the server thread that stores an
        // upload.
        synchronized (Host.cloud) {
            return Host.cloud.deviceLists.get(phone);
        }
    }

    /** The phone's ID: its ANDROID_ID, which the host gives it. */
    private String phone() {
        // uploadDeviceListDataThread and the token registration send this ID, which the cloud uses
        // as the key.
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Test
    public void addingADeviceUploadsTheDeviceListTheServerThenHolds() {
        Host.recorder.reset();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Idle.until("the start-up upload", 20000, () -> held(phone()) != null);
        // The start-up upload sends the list while it is still empty.
        assertEquals(0, held(phone()).size());

        list.findViewById(R.id.ibAdd).performClick();
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.editName)).setText("Shop");
        ((EditText) add.findViewById(R.id.editHost)).setText(Host.address());
        ((EditText) add.findViewById(R.id.editPort)).setText(String.valueOf(Host.recorder.httpPort()));
        ((EditText) add.findViewById(R.id.editAcc)).setText("admin");
        ((EditText) add.findViewById(R.id.editPwd)).setText("admin");
        ((EditText) add.findViewById(R.id.editChannel)).setText("4");
        add.findViewById(R.id.ibSave).performClick();
        Idle.until("the uploaded device", 30000, () -> held(phone()).size() == 1);
        assertEquals("Shop", held(phone()).get(0).get("DEVICE_NAME"));
        // Type 13 was not typed into the form; the app sets it for a device added by address and
        // port.
        assertEquals("13", held(phone()).get(0).get("DEVICE_TYPE"));
        assertEquals(Host.address(), held(phone()).get(0).get("DEVICE_ADDRESS"));
    }

    @Test
    public void bindingWithAWrongCloudPasswordAsksForItAgainAndTheRightOneBinds() {
        Host.recorder.reset();
        // The model DK604ES with a host field holding the recorder's uid makes this a P2P device,
        // which is bound on the cloud.
        Host.recorder.model = "DK604ES";
        // The cloud records this uid with a password that differs from the device's admin
        // password.
        Host.cloud.devices.put(Host.recorder.uid, "cloud-pwd");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.ibAdd).performClick();
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.editName)).setText("Car");
        ((EditText) add.findViewById(R.id.editHost)).setText(Host.recorder.uid);
        ((EditText) add.findViewById(R.id.editAcc)).setText("admin");
        ((EditText) add.findViewById(R.id.editPwd)).setText("admin");
        ((EditText) add.findViewById(R.id.editChannel)).setText("4");
        add.findViewById(R.id.ibSave).performClick();
        // the device's password is not its cloud password: the server answers 023
        Idle.until("the cloud password prompt", 30000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_cloud_pwd_msg4), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // No binding exists yet, because the wrong password was refused.
        assertTrue(Host.cloud.bindings.isEmpty());

        ((EditText) Shadows.shadowOf(prompt).getView()).setText("cloud-pwd");
        // Re-sending with the cloud password is expected to bind and then save the device.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until("the device to be saved", 30000, add::isFinishing);
        assertEquals("Car", Host.cloud.bindings.get(Host.recorder.uid).get("DEVICE_NAME"));
        // The accepted cloud password is saved in the device's own file, named after it.
        assertEquals("cloud-pwd", SettingsInfo.ReadStringFromFile("Dev_Car_CloudPassword.dat", app));
    }

    @Test
    public void pushTokenReachesTheServerOnceAndTheFlagStopsASecondSend() throws InterruptedException {
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // The wait allows up to 40 s for the push token to arrive.
        Idle.until("the push token", 40000, () -> new SettingsInfo("").getFCMTokenID() != null);
        // the first start's FCMTask may have run before the token came; the next start sends it
        list.stop().start();
        // The flag becomes "Y" only when the server answers STATUS 000 to registerToken.
        Idle.until("the token's send flag", 20000, () -> "Y".equals(SettingsInfo.ReadStringFromFile("FCMTokenIDSendFlag.dat", app)));
        assertEquals(1, Host.cloud.tokens.size());
        // Each stored token is a pair of the phone's ID and the token.
        assertEquals(phone(), Host.cloud.tokens.get(0)[0]);
        assertEquals(new SettingsInfo("").getFCMTokenID(), Host.cloud.tokens.get(0)[1]);

        // Restarting runs FCMTask again; with the flag set it must not register a second time.
        list.stop().start();
        join(com.jalviria.fuhoviewer.util.FCMTask.class);
        // The count staying at 1 after FCMTask ends shows that no second send happened.
        assertEquals(1, Host.cloud.tokens.size());
    }
}
