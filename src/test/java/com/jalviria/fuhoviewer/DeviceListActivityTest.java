/*
 * Tests of DeviceListActivity. The first checks that a device whose IP and Type values are written
 * under "Office" shows as one row with that name, and that the add button starts
 * DeviceAddActivity. The second checks the first-start permission chain: a denied READ_PHONE_STATE
 * is requested with code 105, and granting it leads to a request with code 104.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.fuhoviewer.util.SettingsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    @Test
    public void savedDeviceIsListedAndAddOpensTheAddScreen() {
        Application app = Host.launch();
        SettingsInfo.WriteStringToFile("Dev_Office_IP.dat", "127.0.0.1", app);
        SettingsInfo.WriteStringToFile("Dev_Office_Type.dat", "13", app);

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvDeviceList);
        // The list fills after the main looper runs, so the count is read only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(1, lv.getAdapter().getCount());
        TextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_filename);
        assertEquals("Office", name.getText().toString());

        list.findViewById(R.id.ibAdd).performClick();
        assertEquals(DeviceAddActivity.class.getName(),
                Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantingPhoneStateOnAFirstStartGoesOnToAskForNotifications() {
        Application app = Host.launch();
        // With phone state denied, setup itself must request it.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(list).getLastRequestedPermission();
        assertEquals(105, asked.requestCode);

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result is delivered by hand after the grant, as the system would deliver it after
        // the user allows.
        list.onRequestPermissionsResult(105, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(104, Shadows.shadowOf(list).getLastRequestedPermission().requestCode);
    }
}
