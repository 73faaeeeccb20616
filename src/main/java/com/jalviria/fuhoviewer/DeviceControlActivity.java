/*
 * Shows a device's live or recorded video in 1, 4, 9 or 16 tiles and opens its other screens.
 * setDevice reads the device from an intent and showSplit lays the split's tiles out of the
 * 16-tile grid. startVideo then builds one AV_CtrlList per shown tile and hands them to a
 * GetVideoThread, or to a GetCMPlaybackThread for a type-11 device in playback; the decoders call
 * refreshImage to paint the tiles. Each change of device, split, page or playback window runs
 * stopVideo before startVideo, so the previous stream thread is stopped before the next one
 * starts. Held buttons start PTZ, door or remote-control threads and stop them on release. talk
 * sends microphone audio, and camera H.265 video for two-way talk, over the stream's fuho_p2p1 or
 * a relay.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import com.jalviria.fuhoviewer.audio.G711UCodec;
import com.jalviria.fuhoviewer.flutter.FlutterContainerActivity;
import com.jalviria.fuhoviewer.util.AV_CtrlList;
import com.jalviria.fuhoviewer.util.CM_RecInfoItemEx;
import com.jalviria.fuhoviewer.util.ChannelAdapter;
import com.jalviria.fuhoviewer.util.DeviceAdapter;
import com.jalviria.fuhoviewer.util.GetCMPlaybackThread;
import com.jalviria.fuhoviewer.util.GetMicAutio_Relay;
import com.jalviria.fuhoviewer.util.GetVideoThread;
import com.jalviria.fuhoviewer.util.GetWinNVRUtilThread;
import com.jalviria.fuhoviewer.util.InfoUtil;
import com.jalviria.fuhoviewer.util.PTZControlThreadForDK;
import com.jalviria.fuhoviewer.util.PTZControlThreadForDKP2P;
import com.jalviria.fuhoviewer.util.PTZControlThreadForIPCAM;
import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;
import com.jalviria.fuhoviewer.util.ViewZoom;
import com.jalviria.fuhoviewer.util.WinNVR_RecInfoWrapper;
import com.jalviria.fuhoviewer.util.WindowPage;
import com.jalviria.fuhoviewer.util.fuho_p2p1;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Live view: the device's channels a page at a time in 1, 4, 9 or 16 tiles, each decoded by its own
 * AV_CtrlList from GetVideoThread's stream; and the hub that opens the device's other screens.
 */
public class DeviceControlActivity extends Activity {
    /**
     * Set in onCreate to the instance being created; being static, it keeps referring to that
     * instance until the next onCreate replaces it.
     */
    public static Activity controlActivity;
    /**
     * Request codes that let onActivityResult tell a device-list pick from a playback-search
     * result.
     */
    static final int REQUEST_LIST = 1, REQUEST_PLAYBACK = 2;
    /** The splits and the WindowPage codes they are saved under. */
    static final int[] SPLITS = { 1, 4, 9, 16 };
    /**
     * Same index as SPLITS. setDevice matches the intent's "splitScreen" against these codes, the
     * split listener saves the matching one, and getCurrWindowType parses the current split's code
     * as an int.
     */
    static final String[] SPLIT_CODES = { WindowPage.SIMAGE402, WindowPage.SIMAGE401, WindowPage.SIMAGE91, WindowPage.SIMAGE16 };
    /**
     * The split radio buttons, same index as SPLITS.
     */
    static final int[] RB_SPLITS = { R.id.rbSplit1, R.id.rbSplit4, R.id.rbSplit9, R.id.rbSplit16 };
    /** The 16 tiles of the layout, four rows of four. */
    static final int[] IV = { R.id.ivWindow1, R.id.ivWindow2, R.id.ivWindow3, R.id.ivWindow4, R.id.ivWindow5, R.id.ivWindow6,
            R.id.ivWindow7, R.id.ivWindow8, R.id.ivWindow9, R.id.ivWindow10, R.id.ivWindow11, R.id.ivWindow12, R.id.ivWindow13,
            R.id.ivWindow14, R.id.ivWindow15, R.id.ivWindow16 };
    /**
     * The vertical scroll view around each tile. showSplit hides those outside the split, and each
     * tile's ViewZoom gets its SV and HSV to pan a zoomed image.
     */
    static final int[] SV = { R.id.scrollView1, R.id.scrollView2, R.id.scrollView3, R.id.scrollView4, R.id.scrollView5,
            R.id.scrollView6, R.id.scrollView7, R.id.scrollView8, R.id.scrollView9, R.id.scrollView10, R.id.scrollView11,
            R.id.scrollView12, R.id.scrollView13, R.id.scrollView14, R.id.scrollView15, R.id.scrollView16 };
    /**
     * The horizontal scroll view inside each SV entry, same index as IV.
     */
    static final int[] HSV = { R.id.horizontalScrollView1, R.id.horizontalScrollView2, R.id.horizontalScrollView3,
            R.id.horizontalScrollView4, R.id.horizontalScrollView5, R.id.horizontalScrollView6, R.id.horizontalScrollView7,
            R.id.horizontalScrollView8, R.id.horizontalScrollView9, R.id.horizontalScrollView10, R.id.horizontalScrollView11,
            R.id.horizontalScrollView12, R.id.horizontalScrollView13, R.id.horizontalScrollView14, R.id.horizontalScrollView15,
            R.id.horizontalScrollView16 };

