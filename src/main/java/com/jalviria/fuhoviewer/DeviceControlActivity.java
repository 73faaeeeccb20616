package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviria.fuhoviewer.flutter.FlutterContainerActivity;
import com.jalviria.fuhoviewer.util.AV_CtrlList;
import com.jalviria.fuhoviewer.util.GetVideoThread;
import com.jalviria.fuhoviewer.util.InfoUtil;
import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.Util;
import com.jalviria.fuhoviewer.util.ViewZoom;
import com.jalviria.fuhoviewer.util.WindowPage;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Live view: the device's channels a page at a time in 1, 4, 9 or 16 tiles, each decoded by its own
 * AV_CtrlList from GetVideoThread's stream; and the hub that opens the device's other screens.
 */
public class DeviceControlActivity extends Activity {
    public static Activity controlActivity;
    static final int REQUEST_LIST = 1, REQUEST_PLAYBACK = 2;
    /** The splits and the WindowPage codes they are saved under. */
    static final int[] SPLITS = { 1, 4, 9, 16 };
    static final String[] SPLIT_CODES = { WindowPage.SIMAGE402, WindowPage.SIMAGE401, WindowPage.SIMAGE91, WindowPage.SIMAGE16 };
    static final int[] RB_SPLITS = { R.id.rbSplit1, R.id.rbSplit4, R.id.rbSplit9, R.id.rbSplit16 };
    /** The 16 tiles of the layout, four rows of four. */
    static final int[] IV = { R.id.ivWindow1, R.id.ivWindow2, R.id.ivWindow3, R.id.ivWindow4, R.id.ivWindow5, R.id.ivWindow6,
            R.id.ivWindow7, R.id.ivWindow8, R.id.ivWindow9, R.id.ivWindow10, R.id.ivWindow11, R.id.ivWindow12, R.id.ivWindow13,
            R.id.ivWindow14, R.id.ivWindow15, R.id.ivWindow16 };
    static final int[] SV = { R.id.scrollView1, R.id.scrollView2, R.id.scrollView3, R.id.scrollView4, R.id.scrollView5,
            R.id.scrollView6, R.id.scrollView7, R.id.scrollView8, R.id.scrollView9, R.id.scrollView10, R.id.scrollView11,
            R.id.scrollView12, R.id.scrollView13, R.id.scrollView14, R.id.scrollView15, R.id.scrollView16 };
    static final int[] HSV = { R.id.horizontalScrollView1, R.id.horizontalScrollView2, R.id.horizontalScrollView3,
            R.id.horizontalScrollView4, R.id.horizontalScrollView5, R.id.horizontalScrollView6, R.id.horizontalScrollView7,
            R.id.horizontalScrollView8, R.id.horizontalScrollView9, R.id.horizontalScrollView10, R.id.horizontalScrollView11,
            R.id.horizontalScrollView12, R.id.horizontalScrollView13, R.id.horizontalScrollView14, R.id.horizontalScrollView15,
            R.id.horizontalScrollView16 };

