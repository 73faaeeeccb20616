/*
 * Screen for adding a new device entry or editing a saved one; a non-empty "Name" extra in the
 * launching intent selects edit mode. Save and Auto start a worker-thread probe that sorts the
 * device into a numeric type, with channel and T06/cloud flags. A host of 16 characters without a
 * dot is probed through P2P relay lookups; any other host is probed with direct device-info
 * queries through Util. Each probe posts coded messages to the main-thread handler, which either
 * saves through SettingsInfo and finishes, or shows an error, type-choice or cloud-password
 * dialog. The d* fields and the isT06/ist06_IO/isCloudDevive flags are written on worker threads
 * and read by the handler and saveDate. Focus changes and keyboard closes start lighter background
 * probes (isCheckT06A) that only show or hide rows through messages 4, 5 and 13.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.jalviria.fuhoviewer.cloud_recode.CloudUtil;
import com.jalviria.fuhoviewer.scan.CaptureActivity;
import com.jalviria.fuhoviewer.util.GetWinNVRUtilThread;
import com.jalviria.fuhoviewer.util.InfoUtil;
import com.jalviria.fuhoviewer.util.KeyBoardListener;
import com.jalviria.fuhoviewer.util.SettingsInfo;
import com.jalviria.fuhoviewer.util.SoftKeyboardStateHelper;
import com.jalviria.fuhoviewer.util.Util;
import com.jalviria.fuhoviewer.util.fuho_p2p_fleetSrv;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves both add and edit mode, chosen by bAdd. Worker threads and the handler
 * communicate only through the fields below and the message codes handled in handler.
 */
public class DeviceAddActivity extends Activity {
    /**
     * Built in onCreate from the launch name. saveDate writes every probed value into it;
     * editSetData reads it back when editing.
     */
    private SettingsInfo settingsInfo;

    // UI Object
    private ImageButton ibtnBack, ibtnSave, btn_pwd_eye;
    private Button btnDelete, btnAuto, BtnQRCode;
    private EditText etName, etHost, etPort, etAcc, etPwd, etCH, etHttpPort;
    /**
     * The checked state of tb_CloudRecode is passed to CloudUtil.bindingServer. Message 12 checks
     * it when the stored cloud data reports PROD_ID "541".
     */
    private ToggleButton fcmTbtn, tb_security, tb_CloudRecode;
    private Switch sSmooth;
    private ToggleButton tbSmooth;

    private TextView tvPort, tvchannel, tvPush, tvSecurity, tvSmooth, tvSmoothMsg, tvPushMsg, tvCloudRecode, tvHttpPort;
    /**
     * Created in code by createProgressBar and not inflated from the layout. It is shown while a
     * Save/Auto probe runs, and keyBoardClosed skips background tests while it is visible.
     */
    private ProgressBar pbar;
    /**
     * Request code passed to startActivityForResult when the QR scanner is launched.
     */
    final private int ScanAcitvity = 0X01;

    // setting Value
    String QRCodeValue = "";
    /**
     * bIsScanRtn is set when the scanner starts and again when a result arrives, so the next
     * onResume does not reload stored settings over the scanned host. isUID is set only by
     * setUID_UI from the host text.
     */
    boolean bIsScanRtn = false, isUID = false;
    /**
     * "Y"/"N" flags written by the probe methods and by the type-choice dialog. Handler case 4 and
     * saveDate read them.
     */
    String isT06 = "N", ist06_IO = "N";
    private boolean isNotificationsEnabled = false;
    /**
     * Stamp of the most recent background test. Case 13 drops results whose third element differs:
     * after a focus change at 1000 and a keyboard close at 1200, only the result stamped "1200" is
     * applied.
     */
    private long timestampMs;
    /**
     * isCloudDevive marks a cloud-recording camera. cloudPassword is either loaded from settings
     * or typed into the password dialog, and it is used for cloud binding.
     */
    String isCloudDevive = "N", cloudPassword = "";
    /**
     * Set in editSetData when this entry's name matches the stored live-view device name. saveDate
     * then rewrites the live-view info too.
     */
    boolean isSaveLiveInfo = false;

    /**
     * Copied from isUID when message 1 or 10 is handled. saveDate uses it to decide whether the
     * host is stored as a UID.
     */
    private String isP2P = "N"; // Y 是 UID P2P (沒有 port 及　通道列列表),N 不是
    /**
     * Snapshot of the form taken by testLink on its worker thread. The dCH value "-1" means no
     * channel yet; saveDate replaces it with a default. The name field keeps the launch name and
     * is used for deletion.
     */
    private String dName = "", dHost = "", dPort = "", dAcc = "", dPwd = "", dCH = "-1", dType = "-1", name = "";
    private boolean bAdd = true;

    /**
     * Copied from etHttpPort in testLink, then passed to GetWinNVRUtilThread and stored by
     * saveDate.
     */
    private String dHttpPort = "-1"; // Http Port

    /**
     * Set in handler case 1 for type 11 from the third result element when one is present.
     * saveDate stores it only for type 11.
     */
    private int winNVRType = -1;

    // Other
    boolean isOpenEye_pwd = false;

    /**
     * Map posted by CloudUtil.getDeviceData as message 12. Only its "PROD_ID" entry is read.
     */
    Map<String, Object> cloudData;