    /**
     * The device's identity and login, filled by setDevice from the intent's extras.
     */
    String dName = "", dType = "", dIP = "", dPort = "", dAcc = "", dPwd = "";
    /**
     * isP2P picks the P2P paths for PTZ, talk and settings; isPush marks a device opened from a
     * push, which shows one channel.
     */
    boolean isP2P = false, isPush = false;
    /**
     * channels is the device's channel count, split is the tiles per page, page is 0-based and
     * selected indexes tiles. channel() combines them: split 4, page 2, selected 1 gives channel
     * 9.
     */
    int channels = 1, split = 4, page = 0, selected = 0;
    /**
     * Set through setlideToLR when a swipe changed the page, so that selectTile ignores the click
     * that ends the same touch.
     */
    boolean lideToLR = false;
    /**
     * All 16 tiles in layout order; tiles holds the shown subset, reindexed by showSplit.
     */
    final ImageView[] ivs = new ImageView[16];
    /** The shown tiles, in the order of the channels they show. */
    ImageView[] tiles = new ImageView[0];
    /**
     * One decoder per tile of the current page, indexed like tiles. startVideo replaces the array,
     * and refreshImage compares against it to drop frames posted before a restart.
     */
    AV_CtrlList[] avs = new AV_CtrlList[0];
    /**
     * The running live or playback stream. It stays null while stopped and while cmPlayback plays
     * a WinNVR recording.
     */
    GetVideoThread gt;
    TextView tvDeviceName, tvProcessStatus, tvTotalTime;
    /** The playback window played, {start, end} ("yyyy-MM-dd+HH:mm:ss"); null in live view. */
    String[] pbTime;
    /** The recording played (its ID), for a WinNVR's GetCMPlaybackThread. */
    String pbID = "";
    /**
     * Runs only for a type-11 device in playback; stopVideo ends it with setRunning(false).
     */
    GetCMPlaybackThread cmPlayback;
    /**
     * The one running download. downloadWindow refuses to start another while this is non-null,
     * and downloadHandler clears it.
     */
    GetVideoThread download;
    /** The record (a device's channel) picked from a WinNVR's device list. */
    CM_RecInfoItemEx winNVRItem;
    /**
     * Read from the device's SettingsInfo in setDevice. isT06 picks the T06 door commands and
     * shows the side door, isT06B shows and reads the IO relays, and all three go to setDoorMode.
     */
    boolean isT06, isT06B, isSecurity;
    /** The door interlock: an opening or closing door in motion, and the stop-door button held. */
    volatile boolean isStopDoor_UP, isStopDoor_DN, isStopDoorAction;
    /**
     * Read by the microphone thread's loop on each pass; stopTalk clears it to end the loop.
     */
    volatile boolean talking;
    /**
     * Relay-server talk, used when a P2P device has no stream connection to talk over.
     */
    GetMicAutio_Relay relay;
    /**
     * Camera and encoder for two-way video; both are null unless startCamera succeeded.
     */
    Camera camera;
    MediaCodec encoder;
    /**
     * The encoder's latest parameter-set output; encode puts it in front of each key frame.
     */
    byte[] codecConfig = new byte[0];

