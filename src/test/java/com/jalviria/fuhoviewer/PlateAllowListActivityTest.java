/*
 * Exercises PlateAllowListActivity against the recorder reached through Host, whose channel "1"
 * allow list is kept as one JSON string of the form {"AllowList":[...]} built from entries like
 * ABC and XYZ. open seeds that string, starts the screen with the full lifecycle and waits for the
 * matching row count. The tests then add, edit, delete, search, export and import through the
 * screen, and check the rendered rows and, in some tests, the stored string.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlateAllowListActivityTest {
    /**
     * One allow-list entry in the recorder's JSON; XYZ differs only in plate and describe.
     */
    static final String ABC = "{\"plate\":\"ABC123\",\"describe\":\"Boss\",\"start_time\":\"0\",\"end_time\":\"0\",\"type\":\"1\"}";
    static final String XYZ = "{\"plate\":\"XYZ789\",\"describe\":\"Van\",\"start_time\":\"0\",\"end_time\":\"0\",\"type\":\"1\"}";
    PlateAllowListActivity screen;
    ListView list;

    /** Opens the screen on channel 1 of the device stand-in, holding the given plates. */
    void open(String... plates) {
        Host.launch();
        Host.recorder.reset();
        // With no plates the join is empty, giving exactly {"AllowList":[]}, the string
        // emptyPlateNumberIsRefused expects to stay unchanged.
        Host.recorder.allowLists.plates.put("1", "{\"AllowList\":[" + String.join(",", plates) + "]}");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("NAME", "Gate").putExtra("TYPE", "13")
                .putExtra("IP", Host.address()).putExtra("PORT", String.valueOf(Host.recorder.httpPort()))
                .putExtra("ACC", "admin").putExtra("PWD", "admin").putExtra("CHANNEL", "4").putExtra("SELECT_CHANNEL", "1");
        screen = Robolectric.buildActivity(PlateAllowListActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.lvList);
        waitForList(plates.length);
    }

    void waitForList(int rows) {
        Idle.until(rows + " plates listed", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && screen.findViewById(R.id.progressBar_list).getVisibility() == View.GONE);
    }

    String cell(int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    EditText field(int id) {
        // Only usable once ibAdd or a row tap has brought up the editor that view_plateSetting
        // refers to.
        return screen.view_plateSetting.findViewById(id);
    }

    @Test
    public void listsTheDevicePlates() {
        open(ABC, XYZ);
        // Row numbering in tv_index starts at 1.
        assertEquals("1", cell(0, R.id.tv_index));
        assertEquals("ABC123", cell(0, R.id.tv_plate));
        assertEquals("Van", cell(1, R.id.tv_describe));
    }

    @Test
    public void addUploadsTheListWithTheNewPlate() {
        open(ABC);
        screen.findViewById(R.id.ibAdd).performClick();
        field(R.id.et_plate).setText("NEW42");
        field(R.id.et_describe).setText("Visitor");
        screen.view_plateSetting.findViewById(R.id.btn_plate_save).performClick();
        waitForList(2);
        assertEquals("ABC123", cell(0, R.id.tv_plate));
        // The new plate is listed after the existing one.
        assertEquals("NEW42", cell(1, R.id.tv_plate));
        assertEquals("Visitor", cell(1, R.id.tv_describe));
    }

    @Test
    public void editChangesDescriptionAndValidity() {
        open(ABC);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_plate).performClick();
        // The editor opens prefilled with the tapped row's plate.
        assertEquals("ABC123", field(R.id.et_plate).getText().toString());
        field(R.id.et_describe).setText("Manager");
        field(R.id.et_sdate).setText("2030/01/02");
        field(R.id.et_stime).setText("08:30");
        screen.view_plateSetting.findViewById(R.id.btn_plate_save).performClick();
        Idle.until("the edit listed", 15000, () -> cell(0, R.id.tv_describe).equals("Manager"));
        // Worked: a start date and a start time typed into separate fields show in tv_valid_date
        // as the date, a space, the time and a trailing newline.
        assertEquals("2030/01/02 08:30\n", cell(0, R.id.tv_valid_date));
    }

    @Test
    public void deleteUploadsTheListWithoutThePlate() {
        open(ABC, XYZ);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_del).performClick();
        waitForList(1);
        assertEquals("XYZ789", cell(0, R.id.tv_plate));
    }

    @Test
    public void deletingTheOnlyMatchOfASearchEmptiesTheList() {
        open(ABC);
        ((EditText) screen.findViewById(R.id.et_search)).setText("abc");
        screen.findViewById(R.id.ib_search).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_del).performClick();
        // The lower-case query "abc" must match ABC123; deleting that only visible row must end at
        // zero rows with loading finished.
        waitForList(0);
    }

    @Test
    public void exportUnderANameThenImportUploadsItBack() {
        open(ABC, XYZ);
        screen.findViewById(R.id.btn_export).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("lot");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success toast is expected after a single idle of the main looper, with no polling,
        // unlike the import below.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.plate_Export_ok), ShadowToast.getTextOfLatestToast());

        // Emptying the stored list means the plates seen afterwards can only come from the import.
        Host.recorder.allowLists.plates.put("1", "{\"AllowList\":[]}");
        screen.findViewById(R.id.btn_import).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the only export, "lot".
        Shadows.shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on the recorder's stored string rather than the screen, so the import must have
        // been uploaded.
        Idle.until("the import stored", 15000, () -> Host.recorder.allowLists.plates.get("1").contains("XYZ789"));
        waitForList(2);
        assertEquals("ABC123", cell(0, R.id.tv_plate));
    }

    @Test
    public void emptyPlateNumberIsRefused() {
        open();
        screen.findViewById(R.id.ibAdd).performClick();
        screen.view_plateSetting.findViewById(R.id.btn_plate_save).performClick();
        // Saving with the plate field empty shows plate_mas_name, keeps the editor and sends
        // nothing: the stored string is still the empty list.
        assertEquals(screen.getString(R.string.plate_mas_name), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.view_plateSetting);
        assertEquals("{\"AllowList\":[]}", Host.recorder.allowLists.plates.get("1"));
    }
}
