/*
 * Plays recorded windows in the live view against Host.recorder and Host.winNVR, building
 * DeviceControlActivity straight from intents and handing it PlayBackQueryActivity's answer
 * directly with receiveResult. The @Before method adds one recording on channel index 1 about an
 * hour back and fixes a 2-second window in start and end, which a test may widen or replace before
 * opening. playedToTheEnd is the shared check: the status reaches PlayBackAction5 and the last
 * time shown lies in the window. The push test also downloads its window and counts the frames of
 * the MP4 with FFmpegFrameGrabber.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviria.fuhoviewer.util.SettingsInfo;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import standin.Host;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlPlaybackTest {
    private ActivityController<DeviceControlActivity> shown;
    /** A 2-second window an hour ago (from t), inside a recording of channel 2 (1 zero-based). */
    private long t;
    private String start, end;
    /**
     * Every field is fixed-width, so the formatted text sorts in time order, which playedToTheEnd
     * relies on when comparing the shown time with start and end.
     */
    private final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");

    @Before
    public void recording() {
        Host.launch();
        // the launcher's screen, which the device's saved settings are read through
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        Host.recorder.reset();
        Host.winNVR.reset();
        // Rounds the clock down to a whole second, then goes back an hour: a reading ending in
        // .750 s becomes .000, so start and end fall on exact seconds and format without loss.
        t = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        // The recording on channel index 1 runs a minute either side of t, so the window from t to
        // t + 2 s lies well inside it.
        Host.recorder.records.add(1, t - 60000, t + 60000);
        start = f.format(new Date(t));
        end = f.format(new Date(t + 2000));
    }

    @After
    public void stop() {
        if (shown != null && !shown.get().isDestroyed()) {
            shown.pause().stop().destroy();
        }
    }

    private DeviceControlActivity open(Intent it) {
        // setClass fills in the component, so callers pass only extras.
        return (shown = Robolectric.buildActivity(DeviceControlActivity.class, it.setClass(RuntimeEnvironment.getApplication(),
                DeviceControlActivity.class))).setup().get();
    }

    /** The live view of a device, as the device list opens it. */
    private DeviceControlActivity live(String name, String type, String ip, int port) {
        // The extras the device list sends, with all four channels and the admin account.
        return open(new Intent().putExtra("Name", name).putExtra("Type", type).putExtra("IP", ip)
                .putExtra("Port", String.valueOf(port)).putExtra("ACC", "admin").putExtra("PWD", "admin").putExtra("allCH", "4"));
    }

    /** PlayBackQueryActivity's answer: the window on channel 2. */
    private Intent window(String id) {
        // A one-entry date list whose record carries the given ID; searchPBChannel "2" is the
        // recording's channel counted from one.
        HashMap<String, String> rec = new HashMap<>();
        rec.put("ID", id);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(rec);
        return new Intent().putExtra("IsBackLive", "N").putExtra("StartTime", start).putExtra("EndTime", end)
                .putExtra("searchPBChannel", "2").putExtra("DateList", list);
    }

    private static boolean decoded(Activity a) {
        ImageView tile = a.findViewById(R.id.ivWindow1);
        // Tile 1 must hold a bitmap 320 pixels wide, the width the recorder's frames decode to.
        return tile.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth() == 320;
    }

    /** Frames were decoded, and the playback stopped at a frame of the window's last second. */
    private void playedToTheEnd(Activity a) {
        TextView status = a.findViewById(R.id.tvProcessStatus);
        Idle.until("the window played to its end", 30000, () -> a.getString(R.string.PlayBackAction5).contentEquals(status.getText()));
        assertTrue(decoded(a));
        String last = ((TextView) a.findViewById(R.id.tvTotalTime)).getText().toString();
        // Passes for a shown time after start and no later than end: for a 2-second window
        // starting at second s, s+1 and s+2 pass but s does not.
        assertTrue(last, last.compareTo(start) > 0 && last.compareTo(end) <= 0);
    }

    @Test
    public void theSearchOpensFromTheLiveViewAndItsWindowPlaysToItsEndTime() {
        DeviceControlActivity a = live("Office", "13", Host.address(), Host.recorder.httpPort());
        a.findViewById(R.id.ibDPB).performClick();
        ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        // The playback button must start PlayBackQueryActivity for a result with channel "0", "4"
        // channels and no P2P.
        assertEquals(PlayBackQueryActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals("0 4 N", search.intent.getStringExtra("SearchCH") + " " + search.intent.getStringExtra("allCH") + " "
                + search.intent.getStringExtra("ISP2P"));

        shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, window("0"));
        playedToTheEnd(a);
        // Once the window has ended, the recorder must see its client leave within 15 s.
        Idle.until("the device to stop sending", 15000, () -> Host.recorder.media.clients() == 0);
    }

    /** Opens the search from the live view and plays the window it answers. */
    private void search(DeviceControlActivity a) {
        a.findViewById(R.id.ibDPB).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, window("0"));
    }

    @Test
    public void aDeviceByIdPlaysAWindowLongerThanTheDevicesWaitForAClientToItsEnd() {
        // the device drops a client it has not heard from for 3 s
        end = f.format(new Date(t + 6000));
        SettingsInfo.WriteStringToFile("Dev_Door_NVRUIDSelect.dat", "0", RuntimeEnvironment.getApplication());
        // The device "Door" is saved by its ID: the recorder's uid stands as its IP, with
        // NVRUIDSelect "0" on port 24680.
        DeviceControlActivity a = live("Door", "13", Host.recorder.uid, 24680);
        search(a);
        playedToTheEnd(a);
    }

    @Test
    public void aWindowEndingWhereTheRecordingEndsShowsTheEndNotATimeOut() {
        Host.recorder.reset();
        // Replaces the recording with one ending at t + 2000, exactly the window's end.
        Host.recorder.records.add(1, t - 60000, t + 2000);
        DeviceControlActivity a = live("Office", "13", Host.address(), Host.recorder.httpPort());
        search(a);
        playedToTheEnd(a);
        Idle.until("the device to stop sending", 15000, () -> Host.recorder.media.clients() == 0);
        // After the client has left, the status must still read PlayBackAction5, not a time-out
        // message.
        assertEquals(a.getString(R.string.PlayBackAction5), ((TextView) a.findViewById(R.id.tvProcessStatus)).getText().toString());
    }

    @Test
    public void aPushWindowPlaysAndDownloadsToAnMp4HoldingItsFrames() throws Exception {
        // A push intent names the window and account under its own keys, so no search is needed;
        // channel "2" is the same recording.
        DeviceControlActivity a = open(new Intent().putExtra("ISPUSH", "Y").putExtra("StartDatTime", start).putExtra("EndDatTime", end)
                .putExtra("IPAddress", Host.address()).putExtra("Stream_Port", String.valueOf(Host.recorder.httpPort()))
                .putExtra("Account", "admin").putExtra("Password", "admin").putExtra("Channel", "2")
                .putExtra("deviceName", "Office").putExtra("deviceType", "13").putExtra("ISP2P", "N"));
        Idle.until("a decoded frame of the window", 30000, () -> decoded(a));

        a.findViewById(R.id.ibDownload).performClick();
        // The download counts as saved once the VC_setting_Alert_22 toast shows.
        Idle.until("the download saved", 30000, () -> a.getString(R.string.VC_setting_Alert_22).equals(ShadowToast.getTextOfLatestToast()));
        // Start's '+' becomes '_' and ':' becomes '-', so a start of "yyyy-MM-dd+HH:mm:ss" turns
        // into "yyyy-MM-dd_HH-mm-ss" between "Office_" and "_ch2_D.mp4".
        File mp4 = MediaStoreProvider.file("DCIM/VacronDVR/videos", "Office_" + start.replace('+', '_').replace(':', '-') + "_ch2_D.mp4");
        int frames = 0;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4)) {
            grabber.start();
            assertEquals(320, grabber.getImageWidth());
            while (grabber.grabImage() != null) {
                frames++;
            }
        }
        // 5 frames a second from the start through the end second
        assertTrue("frames: " + frames, frames >= 10 && frames <= 15);
    }

    @Test
    public void aWinNvrChannelPickedFromItsDeviceListOpensTheSearchAndItsCm128WindowPlays() {
        // WinNVRType "3" is saved for the device "WinNVR" before it opens on Host.winNVR's port
        // with type "11".
        SettingsInfo.WriteStringToFile("Dev_WinNVR_WinNVRType.dat", "3", RuntimeEnvironment.getApplication());
        DeviceControlActivity a = live("WinNVR", "11", Host.address(), Host.winNVR.port());
        a.findViewById(R.id.ibDPB).performClick();
        // Instead of starting the search at once, the playback button shows a device list dialog
        // filled later, so the test waits for it and then for its four channel rows.
        Idle.until("the device list", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView channels = dialog.findViewById(R.id.recyclerViewCH);
        Idle.until("the channels listed", 10000, () -> channels.getChildCount() == 4);
        // Picks the second row; the search intent must then carry "1" as both channel and index,
        // the CM128 flag, and a driver name of the recorder's address with its HTTP port.
        channels.getChildAt(1).performClick();

        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("1 1 true " + Host.address() + ":" + Host.recorder.httpPort(), search.getStringExtra("SearchCH") + " "
                + search.getStringExtra("SearchIndex") + " " + search.getBooleanExtra("IS_CM128", false) + " "
                + search.getStringExtra("SearchDriverName"));
        // The path in WinNVRDataPath must point at a file that already exists when the search
        // starts.
        assertTrue(new File(search.getStringExtra("WinNVRDataPath")).exists());

        shadowOf(a).receiveResult(search, Activity.RESULT_OK, window("0"));
        playedToTheEnd(a);
    }
}