    String dName = "", dType = "", dIP = "", dPort = "", dAcc = "", dPwd = "";
    boolean isP2P = false, isPush = false;
    int channels = 1, split = 4, page = 0, selected = 0;
    boolean lideToLR = false;
    final ImageView[] ivs = new ImageView[16];
    /** The shown tiles, in the order of the channels they show. */
    ImageView[] tiles = new ImageView[0];
    AV_CtrlList[] avs = new AV_CtrlList[0];
    GetVideoThread gt;
    TextView tvDeviceName, tvProcessStatus;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GetVideoThread.TIME_OUT) {
                tvProcessStatus.setText(R.string.outTime);
            } else if (msg.what == 201) {
                // the first frame came
                tvProcessStatus.setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_control);
        controlActivity = this;
        tvDeviceName = findViewById(R.id.tvDeviceName);
        tvProcessStatus = findViewById(R.id.tvProcessStatus);
        for (int i = 0; i < 16; i++) {
            ivs[i] = findViewById(IV[i]);
            ivs[i].setOnTouchListener(new ViewZoom(this, ivs[i], (ScrollView) findViewById(SV[i]), (HorizontalScrollView) findViewById(HSV[i])));
            ivs[i].setOnClickListener(this::selectTile);
        }
        setDevice(getIntent());
        ((RadioGroup) findViewById(R.id.rgSplitOptions)).setOnCheckedChangeListener((group, id) -> {
            for (int i = 0; i < SPLITS.length; i++) {
                if (RB_SPLITS[i] == id && SPLITS[i] != split) {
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
        findViewById(R.id.ibDList).setOnClickListener(v -> startActivityForResult(
                new Intent(this, DeviceListActivity.class).putExtra("BACK", "Y").putExtra("ISPUSH", isPush ? "Y" : "N"), REQUEST_LIST));
        findViewById(R.id.ibDPB).setOnClickListener(v -> playBackQuery());
        findViewById(R.id.btnDeviceSetting).setOnClickListener(v -> startActivity(device(new Intent(this, DeviceSettingActivity.class))));
        findViewById(R.id.btnDeviceSetting2).setOnClickListener(v -> startActivity(device(new Intent(this, DeviceSettingActivity2.class))
                .putExtra("CHANNEL", String.valueOf(channels)).putExtra("SELECT_CHANNEL", String.valueOf(channel() + 1))));
        findViewById(R.id.ibSetting).setOnClickListener(v -> startActivity(device(FlutterContainerActivity.withNewEngine()
                .initialRoute(isP2P ? FlutterContainerActivity.PAGE_P2P : FlutterContainerActivity.PAGE_IP).build(this))
                .putExtra("CHANNEL", String.valueOf(channels)).putExtra("HOST", Util.host("p2p.server.example"))));
        findViewById(R.id.ibtn_event).setOnClickListener(v -> startActivity(device(new Intent(this, DeviceEventListActivity.class))
                .putExtra("ISP2P", isP2P ? "Y" : "N")));
        findViewById(R.id.ibDsave).setOnClickListener(v -> startActivity(new Intent(this, DeviceSaveActivity.class)));
        findViewById(R.id.ibRMDefine).setOnClickListener(v -> startActivity(new Intent(this, RemoteControlSettingActivity.class)));
    }

    /** Takes the device from the live extras, or from a push's or an event's. */
    void setDevice(Intent it) {
        isPush = "Y".equals(it.getStringExtra("ISPUSH"));
        if (isPush) {
            dName = it.getStringExtra("deviceName");
            dType = it.getStringExtra("deviceType");
            dIP = it.getStringExtra("IPAddress");
            dAcc = it.getStringExtra("Account");
            dPwd = it.getStringExtra("Password");
            isP2P = "Y".equals(it.getStringExtra("ISP2P"));
            dPort = isP2P ? Util.fuho_P2P_Port_DK : it.getStringExtra("Stream_Port");
            channels = Math.max(1, number(it.getStringExtra("Channel"), 1));
            split = 1;
            page = channels - 1;
            playBackWindow(it);
        } else {
            dName = it.getStringExtra("Name");
            dType = it.getStringExtra("Type");
            dIP = it.getStringExtra("IP");
            dPort = it.getStringExtra("Port");
            dAcc = it.getStringExtra("ACC");
            dPwd = it.getStringExtra("PWD");
            isP2P = "0".equals(new SettingsInfo(dName).getNVRUIDSelect());
            channels = number(it.getStringExtra("allCH"), 1);
            split = 4;
            for (int i = 0; i < SPLITS.length; i++) {
                if (SPLIT_CODES[i].equals(it.getStringExtra("splitScreen"))) {
                    split = SPLITS[i];
                }
            }
            page = number(it.getStringExtra("splitPage"), 0);
            InfoUtil.setLIVE_CMS_DEVICE_NAME(this, it.getStringExtra("cms_name"));
            InfoUtil.setLIVE_CMS_DEVICE_INDEX(this, String.valueOf(it.getIntExtra("cms_index", -1)));
        }
        tvDeviceName.setText(dName);
        for (int i = 0; i < SPLITS.length; i++) {
            if (SPLITS[i] == split) {
                ((RadioGroup) findViewById(R.id.rgSplitOptions)).check(RB_SPLITS[i]);
            }
        }
        showSplit();
    }

    static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** Shows the split's tiles, each at the tile size (ViewZoom zooms from it). */
    void showSplit() {
        int n = (int) Math.sqrt(split);
        tiles = new ImageView[split];
        for (int i = 0; i < 16; i++) {
            boolean shown = i / 4 < n && i % 4 < n;
            findViewById(SV[i]).setVisibility(shown ? View.VISIBLE : View.GONE);
            ivs[i].setLayoutParams(new RelativeLayout.LayoutParams(getViewLayoutWidth(), getViewLayoutHeight()));
            ivs[i].setImageDrawable(null);
            if (shown) {
                tiles[i / 4 * n + i % 4] = ivs[i];
            }
        }
        if (page * split >= channels) {
            page = 0;
        }
        select(0);
    }

    void selectTile(View v) {
        if (lideToLR) {
            // the touch ended a page swipe
            lideToLR = false;
            return;
        }
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == v) {
                select(i);
            }
        }
    }

    void select(int idx) {
        selected = idx;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].setBackgroundResource(i == idx ? R.color.btn_select_bg : 0);
        }
    }

    /** The chosen channel, 0-based. */
    int channel() {
        return page * split + selected;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startVideo();
    }

    @Override
    protected void onStop() {
        stopVideo(false);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        stopVideo(true);
        setDevice(intent);
        startVideo();
    }

    /** Streams the page's channels, one AV_CtrlList per tile. */
    void startVideo() {
        stopVideo(false);
        int first = page * split;
        avs = new AV_CtrlList[Math.max(0, Math.min(split, channels - first))];
        for (int i = 0; i < avs.length; i++) {
            avs[i] = new AV_CtrlList(this);
        }
        tvProcessStatus.setText("");
        gt = new GetVideoThread(this, dName, dIP, dPort, isP2P, "3".equals(dType) || "9".equals(dType), channels, first, avs, handler);
        gt.start();
    }

    public void stopVideo(boolean clear) {
        if (gt != null) {
            gt.stopRun();
            gt = null;
        }
        for (int i = 0; clear && i < tiles.length; i++) {
            tiles[i].setImageDrawable(null);
        }
    }

    /** Called from a tile's decoder thread with its newest frame. */
    public void refreshImage(int idx, Bitmap bitmap) {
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
        if (tiles[selected].getDrawable() instanceof BitmapDrawable) {
            Uri uri = Util.getSaveURI(this, Util.SNAPSHOTS_PATH);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                saved = ((BitmapDrawable) tiles[selected].getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                saved = false;
            }
        }
        Toast.makeText(this, saved ? R.string.snapshot_saved_succeed : R.string.snapshot_saved_failed, Toast.LENGTH_SHORT).show();
    }

    /** The device extras the settings screens read (ISP2P a boolean there). */
    Intent device(Intent it) {
        return it.putExtra("NAME", dName).putExtra("TYPE", dType).putExtra("IP", dIP).putExtra("PORT", dPort)
                .putExtra("ACC", dAcc).putExtra("PWD", dPwd).putExtra("ISP2P", isP2P);
    }

    /** The recorder's playback search, or the cloud's for a cloud-recording device. */
    void playBackQuery() {
        if ("Y".equals(new SettingsInfo(dName).getIsCloudRecode())) {
            startActivity(new Intent(this, PlayBackCloudActivity.class).putExtra("ACC", dAcc).putExtra("PWD", dPwd)
                    .putExtra("IP", dIP).putExtra("Name", dName).putExtra("allCH", String.valueOf(channels)));
            return;
        }
        startActivityForResult(new Intent(this, PlayBackQueryActivity.class).putExtra("Name", dName).putExtra("Type", dType)
                .putExtra("IP", dIP).putExtra("Port", dPort).putExtra("ACC", dAcc).putExtra("PWD", dPwd)
                .putExtra("SearchCH", String.valueOf(channel())).putExtra("allCH", String.valueOf(channels))
                .putExtra("ISP2P", isP2P ? "Y" : "N"), REQUEST_PLAYBACK);
    }

    /**
     * Plays a playback window: a push's or an event's StartDatTime/EndDatTime, or the recordings
     * PlayBackQueryActivity returned. Playback is not part of the live view; until it is, the live
     * view stays.
     */
    void playBackWindow(Intent data) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_LIST) {
            stopVideo(true);
            setDevice(data);
            startVideo();
        } else if (requestCode == REQUEST_PLAYBACK && "N".equals(data.getStringExtra("IsBackLive"))) {
            playBackWindow(data);
        }
    }

    /** From the device list opened in push mode: shows that device. */
    public void setDeviceData(String name, String type, String ip, String port, String acc, String pwd) {
        stopVideo(true);
        setDevice(new Intent().putExtra("Name", name).putExtra("Type", type).putExtra("IP", ip).putExtra("Port", port)
                .putExtra("ACC", acc).putExtra("PWD", pwd).putExtra("allCH", new SettingsInfo(name).getSelectChannel()));
        startVideo();
    }

    public int getViewLayoutHeight() {
        return getViewLayoutWidth() * 3 / 4;
    }

    public int getViewLayoutWidth() {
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
        return channels > split;
    }

    public void setlideToLR(boolean b) {
        lideToLR = b;
    }

    public void slideToRight() {
        setPage(page - 1);
    }

    public void slideToLeft() {
        setPage(page + 1);
    }

    void setPage(int p) {
        int pages = (channels + split - 1) / split;
        page = (p + pages) % pages;
        InfoUtil.setLIVE_SPLIT_PAGE(this, String.valueOf(page));
        showSplit();
        startVideo();
    }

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
        return Integer.parseInt(SPLIT_CODES[Arrays.binarySearch(SPLITS, split)]);
    }

    public boolean isLiveVideo() {
        return true;
    }

    public boolean checkSingleVideoAndAndroid41() { return false; }
    public SurfaceView initSingleHWMediaDecoder(int idx) { return null; }
    public void setIsStopDoor_DN(boolean b) { }
    public void setIsStopDoor_UP(boolean b) { }
    public boolean getIsStopDoor_DN() { return false; }
    public boolean getIsStopDoor_UP() { return false; }
    public boolean getIsStopDoorAction() { return false; }
}
