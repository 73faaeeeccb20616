/*
 * Shows the settings screen for one device, whose name, type, address, port, account, password and
 * P2P flag come from the launching intent. The storage panel is made visible only for non-P2P
 * devices of type "13". On every resume, a background thread fetches the storage text and posts it
 * to a main-looper handler, which writes it into the panel. A hidden push-time panel, opened from
 * two buttons, loads the stored before/after seconds, checks that each is between 5 and 30, and
 * saves the before value negated. Other controls open an about dialog and toggle a shared log flag
 * after ten taps.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.fuhoviewer.util.SettingUtil;
import com.jalviria.fuhoviewer.util.Util;

public class DeviceSettingActivity extends Activity {
    ImageButton ibBack; //左上返回
    Button btnAbout , btnLog , btnSetting;
    ConstraintLayout cl_pushTime;

    /**
     * Counts taps on btnLog toward the tenth-tap toggle; it is reset in onCreate and after each
     * toggle.
     */
    int logCount = 0;

    /**
     * These defaults are overwritten by setDeviceDate, and getStringExtra returns null for a
     * missing extra, so any of these can end up null.
     */
    String dType="" , dName="" , dIP="" , dPort="0" , dAcc="" , dPwd="";
    boolean isP2PType = false;

    Button btn_cancel , btn_save , btn_changePushTime , btn_about;
    EditText et_before_time , et_after_time;

    TextView tv_storage_info;

    LinearLayout ll_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting);

        // Must run before initUI, which decides panel visibility from dType and isP2PType.
        setDeviceDate(getIntent());
        
        btnAbout = findViewById(R.id.btnAbout);
        ibBack = findViewById(R.id.ibBack);
        btnLog = findViewById(R.id.btnLog);
        cl_pushTime = findViewById(R.id.cl_pushTime);
        btnSetting = findViewById(R.id.btnSetting);
        btn_cancel = findViewById(R.id.btn_cancel);
        et_before_time = findViewById(R.id.et_before_time);
        et_after_time = findViewById(R.id.et_after_time);
        btn_save = findViewById(R.id.btn_save);
        btn_changePushTime = findViewById(R.id.btn_changePushTime);
        btn_about = findViewById(R.id.btn_about);
        tv_storage_info = findViewById(R.id.tv_storage_info);
        ll_info  = findViewById(R.id.ll_info );

        // Runs after the findViewById calls because it changes ll_info.
        initUI();
        logCount = 0;
        btnListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this screen in shared static fields of Util on every resume, not just on
        // creation.
        Util.CurrentActivityType = "SETTING";
        Util.CurrentActivity = this;

        // Because this is called from onResume, the storage text is fetched again each time the
        // screen comes back to the foreground.
        GetDeviceStorageInfo();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Closes the push-time panel when the screen stops, so it is not still open on return.
        cl_pushTime.setVisibility(View.GONE);
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies each extra into its field; ISP2P falls back to false when absent.
     */
    void setDeviceDate(Intent intent)
    {
        try {
            dName = intent.getStringExtra("NAME");
            dType = intent.getStringExtra("TYPE");
            dIP = intent.getStringExtra("IP");
            dPort = intent.getStringExtra("PORT");
            dAcc = intent.getStringExtra("ACC");
            dPwd = intent.getStringExtra("PWD");
            isP2PType = intent.getBooleanExtra("ISP2P" , false);


        }catch(Exception ex){}
    }//setDeviceDate(Intent intent)

    /**
     * The null check guards the equals call, because dType is null when the TYPE extra was
     * missing.
     */
    void initUI(){

        //Type=13 =>顯示硬碟資訊
        if(!isP2PType && dType!=null && dType.equals(String.valueOf(13)))
        {
            //硬碟資訊
            ll_info.setVisibility(View.VISIBLE);
        }

    }

    void btnListener(){
        //左上返回
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //關於
        btnAbout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                cl_pushTime.setVisibility(View.GONE);

                closeKeyboard();

                //關於本程式
                showAboutDialog(DeviceSettingActivity.this);
            }
        });
        //Log開關
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logCount++;

                // Taps 1 to 9 do nothing; tap 10 flips Util.isShowLog and resets the count, so the
                // next flip needs ten more taps.
                if(logCount>=10){
                    Util.isShowLog = !Util.isShowLog;
                    if(Util.isShowLog){
                        Toast.makeText(DeviceSettingActivity.this ,"OPEN", Toast.LENGTH_SHORT).show();

                    }else{
                        Toast.makeText(DeviceSettingActivity.this ,"CLOSE", Toast.LENGTH_SHORT).show();
                    }

                    logCount = 0;
                }
            }
        });
        //設定 => 通知PB推播 => 調整推播時間
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String before_time = "";
                String after_time = "";

                // The stored before value is kept negative, so Math.abs turns, for example, "-10"
                // into 10 for display. If the parse fails or the array is too short, the catch
                // leaves both fields empty.
                String[] times_String = SettingUtil.getPushPBTime(DeviceSettingActivity.this);

                try {
                    //前推時間(負數)
                    int times_Before = Math.abs(Integer.valueOf(times_String[0]));
                    //後推時間
                    int times_After = Math.abs(Integer.valueOf(times_String[1]));

                    before_time = String.valueOf(times_Before);
                    after_time = String.valueOf(times_After);
                }catch(Exception ex){}

                et_before_time.setText(before_time);
                et_after_time.setText(after_time);

                // Only shows the panel; nothing is saved until btn_save is pressed.
                cl_pushTime.setVisibility(View.VISIBLE);

            }
        });
        //設定 => 通知PB推播 => 調整推播時間 => 確定
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //關閉鍵盤輸入
                closeKeyboard();

                // The generic data-error text stays as the message when either field is empty or
                // Integer.valueOf throws on non-numeric input.
                String errorMsg = DeviceSettingActivity.this.getString(R.string.deviceSetting_data_err);

                String before_timeS = et_before_time.getText().toString();
                String after_timeS = et_after_time.getText().toString();

                try{

                    if(!before_timeS.equals("") && !after_timeS.equals("")) {
                        //前推時間
                        int beforeInt = Integer.valueOf(before_timeS);
                        int after_time = Integer.valueOf(after_timeS);

                        //前後時間需介於5~30秒
                        if (beforeInt < 5 || after_time < 5 || beforeInt > 30 || after_time > 30) {
                            errorMsg = DeviceSettingActivity.this.getString(R.string.deviceSetting_push_time_sec);
                        } else {
                            errorMsg = DeviceSettingActivity.this.getString(R.string.set_io_msg_ok);
                            //存儲時需轉為負數
                            SettingUtil.savePushPBTime(DeviceSettingActivity.this, String.valueOf(0 - beforeInt), String.valueOf(after_time));

                            // The panel closes only on a successful save, so invalid input can be
                            // corrected in place.
                            cl_pushTime.setVisibility(View.GONE);
                        }
                    }

                }catch(Exception ex){}


                //出現警示Dialog，並顯示訊息
                showDialog(errorMsg);

            }
        });
        //設定 => 通知PB推播 => 調整推播時間 => 取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //關閉鍵盤輸入
                closeKeyboard();

                cl_pushTime.setVisibility(View.GONE);
            }
        });
        //關於本程式
        btn_about.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                cl_pushTime.setVisibility(View.GONE);

                closeKeyboard();

                //關於本程式
                showAboutDialog(DeviceSettingActivity.this);
            }
        });
        //設定 => 通知PB推播 => 調整推播時間
        btn_changePushTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String before_time = "";
                String after_time = "";

                String[] times_String = SettingUtil.getPushPBTime(DeviceSettingActivity.this);

                try {
                    //前推時間(負數)
                    int times_Before = Math.abs(Integer.valueOf(times_String[0]));
                    //後推時間
                    int times_After = Math.abs(Integer.valueOf(times_String[1]));

                    before_time = String.valueOf(times_Before);
                    after_time = String.valueOf(times_After);
                }catch(Exception ex){}

                et_before_time.setText(before_time);
                et_after_time.setText(after_time);

                cl_pushTime.setVisibility(View.VISIBLE);

            }
        });
    }

    //關於本程式
    public static void showAboutDialog(Context context) {
        try {
            String version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String message = context.getResources().getString(R.string.app_name)+" "+context.getResources().getString(R.string.about_version01)+" "+version_name+" "+context.getResources().getString(R.string.about_version02)+" "+version_code+" "+context.getResources().getString(R.string.about_version03);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.about_title))
                    .setMessage(message+"\n")
                    .setPositiveButton(R.string.about_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //出現警示Dialog，並顯示訊息
    public void showDialog(String outputMsg) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                    .setMessage( outputMsg)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token. When nothing has focus, a
     * fresh View is used so the call still has a view to read a token from. Failures are logged
     * and swallowed.
     */
    private void closeKeyboard()
    {
        try{

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();

            if (view==null) {
                view = new View(this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }catch(Exception ex){
            Log.d("TAG" , "closeKeyboard err");
        }

    }

    /**
     * Starts a new thread on each call, so Util.GetDeviceHardDrive does not block the main thread.
     * A null response posts nothing and leaves the previous text in place.
     */
    private void GetDeviceStorageInfo(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = Util.GetDeviceHardDrive(dIP ,dPort ,dAcc ,dPwd);

                if(response != null){
                    Message message = new Message();

                    message.what = HANDLER_TYPE_GET_HARD_DRIVE;
                    message.obj =  response;

                    // The result is handed to the handler because tv_storage_info may only be
                    // changed on the main thread.
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Message code for a storage-info result; it is the only what value the handler acts on.
     */
    static final int HANDLER_TYPE_GET_HARD_DRIVE = 0x01;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even though messages are
     * sent from the worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if(msg.what == HANDLER_TYPE_GET_HARD_DRIVE)
            {
                //硬碟資訊
                tv_storage_info.setText(msg.obj.toString());
            }
        }
    };


}//class end