    /**
     * Given to the stream threads; the looper runs its messages on the UI thread, so they may
     * touch views.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A stream that timed out shows the timeout text; the stream is not restarted here.
            if (msg.what == GetVideoThread.TIME_OUT) {
                tvProcessStatus.setText(R.string.outTime);
            } else if (msg.what == 201) {
                // the first frame came
                tvProcessStatus.setText("");
            } else if (msg.what == 8 && pbTime != null && msg.obj instanceof String[]) {
                // the time of the frame played
                tvTotalTime.setText(((String[]) msg.obj)[0]);
            } else if (msg.what == 5 && pbTime != null) {
                // the window's end time was reached
                stopVideo(false);
                // Set after stopVideo, so the status text stays once the window ends.
                tvProcessStatus.setText(R.string.PlayBackAction5);
            } else if (msg.what == GetWinNVRUtilThread.HANDLER_TYPE_GET_DEVICE_LIST) {
                // GetWinNVRUtilThread's result is a map from device name to that device's channel
                // records.
                selectWinNVRChannel((Map<String, List<CM_RecInfoItemEx>>) msg.obj);
            }
        }
    };

    /** The download's progress: 7 saved, 8 failed. */
    final Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the UI thread for the download thread's messages.
        @Override
        public void handleMessage(Message msg) {
            // Any of the three outcomes ends the download and clears the field so a new one can
            // start. The toast shows success only for 7.
            if ((msg.what == 7 || msg.what == 8 || msg.what == GetVideoThread.TIME_OUT) && download != null) {
                download.stopRun();
                download = null;
                Toast.makeText(DeviceControlActivity.this, msg.what == 7 ? R.string.VC_setting_Alert_22 : R.string.alert_msg12,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Order matters here. The views come first because setDevice writes tvDeviceName and showSplit
     * uses ivs. setDevice checks the saved split's radio button before its listener is registered,
     * so that check starts no video; onStart starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_control);
        controlActivity = this;
        tvDeviceName = findViewById(R.id.tvDeviceName);
        tvProcessStatus = findViewById(R.id.tvProcessStatus);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        for (int i = 0; i < 16; i++) {
            ivs[i] = findViewById(IV[i]);
            // Each tile has its own ViewZoom for pinch and pan; a click selects the tile.
            ivs[i].setOnTouchListener(new ViewZoom(this, ivs[i], (ScrollView) findViewById(SV[i]), (HorizontalScrollView) findViewById(HSV[i])));
            ivs[i].setOnClickListener(this::selectTile);
        }
        setDevice(getIntent());
        ((RadioGroup) findViewById(R.id.rgSplitOptions)).setOnCheckedChangeListener((group, id) -> {
            // Acts only when the checked split differs from split. A check made after split was
            // already set therefore restarts nothing.
            for (int i = 0; i < SPLITS.length; i++) {
                if (RB_SPLITS[i] == id && SPLITS[i] != split) {
                    // Tiles are cleared before the split changes, and page returns to 0 because
                    // the old page number counted the old split's pages. Both values are saved
                    // through InfoUtil.
                    stopVideo(true);
                    split = SPLITS[i];
                    page = 0;
                    InfoUtil.setLIVE_SPLIT_SCREEN(this, SPLIT_CODES[i]);
                    InfoUtil.setLIVE_SPLIT_PAGE(this, "0");
                    showSplit();
                    startVideo();
                }
            }
        });
        findViewById(R.id.ibShoot).setOnClickListener(v -> snapshot());
        // The list's pick returns through onActivityResult under REQUEST_LIST.
        findViewById(R.id.ibDList).setOnClickListener(v -> startActivityForResult(
                new Intent(this, DeviceListActivity.class).putExtra("BACK", "Y").putExtra("ISPUSH", isPush ? "Y" : "N"), REQUEST_LIST));
        findViewById(R.id.ibDPB).setOnClickListener(v -> playBackQuery());
        findViewById(R.id.ibDownload).setOnClickListener(v -> downloadWindow());
        findViewById(R.id.btnDeviceSetting).setOnClickListener(v -> startActivity(device(new Intent(this, DeviceSettingActivity.class))));
        // The second settings screen also gets the channel count and the chosen channel counted
        // from 1.
        findViewById(R.id.btnDeviceSetting2).setOnClickListener(v -> startActivity(device(new Intent(this, DeviceSettingActivity2.class))
                .putExtra("CHANNEL", String.valueOf(channels)).putExtra("SELECT_CHANNEL", String.valueOf(channel() + 1))));
        // The Flutter settings page opened depends on whether the device is reached by P2P.
        findViewById(R.id.ibSetting).setOnClickListener(v -> startActivity(device(FlutterContainerActivity.withNewEngine()
                .initialRoute(isP2P ? FlutterContainerActivity.PAGE_P2P : FlutterContainerActivity.PAGE_IP).build(this))
                .putExtra("CHANNEL", String.valueOf(channels)).putExtra("HOST", Util.host("p2p.server.example"))));
        findViewById(R.id.ibtn_event).setOnClickListener(v -> startActivity(device(new Intent(this, DeviceEventListActivity.class))
                .putExtra("ISP2P", isP2P ? "Y" : "N")));
        findViewById(R.id.ibDsave).setOnClickListener(v -> startActivity(new Intent(this, DeviceSaveActivity.class)));
        findViewById(R.id.ibRMDefine).setOnClickListener(v -> startActivity(new Intent(this, RemoteControlSettingActivity.class)));
        // PTZ held
        findViewById(R.id.btnPTZUP).setOnTouchListener(hold(PTZControlThreadForDK.NVR_PTZCONTROL_UP, false));
        findViewById(R.id.btnPTZDown).setOnTouchListener(hold(PTZControlThreadForDK.NVR_PTZCONTROL_DOWN, false));
        findViewById(R.id.btnPTZLeft).setOnTouchListener(hold(PTZControlThreadForDK.NVR_PTZCONTROL_LEFT, false));
        findViewById(R.id.btnPTZRight).setOnTouchListener(hold(PTZControlThreadForDK.NVR_PTZCONTROL_RIGHT, false));
        ZoomControls zoom = findViewById(R.id.zoomControlsZoom), focus = findViewById(R.id.zoomControlsFocus),
                iris = findViewById(R.id.zoomControlsIris);
        // Zoom, focus and iris buttons send one step each (held false), not a move that lasts
        // while pressed.
        zoom.setOnZoomInClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_ZOOM_IN, 0, false, false));
        zoom.setOnZoomOutClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_ZOOM_OUT, 0, false, false));
        focus.setOnZoomInClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_FOCUS_NEAR, 0, false, false));
        focus.setOnZoomOutClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_FOCUS_FAR, 0, false, false));
        iris.setOnZoomInClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_IRIS_OPEN, 0, false, false));
        iris.setOnZoomOutClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_IRIS_CLOSE, 0, false, false));
        findViewById(R.id.btnPTZAuto).setOnClickListener(v -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_AUTO_FOCUS, 0, false, false));
        // The preset picked, 1 to 255, is passed as ptz's preset argument.
        findViewById(R.id.btnPTZGoto).setOnClickListener(v -> {
            NumberPicker preset = new NumberPicker(this);
            preset.setMinValue(1);
            preset.setMaxValue(255);
            new AlertDialog.Builder(this).setTitle(R.string.ptz_goto_title).setView(preset).setPositiveButton(R.string.ptz_enter,
                    (d, w) -> ptz(PTZControlThreadForDK.NVR_PTZCONTROL_LOCATE_PRESET, preset.getValue(), false, false)).show();
        });
        // T06 doors: open, close, stop (held) and side door; a DK without T06 drives its doors by PTZ commands
        findViewById(R.id.ibUPDoor).setOnTouchListener(hold(-PTZControlThreadForDK.NVR_PTZCONTROL_UP, true));
        // Open and close pass the negated DK up and down commands. hold turns these into T06 open
        // and close on a T06, and back into the DK commands on other devices.
        findViewById(R.id.ibDNDoor).setOnTouchListener(hold(-PTZControlThreadForDK.NVR_PTZCONTROL_DOWN, true));
        // Stop and side door pass their T06 commands as they are; the stop button also sets
        // isStopDoorAction while held.
        findViewById(R.id.ibStopDoor).setOnTouchListener(hold(PTZControlThreadForDK.T06_Door_CONTROL_STOP, true));
        findViewById(R.id.ibSideDoor).setOnTouchListener(hold(PTZControlThreadForDK.T06_Door_CONTROL_SIDE, true));
        // Relay numbers count from 1: CL[0] controls relay 1.
        for (int i = 0; i < CL.length; i++) {
            final int relay = i + 1;
            findViewById(CL[i]).setOnClickListener(v -> setIO((ToggleButton) v, relay));
        }
        for (int i = 0; i < RM.length; i++) {
            // Slot i is passed as -100 - i, for example -102 for slot 2, and hold reads the slot
            // back from that number.
            findViewById(RM[i]).setOnTouchListener(hold(-100 - i, false));
        }
        // the chosen channel's audio, which fuho_p2p1 plays
        findViewById(R.id.ibDAudio).setOnClickListener(v -> {
            boolean on = ((ToggleButton) v).isChecked();
            // Audio needs the stream's fuho_p2p1. Without it, the toggle is turned back off; with
            // it, the chosen channel's audio is selected, or -1 turns audio off.
            if (gt != null && gt.p2p1 != null) {
                gt.setAudio(on, channel());
                gt.p2p1.changeAudio(String.valueOf(on ? channel() : -1));
            } else {
                ((ToggleButton) v).setChecked(false);
            }
        });
        findViewById(R.id.ibDTwo_way).setOnClickListener(v -> {
            // The toggle has already flipped. Unchecking ends talk; checking asks whether to send
            // video too, where confirm starts two-way video and cancel starts audio only.
            if (!((ToggleButton) v).isChecked()) {
                stopTalk();
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.SendVideoMsg).setCancelable(false)
                        .setPositiveButton(R.string.confirm, (d, w) -> talk(true)).setNegativeButton(R.string.cancel, (d, w) -> talk(false)).show();
            }
        });
    }

    /** Takes the device from the live extras, or from a push's or an event's. */
    void setDevice(Intent it) {
        // Cleared so that a newly set device opens live, unless a push carries a window that
        // playBackWindow sets.
        pbTime = null;
        isPush = "Y".equals(it.getStringExtra("ISPUSH"));
        if (isPush) {
            dName = it.getStringExtra("deviceName");
            dType = it.getStringExtra("deviceType");
            dIP = it.getStringExtra("IPAddress");
            dAcc = it.getStringExtra("Account");
            dPwd = it.getStringExtra("Password");
            isP2P = "Y".equals(it.getStringExtra("ISP2P"));
            // A P2P push device uses the fixed DK P2P port rather than the extra.
            dPort = isP2P ? Util.fuho_P2P_Port_DK : it.getStringExtra("Stream_Port");
            // A push shows only its channel. channels is set to that channel's number, and with
            // split 1, page channels - 1 shows it: "Channel" 3 gives page 2 and channel() 2.
            channels = Math.max(1, number(it.getStringExtra("Channel"), 1));
            split = 1;
            page = channels - 1;
            // A push without "StartTime" only records its window here; onStart then plays it.
            playBackWindow(it);
        } else {
            dName = it.getStringExtra("Name");
            dType = it.getStringExtra("Type");
            dIP = it.getStringExtra("IP");
            dPort = it.getStringExtra("Port");
            dAcc = it.getStringExtra("ACC");
            dPwd = it.getStringExtra("PWD");
            // The device is treated as P2P when its saved NVR UID selection is "0".
            isP2P = "0".equals(new SettingsInfo(dName).getNVRUIDSelect());
            channels = number(it.getStringExtra("allCH"), 1);
            split = 4;
            for (int i = 0; i < SPLITS.length; i++) {
                // An absent or unknown code keeps the split at 4.
                if (SPLIT_CODES[i].equals(it.getStringExtra("splitScreen"))) {
                    split = SPLITS[i];
                }
            }
            // The saved page; showSplit resets it to 0 if it lies past the last channel.
            page = number(it.getStringExtra("splitPage"), 0);
            InfoUtil.setLIVE_CMS_DEVICE_NAME(this, it.getStringExtra("cms_name"));
            InfoUtil.setLIVE_CMS_DEVICE_INDEX(this, String.valueOf(it.getIntExtra("cms_index", -1)));
        }
        tvDeviceName.setText(dName);
        SettingsInfo info = new SettingsInfo(dName);
        isT06 = "Y".equals(info.getIsT06());
        isT06B = "Y".equals(info.getIsT06IO());
        isSecurity = !"N".equals(info.getDoorSecurity());
        // a door command goes over HTTP only (PTZControlThreadForDK)
        findViewById(R.id.llControlDoor).setVisibility("13".equals(dType) && !isP2P ? View.VISIBLE : View.GONE);
        findViewById(R.id.ibSideDoor).setVisibility(isT06 ? View.VISIBLE : View.GONE);
        findViewById(R.id.llControlCL).setVisibility(isT06B ? View.VISIBLE : View.GONE);
        // split is assigned before this check, so the listener (when registered) sees no change
        // and does not restart video; the caller does.
        for (int i = 0; i < SPLITS.length; i++) {
            if (SPLITS[i] == split) {
                ((RadioGroup) findViewById(R.id.rgSplitOptions)).check(RB_SPLITS[i]);
            }
        }
        showSplit();
    }

    /**
     * Trims and parses. Null, blank or non-numeric text returns otherwise: " 8 " gives 8, null
     * gives otherwise.
     */
    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** Shows the split's tiles, each at the tile size (ViewZoom zooms from it). */
    void showSplit() {
        // n is the tiles per row (1, 2, 3 or 4). Grid tile i, at row i / 4 and column i % 4, is
        // shown when both are below n and becomes tiles[row * n + col]. For split 9, ivs[5] (row
        // 1, column 1) becomes tiles[4] and ivs[3] is hidden.
        int n = (int) Math.sqrt(split);
        tiles = new ImageView[split];
        for (int i = 0; i < 16; i++) {
            boolean shown = i / 4 < n && i % 4 < n;
            findViewById(SV[i]).setVisibility(shown ? View.VISIBLE : View.GONE);
            // Every tile, shown or not, gets the split's tile size and loses its old image.
            ivs[i].setLayoutParams(new RelativeLayout.LayoutParams(getViewLayoutWidth(), getViewLayoutHeight()));
            ivs[i].setImageDrawable(null);
            if (shown) {
                tiles[i / 4 * n + i % 4] = ivs[i];
            }
        }
        // A page past the channels goes back to the first page: with 4 channels and split 4, page
        // 1 starts at channel 4, which is past the last channel (3), so page becomes 0.
        if (page * split >= channels) {
            page = 0;
        }
        // Each new layout selects the first tile.
        select(0);
    }

    void selectTile(View v) {
        if (lideToLR) {
            // the touch ended a page swipe
            lideToLR = false;
            return;
        }
        // Matched by identity; a hidden tile is not in tiles, so clicking it changes nothing.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == v) {
                select(i);
            }
        }
    }

    void select(int idx) {
        selected = idx;
        for (int i = 0; i < tiles.length; i++) {
            // Highlights the selected tile and clears the background of all the others.
            tiles[i].setBackgroundResource(i == idx ? R.color.btn_select_bg : 0);
        }
    }

    /** An IP camera (types 3 and 9): its stream and PTZ go the IP camera's way. */
    boolean isIPCam() {
        return "3".equals(dType) || "9".equals(dType);
    }

    /** The chosen channel, 0-based. */
    int channel() {
        // For example, split 4, page 2 and selected 1 give channel 9.
        return page * split + selected;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Video starts whenever the activity becomes visible; onStop stops it without clearing, so
        // the last frames remain.
        startVideo();
        for (int i = 0; i < RM.length; i++) {
            ((Button) findViewById(RM[i])).setText(remoteSlot(i).split(":")[0]);
        }
        readIO();
    }

    /** A T06B's IO relay toggles show the device's relays. */
    void readIO() {
        if (isT06B) {
            // Each relay is read off the UI thread, and its state is posted back with
            // runOnUiThread.
            new Thread(() -> {
                for (int i = 0; i < CL.length; i++) {
                    boolean on = "Y".equals(Util.getT06IO(dIP, dPort, dAcc, dPwd, i + 1));
                    ToggleButton tb = findViewById(CL[i]);
                    runOnUiThread(() -> tb.setChecked(on));
                }
            }).start();
        }
    }

    @Override
    protected void onStop() {
        stopVideo(false);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent, so later getIntent calls, such as the "http_port" read in
        // playBackQuery, see this device.
        setIntent(intent);
        stopVideo(true);
        setDevice(intent);
        startVideo();
    }

    /** Streams the page's channels, one AV_CtrlList per tile. */
    void startVideo() {
        // Stops the previous stream first without clearing, so its last frames stay until new ones
        // arrive.
        stopVideo(false);
        int first = page * split;
        // One decoder per tile whose channel exists. With channels 6, split 4 and page 1, first is
        // 4 and min(4, 2) gives 2 decoders; the other two tiles stay blank. The 0 floor covers a
        // first past the last channel.
        avs = new AV_CtrlList[Math.max(0, Math.min(split, channels - first))];
        for (int i = 0; i < avs.length; i++) {
            avs[i] = new AV_CtrlList(this);
        }
        tvProcessStatus.setText("");
        // A type-11 device plays its recording through GetCMPlaybackThread. It uses the picked
        // record's index, or the page's first channel when no record was picked.
        if (pbTime != null && "11".equals(dType)) {
            // a WinNVR's recording, from its 3GTX stream
            cmPlayback = new GetCMPlaybackThread(this, dIP, number(dPort, 0), dAcc, dPwd, winNVRItem != null ? winNVRItem.rec_index : first,
                    handler, pbID, pbTime[0], pbTime[1], true, 1, false, 0);
            // avs now holds only the playback thread's decoder, so refreshImage accepts its frames
            // for tile 0.
            avs = new AV_CtrlList[] { cmPlayback.av_CtrlList };
            cmPlayback.start();
            return;
        }
        // The thread streams channels from first on into avs in order and reports to handler.
        gt = new GetVideoThread(this, dName, dIP, dPort, isP2P, isIPCam(), channels, first, avs, handler);
        if (pbTime != null) {
            // Switches the thread to the window's playback; the false separates this from
            // downloadWindow's call, which passes true.
            gt.playBack(pbTime, false);
        }
        gt.start();
    }

    /** Downloads the window played to an MP4 file (DownLoad_P2P, through fuho_p2p1). */
    void downloadWindow() {
        // Only a window being played can be downloaded, and only one download runs at a time.
        if (pbTime == null || download != null) {
            return;
        }
        // The download gets no decoders, so it paints no tile. It covers the chosen channel and
        // reports to downloadHandler.
        download = new GetVideoThread(this, dName, dIP, dPort, isP2P, isIPCam(), channels, channel(),
                new AV_CtrlList[0], downloadHandler).playBack(pbTime, true);
        download.start();
        Toast.makeText(this, R.string.Download03, Toast.LENGTH_SHORT).show();
    }

    /**
     * Talk and audio run over gt's connection, so they are ended first. clear blanks the tiles,
     * which is used when the device or split changes; false keeps the last frames.
     */
    public void stopVideo(boolean clear) {
        stopTalk();
        ((ToggleButton) findViewById(R.id.ibDAudio)).setChecked(false);
        if (gt != null) {
            gt.stopRun();
            gt = null;
        }
        if (cmPlayback != null) {
            cmPlayback.setRunning(false);
            cmPlayback = null;
        }
        for (int i = 0; clear && i < tiles.length; i++) {
            tiles[i].setImageDrawable(null);
        }
    }

    /** Called from a tile's decoder thread with its newest frame. */
    public void refreshImage(int idx, Bitmap bitmap) {
        // Captures the avs array current when the frame arrives. If startVideo replaces avs before
        // the posted runnable runs, the frame is dropped; idx is also checked against the current
        // tile count.
        final AV_CtrlList[] shown = avs;
        runOnUiThread(() -> {
            if (shown == avs && bitmap != null && idx < tiles.length) {
                tiles[idx].setImageBitmap(bitmap);
            }
        });
    }

    /** Saves the chosen tile's frame as a PNG under Util.SNAPSHOTS_PATH. */
    void snapshot() {
        boolean saved = false;
        // Only a tile showing a bitmap can be saved; anything else reports failure.
        if (tiles[selected].getDrawable() instanceof BitmapDrawable) {
            Uri uri = Util.getSaveURI(this, Util.SNAPSHOTS_PATH);
            // Any exception while opening or writing the file counts as a failure.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                saved = ((BitmapDrawable) tiles[selected].getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                saved = false;
            }
        }
        Toast.makeText(this, saved ? R.string.snapshot_saved_succeed : R.string.snapshot_saved_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * A button that acts while held: PTZ, a door (isDoor; a negative cmd is the DK command whose
     * T06 command differs) or a remote-control slot (cmd -100 - slot).
     */
    View.OnTouchListener hold(int cmd, boolean isDoor) {
        // Returns false, so the view's own touch handling still runs after this listener.
        return (v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int c = cmd;
                // -100 - c recovers the slot. The letter after the slot's colon goes to
                // Util.getRM_Action_POS, whose result indexes RM_COMMANDS.
                if (c <= -100) {
                    c = RM_COMMANDS[Util.getRM_Action_POS(remoteSlot(-100 - c).split(":")[1])];
                } else if (c < 0) {
                    // On a T06, the negated up command opens and any other negative command
                    // closes; on other devices the DK command is restored.
                    c = isT06 ? (c == -PTZControlThreadForDK.NVR_PTZCONTROL_UP ? PTZControlThreadForDK.T06_Door_CONTROL_OPEN
                            : PTZControlThreadForDK.T06_Door_CONTROL_CLOSE) : -c;
                }
                // Only the stop-door button sets the flag on press and clears it on release; for
                // the other buttons, |= false and &= true leave it unchanged.
                isStopDoorAction |= v.getId() == R.id.ibStopDoor;
                // The started thread is stored in the view's tag so that release stops the same
                // thread. A P2P door gets null from ptz, and stopPtz then does nothing.
                v.setTag(ptz(c, 0, isDoor, true));
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                isStopDoorAction &= v.getId() != R.id.ibStopDoor;
                stopPtz(v.getTag());
            }
            return false;
        };
    }

    /** Stops a PTZ or door thread that ptz started. */
    void stopPtz(Object t) {
        // Each thread kind is stopped its own way; null or an unknown object does nothing.
        if (t instanceof PTZControlThreadForDK) {
            ((PTZControlThreadForDK) t).stopThread();
        } else if (t instanceof PTZControlThreadForDKP2P) {
            try {
                ((PTZControlThreadForDKP2P) t).stopPtz();
            } catch (Exception ex) {
                // its server connection was not made yet
            }
        } else if (t instanceof PTZControlThreadForIPCAM) {
            // An IP camera's move is ended by sending a held STOP command as a new thread.
            ptz(PTZControlThreadForDK.NVR_PTZCONTROL_STOP, 0, false, true);
        }
    }

    /** The remote-control commands S, F, U, N, L, R, B (by Util.getRM_Action_POS) as DK PTZ commands. */
    static final int[] RM_COMMANDS = { PTZControlThreadForDK.NVR_PTZCONTROL_STOP, PTZControlThreadForDK.NVR_PTZCONTROL_FOCUS_FAR,
            PTZControlThreadForDK.NVR_PTZCONTROL_UP, PTZControlThreadForDK.NVR_PTZCONTROL_FOCUS_NEAR, PTZControlThreadForDK.NVR_PTZCONTROL_LEFT,
            PTZControlThreadForDK.NVR_PTZCONTROL_RIGHT, PTZControlThreadForDK.NVR_PTZCONTROL_DOWN };
    /**
     * Eight remote-control slot buttons, and four relay toggles whose index + 1 is the relay
     * number.
     */
    static final int[] RM = { R.id.ibRM01, R.id.ibRM02, R.id.ibRM03, R.id.ibRM04, R.id.ibRM05, R.id.ibRM06, R.id.ibRM07, R.id.ibRM08 };
    static final int[] CL = { R.id.tbtnCL1, R.id.tbtnCL2, R.id.tbtnCL3, R.id.tbtnCL4 };

    /** The remote-control slot's "name:command" (RMDefine.dat, or RemoteControlSettingActivity's defaults). */
    String remoteSlot(int slot) {
        // The setting is read on each call: semicolon-separated "name:letter" slots, or the eight
        // defaults when it is empty. A missing slot, or one without a colon, gives ":S": an empty
        // label and the S command.
        String saved = new SettingsInfo("").getRM_Define();
        String[] slots = saved == null || saved.equals("") ? new String[] { getString(R.string.RM_stop) + ":S",
                getString(R.string.RM_far) + ":F", getString(R.string.RM_up) + ":U", getString(R.string.RM_near) + ":N",
                getString(R.string.RM_left) + ":L", getString(R.string.RM_right) + ":R", getString(R.string.RM_bottom) + ":B",
                getString(R.string.RM_stop) + ":S" } : saved.split(";");
        return slot < slots.length && slots[slot].contains(":") ? slots[slot] : ":S";
    }

    /** Starts the PTZ or door thread of the device's kind on the chosen channel. */
    Thread ptz(int cmd, int preset, boolean isDoor, boolean held) {
        // Every branch starts the thread before returning it, except a P2P door command, which is
        // not sent and returns null.
        Thread t;
        if (isP2P) {
            if (isDoor) {
                return null;
            }
            PTZControlThreadForDKP2P p2p = new PTZControlThreadForDKP2P();
            // The P2P thread takes the command as a string.
            p2p.PTZControlThreadForDKP2P("", channel(), String.valueOf(cmd), dAcc, dPwd, dIP);
            if (!held) {
                // one step, stopped 0.4 s on as the other devices' threads stop it
                handler.postDelayed(() -> stopPtz(p2p), 400);
            }
            t = p2p;
        } else if (isIPCam()) {
            // Mode 2 keeps the move going while held; mode 1 is a single step.
            t = new PTZControlThreadForIPCAM(this, cmd, dIP, dPort, preset, dAcc, dPwd,
                    held ? PTZControlThreadForIPCAM.CONTROL_MODE_2 : PTZControlThreadForIPCAM.CONTROL_MODE_1);
        } else {
            PTZControlThreadForDK dk = new PTZControlThreadForDK(this, channel(), cmd, dIP, dPort, preset, dAcc, dPwd);
            if (isDoor) {
                // Door commands put the DK thread in door mode with the device's T06, IO and
                // door-security settings.
                dk.setDoorMode(isT06, isT06B, isSecurity);
            }
            t = dk;
        }
        t.start();
        return t;
    }

    /** Sets IO relay n of a T06 to the button's state; a refusal turns the button back. */
    void setIO(ToggleButton tb, int relay) {
        // The toggle has already flipped, so on is the state requested. The network call runs off
        // the UI thread, and any reply other than "Y" flips the toggle back and shows an error.
        boolean on = tb.isChecked();
        new Thread(() -> {
            if (!"Y".equals(Util.setT06IO(dIP, dPort, dAcc, dPwd, relay, on))) {
                runOnUiThread(() -> {
                    tb.setChecked(!on);
                    Toast.makeText(this, R.string.set_io_msg_err, Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Talks to the chosen channel: the microphone's 8 kHz PCM as G.711 u-law through the stream's
     * fuho_p2p1, with the camera's H.265 video too for two-way video; a device by ID with no P2P
     * stream gets them through the relay server (GetMicAutio_Relay, talkGK).
     */
    void talk(boolean twoWay) {
        // A P2P device with no stream connection talks through the relay. A device that is neither
        // P2P nor streaming cannot talk, and its toggle is turned off.
        fuho_p2p1 p2p1 = gt == null ? null : gt.p2p1;
        if (p2p1 == null && isP2P) {
            relay = new GetMicAutio_Relay(dIP, dAcc, dPwd, channel(), twoWay);
            relay.start();
            if (twoWay) {
                startCamera();
            }
            return;
        }
        if (p2p1 == null) {
            ((ToggleButton) findViewById(R.id.ibDTwo_way)).setChecked(false);
            return;
        }
        // talking is set before the microphone thread starts, so that its loop runs; the call is
        // opened on the chosen channel.
        talking = true;
        gt.setCall(true, channel());
        p2p1.reSetCall(channel());
        if (twoWay) {
            startCamera();
        }
        new Thread(() -> {
            // 8 kHz mono 16-bit input, with a buffer of at least 640 bytes (320 samples, 40 ms).
            int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 640));
            mic.startRecording();
            G711UCodec codec = new G711UCodec();
            // 160 samples are 20 ms at 8 kHz. Each sample encodes to one u-law byte, so a read of
            // n samples sends n bytes.
            short[] pcm = new short[160];
            // When stopTalk clears talking, the loop ends and this thread stops and releases the
            // microphone.
            while (talking) {
                int n = mic.read(pcm, 0, pcm.length);
                if (n > 0) {
                    byte[] g711u = new byte[n];
                    codec.encode(pcm, n, g711u, 0);
                    p2p1.sendCallData(g711u, twoWay);
                }
            }
            mic.stop();
            mic.release();
        }).start();
    }

    /**
     * Can be called whether or not a talk is running; each part is checked before it is ended.
     */
    void stopTalk() {
        talking = false;
        if (relay != null) {
            relay.setIsRecording(false);
            relay = null;
        }
        if (gt != null) {
            gt.setCall(false, channel());
        }
        ((ToggleButton) findViewById(R.id.ibDTwo_way)).setChecked(false);
        if (camera != null) {
            // The preview callback is removed before release, so that no further frames reach
            // encode.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /** The camera's 720x480 preview, encoded to H.265 by MediaCodec, fills Util.Camera_Encode_Queue. */
    void startCamera() {
        try {
            // The encoder is started before the camera, so the first preview frame already has an
            // encoder. Any failure is logged and only the video part is skipped; talk audio
            // continues.
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 720, 480);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Util.P2P_VIDEO_BITRATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Util.P2P_STREAM_FPS);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // Frames left from an earlier talk are cleared before new ones are queued.
            Util.Camera_Encode_Queue.clear();
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(720, 480);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // An unattached SurfaceTexture gives the preview a target without showing it on
            // screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback((nv21, c) -> encode(nv21));
            camera.startPreview();
        } catch (Exception e) {
            Log.d("TAG", "two-way video " + e);
        }
    }

    /** One preview frame (NV21) into the encoder; its output, parameter sets before each key frame, into the queue. */
    void encode(byte[] nv21) {
        if (encoder == null) {
            return;
        }
        // With a timeout of 0, a frame that finds no free input buffer is dropped rather than
        // waited for.
        int in = encoder.dequeueInputBuffer(0);
        if (in >= 0) {
            // NV21 stores V before U after the Y plane, and the semi-planar format given to the
            // encoder stores U first. The loop swaps each pair after the 720 * 480 Y bytes, so the
            // bytes at 345600 and 345601 become U0 and V0.
            byte[] nv12 = nv21.clone();
            for (int i = 720 * 480; i + 1 < nv12.length; i += 2) {
                nv12[i] = nv21[i + 1];
                nv12[i + 1] = nv21[i];
            }
            encoder.getInputBuffer(in).put(nv12);
            // The presentation time is given in microseconds.
            encoder.queueInputBuffer(in, 0, nv12.length, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Drains every output buffer already ready, without waiting.
        for (int out = encoder.dequeueOutputBuffer(info, 0); out >= 0; out = encoder.dequeueOutputBuffer(info, 0)) {
            byte[] frame = new byte[info.size];
            encoder.getOutputBuffer(out).get(frame);
            encoder.releaseOutputBuffer(out, false);
            // The parameter sets are kept rather than queued. Each key frame then carries them in
            // front, for example 60 bytes of config plus a 9000-byte frame give 9060 bytes.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = frame;
            } else {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    byte[] key = Arrays.copyOf(codecConfig, codecConfig.length + frame.length);
                    System.arraycopy(frame, 0, key, codecConfig.length, frame.length);
                    frame = key;
                }
                Util.Camera_Encode_Queue.offer(frame);
            }
        }
    }

    /** The device extras the settings screens read (ISP2P a boolean there). */
    Intent device(Intent it) {
        // The device extras for the settings screens.
        return it.putExtra("NAME", dName).putExtra("TYPE", dType).putExtra("IP", dIP).putExtra("PORT", dPort)
                .putExtra("ACC", dAcc).putExtra("PWD", dPwd).putExtra("ISP2P", isP2P);
    }

    /** The recorder's playback search, or the cloud's for a cloud-recording device. */
    void playBackQuery() {
        // Cloud-recording devices open the cloud screen. A type-11 device's list arrives later as
        // a handler message; all other devices open the search for the chosen channel.
        if ("Y".equals(new SettingsInfo(dName).getIsCloudRecode())) {
            startActivity(new Intent(this, PlayBackCloudActivity.class).putExtra("ACC", dAcc).putExtra("PWD", dPwd)
                    .putExtra("IP", dIP).putExtra("Name", dName).putExtra("allCH", String.valueOf(channels)));
            return;
        }
        if ("11".equals(dType)) {
            // a WinNVR: its device and channel are picked from its device list first
            new GetWinNVRUtilThread(this, dIP, dPort, getIntent().getStringExtra("http_port"), dAcc, dPwd, handler,
                    GetWinNVRUtilThread.HANDLER_TYPE_GET_DEVICE_LIST).start();
            return;
        }
        startActivityForResult(search().putExtra("SearchCH", String.valueOf(channel())).putExtra("allCH", String.valueOf(channels)),
                REQUEST_PLAYBACK);
    }

    /** PlayBackQueryActivity's device extras; from a playback, it opens on the window's date. */
    Intent search() {
        Intent it = new Intent(this, PlayBackQueryActivity.class).putExtra("Name", dName).putExtra("Type", dType)
                .putExtra("IP", dIP).putExtra("Port", dPort).putExtra("ACC", dAcc).putExtra("PWD", dPwd)
                .putExtra("ISP2P", isP2P ? "Y" : "N");
        // From a playback, the search is marked ISPB and opens on the date the window starts.
        return pbTime == null ? it : it.putExtra("ISPB", true).putExtra("SearchDate", pbTime[0]);
    }

    /** The WinNVR's devices and the chosen device's channels (select_device_ch); a channel opens the search. */
    void selectWinNVRChannel(Map<String, List<CM_RecInfoItemEx>> list) {
        // An empty list means no device answered, so the timeout text is shown.
        if (list.isEmpty()) {
            tvProcessStatus.setText(R.string.outTime);
            return;
        }
        List<String> devices = new ArrayList<>(list.keySet());
        View v = getLayoutInflater().inflate(R.layout.select_device_ch, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.setting_select_device).setView(v).create();
        // One-element holder that both lambdas can change, starting with the first device.
        String[] device = { devices.get(0) };
        // Picking a channel closes the dialog, stores its record, saves the whole list to a file
        // through saveDataPath and opens the search with the record's login and details.
        ChannelAdapter channelAdapter = new ChannelAdapter(-1, channelNames(list.get(device[0])), (position, channel) -> {
            dialog.dismiss();
            winNVRItem = list.get(device[0]).get(position);
            String path = GetWinNVRUtilThread.saveDataPath(this, new WinNVR_RecInfoWrapper(list, new ArrayList<>(list.get(device[0])),
                    devices, device[0]));
            // chn_number counts from 1 while SearchCH counts from 0; an unparsable number gives 1,
            // so SearchCH 0.
            startActivityForResult(search().putExtra("SearchCH", String.valueOf(number(winNVRItem.chn_number, 1) - 1))
                    .putExtra("allCH", winNVRItem.chn_count).putExtra("SearchIndex", String.valueOf(winNVRItem.rec_index))
                    .putExtra("SearchDriverName", winNVRItem.drivername).putExtra("SearchDevType", winNVRItem.dev_type)
                    .putExtra("SearchNetUserid", winNVRItem.net_userid).putExtra("SearchNetPasswd", winNVRItem.net_passwd)
                    .putExtra("IS_CM128", String.valueOf(GetWinNVRUtilThread.DEVICE_TYPE_CM128).equals(new SettingsInfo(dName).getWinNVRType()))
                    .putExtra(GetWinNVRUtilThread.WINNVR_DATA_PATH, path), REQUEST_PLAYBACK);
        });
        RecyclerView rvDevice = v.findViewById(R.id.recyclerViewDevice), rvCH = v.findViewById(R.id.recyclerViewCH);
        rvDevice.setLayoutManager(new LinearLayoutManager(this));
        rvCH.setLayoutManager(new LinearLayoutManager(this));
        // Picking a device shows its channels in the same channel list.
        rvDevice.setAdapter(new DeviceAdapter(0, devices, (position, name) -> {
            device[0] = name;
            channelAdapter.updateChannels(channelNames(list.get(name)));
        }));
        rvCH.setAdapter(channelAdapter);
        dialog.show();
    }

    /**
     * One label per record, the channel text followed by its chn_number.
     */
    List<String> channelNames(List<CM_RecInfoItemEx> items) {
        List<String> names = new ArrayList<>();
        for (CM_RecInfoItemEx item : items) {
            names.add(getString(R.string.channel) + " " + item.chn_number);
        }
        return names;
    }

    /**
     * Plays a playback window: a push's, a notification's or an event's StartDatTime/EndDatTime (its channel already
     * shown, played from onStart), or the recordings PlayBackQueryActivity returned (StartTime,
     * EndTime, searchPBChannel, DateList), played at once on a single tile.
     */
    void playBackWindow(Intent data) {
        // "StartTime" marks a search result; otherwise the push or event key names are read.
        boolean found = data.hasExtra("StartTime");
        String start = data.getStringExtra(found ? "StartTime" : "StartDatTime");
        String end = data.getStringExtra(found ? "EndTime" : "EndDatTime");
        // A missing start or end changes nothing, and pbTime stays as the caller left it.
        if (start == null || end == null) {
            return;
        }
        // a notification's window is written "yyyy-MM-dd HH:mm:ss"; the device takes the "+" form
        pbTime = new String[] { start.replace(' ', '+'), end.replace(' ', '+') };
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.getSerializableExtra("DateList");
        // The first record's ID, or "" when there is none.
        pbID = list != null && !list.isEmpty() ? String.valueOf(list.get(0).get("ID")) : "";
        if (found) {
            stopVideo(true);
            // the single split (its listener shows it from the first page)
            ((RadioGroup) findViewById(R.id.rgSplitOptions)).check(R.id.rbSplit1);
            split = 1;
            // One tile per page, so page searchPBChannel - 1 shows that channel; a missing value
            // gives page 0, and showSplit resets a page past the channels to 0.
            page = number(data.getStringExtra("searchPBChannel"), 1) - 1;
            showSplit();
            startVideo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returns no data, leaves everything as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A new device from the list restarts the video and re-reads its relays.
        if (requestCode == REQUEST_LIST) {
            stopVideo(true);
            setDevice(data);
            startVideo();
            readIO();
        } else if (requestCode == REQUEST_PLAYBACK && "N".equals(data.getStringExtra("IsBackLive"))) {
            playBackWindow(data);
        } else if (requestCode == REQUEST_PLAYBACK && "Y".equals(data.getStringExtra("IsBackLive"))) {
            // Back to live: clearing pbTime makes startVideo stream live again.
            pbTime = null;
            startVideo();
        }
    }

    /** From the device list opened in push mode: shows that device. */
    public void setDeviceData(String name, String type, String ip, String port, String acc, String pwd) {
        // Builds a live-style intent, so setDevice takes the non-push branch; the channel count
        // comes from the device's saved selected channel.
        stopVideo(true);
        setDevice(new Intent().putExtra("Name", name).putExtra("Type", type).putExtra("IP", ip).putExtra("Port", port)
                .putExtra("ACC", acc).putExtra("PWD", pwd).putExtra("allCH", new SettingsInfo(name).getSelectChannel()));
        startVideo();
    }

    public int getViewLayoutHeight() {
        // A 4:3 tile: a 1080-pixel-wide screen with split 4 gives 540 by 405.
        return getViewLayoutWidth() * 3 / 4;
    }

    public int getViewLayoutWidth() {
        // The screen width split evenly across one row of tiles.
        return getScreenWidth() / (int) Math.sqrt(split);
    }

    public int getiChannelType() {
        return split;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** Swiping changes the page while there is more than one. */
    public boolean isChangeWindow() {
        // More channels than tiles means there is more than one page.
        return channels > split;
    }

    public void setlideToLR(boolean b) {
        lideToLR = b;
    }

    public void slideToRight() {
        // A right swipe goes to the previous page, wrapping at the ends.
        setPage(page - 1);
    }

    public void slideToLeft() {
        setPage(page + 1);
    }

    void setPage(int p) {
        // pages rounds up. With channels 10 and split 4 there are 3 pages, so page 0 minus 1 wraps
        // to 2 and page 2 plus 1 wraps to 0. Adding pages covers the -1 from the first page.
        int pages = (channels + split - 1) / split;
        page = (p + pages) % pages;
        // The new page is saved, then laid out and its video restarted.
        InfoUtil.setLIVE_SPLIT_PAGE(this, String.valueOf(page));
        showSplit();
        startVideo();
    }

    /**
     * Both playback queries always return false here.
     */
    public boolean isRunP2PRelayPB() {
        return false;
    }

    public int audioCH() {
        return channel();
    }

    public boolean isRunP2P_PB() {
        return false;
    }

    public int getCurrWindowType() {
        // binarySearch needs SPLITS in ascending order, which it is. split only ever takes values
        // from SPLITS, so the index is found.
        return Integer.parseInt(SPLIT_CODES[Arrays.binarySearch(SPLITS, split)]);
    }

    /**
     * Live means no playback window is set.
     */
    public boolean isLiveVideo() {
        return pbTime == null;
    }

    /**
     * This class offers no single hardware decoder: the check returns false and the decoder is
     * null.
     */
    public boolean checkSingleVideoAndAndroid41() { return false; }
    public SurfaceView initSingleHWMediaDecoder(int idx) { return null; }
    /**
     * Accessors for the door interlock. The fields are volatile, so a write from one thread is
     * seen by the others.
     */
    public void setIsStopDoor_DN(boolean b) {
        isStopDoor_DN = b;
    }

    public void setIsStopDoor_UP(boolean b) {
        isStopDoor_UP = b;
    }

    public boolean getIsStopDoor_DN() {
        return isStopDoor_DN;
    }

    public boolean getIsStopDoor_UP() {
        return isStopDoor_UP;
    }

    public boolean getIsStopDoorAction() {
        return isStopDoorAction;
    }
}
