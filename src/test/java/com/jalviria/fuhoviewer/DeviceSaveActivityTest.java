package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.fuhoviewer.util.Util;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        DeviceSaveActivity save = Robolectric.buildActivity(DeviceSaveActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView lv = save.findViewById(R.id.lvList);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getChildAt(0);
        row.findViewById(R.id.tv_filename).performClick();
        ImageView image = save.findViewById(R.id.ivImage);
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        row.findViewById(R.id.btn_edit).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, app.getContentResolver().query(snapshot, null, null, null, null).getCount());
    }
}
