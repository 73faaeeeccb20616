/*
 * Tests DeviceSaveActivity against media saved through the content resolver. A 32×24 PNG written
 * to the snapshot location from Util.getSaveURI must be listed, shown at full width and deleted
 * from both the list and the store. A video inserted under DCIM plus Util.strDownloadFilePathVideo
 * must appear on the second tab, and its row must give the VideoView a path to an existing file.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalviria.fuhoviewer.util.FlatTabGroup;
import com.jalviria.fuhoviewer.util.Util;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceSaveActivityTest {
    @Test
    public void aSavedSnapshotIsListedShownAndDeleted() throws Exception {
        Application app = Host.launch();
        // A snapshot saved the way the app saves one.
        Uri snapshot = Util.getSaveURI(app, Util.SNAPSHOTS_PATH);
        try (OutputStream out = app.getContentResolver().openOutputStream(snapshot)) {
            // The 32-pixel width is what later identifies this image in the ImageView.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        DeviceSaveActivity save = Robolectric.buildActivity(DeviceSaveActivity.class).setup().get();
        // Lets the snapshot query finish before the list is read.
        ShadowLooper.idleMainLooper();
        ListView lv = save.findViewById(R.id.lvList);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getChildAt(0);
        row.findViewById(R.id.tv_filename).performClick();
        ImageView image = save.findViewById(R.id.ivImage);
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The row's edit button deletes the snapshot.
        row.findViewById(R.id.btn_edit).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        // A zero count from the store shows the file itself was removed, not just its row.
        assertEquals(0, app.getContentResolver().query(snapshot, null, null, null, null).getCount());
    }

    @Test
    public void aDownloadedVideosRowHandsTheVideoViewItsFile() throws Exception {
        Application app = Host.launch();
        // A video saved the way DownLoad_P2P saves a download.
        ContentValues values = new ContentValues();
        // A name in the form of a downloaded channel clip; only the path and type decide where it
        // is listed.
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "Office_ch2_D.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + Util.strDownloadFilePathVideo);
        Uri video = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(video)) {
            // Sixteen zero bytes are enough, because only the file's existence is checked.
            out.write(new byte[16]);
        }

        DeviceSaveActivity save = Robolectric.buildActivity(DeviceSaveActivity.class).setup().get();
        ((FlatTabGroup) save.findViewById(R.id.tabGroup)).getadioBtn().get(1).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) save.findViewById(R.id.lvList)).getChildAt(0).findViewById(R.id.tv_filename).performClick();
        String path = Shadows.shadowOf((VideoView) save.findViewById(R.id.videoView)).getVideoURIString();
        // The path is given as the failure message, so a wrong path shows in the report.
        assertTrue(path, new File(path).isFile());
    }
}
