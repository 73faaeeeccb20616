package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.fuhoviewer.util.SettingsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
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
        ShadowLooper.idleMainLooper();
        assertEquals(1, lv.getAdapter().getCount());
        TextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_filename);
        assertEquals("Office", name.getText().toString());

        list.findViewById(R.id.ibAdd).performClick();
        assertEquals(DeviceAddActivity.class.getName(),
                Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
