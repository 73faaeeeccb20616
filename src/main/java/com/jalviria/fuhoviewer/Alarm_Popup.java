/*
 * A full-screen alarm popup: it wakes the device, sets the shared keyguard lock aside, and loads
 * pending alarm records from Util into a paged ScrollView with one TextView per record. The
 * alarmDatas list, the wake lock, mhandler01 and isPopupResumed are shared by the lifecycle
 * callbacks, the broadcast receiver and the WakeLockCheck runnable. onCreate registers the
 * receiver. onResume and each accepted broadcast call refreshDatas, which acquires the wake lock,
 * and post WakeLockCheck to release it 30 s later. onPause releases the lock and re-enables the
 * keyguard. onDestroy unregisters the receiver and passes the loaded records to
 * Util.updateIsDisplayFieldAll.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviria.fuhoviewer.util.ScrollView;
import com.jalviria.fuhoviewer.util.SettingUtil;
import com.jalviria.fuhoviewer.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Alarm_Popup
        extends Activity {
    /**
     * Used only in onCreate, to create the static Util.keyguardLock when no popup instance has
     * created it yet.
     */
    KeyguardManager keyguardManager;
    alarmMsgBroadcaseReceive alarmReceive;
    ProgressDialog progdialog = null;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    ScrollView mLotDetaiListScrollView;
    LinearLayout llAlarm_popup;
    Button btnClose;
    Button btnDisplay;

    WindowManager.LayoutParams params;
    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;
    /**
     * The display button clears this, so onPause leaves the keyguard disabled while the launched
     * activity comes up.
     */
    boolean isReEnableKeyguard = true;
    /**
     * True only between onResume and onPause; the receiver uses it to drop broadcasts while the
     * popup is not in front.
     */
    boolean isPopupResumed = false;
    /**
     * Position i matches child view i of the scroll view, so the current page number indexes
     * straight into this list. refreshDatas replaces the list object rather than filling it.
     */
    ArrayList<HashMap<String, String>> alarmDatas = new ArrayList<HashMap<String, String>>();
    /**
     * Non-null means a WakeLockCheck is pending. onPause, onDestroy and WakeLockCheck itself null
     * it so that the next resume or broadcast posts a fresh one.
     */
    Handler mhandler01 = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is static and shared across popup instances, so it is created once and reused
        // by disableKeyguard and reenableKeyguard.
        if (Util.keyguardLock == null)
            Util.keyguardLock = keyguardManager.newKeyguardLock("SCREENLOCK");
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired in refreshDatas, and
        // ON_AFTER_RELEASE keeps it lit briefly after WakeLockCheck or onPause releases it.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE;
        mWakeLock = mPowerManager.newWakeLock(flags, "MyWakeLock");

        // A window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_popup);
        mLotDetaiListScrollView = (ScrollView) findViewById(R.id.svOrderList);
        tvTitle = (TextView) findViewById(R.id.tvPopupTitle);
        ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        llAlarm_popup = (LinearLayout) findViewById(R.id.llAlarm_Popup);
        btnClose = (Button) findViewById(R.id.btnPopupClose);
        btnDisplay = (Button) findViewById(R.id.btnPopupDisplay);
        // Both helpers use the views found just above, so they must run after the findViewById
        // calls.
        LayoutSetting();
        componentSetting();
        // The receiver reacts to this single action only; onReceive does not inspect the intent.
        IntentFilter mintentFilter = new IntentFilter("com.jalviria.fuhoviewer.Alarm_Popup");
        alarmReceive = new alarmMsgBroadcaseReceive();
        // On API 34+ an app targeting 34+ must pass an exported or not-exported flag when
        // registering for non-system broadcasts, or registration throws; RECEIVER_NOT_EXPORTED
        // accepts this action only from this app.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            if (getApplicationInfo().targetSdkVersion >= 34) {
                this.registerReceiver(alarmReceive, mintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(alarmReceive, mintentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
        } else {
            // Before API 34 the two-argument form is used, and the export flag does not apply.
            this.registerReceiver(alarmReceive, mintentFilter);
        }
    }

    /**
     * Lets the window show over the lock screen and turn the screen on.
     */
    private void setUnlocked() {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        window.setAttributes(winParams);
    }

    @Override
    protected void onPause() {
        // Cleared first so that a broadcast delivered during or after the pause is ignored.
        isPopupResumed = false;
        try {
            // Releasing only when held avoids the exception that releasing an unheld wake lock
            // raises; any other failure is swallowed.
            if (mWakeLock.isHeld() == true) {
                mWakeLock.release();
            }
        } catch (Exception e) {
        }
        // Skipped after the display button, so the launched activity is not hidden behind the
        // keyguard again.
        if (isReEnableKeyguard == true) {
            Util.keyguardLock.reenableKeyguard();
        }

        // Cancels the pending 30 s release, because the lock was already released above; nulling
        // the field lets onResume post a new one.
        if (mhandler01 != null) {
            mhandler01.removeCallbacks(WakeLockCheck);
            mhandler01 = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before refreshDatas so that broadcasts arriving from now on trigger their own
        // refresh.
        isPopupResumed = true;
        refreshDatas();
        // Posted only when none is pending, so repeated resumes do not stack releases; the lock is
        // let go 30000 ms (30 s) later.
        if (mhandler01 == null) {
            mhandler01 = new Handler();
            mhandler01.postDelayed(WakeLockCheck, 30000);
        }
        // onResume already runs on the UI thread, so runOnUiThread executes this at once, after
        // refreshDatas has loaded alarmDatas.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Util.deleteAlarmData(Alarm_Popup.this);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(alarmReceive);
        // Hands the whole loaded list to Util in a single call; nothing is passed when no records
        // were loaded.
        if (alarmDatas.size() > 0) {
            Util.updateIsDisplayFieldAll(Alarm_Popup.this, alarmDatas);
        }
        progdialog = null;
        mhandler01 = null;
        super.onDestroy();
    }

    private void LayoutSetting() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 螢幕寬度（像素）
        int width = metrics.widthPixels;
        // Integer arithmetic: a 1080-pixel-wide screen gives 1080 * 5 / 6 = 900 pixels for the
        // popup width, with full height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(width * 5 / 6), LinearLayout.LayoutParams.MATCH_PARENT);
        tvTitle.setTextSize((18));
        // 設定LAYOUT版面大小
        llAlarm_popup.setLayoutParams(params);
    }

    private void componentSetting() {
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish runs onPause and onDestroy, which re-enable the keyguard and pass the
                // loaded records to Util.
                finish();
            }
        });

        btnDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards the list lookup below, which would throw on an empty list.
                if (alarmDatas.size() <= 0) {
                    Toast.makeText(Alarm_Popup.this, "No Datas!",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent;
                // The current page number of the scroll view picks the record, relying on
                // refreshDatas having added one view per record in list order.
                HashMap<String, String> user = alarmDatas.get(mLotDetaiListScrollView.getCurScreenNum());
                String strADDRESS = user.get("ADDRESS");
                String strCHANNEL = user.get("CHANNEL");
                String strTIME = user.get("TIME");
                String timezone = user.get("timezone");
                String eventTime = user.get("eventTime");
                String streamChannel = user.get("STREAMPORT");
                String strAccount = user.get("ACCOUNT");
                String strPassword = user.get("PASSWORD");
                String strDeviceName = user.get("NAME");
                String NotifyNum = user.get("EVENTNUM");
                String devicetype = user.get("DEVICE_TYPE");
                String deviceid = user.get("DEVICE_ID");
                String strReason = user.get("REASON");

                // Util decides from the device type and event number whether this record opens
                // playback in DeviceControlActivity or just the device list.
                if (Util.checkPushVideoPlayBack(devicetype, NotifyNum)) {
                    String strStartTime = "";
                    String strEndTime = "";
                    SimpleDateFormat sdfTW = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
                    int adjustStartTime = 25;
                    int adjustEndTime = 25;

                    try {
                        String ptbtimestr[] = SettingUtil.getPushPBTime(Alarm_Popup.this);
                        int starttime = Integer.valueOf(ptbtimestr[0]);
                        int endtime = Integer.valueOf(ptbtimestr[1]);
                        adjustStartTime = starttime;
                        adjustEndTime = endtime;
                    } catch (Exception e) {
                        // Reached when the stored pair is missing or not numeric; neither value
                        // from the try is kept, so the window becomes -5 s to +25 s around the
                        // event.
                        adjustStartTime = -5;
                    }

                    try {
                        long eventTimestamp = 0;
                        // Stream port "0" marks the P2P path, whose event time is converted with
                        // the record's timezone. Either result is treated as seconds, hence the
                        // multiplication by 1000.
                        if (streamChannel.equals("0")) {
                            eventTimestamp = Util.TimeConversion(eventTime, timezone);
                            Log.d("TAG", "P2P eventTimestamp = " + eventTimestamp);
                        } else {
                            eventTimestamp = Util.TimeConversion(eventTime);
                            Log.d("TAG", "直連 eventTimestamp = " + eventTimestamp);
                        }
                        Date eventTime1 = new Date(eventTimestamp * 1000);
                        Date time1 = null;
                        // For device type "4" the shifted start time is truncated to the whole
                        // minute; for example, an event at 12:00:37 with -5 s gives 12:00:32, then
                        // 12:00:00.
                        if (devicetype.equals("4")) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(eventTime1);
                            calendar.add(Calendar.SECOND, adjustStartTime);
                            calendar.set(Calendar.SECOND, 0);
                            time1 = calendar.getTime();
                            strStartTime = new String(sdfTW.format(time1));
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(eventTime1);
                            calendar.add(Calendar.SECOND, adjustStartTime);
                            time1 = calendar.getTime();
                            strStartTime = new String(sdfTW.format(time1));
                        }

                        // The end time is never truncated, whatever the device type.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(eventTime1);
                        calendar.add(Calendar.SECOND, adjustEndTime);
                        Date time2 = calendar.getTime();
                        strEndTime = new String(sdfTW.format(time2));

                    } catch (Exception asEX) {
                        // On failure the start and end strings stay empty, and the playback
                        // activity is still launched with them.
                        Log.e("TAG", "01 Alarm_Popup01:" + asEX.getMessage());
                    }
                    intent = new Intent(Alarm_Popup.this, DeviceControlActivity.class);
                    intent.putExtra("TIME", strTIME);
                    intent.putExtra("StartDatTime", strStartTime);
                    intent.putExtra("EndDatTime", strEndTime);
                    intent.putExtra("IPAddress", strADDRESS);
                    intent.putExtra("Account", strAccount);
                    intent.putExtra("Password", strPassword);
                    intent.putExtra("Channel", strCHANNEL);
                    String name = Util.searchDeviceNameFromGCM(Alarm_Popup.this, strADDRESS, streamChannel);
                    intent.putExtra("deviceName", name);
                    intent.putExtra("ISPUSH", "Y");
                    intent.putExtra("eventTime", eventTime);
                    intent.putExtra("timezone", timezone);
                    // Device type "3" is sent as "9" together with the IPCAMPUSH flag; the
                    // rewritten value is what goes out as deviceType below.
                    if (devicetype.equals("3")) {
                        intent.putExtra("IPCAMPUSH", "Y");
                        devicetype = "9";
                    }
                    intent.putExtra("deviceType", devicetype);
                    intent.putExtra("VehicleID", deviceid);
                    // P2P
                    if (streamChannel.equals("0")) {
                        intent.putExtra("UID", strADDRESS);
                        intent.putExtra("ISP2P", "Y");
                    } else {
                        intent.putExtra("UID", "");
                        intent.putExtra("ISP2P", "N");
                    }
                    intent.putExtra("REASON", strReason);
                    intent.putExtra("Stream_Port", streamChannel);
                } else {
                    // Records that do not qualify for playback open the device list with only the
                    // push marker.
                    intent = new Intent(Alarm_Popup.this, DeviceListActivity.class);
                    intent.putExtra("ISPUSH", "Y");
                }
                startActivity(intent);
                // A new activity follows, so onPause must not bring the keyguard back.
                isReEnableKeyguard = false;
                try {
                    String strDeviceNameFromGCM = Util.searchDeviceNameFromGCM(Alarm_Popup.this, strADDRESS, streamChannel);
                    int requestIDTemp = 0; // 用裝置名稱+CH轉成數值做RequestID
                    if (!strDeviceNameFromGCM.equals("")) {
                        int sumHex = 0;
                        for (byte c : strDeviceNameFromGCM.getBytes()) {
                            String stringHex = Util.toHex(c);
                            int stringInteger = Integer.parseInt(stringHex, 16);
                            sumHex = sumHex + stringInteger;
                        }
                        // The channel is parsed as hex, so channel "10" adds 16. A non-hex channel
                        // throws into the catch block below.
                        sumHex = sumHex + Integer.parseInt(strCHANNEL, 16);
                        requestIDTemp = sumHex;
                    }
                    NotificationManager mNotificationManager = (NotificationManager) Alarm_Popup.this
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // A zero ID, as when the device name is empty, falls back to cancelling the
                    // notification whose ID is the record's event number.
                    if (requestIDTemp != 0) {
                        mNotificationManager.cancel(requestIDTemp);
                    } else {
                        mNotificationManager.cancel(Integer.valueOf(NotifyNum));
                    }
                    // Blocks the UI thread 500 ms before closing. Any exception above, such as a
                    // non-hex channel, skips the cancel but still closes the popup.
                    Thread.sleep(500);
                    finish();
                } catch (Exception err) {
                    finish();
                }
            }
        });
        mLotDetaiListScrollView.setOnScreenChangeListener(new ScrollView.OnScreenChangeListener() {
            @Override
            public void onScreenChange(int currentIndex) {
                // The first page greys out the left arrow, and the right arrow depends on whether
                // other records exist. The last page greys out the right arrow; middle pages show
                // both. For example, with 3 records, index 2 shows left active and right greyed.
                if (currentIndex <= 0) {
                    ivLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left1none));
                    if (alarmDatas.size() != 1) {
                        ivRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right1));
                    } else {
                        ivRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right1none));
                    }
                } else if (currentIndex >= (alarmDatas.size() - 1)) {
                    ivLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left1));
                    ivRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right1none));
                } else {
                    ivLeft.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left1));
                    ivRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right1));
                }
                // Clamps the index for the title only; an index of 5 with 3 records shows "(3/3)".
                if (currentIndex + 1 > alarmDatas.size()) {
                    currentIndex = alarmDatas.size() - 1;
                }
                tvTitle.setText(getResources().getString(R.string.Alarm_popup_Title) + " (" + (currentIndex + 1) + "/" + alarmDatas.size() + ")");
                tvTitle.postInvalidate();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the popup width for the new screen width after rotation.
        LayoutSetting();
        Configuration config = getResources().getConfiguration();
        if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }

    public void refreshDatas() {
        // Disabled on each refresh; onPause re-enables it unless the display button was pressed.
        Util.keyguardLock.disableKeyguard();
        try {
            // Waits 100 ms before acquiring; the held check keeps a broadcast refresh from
            // acquiring the lock a second time.
            Thread.sleep(100);
            if (!mWakeLock.isHeld())
                mWakeLock.acquire();
        } catch (Exception e) {
        }
        // Scrolling stays off while the pages are rebuilt, and is turned back on once every view
        // has been added.
        mLotDetaiListScrollView.setEnabled(false);
        // Tries up to 5 times, up to 50 records each time, sleeping 500 ms after each empty
        // result. That blocks the UI thread for up to 2.5 s in total before the fallback query.
        for (int i = 0; i < 5; i++) {
            alarmDatas.clear();
            alarmDatas = Util.popupAlarmListData(this, 50);
            if (alarmDatas.size() > 0)
                break;
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        if (alarmDatas.size() == 0) {
            // One last query with the extra "Y" argument, used only when all five attempts
            // returned nothing.
            alarmDatas = Util.popupAlarmListData(this, 50, "Y");
        }
        // 底下重新產生LotDetailScrollView裡面要顯示的filed
        LinearLayout.LayoutParams trParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // row左上右下
        trParams.bottomMargin = 3;
        trParams.leftMargin = 5;
        trParams.rightMargin = 5;
        trParams.topMargin = 3;

        // Clears the old pages so that children and alarmDatas stay one-to-one.
        mLotDetaiListScrollView.removeAllViews();

        for (int i = 0; i < alarmDatas.size(); i++) {
            // 取得要顯示的field
            HashMap<String, String> user = alarmDatas.get(i);
            String strADDRESS = user.get("ADDRESS");
            String strREASON = user.get("REASON");
            String strCHANNEL = user.get("CHANNEL");
            String strTIME = user.get("TIME");
            String strName = user.get("NAME");
            String strDeviceID = user.get("DEVICE_ID");
            String strLocation = user.get("LOCATION");
            String type = user.get("DEVICE_TYPE");
            String streventnum = user.get("EVENTNUM");

            TextView textView = new TextView(this);
            textView.setTextSize(14);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setTag(user);
            // A blank device name falls back to the address, and a blank channel is shown as "1".
            textView.setText(getResources().getString(R.string.PlayBackAlarmEventTimeTitle) + " " + strTIME + "\n" + getResources().getString(R.string.host) + ": "
                    + (strName.equals("") ? strADDRESS : strName) + "\nCH: "
                    + (strCHANNEL.equals("") ? "1" : strCHANNEL) + " \n" + getResources().getString(R.string.PlayBackAlarmReasonTitle) + " " + strREASON);
            textView.setLines(6);
            textView.setLayoutParams(trParams);
            mLotDetaiListScrollView.addView(textView);
        }
        mLotDetaiListScrollView.postInvalidate();
        mLotDetaiListScrollView.setEnabled(true);
        // Returns to the first page; only the right arrow and the title are reset here, the title
        // showing "(1/N)".
        mLotDetaiListScrollView.setToScreen(0);
        if (alarmDatas.size() != 1) {
            ivRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right1));
        } else {
            ivRight.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right1none));
        }
        tvTitle.setText(getResources().getString(R.string.Alarm_popup_Title) + " (1/" + alarmDatas.size() + ")");
    }

    /**
     * An inner class, so it reads the activity's isPopupResumed and calls its refreshDatas
     * directly.
     */
    public class alarmMsgBroadcaseReceive
            extends BroadcastReceiver {
        // 繼承自BroadcastReceiver的子類別
        public alarmMsgBroadcaseReceive() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // While paused, onResume refreshes on return instead.
            if (!isPopupResumed) {
                return;
            }
            refreshDatas();
            // refreshDatas may have just acquired the wake lock, so a release is scheduled when
            // none is pending.
            if (mhandler01 == null) {
                mhandler01 = new Handler();
                mhandler01.postDelayed(WakeLockCheck, 30000);
            }
        }
    }

    /**
     * Releases the wake lock 30 s after it is posted and clears mhandler01, so the next resume or
     * broadcast schedules another release.
     */
    private Runnable WakeLockCheck = new Runnable() {
        @Override
        public void run() {
            try {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mhandler01 = null;
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back key is ignored
    }
}