    SoftKeyboardStateHelper softKeyboardStateHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_add);

        ibtnBack = (ImageButton) findViewById(R.id.ibBack);
        ibtnSave = (ImageButton) findViewById(R.id.ibSave);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnAuto = (Button) findViewById(R.id.btnAuto);
        BtnQRCode = (Button) findViewById(R.id.btnQRCode);
        etName = (EditText) findViewById(R.id.editName);
        etHost = (EditText) findViewById(R.id.editHost);
        etPort = (EditText) findViewById(R.id.editPort);
        etAcc = (EditText) findViewById(R.id.editAcc);
        etPwd = (EditText) findViewById(R.id.editPwd);
        etCH = (EditText) findViewById(R.id.editChannel);
        tvPort = (TextView) findViewById(R.id.tvPort);
        tvchannel = (TextView) findViewById(R.id.tvchannel);
        fcmTbtn = (ToggleButton) findViewById(R.id.fcmtbtn);
        tvPush = (TextView) findViewById(R.id.tvPush);
        tb_security = findViewById(R.id.tb_security);
        tvSecurity = findViewById(R.id.tvSecurity);
        tvSmooth = findViewById(R.id.tvSmooth);
        tbSmooth = findViewById(R.id.tbSmooth);
        sSmooth = findViewById(R.id.sSmooth);
        tvSmoothMsg = findViewById(R.id.tvSmoothMsg);
        tvPushMsg = findViewById(R.id.tvPushMsg);
        tvCloudRecode = findViewById(R.id.tvCloudRecode);
        tb_CloudRecode = findViewById(R.id.tb_CloudRecode);
        tvHttpPort = findViewById(R.id.tvHttpPort);
        etHttpPort = findViewById(R.id.editHttpPort);

        btn_pwd_eye = findViewById(R.id.btn_pwd_eye);
        btn_pwd_eye.setSelected(false);

        // 取得前頁傳遞參數
        Bundle Extras = this.getIntent().getExtras();
        if (Extras != null) {
            name = Extras.getString("Name");
            if (name != null && name.length() > 0)// 修改設備
                bAdd = false;
        }
        // settingsInfo must exist before onResume calls editSetData.
        settingsInfo = new SettingsInfo(name);

        // 設定 Listener
        initListener();
        // initUI creates pbar. The listeners registered just before only read pbar when they fire
        // later, so this order works.
        initUI();

        if (Util.IS_IPAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume so the notification hint updates after the user returns from
        // system settings.
        isNotificationsEnabled = Util.isOpenPush(getApplicationContext());
        if (isNotificationsEnabled) {
            tvPushMsg.setVisibility(View.GONE);
        } else {
            tvPushMsg.setVisibility(View.VISIBLE);
        }
        // Records this screen in Util's static current-activity fields.
        Util.CurrentActivityType = "ADD";
        Util.CurrentActivity = this;
        // In edit mode stored values are reloaded on every resume, except right after a QR scan,
        // so the scanned host is kept.
        if (!bAdd) {
            if (!bIsScanRtn) {
                editSetData();
            }
            btn_pwd_eye.setVisibility(View.VISIBLE);
        } else {
            btn_pwd_eye.setVisibility(View.GONE);
        }

        fcmTbtn.setVisibility(View.VISIBLE);
        tvPush.setVisibility(View.VISIBLE);
        if (bAdd) { // 新增
            fcmTbtn.setChecked(false);
        } else { // 修改
            // Non-UID type 3 entries and type 11 entries hide the push and channel rows, matching
            // the push rule in saveDate.
            if ((dType.equals(String.valueOf(3)) && !isUID) || dType.equals(String.valueOf(11))) {
                fcmTbtn.setVisibility(View.GONE);
                tvPush.setVisibility(View.GONE);
                tvchannel.setVisibility(View.GONE);
                etCH.setVisibility(View.GONE);
            }
        }

        // Cleared here so later resumes reload stored values again.
        bIsScanRtn = false;
        BtnQRCode.setEnabled(true);
    }

    // 相機權限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Code 2 is the camera-permission request from scanQRCode. When permission is granted, the
        // scanner starts exactly as in scanQRCode's granted branch; when it is denied, nothing
        // happens.
        if (requestCode == 2) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                BtnQRCode.setEnabled(false);
                Intent intent = new Intent(DeviceAddActivity.this, CaptureActivity.class);
                startActivityForResult(intent, ScanAcitvity);
                bIsScanRtn = true;
            }
        }
    }

    // 讀取 QR code
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK with a "QRCODE" string fills the host field. That setText fires the etHost
        // watcher, so setUID_UI reclassifies the text as UID or IP. A missing intent or extras
        // throws, the exception is ignored, and onResume re-enables the button.
        if (resultCode == RESULT_OK) {
            QRCodeValue = "";
            try {
                QRCodeValue = data.getExtras().getString("QRCODE");
                if (QRCodeValue != null) {
                    BtnQRCode.setEnabled(true);
                    etHost.setText(QRCodeValue);
                    bIsScanRtn = true;
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Copies stored settings into the form and the d* fields. A null getter result keeps the
     * current default.
     */
    private void editSetData() {
        try {
            String S = "";

            // dType is loaded first because the channel display below and the checks in onResume
            // depend on it.
            String currentType = settingsInfo.getType();
            if (currentType != null)
                dType = currentType;

            S = settingsInfo.getName();
            if (S != null) {
                etName.setText(S);
                dName = S;
            }

            // Compares the entry with the device name InfoUtil stores for live view, so saving can
            // keep that record in step.
            if (dName.equals(InfoUtil.getLiveInfoName(this))) {
                isSaveLiveInfo = true;
            } else {
                isSaveLiveInfo = false;
            }

            S = settingsInfo.getIP();
            if (S != null) {
                etHost.setText(S);
                dHost = S;
            }

            S = settingsInfo.getPort();
            if (S != null) {
                etPort.setText(S);
                dPort = S;
            }

            // NVRUIDSelect "0" is what saveDate writes for P2P entries. For those the port field
            // is cleared, while dPort keeps the stored value.
            S = settingsInfo.getNVRUIDSelect();
            if (S != null) {
                if (S.equals("0")) {
                    etPort.setText("");
                }
            }

            S = settingsInfo.getUserAccount();
            if (S != null) {
                etAcc.setText(S);
                dAcc = S;
            }

            S = settingsInfo.getUserPassword();
            if (S != null) {
                etPwd.setText(S);
                dPwd = S;
            }

            S = settingsInfo.getSelectChannel();
            if (S != null) {
                dCH = S;
            }

            // Type 11 entries show an empty channel field; dCH still holds the stored channel.
            if (dType.equals(String.valueOf(11))) {
                etCH.setText("");
            } else {
                etCH.setText(dCH);
            }

            // Only "Y" checks the push toggle; any other value leaves it unchanged.
            S = settingsInfo.getGcm();
            if (S != null) {
                if (S.equals("Y"))
                    fcmTbtn.setChecked(true);
            }

            S = settingsInfo.getVideoSmooth();
            if (S != null) {
                if (S.equals("Y")) {
                    tbSmooth.setChecked(true);
                }
            }

            // These are locals, so the isT06 and ist06_IO fields keep their values here. Only the
            // probes and the type dialog set those fields.
            String isT06 = settingsInfo.getIsT06();
            String is_t06IO = settingsInfo.getIsT06IO();

            // The door-security row appears only for T06 devices whose IO flag is null, "" or "N".
            // The toggle is unchecked only when a non-empty value other than "Y" is stored, so a
            // missing value shows as checked.
            if (isT06 != null && isT06.equals("Y") && (is_t06IO == null || is_t06IO.equals("") || is_t06IO.equals("N"))) {
                isVisibleSecurity(true);
                String isSecurity = settingsInfo.getDoorSecurity();
                if (isSecurity != null && !isSecurity.equals("") && !isSecurity.equals("Y")) {
                    tb_security.setChecked(false);
                } else {
                    tb_security.setChecked(true);
                }
            } else {
                isVisibleSecurity(false);
                tb_security.setChecked(true);
            }

            String is_cloudRecode = settingsInfo.getIsCloudRecode();
            // For a stored cloud device, the device data is fetched on a worker thread with the
            // host and the stored cloud password, and the reply arrives as message 12. No fetch
            // happens without a stored password.
            if (is_cloudRecode != null && is_cloudRecode.equals("Y")) {
                isCloudDevive = "Y";
                isVisibleCloud(true);
                if (!bAdd) {//取雲密碼
                    String password = settingsInfo.getCloudPassword();
                    if (password != null && !password.equals("")) {
                        cloudPassword = password;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CloudUtil.getDeviceData(dHost, cloudPassword, handler, 12);
                            }
                        }).start();
                    }
                }
            } else {
                isCloudDevive = "N";
                isVisibleCloud(false);
            }
        } catch (Exception e) {
            // Any exception ends loading. Fields already filled stay filled.
            e.getStackTrace();
        }
    }

    private void initListener() {
        btn_pwd_eye.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between plain and masked password display, and mirrors the state in the
                // eye button's selected flag.
                isOpenEye_pwd = !isOpenEye_pwd;
                if (isOpenEye_pwd) {
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                btn_pwd_eye.setSelected(isOpenEye_pwd);
            }
        });

        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // In edit mode, clearing the password switches the field to visible-password
                    // input, so a replacement is typed in the clear.
                    if (!bAdd && s.length() == 0) {
                        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                } catch (Exception ex) {
                }
            }
        });

        ibtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ibtnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs in this order: duplicate-name check (add mode only), field validation,
                // then a full probe with the typed credentials.
                closeKeybord(DeviceAddActivity.this);
                if (isRepeatName()) {
                    showAlertBnt1(getResources().getString(R.string.info_AlertTitle3), getResources().getString(R.string.info_msg1));
                } else {
                    if (iskeyDataOK(false)) {
                        pbar.setVisibility(View.VISIBLE);
                        testLink(false, false, System.currentTimeMillis());
                    }
                }
            }
        });

        btnAuto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeybord(DeviceAddActivity.this);
                if (isRepeatName()) {
                    showAlertBnt1(getResources().getString(R.string.info_AlertTitle3), getResources().getString(R.string.info_msg1));
                } else {
                    if (iskeyDataOK(true)) {
                        pbar.setVisibility(View.VISIBLE);
                        testLink(true, false, System.currentTimeMillis());
                    }
                }
            }
        });

        BtnQRCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeybord(DeviceAddActivity.this);
                scanQRCode();
            }
        });

        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeybord(DeviceAddActivity.this);
                deleteDeviceData();
            }
        });

        etHost.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every host edit, so the port, smooth and push rows follow the current
                // text.
                setUID_UI(etHost.getText().toString());
            }

        });

        // Fires both on gaining and on losing focus. Each time it starts a new background
        // classification.
        etHost.setOnFocusChangeListener(focusChangeListener);
        etAcc.setOnFocusChangeListener(focusChangeListener);
        etPwd.setOnFocusChangeListener(focusChangeListener);
        etPort.setOnFocusChangeListener(focusChangeListener);

        KeyBoardListener.setListener(this, new KeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardClosed(int height) {
                if (pbar.getVisibility() == View.VISIBLE) {
                    return;
                }
                timestampMs = System.currentTimeMillis();
                testLink(false, true, timestampMs);
            }

            @Override
            public void keyBoardOpened(int height) {

            }
        });

        etHttpPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty HTTP port hides the channel and push rows; clearing the field shows
                // them again.
                if (s.toString().trim().isEmpty()) {
                    tvchannel.setVisibility(View.VISIBLE);
                    etCH.setVisibility(View.VISIBLE);
                    tvPush.setVisibility(View.VISIBLE);
                    fcmTbtn.setVisibility(View.VISIBLE);
                } else {
                    tvchannel.setVisibility(View.GONE);
                    etCH.setVisibility(View.GONE);
                    tvPush.setVisibility(View.GONE);
                    fcmTbtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Each focus event stamps timestampMs and starts a new worker thread. Only the result carrying
     * the latest stamp is applied by case 13.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            timestampMs = System.currentTimeMillis();
            testLink(false, true, timestampMs);
        }
    };

    /**
     * Checks name, host, port, channel and account in that order and toasts the first failure.
     * Port is skipped for Auto or UID hosts, channel is skipped while its field is hidden, and
     * account is skipped for Auto. Non-numeric port or channel text such as "8a" makes
     * Integer.valueOf throw, and the method returns false without a toast.
     */
    private boolean iskeyDataOK(boolean isAuto) {
        boolean bNext = false;

        String Err = getApplication().getString(R.string.info_msg4);
        try {
            if (etName.getText().toString().equals("")) {
                Err = getApplication().getString(R.string.info_msg7);
                bNext = true;
            } else if (etHost.getText().toString().equals("")) {
                Err = getApplication().getString(R.string.info_msg2);
                bNext = true;
            } else if ((etPort.getText().toString().equals("") || Integer.valueOf(etPort.getText().toString()) <= 0) && !isAuto && !isUID) {
                Err = getApplication().getString(R.string.info_msg3);
                bNext = true;
            } else if ((etCH.getText().toString().equals("") || Integer.valueOf(etCH.getText().toString()) <= 0) && (etCH.getVisibility() != View.GONE)) {
                Err = getApplication().getString(R.string.info_msg11);
                bNext = true;
            } else if (etAcc.getText().toString().equals("") && !isAuto) {
                Err = getApplication().getString(R.string.info_msg8);
                bNext = true;
            }
            if (!bNext)
                return true;
            else {
                Toast.makeText(this, Err, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets up the loading indicator, and shows either the delete button (edit mode) or
     * visible-password input (add mode).
     */
    private void initUI() {
        createProgressBar(this);
        if (!bAdd)
            btnDelete.setVisibility(View.VISIBLE);
        else {
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    // 建立載入中進度條
    private void createProgressBar(Activity activity) {
        // The bar is added centred on the window's content root, so it overlays the inflated
        // layout. It starts INVISIBLE.
        FrameLayout layout = (FrameLayout) activity.findViewById(android.R.id.content);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        pbar = new ProgressBar(activity);
        pbar.setLayoutParams(params);
        pbar.setVisibility(View.INVISIBLE);
        layout.addView(pbar);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * worker results touch views on the main thread. msg.what selects the action and msg.obj
     * carries a String[] or Map.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String[] rtn;
            switch (msg.what) {
                case 1:
                    try {
                        // Case 1 is the final success path: rtn holds type and channel, plus an
                        // optional third element. For types 13, 4 and 3, a positive rtn[1] is
                        // used, otherwise type 3 defaults to "1" and the others to "16". For
                        // example, {"13","8"} gives "8" and {"3","0"} gives "1". Non-numeric
                        // rtn[1] throws and nothing is saved.
                        rtn = (String[]) msg.obj;
                        dType = rtn[0];
                        if (dType.equals(String.valueOf(13)) || dType.equals(String.valueOf(4)) || dType.equals(String.valueOf(3))) {
                            if (Integer.valueOf(rtn[1]) > 0) {
                                dCH = rtn[1];
                            } else {
                                if (dType.equals(String.valueOf(3))) {
                                    dCH = "1";
                                } else {
                                    dCH = "16";
                                }
                            }
                        } else if (dType.equals(String.valueOf(11))) {
                            // For type 11 the channel is taken as given, and winNVRType is reset
                            // to -1 unless a third element supplies it.
                            winNVRType = -1;
                            if (rtn.length >= 3) {
                                winNVRType = Integer.valueOf(rtn[2]);
                            }
                            dCH = rtn[1];
                        }

                        // isP2P follows isUID as it stands when the message is handled, not when
                        // the probe started.
                        if (isUID) {
                            isP2P = "Y";
                        } else {
                            isP2P = "N";
                        }

                        if ((isP2P.equals("N") && dType.equals(String.valueOf(3))) ||
                                dType.equals(String.valueOf(11))) {
                            fcmTbtn.setVisibility(View.GONE);
                            tvPush.setVisibility(View.GONE);
                        } else {
                            fcmTbtn.setVisibility(View.VISIBLE);
                            tvPush.setVisibility(View.VISIBLE);
                        }

                        // Writes the probe's values back into the form so Auto's default port and
                        // credentials become visible.
                        etPort.setText(dPort);
                        etAcc.setText(dAcc);
                        etPwd.setText(dPwd);

                        // A successful save is reported to the server through Util before the
                        // screen closes; a failed save leaves the screen open with a toast.
                        if (saveDate()) {
                            Util.sendDeviceDataToServer(DeviceAddActivity.this);
                            Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg9), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg10), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {

                    }
                    // Runs after the try as well, so the spinner stops even when parsing fails.
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    try {
                        // Case 2 shows an error dialog from a {title, message} array.
                        rtn = (String[]) msg.obj;
                        showAlertBnt1(rtn[0], rtn[1]);
                    } catch (Exception ex) {

                    }
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // Case 3 means a P2P device answered but its type query gave no usable reply.
                    // The user picks the model, and showSelectType reposts this array as message
                    // 1.
                    rtn = (String[]) msg.obj;
                    showSelectType(rtn);
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    // Case 4 ends a background check. The security row shows only for T06 without
                    // IO, and in that case the cloud row is hidden; otherwise the cloud row
                    // follows isCloudDevive.
                    if (isT06.equals("Y") && ist06_IO.equals("N")) {
                        isVisibleSecurity(true);
                        isVisibleCloud(false);
                    } else {
                        isVisibleSecurity(false);
                        if (isCloudDevive.equals("Y")) {
                            isVisibleCloud(true);
                        } else {
                            isVisibleCloud(false);
                        }
                    }
                    break;
                case 5:
                    // Case 5 is a background check that found no T06 or cloud model.
                    isVisibleSecurity(false);
                    isVisibleCloud(false);
                    break;
                case 10:
                    String deviceType;
                    try {
                        // Case 10 is a cloud camera found through P2P. Only type 13 adjusts the
                        // channel here, with 16 as the default.
                        rtn = (String[]) msg.obj;
                        dType = rtn[0];
                        if (dType.equals(String.valueOf(13))) {
                            if (Integer.valueOf(rtn[1]) > 0) {
                                dCH = rtn[1];
                            } else {
                                dCH = "16";
                            }
                        }

                        if (isUID) {
                            isP2P = "Y";
                        } else {
                            isP2P = "N";
                        }

                        etPort.setText(dPort);
                        etAcc.setText(dAcc);
                        etPwd.setText(dPwd);

                        // With no device password and no known cloud password, the user is asked
                        // for one and binding waits for the dialog. Otherwise a typed device
                        // password becomes the cloud password before binding.
                        if (dPwd.equals("") && (cloudPassword == null || cloudPassword.equals(""))) {
                            deviceType = getString(R.string.info_cloud_pwd_msg1);
                            showCloudPasswordType(deviceType);
                            pbar.setVisibility(View.INVISIBLE);
                        } else {
                            if (!dPwd.equals("")) {
                                cloudPassword = dPwd;
                            }
                            dataSendCloudServer();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg10), Toast.LENGTH_SHORT).show();
                        pbar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 11://新增雲資訊
                    rtn = (String[]) msg.obj;
                    // Case 11 carries the binding reply. Status "Y" with code "000" saves and
                    // closes, code "023" re-prompts for the password with another message, and any
                    // other reply only toasts a failure.
                    if (rtn[0].equals("Y")) {
                        if (rtn[1].equals("000")) {//成功
                            if (saveDate()) {
                                Util.sendDeviceDataToServer(DeviceAddActivity.this);
                                Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg9), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg10), Toast.LENGTH_SHORT).show();
                            }
                        } else if (rtn[1].equals("023")) {
                            deviceType = getString(R.string.info_cloud_pwd_msg4);
                            showCloudPasswordType(deviceType);
                        } else {
                            Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg10), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_msg10), Toast.LENGTH_SHORT).show();
                    }
                    pbar.setVisibility(View.INVISIBLE);
                    break;
                case 12://取得雲資訊
                    try {
                        // Case 12 checks the cloud-record toggle when the fetched data reports
                        // PROD_ID "541". A null or missing PROD_ID throws and the exception is
                        // ignored.
                        cloudData = (Map<String, Object>) msg.obj;
                        if (cloudData != null && cloudData.get("PROD_ID").equals("541")) {
                            tb_CloudRecode.setChecked(true);
                        }
                    } catch (Exception ex) {

                    }
                    break;
                case 13://背景測試結果，只處理時間戳與最新一次測試相同者
                    rtn = (String[]) msg.obj;
                    // Case 13 results carry their start stamp in rtn[2]; any result not from the
                    // latest background test is ignored.
                    String timeStamp = rtn[2];
                    if (!timeStamp.equals(String.valueOf(timestampMs))) {
                        return;
                    }
                    if (rtn != null && !isUID) {
                        // For non-UID hosts, types 3 and 11 hide push, security and cloud rows,
                        // and type 11 also hides the channel row. The {"-1","0",stamp} result from
                        // testLink falls to the else branch and shows push and channel.
                        if (rtn[0].equals(String.valueOf(3)) || rtn[0].equals(String.valueOf(11))) {
                            isVisibleSecurity(false);
                            isVisibleCloud(false);
                            fcmTbtn.setVisibility(View.GONE);
                            tvPush.setVisibility(View.GONE);
                            if (rtn[0].equals(String.valueOf(11))) {
                                tvchannel.setVisibility(View.GONE);
                                etCH.setVisibility(View.GONE);
                            } else {
                                tvchannel.setVisibility(View.VISIBLE);
                                etCH.setVisibility(View.VISIBLE);
                            }
                        } else {
                            fcmTbtn.setVisibility(View.VISIBLE);
                            tvPush.setVisibility(View.VISIBLE);

                            tvchannel.setVisibility(View.VISIBLE);
                            etCH.setVisibility(View.VISIBLE);
                        }
                    } else {
                        fcmTbtn.setVisibility(View.VISIBLE);
                        tvPush.setVisibility(View.VISIBLE);

                        tvchannel.setVisibility(View.VISIBLE);
                        etCH.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    // 背景測試設備連線並判斷設備類型
    private void testLink(final boolean isAuto, final boolean isCheckT06A, final long tsMs) {
        // Classifies the host on a new worker thread. isAuto swaps in default port and admin
        // credentials. isCheckT06A marks a background run that posts only visibility messages and
        // shows no error dialogs. tsMs tags camera results for case 13.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dName = etName.getText().toString();
                    dHost = etHost.getText().toString();
                    dHttpPort = etHttpPort.getText().toString();
                    // Auto mode uses the P2P port constant for UIDs and "80" for IP hosts, with
                    // "admin" as both account and password.
                    if (isAuto) {
                        if (isUID) {
                            dPort = Util.fuho_P2P_Port_DK;
                        } else {
                            dPort = "80";
                        }
                        dAcc = "admin";
                        dPwd = "admin";
                    } else {
                        if (isUID) {
                            dPort = Util.fuho_P2P_Port_DK;
                        } else {
                            dPort = etPort.getText().toString();
                        }
                        dAcc = etAcc.getText().toString();
                        dPwd = etPwd.getText().toString();
                    }

                    if (isUID) {
                        // UID path: a full run first tries the camera relay by P2P. 401/403 stops
                        // with an error dialog. Any other failure except 404 tries the camera
                        // relay in relay mode, and success there ends the run. A P2P success ends
                        // the run too, since the probe already posted message 1.
                        if (!isCheckT06A) {
                            String[] ipCamRtn = isTestIPCam_P2P_Device();
                            if (ipCamRtn != null) {
                                int errType = Integer.valueOf(ipCamRtn[1]);
                                if (ipCamRtn[0].equals("N") && (errType == 401 || errType == 403)) {
                                    String[] errMsg = getErrMsg(errType, getApplication().getString(R.string.info_AlertTitle2),
                                            getApplication().getString(R.string.info_msg4), isAuto);
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = errMsg;
                                    handler.sendMessage(msg);
                                    return;
                                }
                                if (ipCamRtn[0].equals("N") && errType != 404) {
                                    String[] relayRtn = isTestIPCam_Relay_Device();
                                    if (relayRtn != null && !relayRtn[0].equals("N")) {
                                        return;
                                    }
                                } else if (ipCamRtn[0].equals("Y") && ipCamRtn[1].equals("0")) {
                                    return;
                                }
                            }
                        }
                        // The DK probes use the relay address returned by Util.startRaceTask for
                        // the typed host.
                        String relayIP = Util.startRaceTask(etHost.getText().toString(), false);
                        String[] dkRtn = isTestDK_P2P_Device(isCheckT06A, relayIP);
                        int errType;
                        if (dkRtn != null) {
                            errType = Integer.valueOf(dkRtn[1]);
                        } else {
                            errType = 0;
                        }
                        // A DK P2P success, or a 401/403/404 failure, ends here; the failures show
                        // an error in a full run. Any other failure makes a full run retry in
                        // relay mode, and if that also fails, the error text comes from the P2P
                        // error code.
                        if (dkRtn != null && (!dkRtn[0].equals("N") || errType == 401 || errType == 404 || errType == 403)) {
                            if (dkRtn == null || dkRtn[0].equals("N")) {
                                String[] errMsg = getErrMsg(errType, getApplication().getString(R.string.info_AlertTitle2),
                                        getApplication().getString(R.string.info_msg4), isAuto);
                                if (!isCheckT06A) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = errMsg;
                                    handler.sendMessage(msg);
                                }
                            }
                        } else if (!isCheckT06A) {
                            getApplication().getString(R.string.info_AlertTitle2);
                            getApplication().getString(R.string.info_msg4);
                            String[] relayRtn = isTestDK_Relay_Device(relayIP);
                            if (relayRtn == null || relayRtn[0].equals("N")) {
                                String[] errMsg = getErrMsg(errType, getApplication().getString(R.string.info_AlertTitle2),
                                        getApplication().getString(R.string.info_msg4), isAuto);
                                if (!isCheckT06A) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = errMsg;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    } else {
                        if (dHost != null) {
                            // 去除 IP 各段前導 0
                            try {
                                String[] ipParts = dHost.split("\\.");
                                if (ipParts.length == 4) {
                                    int part1 = Integer.valueOf(ipParts[0]);
                                    int part2 = Integer.valueOf(ipParts[1]);
                                    int part3 = Integer.valueOf(ipParts[2]);
                                    int part4 = Integer.valueOf(ipParts[3]);
                                    dHost = part1 + "." + part2 + "." + part3 + "." + part4;
                                }
                            } catch (Exception ex) {

                            }
                        }
                        // A non-empty device-info reply, or any background run, is matched against
                        // camera, T06 and DK patterns in that order. A full run with an empty
                        // reply goes to the NK and WinNVR checks below.
                        String deviceInfo = Util.GetDeviceInfo_VB(dHost, dPort, dAcc, dPwd);
                        if ((deviceInfo != null && !deviceInfo.equals("")) || isCheckT06A) {
                            if (isPCamIP_Device(deviceInfo, isCheckT06A, tsMs)) {
                                return;
                            }
                            // A background run with no reply asks the WinNVR server. It posts
                            // message 13 with type 11 when the server answers "Y", otherwise type
                            // -1, so the channel row is shown or hidden.
                            if ((deviceInfo == null || deviceInfo.equals("")) && isCheckT06A) {
                                String[] winNVRRtn = {"-1", "0", String.valueOf(tsMs)};
                                Message msg = new Message();
                                msg.what = 13;
                                String[] serverInfo = new GetWinNVRUtilThread(DeviceAddActivity.this, dHost, dPort, dHttpPort,
                                        dAcc, dPwd, handler, 101).getServerInfo();
                                if (serverInfo != null && serverInfo[0].equals("Y")) {
                                    winNVRRtn[0] = String.valueOf(11);
                                }
                                msg.obj = winNVRRtn;
                                handler.sendMessage(msg);
                            }
                            // isT06IP_Device posts its own result on a match. When nothing
                            // matches, isDKIP_Device is tried and posts either the DK result or a
                            // failure.
                            String[] t06Rtn = isT06IP_Device(isCheckT06A);
                            if (t06Rtn != null && !t06Rtn[2].equals("N")) {
                                isT06 = "Y";
                                if ("Y".equals(t06Rtn[3])) {
                                    ist06_IO = "Y";
                                }
                            } else {
                                isT06 = "N";
                                ist06_IO = "N";
                                if (!isDKIP_Device(deviceInfo, isCheckT06A)) {
                                    Log.d("TAG", "not DK");
                                    String[] errMsg = {getApplication().getString(R.string.info_AlertTitle2),
                                            getApplication().getString(R.string.info_msg4)};
                                    if (!isAuto) {
                                        errMsg[0] = getApplication().getString(R.string.info_AlertTitle1);
                                        errMsg[1] = getApplication().getString(R.string.info_msg4);
                                    }
                                    if (!isCheckT06A) {
                                        Message msg = new Message();
                                        msg.what = 2;
                                        msg.obj = errMsg;
                                        handler.sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 5;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                            // In a background run message 4 is posted last. The handler processes
                            // messages in order, so case 4 sets the final security and cloud rows
                            // over any earlier 5.
                            if (isCheckT06A) {
                                Message msg = new Message();
                                msg.what = 4;
                                handler.sendMessage(msg);
                            }
                        } else {
                            isT06 = "N";
                            ist06_IO = "N";
                            // NK devices are saved as type 4, using the channel field when it is a
                            // positive number; otherwise "0", which case 1 turns into 16.
                            if (Util.isNK_device(dHost, dPort, dAcc, dPwd)) {
                                String[] nkRtn = {String.valueOf(4), "0"};
                                String chText = etCH.getText().toString();
                                if (!chText.equals("")) {
                                    try {
                                        if (Integer.valueOf(chText) > 0)
                                            nkRtn[1] = chText;
                                    } catch (Exception ex) {

                                    }
                                }
                                Message msg = new Message();
                                if (isCheckT06A) {
                                    msg.what = 4;
                                } else {
                                    msg.what = 1;
                                }
                                msg.obj = nkRtn;
                                handler.sendMessage(msg);
                            } else {
                                String[] serverInfo = new GetWinNVRUtilThread(DeviceAddActivity.this, dHost, dPort, dHttpPort,
                                        dAcc, dPwd, handler, 101).getServerInfo();
                                if (serverInfo != null && serverInfo[0].equals("Y")) {
                                    // A WinNVR server becomes type 11, and its serverInfo[1] is
                                    // passed as the third element that case 1 reads as winNVRType.
                                    String[] winNVRRtn = {String.valueOf(11), "0", serverInfo[1]};
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = winNVRRtn;
                                    handler.sendMessage(msg);
                                } else {
                                    String[] errMsg = {getApplication().getString(R.string.info_AlertTitle2),
                                            getApplication().getString(R.string.info_msg4)};
                                    if (!isAuto) {
                                        errMsg[0] = getApplication().getString(R.string.info_AlertTitle1);
                                        errMsg[1] = getApplication().getString(R.string.info_msg4);
                                    }
                                    Message msg = new Message();
                                    if (!isCheckT06A) {
                                        msg.what = 2;
                                        msg.obj = errMsg;
                                    } else {
                                        msg.what = 5;
                                    }
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }).start();
    }

    /**
     * Looks up the device through the chosen relay address in P2P mode. It returns {"Y","0"} when
     * the relay host is found, or {"N", error code}. On success it also posts the follow-up
     * message itself: 10 for cloud cameras or 1 in a full run, 4 or 5 in a background run, and 3
     * when the model is unknown.
     */
    private String[] isTestDK_P2P_Device(boolean isCheckT06, String relayIP) {
        String[] rtn = {"N", "0"};
        try {
            fuho_p2p_fleetSrv srv;
            String[] tempRtn = {"-1", "0"}; //{設備類型(3 ipcam,13 DK,4 快捷通道),通道數}
            boolean bStatus;
            Log.d("TAG_20260316", "isTestDK_P2P_Device IP = " + relayIP);
            srv = new fuho_p2p_fleetSrv(relayIP, Util.fuho_P2P_Port_DK, Util.fuho_P2P_Server_User, Util.fuho_P2P_Server_Passwd, dAcc, dPwd, false);
            byte[] DeviceType = {1}, b;
            b = new byte[1];
            bStatus = srv.runVDVR_GetRelaySrvAddr(etHost.getText().toString(), 0, DeviceType, b);
            if (bStatus && srv.isGetRelayHost()) {//狀態是連線的
                tempRtn[0] = String.valueOf(13);

                // The channel is the raw field text, unchecked here; case 1 and case 10 parse it.
                tempRtn[1] = etCH.getText().toString();
                //====test T06 =====

                String[] isT06Type = isDeviceT06Type_IO_P2P(srv);
                // An empty first element means the type query gave no usable reply, so the user is
                // asked to pick the model.
                if (isT06Type != null && !isT06Type[0].equals("")) {
                    if (isT06Type[0].equals("Y")) {
                        isT06 = "Y";
                        if (isT06Type[1].equals("Y")) {
                            ist06_IO = "Y";
                        } else {
                            ist06_IO = "N";
                        }
                        isCloudDevive = "N";
                    } else if (isT06Type[0].equals("N")) {
                        isT06 = "N";
                        ist06_IO = "N";
                        if (isT06Type[2].equals("Y")) {//雲鏡頭
                            isCloudDevive = "Y";
                        }
                    }
                    Log.d("TAG_T06", "p2p t06 = " + isT06 + "  is IO 控制" + ist06_IO);
                    if (!isCheckT06) {
                        Message msg = new Message();
                        if (isCloudDevive.equals("Y")) {
                            msg.what = 10;
                            msg.obj = tempRtn;
                        } else {
                            msg.what = 1;
                            msg.obj = tempRtn;
                        }
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        handler.sendMessage(msg);
                    }
                } else {
                    isCloudDevive = "N";
                    Log.d("TAG_T06", "isT06Type = " + isT06Type[0]);
                    if (!isCheckT06) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = tempRtn;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 5;
                        handler.sendMessage(msg);
                    }
                }
                //====test T06 =====

                rtn[0] = "Y";
            } else {
                rtn[0] = "N";
                rtn[1] = String.valueOf(srv.getErrType());
                if (isCheckT06) {
                    Message msg = new Message();
                    msg.what = 5;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception ex) {

        }
        return rtn;
    }

    /**
     * Camera counterpart in P2P mode, against the relay host that Util.host returns for the given
     * name. On success it clears the T06 and cloud flags, posts message 1 as type 3 with the
     * channel field text, and returns {"Y","0"}; otherwise {"N", error code}.
     */
    private String[] isTestIPCam_P2P_Device() {
        String[] rtn = {"N", "0"};
        try {
            fuho_p2p_fleetSrv srv;
            String[] tempRtn = {"-1", "0"}; //{設備類型(3 ipcam,13 DK,4 快捷通道),通道數}

            boolean bStatus;
            String IP = Util.host("ipcam.relay.example");

            srv = new fuho_p2p_fleetSrv(IP, Util.fuho_P2P_Port_DK, Util.fuho_P2P_Server_User, Util.fuho_P2P_Server_Passwd, dAcc, dPwd, false);
            byte[] DeviceType = {1}, b;
            b = new byte[1];
            bStatus = srv.runVDVR_GetRelaySrvAddr(etHost.getText().toString(), 0, DeviceType, b);
            if (bStatus && srv.isGetRelayHost()) {//狀態是連線的
                tempRtn[0] = String.valueOf(3);
                tempRtn[1] = etCH.getText().toString();
                isT06 = "N";
                ist06_IO = "N";
                isCloudDevive = "N";
                rtn[0] = "Y";
                Message msg = new Message();
                msg.what = 1;
                msg.obj = tempRtn;
                handler.sendMessage(msg);
            } else {
                rtn[0] = "N";
                rtn[1] = String.valueOf(srv.getErrType());
            }
        } catch (Exception ex) {

        }
        return rtn;
    }

    /**
     * Returns {isT06, isT06IO, isCloud, isNK}. The current epoch seconds are sent as a token, and
     * a T06 reply counts only if it echoes that token. For example, reply {"t06b","12345"} to
     * token "12345" gives {"Y","Y","N","N"}. Other replies set the cloud flag for "dk604es" or the
     * NK flag for "nk". No reply, or an exception, gives {"","","N","N"}.
     */
    private String[] isDeviceT06Type_IO_P2P(fuho_p2p_fleetSrv srv) {
        String[] result = {"N", "N", "N", "N"};
        try {
            String[] isT06Type;
            String sRtn = "";
            long timestamp = System.currentTimeMillis() / 1000;
            sRtn = String.valueOf(timestamp);
            isT06Type = srv.getDeviceType(etHost.getText().toString(), sRtn);
            if (isT06Type != null && !isT06Type[0].equals("")) {
                if (isT06Type != null && isT06Type[0].contains("t06") && sRtn.equals(isT06Type[1])) {
                    result[0] = "Y";
                    if (isT06Type[0].equals("t06b")) {
                        result[1] = "Y";
                    } else {
                        result[1] = "N";
                    }
                    result[2] = "N";
                } else {
                    result[0] = "N";
                    result[1] = "N";
                    if (isT06Type[0].contains("dk604es")) {
                        result[2] = "Y";
                    } else if (isT06Type[0].contains("nk")) {
                        result[3] = "Y";
                    }
                }
            } else {
                result[0] = "";
                result[1] = "";
                result[2] = "N";
            }
        } catch (Exception ex) {
            result[0] = "";
            result[1] = "";
            result[2] = "N";
            Log.d("TAG_T06", "p2p Err no t06");
        }
        return result;
    }

    /**
     * Returns "Y" only for an exact "t06" reply that echoes the seconds token, "N" for any other
     * non-empty reply, and "" when there is no reply or the call throws.
     */
    private String isDeviceT06Type_P2P(fuho_p2p_fleetSrv srv) {
        String sRtn = "";
        try {
            String[] isT06Type;
            String token = String.valueOf(System.currentTimeMillis() / 1000);
            isT06Type = srv.getDeviceType(etHost.getText().toString(), token);
            if (isT06Type != null && !isT06Type[0].equals("")) {
                if (isT06Type != null && isT06Type[0].equals("t06") && token.equals(isT06Type[1])) {
                    Log.d("TAG_T06", "t06  token = " + token);
                    sRtn = "Y";
                } else {
                    Log.d("TAG_T06", "no t06  token = " + token + "  rtnValue[0] =" + isT06Type[0] + " rtnValue[1]=" + isT06Type[1]);
                    sRtn = "N";
                }
            }
        } catch (Exception ex) {
            Log.d("TAG_T06", "p2p Err no t06");
        }
        return sRtn;
    }

    /**
     * Same lookup as isTestDK_P2P_Device with the relay flag set. A recognised model copies the
     * cloud flag from the type result and always posts message 1, so the cloud-password path is
     * not taken; an unknown model posts 3.
     */
    private String[] isTestDK_Relay_Device(String relayIP) {
        String[] rtn = {"N", "0"};
        try {
            fuho_p2p_fleetSrv srv;
            String[] tempRtn = {"-1", "0"}; //{設備類型(3 ipcam,13 DK,4 快捷通道),通道數}

            boolean bStatus;
            Log.d("TAG_20260316", "isTestDK_Relay_Device IP = " + relayIP);
            srv = new fuho_p2p_fleetSrv(relayIP, Util.fuho_P2P_Port_DK, Util.fuho_P2P_Server_User, Util.fuho_P2P_Server_Passwd, dAcc, dPwd, true);
            byte[] DeviceType = {1}, b;
            b = new byte[1];
            bStatus = srv.runVDVR_GetRelaySrvAddr(etHost.getText().toString(), 0, DeviceType, b);
            if (bStatus && srv.isGetRelayHost()) {//狀態是連線的
                tempRtn[0] = String.valueOf(13);
                tempRtn[1] = etCH.getText().toString();
                //===== test T06 =====
                String[] isT06Type = isDeviceT06Type_IO_P2P(srv);

                if (isT06Type != null && !isT06Type[0].equals("")) {
                    if (isT06Type[0].equals("Y")) {
                        isT06 = "Y";
                        if (isT06Type[1].equals("Y")) {
                            ist06_IO = "Y";
                        } else {
                            ist06_IO = "N";
                        }
                    } else if (isT06Type[0].equals("N")) {
                        isT06 = "N";
                        ist06_IO = "N";
                    }
                    isCloudDevive = isT06Type[2];
                    Log.d("TAG_T06", "relay t06 = " + isT06 + "  is CloudDevive =" + isCloudDevive);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = tempRtn;
                    handler.sendMessage(msg);
                    rtn[0] = "Y";
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = tempRtn;
                    handler.sendMessage(msg);
                }
                //===== test T06 =====
                rtn[0] = "Y";
            } else {
                rtn[0] = "N";
                rtn[1] = String.valueOf(srv.getErrType());
            }
        } catch (Exception ex) {

        }
        return rtn;
    }

    /**
     * Relay-mode counterpart of isTestIPCam_P2P_Device, with the same flag clearing, message 1 and
     * return values.
     */
    private String[] isTestIPCam_Relay_Device() {
        String[] rtn = {"N", "0"};
        try {
            fuho_p2p_fleetSrv srv;
            String[] tempRtn = {"-1", "0"}; //{設備類型(3 ipcam,13 DK,4 快捷通道),通道數}

            boolean bStatus;
            String IP = Util.host("ipcam.relay.example");

            srv = new fuho_p2p_fleetSrv(IP, Util.fuho_P2P_Port_DK, Util.fuho_P2P_Server_User, Util.fuho_P2P_Server_Passwd, dAcc, dPwd, true);
            byte[] DeviceType = {1}, b;
            b = new byte[1];
            bStatus = srv.runVDVR_GetRelaySrvAddr(etHost.getText().toString(), 0, DeviceType, b);
            if (bStatus && srv.isGetRelayHost()) {//狀態是連線的
                isT06 = "N";
                ist06_IO = "N";
                isCloudDevive = "N";
                tempRtn[0] = String.valueOf(3);
                tempRtn[1] = etCH.getText().toString();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = tempRtn;
                handler.sendMessage(msg);
                rtn[0] = "Y";
            } else {
                rtn[0] = "N";
                rtn[1] = String.valueOf(srv.getErrType());
            }
        } catch (Exception ex) {

        }
        return rtn;
    }

    /**
     * Queries device info itself and accepts replies containing "DVR" or "DK" as type 13. The
     * channel count is one more than the last space-separated index i whose token contains "i=".
     * For example, "0=a 1=b 2=c" gives "3". It always posts message 1.
     */
    private boolean isDKIP_DeviceOld() {
        boolean rtn = false;
        String deviceInfo, chList, tempS;
        String[] tempRtn = {"-1", "0"};
        try {
            deviceInfo = Util.GetDeviceInfo_VB(dHost, dPort, dAcc, dPwd);
            if (!deviceInfo.equals("") && (deviceInfo.contains("DVR") || deviceInfo.contains("DK"))) {
                tempRtn[0] = String.valueOf(13);
                chList = Util.GeDevicAllCH(dHost, dPort, dAcc, dPwd);
                if (!chList.equals("")) {
                    String Arr[] = chList.split(" ");
                    for (int i = 0; i < Arr.length; i++) {
                        String temp = i + "=";
                        if (Arr[i].contains(temp)) {
                            tempS = String.valueOf(i + 1);
                            tempRtn[1] = tempS;
                        }
                    }
                }
                Message msg = new Message();
                msg.what = 1;
                msg.obj = tempRtn;
                handler.sendMessage(msg);
                rtn = true;
            }
        } catch (Exception ex) {

        }
        return rtn;
    }

    private boolean isDKIP_Device(String deviceInfo, boolean isT06) {
        String[] tempRtn;
        boolean rtn = false;
        try {
            // Accepts replies containing "DVR", "DK" or "OK DeviceInfo=" as type 13. A null reply
            // throws and counts as no match. The channel is the field's positive number, otherwise
            // "0", which case 1 turns into 16.
            if (deviceInfo.contains("DVR") || deviceInfo.contains("DK") || deviceInfo.contains("OK DeviceInfo=")) {
                tempRtn = new String[]{String.valueOf(13), "0"};
                String tempS = etCH.getText().toString();
                if (!tempS.equals("")) {
                    try {
                        if (Integer.valueOf(tempS) > 0)
                            tempRtn[1] = tempS;
                    } catch (Exception ex) {

                    }
                }

                Log.d("TAG_T06", "DK 系列");
                Message msg = new Message();
                if (isT06) {
                    msg.what = 4;
                } else {
                    msg.what = 1;
                }
                msg.obj = tempRtn;
                handler.sendMessage(msg);
                rtn = true;
            }
        } catch (Exception ex) {

        }

        if (!rtn) {
            if (isT06) {
                Message msg = new Message();
                msg.what = 5;//關閉t06選項
                handler.sendMessage(msg);
            }
        }
        return rtn;
    }

    private boolean isPCamIP_Device(String deviceInfo, boolean isT06, long time) {
        String[] tempRtn;
        boolean rtn = false;
        try {
            // Accepts the listed camera series strings as type 3. A null reply throws and counts
            // as no match. The background variant posts message 13 so case 13 can drop stale
            // results; a full run posts 1, where a "0" channel becomes "1".
            if (deviceInfo.contains("VIN Series") || deviceInfo.contains("VIG Series") || deviceInfo.contains("VIT-6Series") || deviceInfo.contains("VIH Series")) {
                tempRtn = new String[]{String.valueOf(3), "0", String.valueOf(time)};//第三項為時間戳，供與 timestampMs 比對
                String tempS = etCH.getText().toString();
                if (!tempS.equals("")) {
                    try {
                        if (Integer.valueOf(tempS) > 0)
                            tempRtn[1] = tempS;
                    } catch (Exception ex) {

                    }
                }

                Log.d("TAG_T06", "IPCAM ");
                Message msg = new Message();
                if (isT06) {
                    msg.what = 13;
                } else {
                    msg.what = 1;
                }
                msg.obj = tempRtn;
                handler.sendMessage(msg);
                rtn = true;
            }
        } catch (Exception ex) {

        }

        if (!rtn) {
            if (isT06) {
                Message msg = new Message();
                msg.what = 5;//關閉t06選項
                handler.sendMessage(msg);
            }
        }
        return rtn;
    }

    private String[] isT06IP_Device(boolean isCheckT06) {
        // Fields are {type, channel, isT06, isIO}. The defaults {"-1","1","N","N"} mean no T06,
        // which testLink detects through element 2. This query uses only host and port, not the
        // credentials.
        String[] rtn = {"-1", "1", "N", "N"};
        try {
            String deviceInfo = "";
            deviceInfo = Util.GetDeviceInfo(dHost, dPort);
            if (!deviceInfo.equals("") && deviceInfo.contains("t06")) {
                isT06 = "Y";

                if (deviceInfo.contains("t06b")) {
                    rtn[3] = "Y";
                    ist06_IO = "Y";
                } else {
                    rtn[3] = "N";
                    ist06_IO = "N";
                }

                rtn[0] = String.valueOf(13);
                rtn[2] = isT06;
                try {
                    // Uses a positive channel field value, otherwise "1", including for
                    // non-numeric text.
                    if (Integer.valueOf(etCH.getText().toString()) > 0)
                        rtn[1] = etCH.getText().toString();
                    else
                        rtn[1] = "1";
                } catch (Exception ex) {
                    rtn[1] = "1";
                }
                Log.d("TAG_T06", "T06 系列");
                Message msg = new Message();
                if (isCheckT06) {
                    msg.what = 4;
                } else {
                    msg.what = 1;
                }
                msg.obj = rtn;
                handler.sendMessage(msg);
                Log.d("TAG_T06", "ip t06 = " + isT06);
            } else {
                isT06 = "N";
                ist06_IO = "N";
                Log.d("TAG_T06", "ip t06 = " + isT06);
            }
        } catch (Exception ex) {
            isT06 = "N";
            ist06_IO = "N";
        }
        return rtn;
    }

    /**
     * Writes every probed value into settingsInfo and returns false if any step throws; setters
     * that ran before the failure have already applied.
     */
    private boolean saveDate() {
        try {
            settingsInfo.setType(dType);

            // Names containing "IP" have every capital P lowercased before trimming: "IP Cam"
            // becomes "Ip Cam" and "PIPE IP" becomes "pIpE Ip".
            if (dName.indexOf("IP") >= 0) {
                String temp = dName.replace("P", "p");
                settingsInfo.setName(temp.trim());
            } else
                settingsInfo.setName(dName.trim());

            // P2P entries store the host as UID with NVRUIDSelect "0", which editSetData reads to
            // clear the port field; IP entries store an empty UID and "1".
            if (isP2P.equals("Y")) {
                settingsInfo.setUID(dHost);
                settingsInfo.setNVRUIDSelect("0");
            } else {
                settingsInfo.setUID("");
                settingsInfo.setNVRUIDSelect("1");
            }

            settingsInfo.setIsT06(isT06);
            settingsInfo.setIsT06IO(ist06_IO);
            Log.d("TAG_T06", "is t06 = " + isT06);
            settingsInfo.setIP(dHost);

            settingsInfo.setPort(dPort);
            settingsInfo.setCmdPort(dPort);

            settingsInfo.setUserAccount(dAcc);
            settingsInfo.setUserPassword(dPwd);
            settingsInfo.setVehicleGKHttpPort(dHttpPort);

            // With no channel found, type 3 defaults to 1 and every other type to 16.
            if (dCH.equals("") || dCH.equals("-1")) {
                if (dType.equals(String.valueOf(3))) {
                    dCH = "1";
                } else {
                    dCH = "16";
                }
            }
            settingsInfo.setSelectChannel(dCH);
            settingsInfo.setIsClickAudio("N");
            // The door-security value is kept only for T06 without IO; every other device stores
            // "".
            if (isT06.equals("Y") && ist06_IO.equals("N")) {
                if (tb_security.isChecked()) {
                    settingsInfo.setDoorSecurity("Y");
                } else {
                    settingsInfo.setDoorSecurity("N");
                }
            } else {
                settingsInfo.setDoorSecurity("");
            }

            // Smooth playback and cloud recording are stored as "Y" only for P2P entries, matching
            // the rows shown for UIDs.
            if (tbSmooth.isChecked() && isP2P.equals("Y")) {
                settingsInfo.setVideoSmooth("Y");
            } else {
                settingsInfo.setVideoSmooth("N");
            }

            if (isCloudDevive.equals("Y") && isP2P.equals("Y")) {
                settingsInfo.setIsCloudRecode("Y");
                settingsInfo.setCloudPassword(cloudPassword);
            } else {
                settingsInfo.setIsCloudRecode("N");
            }

            // Push is stored as "Y" only when the toggle is on and the device is neither type 11
            // nor a non-UID type 3, the same rule used to hide the toggle.
            if (fcmTbtn.isChecked() && (!dType.equals(String.valueOf(3)) || isUID) && !dType.equals(String.valueOf(11))) {
                settingsInfo.setGcm("Y");
            } else {
                settingsInfo.setGcm("N");
            }

            if (dType.equals(String.valueOf(11))) {
                settingsInfo.setWinNVRType(String.valueOf(winNVRType));
            }

            if (isSaveLiveInfo) {//直播鏡頭資訊儲存
                HashMap<String, String> liveInfo = new HashMap<>();
                liveInfo.put("LIVE_DEVICE_NAME", dName);
                liveInfo.put("LIVE_DEVICE_TYPE", dType);
                liveInfo.put("LIVE_DEVICE_ADDRESS", dHost);
                liveInfo.put("LIVE_DEVICE_PORT", dPort);
                liveInfo.put("LIVE_DEVICE_ACC", dAcc);
                liveInfo.put("LIVE_DEVICE_PWD", dPwd);
                liveInfo.put("LIVE_DEVICE_CH", dCH);
                InfoUtil.setLiveInfo(this, liveInfo);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void showAlertBnt1(String sTitle, String sMsg) {
        new AlertDialog.Builder(this).setTitle(sTitle).setMessage(sMsg).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Deletes every file whose name contains "Dev_" + name + "_" and clears the matching live-view
     * info for each match. It then reports to the server and closes, even if listing the files
     * threw.
     */
    private void deleteDeviceData() {

        try {
            for (File file : getApplicationContext().getFilesDir().listFiles()) {
                if (file.isFile()) {
                    if (file.getName().contains("Dev_" + name + "_")) {
                        file.delete();
                        InfoUtil.cleanLiveInfo(this, name);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // 取得設定值，傳遞至Server上
        Util.sendDeviceDataToServer(this);
        finish();
    }

    /**
     * Only add mode checks; edit mode returns false. It uses the same "Dev_<name>_" pattern as
     * deleteDeviceData, so typing "A" matches "Dev_A_1" but not "Dev_AB_1".
     */
    private boolean isRepeatName() {
        if (bAdd) {
            for (File file : getApplicationContext().getFilesDir().listFiles()) {
                if (file.isFile()) {
                    if (file.getName().contains("Dev_" + etName.getText().toString() + "_")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void closeKeybord(Activity activity) {
        // Hides the soft keyboard through the decor view's window token, so it works whichever
        // field has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void scanQRCode() {
        // Without camera permission it requests it with code 2, and onRequestPermissionsResult
        // starts the scanner once granted. The button is disabled while the scanner is open and
        // re-enabled by onResume.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2);
        } else {
            BtnQRCode.setEnabled(false);
            Intent intent = new Intent(DeviceAddActivity.this, CaptureActivity.class);
            startActivityForResult(intent, ScanAcitvity);
            bIsScanRtn = true;
        }
    }

    private void setUID_UI(String text) {
        try {
            //判斷IP 或 UID
            etCH.setVisibility(View.VISIBLE);
            tvchannel.setVisibility(View.VISIBLE);
            if (text.length() == 16 && text.indexOf(".") < 0) {
                //UID 不顯示 port
                etPort.setVisibility(View.GONE);
                tvPort.setVisibility(View.GONE);
                isUID = true;
                isVisibleSmooth(true);//16碼開啟流暢度設定

                fcmTbtn.setVisibility(View.VISIBLE);
                tvPush.setVisibility(View.VISIBLE);
            } else {
                //輸入 IP 重新顯示 port
                etPort.setVisibility(View.VISIBLE);
                tvPort.setVisibility(View.VISIBLE);
                isUID = false;
                isVisibleSmooth(false);//IP模式關閉流暢度設定

                // IP hosts hide push for types 3 and 11, using the dType from the last probe or
                // the stored entry.
                if (!dType.equals(String.valueOf(3)) && !dType.equals(String.valueOf(11))) {
                    fcmTbtn.setVisibility(View.VISIBLE);
                    tvPush.setVisibility(View.VISIBLE);
                } else {
                    fcmTbtn.setVisibility(View.GONE);//IPCAM 不能使用推送
                    tvPush.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The list order fixes the meaning: 0 is DK (not T06), 1 is T06 without IO, 2 is T06b with IO.
     * Picking one reposts the probe array as message 1, which saves; cancel only closes, and the
     * spinner was already hidden by case 3.
     */
    private void showSelectType(String[] msg) {
        String[] selectList = {"DK", "T06", "T06b"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(selectList, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    isT06 = "N";
                    ist06_IO = "N";
                } else {
                    isT06 = "Y";
                    if (which == 1) {
                        ist06_IO = "N";
                    } else {
                        ist06_IO = "Y";
                    }
                }
                dialog.dismiss();
                Message msgTY = new Message();
                msgTY.what = 1;
                msgTY.obj = msg;
                handler.sendMessage(msgTY);
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.Msg_SelectDeviceType);
        builder.show();
    }

    /**
     * Shows or hides the door-security label and toggle together.
     */
    private void isVisibleSecurity(boolean visible) {
        if (visible) {
            tvSecurity.setVisibility(View.VISIBLE);
            tb_security.setVisibility(View.VISIBLE);
        } else {
            tvSecurity.setVisibility(View.GONE);
            tb_security.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the smooth-playback label, toggle and hint together; only setUID_UI calls
     * this.
     */
    private void isVisibleSmooth(boolean visible) {
        if (visible) {
            tvSmooth.setVisibility(View.VISIBLE);
            tbSmooth.setVisibility(View.VISIBLE);
            tvSmoothMsg.setVisibility(View.VISIBLE);
        } else {
            tvSmooth.setVisibility(View.GONE);
            tbSmooth.setVisibility(View.GONE);
            tvSmoothMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the cloud-record label and toggle together.
     */
    private void isVisibleCloud(boolean visible) {
        if (visible) {
            tvCloudRecode.setVisibility(View.VISIBLE);
            tb_CloudRecode.setVisibility(View.VISIBLE);
        } else {
            tvCloudRecode.setVisibility(View.GONE);
            tb_CloudRecode.setVisibility(View.GONE);
        }
    }

    /**
     * For 401, 403 and 404 the message is replaced with the matching relay error and the title is
     * kept. Any other code gives the generic title and message in manual mode, and keeps the
     * passed text in Auto mode.
     */
    private String[] getErrMsg(int Err, String sTitle, String sMsg, boolean isAuto) {
        String[] rtn = {sTitle, sMsg};
        try {
            switch (Err) {
                case 401:
                    rtn[1] = getApplication().getString(R.string.relay_getip_err_401);
                    break;
                case 403:
                    rtn[1] = getApplication().getString(R.string.relay_getip_err_403);
                    break;
                case 404:
                    rtn[1] = getApplication().getString(R.string.relay_getip_err_404);
                    break;
                default:
                    if (!isAuto) {
                        rtn[0] = getApplication().getString(R.string.info_AlertTitle1);
                        rtn[1] = getApplication().getString(R.string.info_msg4);
                    }
                    break;
            }
        } catch (Exception ex) {
            rtn = new String[]{sTitle, sMsg};
        }
        return rtn;
    }

    /**
     * 输入雲密碼
     *
     * @param str 提示訊息
     */
    private void showCloudPasswordType(String str) {
        // The positive button's listener is set after show(), replacing the default that would
        // close the dialog, so an empty entry only toasts and the dialog stays open. Cancel closes
        // it without binding.
        final EditText et = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Alert_Title_Msg))
                .setMessage(str)
                .setView(et)
                .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (et.getText().toString().equals("")) {
                    Toast.makeText(DeviceAddActivity.this, getApplication().getString(R.string.info_cloud_pwd_msg2),
                            Toast.LENGTH_SHORT).show();
                } else {
                    cloudPassword = et.getText().toString();
                    dataSendCloudServer();
                    pbar.setVisibility(View.INVISIBLE);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Binds the device to the cloud service on a worker thread. CloudUtil.bindingServer receives
     * host, cloud password, name, channel and the cloud-record toggle, and its reply arrives as
     * message 11.
     */
    private void dataSendCloudServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CloudUtil.bindingServer(dHost, cloudPassword, dName, dCH, handler, 11, tb_CloudRecode.isChecked());//新設備綁定雲信息
                } catch (Exception ex) {

                }
            }
        }).start();
    }
}
