/*
 * Exercises the live view, DeviceControlActivity, end to end against Host.recorder: open saves a
 * device named "Office", builds the device list and clicks its first row, so the live view starts
 * from the list's own intent as a user would start it. The controller is kept in shown so the
 * @After method can tear the activity down and end its streaming and control threads. Assertions
 * read decoded bitmaps from the tiles, the intents its buttons start, and what the recorder
 * logged: control commands in control.commands, PTZ state in control.ptz, and talk audio or video
 * in media. Frames and commands arrive on other threads, so waits go through Idle.until with time
 * limits.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalviria.fuhoviewer.audio.G711UCodec;

import com.jalviria.fuhoviewer.flutter.FlutterContainerActivity;
import com.jalviria.fuhoviewer.util.InfoUtil;
import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.ShortPointer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
    /**
     * Resource ids of the tiles the four-way split fills; the first test waits for a frame in each
     * of them.
     */
    static final int[] TILES = { R.id.ivWindow1, R.id.ivWindow2, R.id.ivWindow5, R.id.ivWindow6 };

    /**
     * Opens the device stand-in, saved as "Office", from the device list as a user would; on a port
     * where nothing answers unless answering. The device sends the given number of channels; the
     * settings are more of the device's saved settings, name and value.
     */
    ActivityController<DeviceControlActivity> open(boolean answering, int channels, String... settings) {
        Application app = Host.launch();
        Host.recorder.reset();
        // Set after reset, so the recorder's media side serves this many channels to the live
        // view.
        Host.recorder.media.channels = channels;
        String port = String.valueOf(answering ? Host.recorder.httpPort() : 9);
        save(app, "Office", port);
        // Extra settings come as name/value pairs, e.g. "IsT06", "Y" writes Dev_Office_IsT06.dat
        // holding "Y"; they are written after save, so they can replace its defaults, as the by-ID
        // tests do with "IP" and "Port".
        for (int i = 0; i < settings.length; i += 2) {
            SettingsInfo.WriteStringToFile("Dev_Office_" + settings[i] + ".dat", settings[i + 1], app);
        }
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Idling the main looper lets the list lay out its rows, so getChildAt(0) returns a real
        // row view to click.
        ShadowLooper.idleMainLooper();
        ((ListView) list.findViewById(R.id.lvDeviceList)).getChildAt(0).findViewById(R.id.tv_filename).performClick();
        Intent live = Shadows.shadowOf(list).getNextStartedActivity();
        // Assigns the controller to shown as it returns it, so stop can destroy the activity even
        // when a test keeps only the activity.
        return shown = Robolectric.buildActivity(DeviceControlActivity.class, live).setup();
    }

    ActivityController<DeviceControlActivity> shown;

    /**
     * Writes the six settings a device needs under Dev_<name>_<key>.dat; the address is always the
     * recorder's and the type 13, and only the name and port vary.
     */
    static void save(Application app, String name, String port) {
        for (String[] kv : new String[][] { { "IP", Host.recorder.address }, { "Port", port }, { "Type", "13" },
                { "Acc", "admin" }, { "Pwd", "admin" }, { "ChannelSelect", "4" } }) {
            SettingsInfo.WriteStringToFile("Dev_" + name + "_" + kv[0] + ".dat", kv[1], app);
        }
    }

    /** Stops the live view, and so its threads. */
    @After
    public void stop() {
        // A test that ends the activity itself, as the first one does, is not torn down a second
        // time.
        if (!shown.get().isDestroyed()) {
            shown.pause().stop().destroy();
        }
    }

    static Bitmap shown(DeviceControlActivity a, int id) {
        ImageView iv = a.findViewById(id);
        // Null when the tile holds no BitmapDrawable, e.g. before the first frame or right after a
        // swipe clears it.
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
    }

    @Test
    public void eachChannelOfTheFourWaySplitShowsTheDevicesVideoUntilStopped() {
        ActivityController<DeviceControlActivity> c = open(true, 4);
        DeviceControlActivity a = c.get();
        // Passes only once every tile holds a 320x240 bitmap; after the activity is destroyed, the
        // recorder's client count must drop to zero within 10 s.
        Idle.until("a decoded frame in each of the four tiles", 30000, () -> {
            for (int id : TILES) {
                Bitmap b = shown(a, id);
                if (b == null || b.getWidth() != 320 || b.getHeight() != 240) {
                    return false;
                }
            }
            return true;
        });
        c.pause().stop().destroy();
        Idle.until("the device to stop sending", 10000, () -> Host.recorder.media.clients() == 0);
    }

    @Test
    public void aDeviceThatDoesNotAnswerEndsInTheTimeOutMessage() {
        DeviceControlActivity a = open(false, 1).get();
        TextView status = a.findViewById(R.id.tvProcessStatus);
        // With nothing answering, the status text must end in the outTime string within 20 s.
        Idle.until("the time-out message", 20000, () -> a.getString(R.string.outTime).contentEquals(status.getText()));
    }

    static void untilShown(DeviceControlActivity a, int id) {
        Idle.until("a decoded frame", 30000, () -> shown(a, id) != null);
    }

    @Test
    public void theSingleSplitSwipesToTheNextChannelAndKeepsSplitAndPage() {
        DeviceControlActivity a = open(true, 2).get();
        // Choosing the single split must hide scrollView2 at once, before any frame arrives.
        a.findViewById(R.id.rbSplit1).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.scrollView2).getVisibility());
        ImageView tile = a.findViewById(R.id.ivWindow1);
        untilShown(a, R.id.ivWindow1);
        long t = SystemClock.uptimeMillis();
        // A leftward drag on tile 1 from x=300 through 150 to 10 at y=50 within 100 ms; the tile's
        // image must be cleared at once, and a frame of the next channel must follow.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 50, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 50, 0));
        assertEquals(null, tile.getDrawable());
        untilShown(a, R.id.ivWindow1);
        // The swipe must leave the split as it was and record the new page in the live info that
        // InfoUtil.getLiveInfo reads back.
        HashMap<String, String> saved = InfoUtil.getLiveInfo(a);
        assertEquals("402", saved.get(InfoUtil.LIVE_SPLIT_SCREEN));
        assertEquals("1", saved.get(InfoUtil.LIVE_SPLIT_PAGE));
    }

    @Test
    public void aSnapshotSavesTheChosenTilesFrameAsPng() {
        DeviceControlActivity a = open(true, 2).get();
        untilShown(a, R.id.ivWindow2);
        // Clicking tile 2 selects it, so the snapshot is of that tile's frame; exactly one file
        // must appear in the snapshots folder under DCIM, decoding to the stream's 320-pixel
        // width.
        a.findViewById(R.id.ivWindow2).performClick();
        a.findViewById(R.id.ibShoot).performClick();
        File[] files = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + Util.SNAPSHOTS_PATH).listFiles();
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(320, saved.getWidth());
    }

    @Test
    public void eachScreenButtonOpensItsScreenWithTheExtrasItReads() {
        DeviceControlActivity a = open(false, 1).get();
        // Each row is a button id, the activity class it must start, then extra key/value pairs
        // checked on the started intent; rows without pairs check only the class. Values follow
        // the saved "Office" settings and port 9, and the types matter: DeviceSettingActivity gets
        // "ISP2P" as boolean false while PlayBackQueryActivity gets it as the string "N".
        Object[][] screens = {
                { R.id.ibDList, DeviceListActivity.class, "BACK", "Y" },
                { R.id.ibDPB, PlayBackQueryActivity.class, "Name", "Office", "Type", "13", "Port", "9", "SearchCH", "0",
                        "allCH", "4", "ISP2P", "N" },
                { R.id.btnDeviceSetting, DeviceSettingActivity.class, "NAME", "Office", "TYPE", "13", "IP", Host.recorder.address,
                        "PORT", "9", "ACC", "admin", "PWD", "admin", "ISP2P", false },
                { R.id.btnDeviceSetting2, DeviceSettingActivity2.class, "NAME", "Office", "CHANNEL", "4", "SELECT_CHANNEL", "1" },
                { R.id.ibSetting, FlutterContainerActivity.class, "PORT", "9", "ISP2P", false, "route", FlutterContainerActivity.PAGE_IP },
                { R.id.ibtn_event, DeviceEventListActivity.class, "IP", Host.recorder.address, "PWD", "admin", "ISP2P", "N" },
                { R.id.ibDsave, DeviceSaveActivity.class },
                { R.id.ibRMDefine, RemoteControlSettingActivity.class } };
        for (Object[] screen : screens) {
            a.findViewById((Integer) screen[0]).performClick();
            // getNextStartedActivity consumes the started intents in order, so each click's intent
            // is read before the next click.
            Intent it = Shadows.shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), it.getComponent().getClassName());
            for (int i = 2; i < screen.length; i += 2) {
                // The key is passed as the assertion message so a failure names the extra.
                assertEquals(screen[i].toString(), screen[i + 1], it.getExtras().get((String) screen[i]));
            }
        }
        // With CloudRecode saved as "Y" for the device, the same playback button is expected to
        // open the cloud playback screen instead, still with the recorder's address and "4" for
        // all channels.
        SettingsInfo.WriteStringToFile("Dev_Office_CloudRecode.dat", "Y", a);
        a.findViewById(R.id.ibDPB).performClick();
        Intent cloud = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PlayBackCloudActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals(Host.recorder.address, cloud.getStringExtra("IP"));
        assertEquals("4", cloud.getStringExtra("allCH"));
    }

    @Test
    public void switchingDeviceShowsTheOnePickedFromTheList() {
        DeviceControlActivity a = open(false, 1).get();
        // A second device "Lobby" is saved on the recorder's answering port and marked IsT06IO, so
        // picking it must both stream video and read relays.
        save(a.getApplication(), "Lobby", String.valueOf(Host.recorder.httpPort()));
        SettingsInfo.WriteStringToFile("Dev_Lobby_IsT06IO.dat", "Y", a);
        a.findViewById(R.id.ibDList).performClick();
        Intent pick = Shadows.shadowOf(a).getNextStartedActivity();
        // The list is built from the intent the live view started; clicking "Lobby" must finish it
        // with a result, which is delivered back to the live view.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        ListView lv = list.findViewById(R.id.lvDeviceList);
        // Walks the laid-out rows and clicks the one whose name reads "Lobby".
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView name = lv.getChildAt(i).findViewById(R.id.tv_filename);
            if (name.getText().toString().equals("Lobby")) {
                name.performClick();
            }
        }
        assertTrue(list.isFinishing());
        Shadows.shadowOf(a).receiveResult(pick, Shadows.shadowOf(list).getResultCode(), Shadows.shadowOf(list).getResultIntent());
        assertEquals("Lobby", ((TextView) a.findViewById(R.id.tvDeviceName)).getText().toString());
        untilShown(a, R.id.ivWindow1);
        // A command containing "RelayNo=4&RelayAct" shows the switched device's IO setting took
        // effect.
        Idle.until("the T06B's relays read", 10000, () -> Host.recorder.control.commands.contains("RelayNo=4&RelayAct"));
    }

    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The position is fixed at (1, 1); only the action varies between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void aPtzButtonMovesTheChosenChannelWhileHeldThenStops() {
        DeviceControlActivity a = open(true, 1).get();
        List<String> commands = Host.recorder.control.commands;
        // Holding PTZ up must send the move for channel 0; releasing it must set the recorder's
        // PTZ state for channel "0" back to "0", with the stop as the last command sent.
        touch(a.findViewById(R.id.btnPTZUP), MotionEvent.ACTION_DOWN);
        Idle.until("the move", 10000, () -> commands.contains("channel=0&ipncptz=3"));
        touch(a.findViewById(R.id.btnPTZUP), MotionEvent.ACTION_UP);
        Idle.until("the stop", 10000, () -> "0".equals(Host.recorder.control.ptz.get("0")));
        assertEquals("channel=0&ipncptz=0", commands.get(commands.size() - 1));
    }

    @Test
    public void anIpCameraAndADeviceByIdAreMovedWhileHeldToo() {
        Host.launch();
        // Two setups run in turn: type 3, and a device saved by its ID with NVRUIDSelect "0" on
        // port 24680; moves[i] and stops[i] are the commands expected for setup i, and those for
        // type 3 carry no channel. Host.launch runs first so Host.recorder.uid can be read for the
        // second setup.
        String[][] devices = { { "Type", "3" }, { "IP", Host.recorder.uid, "UID", Host.recorder.uid, "NVRUIDSelect", "0", "Port", "24680" } };
        String[] moves = { "ipncptz=3", "channel=0&ipncptz=3" }, stops = { "ipncptz=0", "channel=0&ipncptz=0" };
        // the door row is the recorder's by IP
        assertEquals(View.VISIBLE, open(true, 1).get().findViewById(R.id.llControlDoor).getVisibility());
        stop();
        for (int i = 0; i < devices.length; i++) {
            // Each open resets the recorder, so commands holds only this device's commands and
            // commands.get(0) is its first, the move.
            DeviceControlActivity a = open(true, 1, devices[i]).get();
            // no door command goes to either
            assertEquals(View.GONE, a.findViewById(R.id.llControlDoor).getVisibility());
            List<String> commands = Host.recorder.control.commands;
            touch(a.findViewById(R.id.btnPTZUP), MotionEvent.ACTION_DOWN);
            Idle.until("the move", 10000, () -> commands.size() > 0);
            touch(a.findViewById(R.id.btnPTZUP), MotionEvent.ACTION_UP);
            String stop = stops[i];
            Idle.until("the stop", 10000, () -> commands.contains(stop));
            assertEquals(moves[i], commands.get(0));
            stop();
        }
    }

    @Test
    public void aRemoteControlSlotSendsTheCommandSavedForIt() {
        DeviceControlActivity a = open(true, 1).get();
        // Entries are separated by ";" and each splits at ":" into a name and a letter; the second
        // slot's entry is "Lamp:U", and it is expected to send the same command as the PTZ up
        // button and to stop on release.
        SettingsInfo.WriteStringToFile("RMDefine.dat", "Gate:R;Lamp:U", a);
        touch(a.findViewById(R.id.ibRM02), MotionEvent.ACTION_DOWN);
        Idle.until("the slot's command", 10000, () -> Host.recorder.control.commands.contains("channel=0&ipncptz=3"));
        touch(a.findViewById(R.id.ibRM02), MotionEvent.ACTION_UP);
        Idle.until("the stop", 10000, () -> "0".equals(Host.recorder.control.ptz.get("0")));
    }

    @Test
    public void aT06DoorWaitsWhileTheOtherDoorMoves() {
        DeviceControlActivity a = open(true, 1, "IsT06", "Y").get();
        List<String> commands = Host.recorder.control.commands;
        View up = a.findViewById(R.id.ibUPDoor), down = a.findViewById(R.id.ibDNDoor);
        // With IsT06 set, the door buttons drive relays; holding up must switch relay 0 on.
        touch(up, MotionEvent.ACTION_DOWN);
        Idle.until("the door opening", 10000, () -> commands.contains("RelayNo=0&RelayAct=1"));
        touch(down, MotionEvent.ACTION_DOWN);
        int sent = commands.size();
        // While up is still held, down is pressed; at least three more commands must pass without
        // relay 2 switching on, so the closing waits for the opening.
        Idle.until("the door going on opening", 10000, () -> commands.size() >= sent + 3);
        assertFalse(commands.contains("RelayNo=2&RelayAct=1"));
        touch(up, MotionEvent.ACTION_UP);
        // Releasing up lets the closing start, and the recorded order must be relay 0 off, then
        // relay 1 on, then relay 2 on.
        Idle.until("the door closing", 10000, () -> commands.contains("RelayNo=2&RelayAct=1"));
        // after the opening relay was let go and the security stop was sent
        assertTrue(commands.indexOf("RelayNo=2&RelayAct=1") > commands.lastIndexOf("RelayNo=1&RelayAct=1"));
        assertTrue(commands.lastIndexOf("RelayNo=1&RelayAct=1") > commands.lastIndexOf("RelayNo=0&RelayAct=0"));
        // Releases down so no button is left held when the activity is torn down.
        touch(down, MotionEvent.ACTION_UP);
    }

    @Test
    public void anIoRelayIsReadThenSwitchedOnTheDevice() {
        DeviceControlActivity a = open(true, 1, "IsT06IO", "Y").get();
        List<String> commands = Host.recorder.control.commands;
        // The relays are read on opening; IO 2's toggle starts unchecked, and a click must switch
        // relay 2 on and leave the toggle checked.
        Idle.until("the relays read", 10000, () -> commands.contains("RelayNo=4&RelayAct"));
        ToggleButton io2 = a.findViewById(R.id.tbtnCL2);
        assertFalse(io2.isChecked());
        io2.performClick();
        Idle.until("relay 2 switched on", 10000, () -> commands.contains("RelayNo=2&RelayAct=1"));
        assertTrue(io2.isChecked());
    }

    /** Opens a talk, with the camera's video or without, once the stream is up (four tiles decoding). */
    DeviceControlActivity talk(int button) {
        DeviceControlActivity a = open(true, 4).get();
        untilShown(a, R.id.ivWindow1);
        // The two-way button opens a dialog; as the two tests show, its negative button starts
        // talk without video and its positive button talk with the camera's video. Idling the main
        // looper lets the click handler run before the test continues.
        a.findViewById(R.id.ibDTwo_way).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void talkSendsTheMicrophoneToTheDeviceAsG711() {
        talk(AlertDialog.BUTTON_NEGATIVE);
        // 3 s of the microphone's 8 kHz G.711, which comes in real time
        Idle.until("talk audio at the device", 10000, () -> Host.recorder.media.talk.size() >= 24000);
        short[] pcm = new short[320];
        // Decodes the first 320 samples, 40 ms, and requires a peak above 2000 so silence fails;
        // the talk announcement must stay empty when no video is sent.
        new G711UCodec().decode(pcm, Host.recorder.media.talk.toByteArray(), pcm.length, 0);
        int loudest = 0;
        for (short p : pcm) {
            loudest = Math.max(loudest, Math.abs(p));
        }
        assertTrue("the microphone's tone, not silence: " + loudest, loudest > 2000);
        assertEquals("", Host.recorder.media.talkAnnounce);
    }

    @Test
    public void twoWayVideoSendsTheCamerasEncodedFramesToTheDevice() {
        DeviceControlActivity a = talk(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 4; i++) {
            // Four all-zero NV21 frames of 720x480, 518400 bytes each, go through the camera's
            // preview callback; at least three encoded frames must reach the recorder.
            Shadows.shadowOf(a.camera).invokePreviewCallback(new byte[720 * 480 * 3 / 2]);
        }
        Idle.until("video at the device", 10000, () -> Host.recorder.media.twoWayVideo.size() >= 3);
        // The announcement must name H.265 at 720x480 and 15 frames a second.
        assertTrue(Host.recorder.media.talkAnnounce.contains("V:0,E=h265,R=720x480,F=15"));
        byte[] first = Host.recorder.media.twoWayVideo.get(0).toByteArray();
        // An H.265 Annex B stream starts with the start code 00 00 00 01; the next byte 0x40 is a
        // NAL header of type (0x40 >> 1) & 0x3F = 32, a video parameter set.
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x40 }, Arrays.copyOf(first, 5));
    }

    @Test
    public void aDeviceByIdWithoutItsP2PStreamTalksThroughTheRelay() {
        Host.launch();
        // saved by its ID, on a port where nothing answers its P2P stream
        DeviceControlActivity a = open(false, 1, "IP", Host.recorder.uid, "UID", Host.recorder.uid, "NVRUIDSelect", "0").get();
        a.findViewById(R.id.ivWindow2).performClick();
        a.findViewById(R.id.ibDTwo_way).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // At 32 kbit/s each G.726 byte holds two 4-bit samples, so 960 bytes are 1920 samples,
        // 0.24 s at 8 kHz.
        Idle.until("talk audio at the relay", 20000, () -> Host.recorder.media.relayTalk.size() >= 960);
        assertEquals(1, Host.recorder.media.relayChannel);
        assertTrue("the microphone's tone, not silence", loudestG726(Host.recorder.media.relayTalk.toByteArray()) > 2000);
    }

    /** The loudest sample of G.726 audio (32 kbit/s, 8 kHz), decoded by FFmpeg. */
    static int loudestG726(byte[] g726) {
        // Configures the decoder for mono 8 kHz with 4 bits per coded sample, giving 8000 × 4 =
        // 32000 bit/s.
        AVCodec codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_ADPCM_G726);
        AVCodecContext c = avcodec.avcodec_alloc_context3(codec);
        c.sample_rate(8000);
        avutil.av_channel_layout_default(c.ch_layout(), 1);
        c.bits_per_coded_sample(4);
        avcodec.avcodec_open2(c, codec, (AVDictionary) null);
        AVPacket p = avcodec.av_packet_alloc();
        // av_new_packet allocates a packet of exactly the input's length, into which the bytes are
        // copied.
        avcodec.av_new_packet(p, g726.length);
        p.data().put(g726);
        AVFrame f = avutil.av_frame_alloc();
        int loudest = 0;
        avcodec.avcodec_send_packet(c, p);
        // After the one packet is sent, frames are drained until avcodec_receive_frame returns
        // non-zero; plane 0 is read as 16-bit samples and the largest absolute value kept.
        while (avcodec.avcodec_receive_frame(c, f) == 0) {
            ShortPointer pcm = new ShortPointer(f.data(0));
            for (int i = 0; i < f.nb_samples(); i++) {
                loudest = Math.max(loudest, Math.abs(pcm.get(i)));
            }
        }
        // Frees the frame, packet and context before returning.
        avutil.av_frame_free(f);
        avcodec.av_packet_free(p);
        avcodec.avcodec_free_context(c);
        return loudest;
    }
}
