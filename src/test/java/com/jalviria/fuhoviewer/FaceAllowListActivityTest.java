/*
 * Drives FaceAllowListActivity under Robolectric against the recorder reached through Host. Its
 * channel "1" face list is seeded before the screen opens and read back afterwards to see what the
 * screen sent. build prepares the recorder and the intent, and open runs the whole lifecycle and
 * then waits for the rows, so every helper that reads screen or list needs open, or a test's own
 * lifecycle steps, to have run first. Dialog steps go through clickPositive, which presses the
 * newest alert's positive button and then drains the main looper.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.fuhoviewer.face.FaceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.RecorderAllowLists.Face;

@RunWith(RobolectricTestRunner.class)
public class FaceAllowListActivityTest {
    /**
     * Image bytes given to every seeded face; the restore test expects these exact six bytes back
     * for the second face, so only their round trip matters here.
     */
    static final byte[] JPG = { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 };
    FaceAllowListActivity screen;
    ListView list;

    /** Opens the screen on channel 1 of the device stand-in, holding faces of the given names. */
    void open(String... names) {
        screen = build(names).setup().get();
        list = screen.findViewById(R.id.lvList);
        waitForList(names.length);
    }

    /**
     * Returns the controller before any lifecycle step, so a test can act between create and
     * resume; faces are added only after reset, so the reset cannot drop them.
     */
    ActivityController<FaceAllowListActivity> build(String... names) {
        Host.launch();
        Host.recorder.reset();
        for (String name : names) {
            // Each face gets its name plus " desc" as its description, e.g. "Bob" becomes "Bob
            // desc", which listsTheDeviceFaces reads from row 1.
            Host.recorder.allowLists.addFace("1", name, name + " desc", JPG);
        }
        // SELECT_CHANNEL "1" is the key the faces were seeded under and the one deviceFaces reads;
        // PORT carries the recorder's HTTP port as text.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("NAME", "Door").putExtra("TYPE", "13")
                .putExtra("IP", Host.address()).putExtra("PORT", String.valueOf(Host.recorder.httpPort()))
                .putExtra("ACC", "admin").putExtra("PWD", "admin").putExtra("CHANNEL", "4").putExtra("SELECT_CHANNEL", "1");
        return Robolectric.buildActivity(FaceAllowListActivity.class, intent);
    }

    void waitForList(int rows) {
        // Polls for up to 15 seconds; also requiring progressBar_list to be GONE keeps a row count
        // that already matches mid-load from ending the wait early, and with zero rows the adapter
        // must still be set.
        Idle.until(rows + " faces listed", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && screen.findViewById(R.id.progressBar_list).getVisibility() == View.GONE);
    }

    View row(int row) {
        // Passing no convertView makes the adapter build a fresh row, so clicks on it reach
        // whatever listeners getView set for that position.
        return list.getAdapter().getView(row, null, list);
    }

    String cell(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    List<Face> deviceFaces() {
        return Host.recorder.allowLists.faces.get("1");
    }

    void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheDeviceFaces() {
        open("Amy", "Bob");
        assertEquals("Amy", cell(0, R.id.tv_name));
        assertEquals("Bob desc", cell(1, R.id.tv_describe));
    }

    @Test
    public void searchTappedBeforeTheListLoadsFiltersIt() {
        // Only create() has run, so the query is typed and the search tapped before start and
        // resume.
        ActivityController<FaceAllowListActivity> c = build("Amy", "Bob").create();
        ((EditText) c.get().findViewById(R.id.et_search)).setText("am");
        c.get().findViewById(R.id.ib_search).performClick();
        screen = c.start().postCreate(null).resume().visible().get();
        list = screen.findViewById(R.id.lvList);
        // Of Amy and Bob only Amy must remain, so the lower-case "am" set before loading still
        // filters the list that arrives later.
        waitForList(1);
        assertEquals("Amy", cell(0, R.id.tv_name));
    }

    @Test
    public void uploadsAFaceImageFromTheGallery() throws Exception {
        open();
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap red = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.findViewById(R.id.ibAdd).performClick();
        screen.findViewById(R.id.ll_photo).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Feeds a file Uri back for the GET_CONTENT pick, as if the user had chosen the photo.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) screen.findViewById(R.id.et_face_name)).setText("Cara");
        ((EditText) screen.findViewById(R.id.et_face_desc)).setText("Guest");
        screen.findViewById(R.id.btn_face_save).performClick();
        waitForList(1);
        assertEquals(screen.getString(R.string.upload_face_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Cara", cell(0, R.id.tv_name));
        assertEquals("Guest", cell(0, R.id.tv_describe));
        // the photo, drawn at the top left of a white 1920x1080 picture
        byte[] jpg = deviceFaces().get(0).jpg;
        Bitmap sent = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(1920, sent.getWidth());
        // (320,320) is the centre of the 640x640 photo placed at the top left, and (1600,900) lies
        // well outside it; the 200 and 60 limits leave room for JPEG colour error.
        int drawn = sent.getPixel(320, 320), rest = sent.getPixel(1600, 900);
        assertTrue(Color.red(drawn) > 200 && Color.green(drawn) < 60 && Color.blue(drawn) < 60);
        assertTrue(Color.red(rest) > 200 && Color.green(rest) > 200 && Color.blue(rest) > 200);
    }

    @Test
    public void editChangesTheDescription() {
        open("Amy");
        // Tapping the description cell opens the editor held in view_plateSetting, the field this
        // screen also uses for face edits.
        row(0).findViewById(R.id.tv_describe).performClick();
        ((EditText) screen.view_plateSetting.findViewById(R.id.et_describe)).setText("Night shift");
        screen.view_plateSetting.findViewById(R.id.btn_plate_save).performClick();
        Idle.until("the edit listed", 15000, () -> cell(0, R.id.tv_describe).equals("Night shift"));
        assertEquals("Night shift", deviceFaces().get(0).desc);
    }

    @Test
    public void deleteRemovesTheFaceFromTheDevice() {
        open("Amy", "Bob");
        row(0).findViewById(R.id.btn_del).performClick();
        waitForList(1);
        assertEquals("Bob", cell(0, R.id.tv_name));
        assertEquals(1, deviceFaces().size());
    }

    @Test
    public void backupUnderANameThenRestoreIt() {
        open("Amy", "Bob");
        screen.findViewById(R.id.btn_export).performClick();
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("night");
        clickPositive();
        Idle.until("the backup", 15000, () -> screen.getString(R.string.plate_Export_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("night"), FaceUtil.getFaceFilesNames(screen));

        // Emptying the recorder's list directly means both faces seen after the restore can only
        // come from the backup.
        deviceFaces().clear();
        screen.findViewById(R.id.btn_import).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPositive();
        Idle.until("the restore", 15000, () -> screen.getString(R.string.face_Import_ok).equals(ShadowToast.getTextOfLatestToast()));
        waitForList(2);
        assertEquals("Bob", cell(1, R.id.tv_name));
        // Amy and Bob come back in their seeded order, and Bob's image bytes survive the backup
        // unchanged.
        assertArrayEquals(JPG, deviceFaces().get(1).jpg);
    }

    @Test
    public void refusedBackupLeavesNoFile() {
        open("Amy");
        // The screen keeps sending the admin password from its intent, so changing the recorder's
        // password makes the backup's requests fail.
        Host.recorder.password = "changed";
        screen.findViewById(R.id.btn_export).performClick();
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("night");
        clickPositive();
        Idle.until("the failed backup", 15000, () -> screen.getString(R.string.plate_Export_ng).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FaceUtil.getFaceFilesNames(screen).isEmpty());
        // A failed backup must leave neither a listed name nor the night.ini file in the face
        // database folder.
        assertFalse(new File(FaceUtil.getFaceDBPath(screen), "night.ini").exists());
    }
}
