/*
 * Drives the remote-control slot list through Robolectric: it opens a slot's edit dialog from the
 * row's number button, fills it, saves, destroys the screen and builds a fresh one. Each check
 * reads what the reopened screen shows, so saved slots must survive a full activity restart.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlSettingActivityTest {
    /**
     * Builds a row straight from the list adapter at a 0-based index, without needing the list to
     * be laid out.
     */
    private static View row(RemoteControlSettingActivity screen, int slot) {
        ListView lv = screen.findViewById(R.id.lvRMList);
        return lv.getAdapter().getView(slot, null, lv);
    }

    @Test
    public void aSlotSavedWithANameAndCommandIsShownAfterReopening() {
        Application app = Host.launch();
        // The app starts at the device list, through which the settings files are written.
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        ActivityController<RemoteControlSettingActivity> screen = Robolectric.buildActivity(RemoteControlSettingActivity.class).setup();
        row(screen.get(), 2).findViewById(R.id.btnNum).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edName)).setText("Gate");
        ((Spinner) dialog.findViewById(R.id.spncmd)).setSelection(4);
        dialog.findViewById(R.id.btnSave).performClick();
        // The screen is taken through its whole teardown before a new one is built, so the next
        // screen can only show what was stored.
        screen.pause().stop().destroy();

        View slot = row(Robolectric.buildActivity(RemoteControlSettingActivity.class).setup().get(), 2);
        assertEquals("Gate", ((TextView) slot.findViewById(R.id.tvCmd)).getText().toString());
        assertEquals(app.getString(R.string.RM_cmd) + ":" + app.getString(R.string.RM_left),
                ((TextView) slot.findViewById(R.id.tvDescription)).getText().toString());
        // Slot index 2 is labelled "3" on its button, one more than its index.
        assertEquals("3", ((TextView) slot.findViewById(R.id.btnNum)).getText().toString());
    }

    @Test
    public void aSlotNameWithASemicolonKeepsTheScreenOpeningAndTheOtherSlots() {
        Application app = Host.launch();
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        ActivityController<RemoteControlSettingActivity> screen = Robolectric.buildActivity(RemoteControlSettingActivity.class).setup();
        row(screen.get(), 0).findViewById(R.id.btnNum).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edName)).setText("Gate;East");
        dialog.findViewById(R.id.btnSave).performClick();
        screen.pause().stop().destroy();

        // Reopening at all shows that a name containing ';' doesn't break loading. Slot 1, next to
        // the edited slot 0, must still show RM_far, so the edited name must not spill into other
        // slots.
        View slot = row(Robolectric.buildActivity(RemoteControlSettingActivity.class).setup().get(), 1);
        assertEquals(app.getString(R.string.RM_far), ((TextView) slot.findViewById(R.id.tvCmd)).getText().toString());
    }
}
