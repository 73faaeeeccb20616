/*
 * Lets the user pick one of up to 30 days and a two-hour slot, asks a cloud service for the
 * recorded events in that window, lists them, and plays up to eight channel clips at once in a
 * grid of CustomVideoViews. Network work runs on plain threads, which report back by posting a
 * message code and payload to Msg02Handler on the main thread: 101/102 for login and record query,
 * 105/106 for dates and hours that have data, 3 and 5 for per-channel URL maps, and 2, 4 and 205
 * for download outcomes and errors. After a record is chosen, the pburl fields and the PBisPlaying
 * flags hold the shared playback state. The first channel among 1 to 4 with a URL becomes the main
 * view: it owns the shared MediaController and passes its play, pause and seek on to the other
 * flagged channels. Touch handlers switch between two four-view pages or enlarge one view, and the
 * download dialogs save clips through MediaStore or straight to external storage.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalviria.fuhoviewer.cloud_recode.CloudUtil;
import com.jalviria.fuhoviewer.cloud_recode.CustomVideoView;
import com.jalviria.fuhoviewer.cloud_recode.GetPBMP4URLThread;
import com.jalviria.fuhoviewer.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that owns all views, state and worker threads shown here; the inner adapter and
 * data classes read its fields directly, such as PB_listTime, PB_listData, screen_width,
 * selectPosition and lvPBList.
 */
public class PlayBackCloudActivity extends Activity {
    /**
     * Number (1 to 4) of the view chosen as main controller in handler case 3; nothing is assigned
     * when only channels 5 to 8 have URLs, so it then keeps its last value.
     */
    int MainVideoView=1;
    /**
     * Filled in onCreate from the default display metrics; MyPBAdapter reads screen_width and
     * shortens list rows to 88 pixels when it is 720 or less.
     */
    int screen_width=0, screen_height=0;
    /**
     * Read from the intent extras "ACC", "PWD", "IP" and "Name". Every worker thread logs in again
     * with fleet_acc and fleet_pwd before each query, PBQuery refuses to run while fleet_deviceid
     * is empty, and fleet_deviceName prefixes the saved file name on the pre-Android-10 download
     * path.
     */
    String fleet_acc="", fleet_pwd="", fleet_deviceid="", fleet_deviceName = "";
    String vName, strGPS;
    int posX, posY, isVehicle;
    double mX, mY, vAngle, pX, pY;
    /**
     * Channel count kept as a decimal string and parsed with Integer.valueOf wherever it is
     * compared; onCreate only accepts values up to 8 because the per-channel arrays and pburl
     * fields have eight slots.
     */
    String ch = "8"; //一律先從起初架構支援至8ch

    Button btnDate;
    Spinner spnDate;
    Spinner spnTime;
    ListView lvPBList;

    ImageButton ibtnQuery,ibBack,ibChangeView;

    /**
     * Grid of eight players in channel order; vv01..vv04 sit on page 1 and vv05..vv08 on page 2,
     * matching the RR and llP containers below.
     */
    CustomVideoView vv01,vv02,vv03,vv04,vv05,vv06,vv07,vv08;
    /**
     * Per-view containers that setRelativeLayoutToMin shrinks to 2x2 pixels and
     * setRelativeLayoutToDefault restores to MATCH_PARENT, used to hide or show views without
     * removing them from the hierarchy.
     */
    RelativeLayout RR01,RR02,RR03,RR04,RR05,RR06,RR07,RR08;
    /**
     * As setVideoViewUIMax uses them, llP01 is the row holding cells llP101 and llP201 (views 1,
     * 2), llP02 holds llP301 and llP401 (views 3, 4), and llVideoView is the whole video area
     * brought to front by ibChangeView.
     */
    LinearLayout llP101,llP201,llP01,llP02,llP301,llP401,llVideoView,llmapview;
    /**
     * Page 2 counterparts: llP03 holds cells llP501 and llP601 (views 5, 6), and llP04 holds
     * llP701 and llP801 (views 7, 8).
     */
    LinearLayout llP501,llP601,llP03,llP04,llP701,llP801;
    LinearLayout llPage1,llPage2;
    /**
     * Loading labels exist only for the first four views; showTVConnect sets their text, and each
     * view's prepared listener clears and hides its label.
     */
    TextView tvConnect01, tvConnect02, tvConnect03, tvConnect04 = null;

    FrameLayout flmedia = null;
    /**
     * One controller shared by whichever view is main; it lives inside flmedia, is attached in
     * onResume, and is bound to a view with setMediaController.
     */
    android.widget.MediaController mController = null;

    /**
     * Days that have recordings, filled by handler case 105; MyAdapterDate colors a date entry
     * when it matches one of these maps.
     */
    ArrayList<Map<String, String>> PB_listData = null;
    /**
     * Adapter for lvPBList, replaced with a fresh instance on every record list reply (case 102).
     */
    MyPBAdapter PBadapter = null;
    /**
     * The one progress dialog in use. Code that starts a request creates it, and each reply case
     * dismisses it and sets it to null so the next request can make a new one; the dialogs created
     * in the download paths are replaced this way too.
     */
    private ProgressDialog progdialog = null;

    /**
     * Records of the last query in server order; rebuilt from scratch by case 102 and handed to
     * MyPBAdapter as its items list.
     */
    ArrayList<PBListViewData> PB_listviewData = null;
    private String playFileName = "";
    private String playFileTime = "";
    /**
     * Twelve slot labels; index i covers hours 2i and 2i+1, and PBQuery turns the selected index
     * into the matching HHmm bounds.
     */
    ArrayList<String> listTime;
    /**
     * Date entries from CloudUtil.getOldDate(0) to getOldDate(29), in that order; any entry whose
     * call throws is skipped, so the list can hold fewer than 30.
     */
    ArrayList<String> listDate;
    /**
     * Compact yyyyMMdd bounds of the date list (sDate from the last entry, eDate from the first),
     * read by getPBListDate's thread. PBQuery declares locals with the same names, so these fields
     * do not change when it runs.
     */
    String sDate="", eDate="";
    MyAdapterTime SATime;
    MyAdapterDate SADate;

    /**
     * Hours that have recordings on the chosen day, filled by handler case 106; MyAdapterTime
     * colors slot labels from it.
     */
    ArrayList<Map<String, String>> PB_listTime = null;
    String todayDate = "";

    private boolean isPlayServiceNotMatch = false;
    private boolean bGoogleMap_Ready = false;
    private String GPS_Data = "";
    HashMap rtnValue = new HashMap<>();
    private Handler handler = new Handler();
    int Gindex = 0;
    boolean isGPSView = false;
    boolean isInitZoom = false;
    boolean isPlayEnd = false;

    String addGPS="";

    /**
     * Time in milliseconds of the last ACTION_UP on each view, indexed by view number minus one; a
     * new ACTION_UP less than 300 ms later counts as a double tap.
     */
    long []onClickTime = new long[8];
    /**
     * Raw screen X at ACTION_DOWN and ACTION_UP, compared on release to detect a horizontal swipe.
     */
    float upX=-1, downX=-1;

    /**
     * Which four-view page is shown, 1 or 2; a swipe flips it and swaps the weights of llPage1 and
     * llPage2.
     */
    int page=1;
    /**
     * Set by a single-finger ACTION_MOVE and cleared on every ACTION_UP, so a swipe only counts
     * when the finger moved with one pointer down.
     */
    boolean move =false;
    /**
     * Per-channel file names of the selected record, passed to GetPBMP4URLThread to get playback
     * URLs; assigned the same array object the record holds.
     */
    String []fileName_h264 = new String[8];

    String []url = new String[8];

    String deviceID = "";
    int singleCH=0;

    /**
     * Playback URL per channel (pburl is channel 1) from handler case 3; an empty string means the
     * channel has no clip. initPBurl clears all eight, and the no-argument download dialog reads
     * them.
     */
    String pburl = "",pburl2="",pburl3="",pburl4="",pburl5="",pburl6="",pburl7="",pburl8="";
    /**
     * "Y" for each channel started in getMP4Process and "" otherwise. Every play, pause and seek
     * hook checks this before touching a view, and stopPlayVideo clears it.
     */
    String []PBisPlaying = new String[8];
    String addr = "";

    /**
     * Labels for the download dialog: "all" at index 0, one entry per channel at indexes 1..ch,
     * then cancel last. With ch = 4 that gives six entries and cancel at index 5.
     */
    ArrayList<String>  channel_list = new ArrayList<String>();
    ImageView ivTitle,ivImage;
    /**
     * List row drawn as selected; it starts at 0, so the first row is highlighted when the first
     * reply auto-plays that record.
     */
    int selectPosition=0;

    /**
     * Makes the first-reply setup in cases 101 and 102 run once: either auto-play of the first
     * record or the bind of the controller to vv01.
     */
    boolean isInitBar=false;

    /**
     * Copy of the eight download URLs received in handler case 5.
     */
    String []downloadFileNameURL = new String[8];
    /**
     * Dialog index chosen in listDialogEvent(String[]); reset to -1 when the dialog opens and read
     * by downVideo once case 5 delivers the URLs.
     */
    int selectDownloadItem=-1;

    /**
     * Builds the screen, reads the intent, binds views, fills the spinners, prepares the shared
     * controller and starts the first record query. initDate has to run before PBQuery, because
     * PBQuery reads the spinner selections that initDate sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_recode);
        // iPad UI
        if (Util.IS_IPAD) {
            // Tablet branch locks landscape and swaps in the pad layout, which has a drawer opened
            // from the end edge; drawerLayout is only assigned here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.cloud_recode_pad);
            drawerLayout = findViewById(R.id.drawer_layout);

            ImageButton ib_open = findViewById(R.id.ib_open);
            Util.setButtonImgStyle(this, ib_open, R.drawable.btn_cloud_table, R.color.white);
            // The open button slides the drawer in from the end side, matching the closeDrawer
            // call on ll_end.
            ib_open.setOnClickListener(v -> {
                drawerLayout.openDrawer(GravityCompat.END);
            });

            // ibBack2 exists only in the pad layout; finishing the activity leads to onDestroy,
            // which stops playback.
            findViewById(R.id.ibBack2).setOnClickListener(v -> {
                this.finish();
            });

            // Any touch on ll_end closes the drawer; returning false leaves the event unconsumed,
            // so the view's normal touch handling still runs.
            findViewById(R.id.ll_end).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                    return false;
                }
            });
        } else {
            // Phones stay in portrait and use the plain layout.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.cloud_recode);
        }


        // With no extras the credentials stay empty, so PBQuery shows its warning toast instead of
        // querying.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            try {
                fleet_acc = bundle.getString("ACC");
                fleet_pwd = bundle.getString("PWD");
                fleet_deviceid = bundle.getString("IP");
                fleet_deviceName = bundle.getString("Name");

                String tmp = bundle.getString("allCH");
                // Only a non-empty value of at most 8 replaces the default. "4" sets ch to "4",
                // "16" leaves "8", and a non-numeric value throws NumberFormatException, which the
                // catch turns back into "8".
                if (tmp !=null && !tmp.equals("") && Integer.valueOf(tmp)<=8) {
                    ch = tmp ;
                }
            } catch (Exception e) {
                ch = "8";
            }
        }

        // Every view lookup below has to finish before initDate and ButtonListenerSetting, which
        // use btnDate, the spinners, the labels and the eight players.
        llVideoView = (LinearLayout) findViewById(R.id.llVideoView);

        flmedia = (FrameLayout) findViewById(R.id.flmedia);

        ibBack = (ImageButton) findViewById(R.id.ibBack);
        // Page 1 container, shown at full weight until a swipe moves to page 2.
        llPage1 = (LinearLayout) findViewById(R.id.llPage1);
        llP01 = (LinearLayout) findViewById(R.id.llP01);
        llP101 = (LinearLayout) findViewById(R.id.llP101);
        RR01 = (RelativeLayout) findViewById(R.id.RR01);vv01 = (CustomVideoView) findViewById(R.id.vv01);
        llP201 = (LinearLayout) findViewById(R.id.llP201);
        RR02 = (RelativeLayout) findViewById(R.id.RR02);vv02 = (CustomVideoView) findViewById(R.id.vv02);

        llP02 = (LinearLayout) findViewById(R.id.llP02);
        llP301 = (LinearLayout) findViewById(R.id.llP301);
        RR03 = (RelativeLayout) findViewById(R.id.RR03);vv03 = (CustomVideoView) findViewById(R.id.vv03);
        llP401 = (LinearLayout) findViewById(R.id.llP401);
        RR04 = (RelativeLayout) findViewById(R.id.RR04);vv04 = (CustomVideoView) findViewById(R.id.vv04);

        // Page 2 container, brought in by the swipe handler in TouchProcessForVideView.
        llPage2 = (LinearLayout) findViewById(R.id.llPage2);
        llP03 = (LinearLayout) findViewById(R.id.llP03);
        llP501 = (LinearLayout) findViewById(R.id.llP501);
        RR05 = (RelativeLayout) findViewById(R.id.RR05);vv05 = (CustomVideoView) findViewById(R.id.vv05);
        llP601 = (LinearLayout) findViewById(R.id.llP601);
        RR06 = (RelativeLayout) findViewById(R.id.RR06);vv06 = (CustomVideoView) findViewById(R.id.vv06);

        llP04 = (LinearLayout) findViewById(R.id.llP04);
        llP701 = (LinearLayout) findViewById(R.id.llP701);
        RR07 = (RelativeLayout) findViewById(R.id.RR07);vv07 = (CustomVideoView) findViewById(R.id.vv07);
        llP801 = (LinearLayout) findViewById(R.id.llP801);
        RR08 = (RelativeLayout) findViewById(R.id.RR08);vv08 = (CustomVideoView) findViewById(R.id.vv08);

        // btnDate only shows a date picked in its dialog; PBQuery reads the date spinner, not this
        // text.
        btnDate = (Button) findViewById(R.id.btnDate);
        spnDate = (Spinner) findViewById(R.id.spnDate);
        spnTime = (Spinner) findViewById(R.id.spnTime);

        ibtnQuery = (ImageButton) findViewById(R.id.ibtnQuery);
        lvPBList = (ListView) findViewById(R.id.lvList);

        tvConnect01 = (TextView)findViewById(R.id.tvConnect01);
        tvConnect02 = (TextView)findViewById(R.id.tvConnect02);
        tvConnect03 = (TextView)findViewById(R.id.tvConnect03);
        tvConnect04 = (TextView)findViewById(R.id.tvConnect04);

        ibChangeView = (ImageButton)findViewById(R.id.ibChangeView);

        isGPSView = false;

        // initDate also starts the background query for days with data, so SADate can recolor
        // itself when case 105 arrives.
        initDate();
        initChannel_list();
        ButtonListenerSetting();

        //video mediaController setting
        mController= new android.widget.MediaController(PlayBackCloudActivity.this){
            // Overriding hide keeps the shared controller on screen after show(0), so its seek bar
            // stays available for the main view.
            @Override
            public void hide() {
                // keep the controller always visible
            }
        };
        // The controller fills flmedia, the frame it is added to in onResume.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        mController.setLayoutParams(params);

        // Get screen dimension
        DisplayMetrics metrics = new DisplayMetrics();
        // Physical pixel size of the default display; only the width is used afterwards.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screen_width = metrics.widthPixels;
        screen_height = metrics.heightPixels;

        // The first query uses the first date entry and the slot holding the current hour, both
        // selected in initDate.
        PBQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A View can have only one parent, so the controller is detached from any earlier parent
        // before being added again; a second addView without this would throw
        // IllegalStateException on later resumes.
        ViewGroup controllerParent = (ViewGroup) mController.getParent();
        if (controllerParent != null) {
            controllerParent.removeView(mController);
        }
        flmedia.addView(mController);
        rePlayVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops any playing view and clears the channel flags when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayVideo();
    }

    /**
     * Wires the back, view toggle, date spinner, date picker and query buttons, plus the touch
     * handlers of all eight players, each passing its 1-based view number.
     */
    private void ButtonListenerSetting()
    {
        ibBack.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        ibChangeView.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // Toggles between the video grid and the map container by bringing one to the
                // front; when llmapview is null only the flag changes.
                if(isGPSView) {
                    isGPSView = false;
                    llVideoView.bringToFront();
                } else {
                    isGPSView = true;
                    if (llmapview != null) llmapview.bringToFront();
                }
            }
        });


        // Picking a date asks for the hours with recordings that day (reply case 106), so the slot
        // spinner can color them; it does not fetch records, which only the query button does.
        spnDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                try {
                    // The date entry is expected as "yyyy-MM-dd"; anything that does not split
                    // into three parts is ignored, and any exception is swallowed.
                    if(listTime !=null && listTime.size() > 0) {
                        String date = listDate.get(arg2);
                        if(date!=null) {
                            String dateSplit[] = date.split("-");
                            if(dateSplit!=null && dateSplit.length == 3) {
                                // 獲取各小時的有無
                                getPBListDay(dateSplit[0],dateSplit[1],dateSplit[2]);
                            }
                        }
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


         /* 日期設定 */
        btnDate.setOnClickListener(new View.OnClickListener() {
            // Opens a date picker seeded from the current button text; if parsing fails, the
            // calendar keeps the current date.
            public void onClick(View v) {
                Calendar cal = null;
                SimpleDateFormat dateFormat1 = new SimpleDateFormat();
                dateFormat1.applyPattern("yyyy-MM-dd");
                cal = Calendar.getInstance();
                try{
                    // SimpleDateFormat.parse throws on text that does not fit "yyyy-MM-dd", and
                    // the empty catch then keeps today.
                    if(!btnDate.getText().toString().equals("")) {
                        cal.setTime( dateFormat1.parse(btnDate.getText().toString()));
                    }
                }catch(Exception e){

                }

                int iYear = cal.get(Calendar.YEAR);
                int iMonth = cal.get(Calendar.MONTH);
                int iDay = cal.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog dpd = new DatePickerDialog(PlayBackCloudActivity.this, new DatePickerDialog.OnDateSetListener() {
                    // DatePicker months are zero-based, so one is added before padding; month
                    // index 2 and day 5 become "03" and "05".
                    public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                        String m="",d="",iYear="",iMonth="",iDay="";
                        iYear = String.valueOf(arg1);
                        iMonth = String.valueOf(arg2+1);
                        iDay = String.valueOf(arg3);

                        if(iMonth.length()==1) m="0"+iMonth;
                        else m=iMonth;

                        if(iDay.length()==1) d="0"+iDay;
                        else d=iDay;

                        btnDate.setText(iYear+"-"+m+"-"+d);

                    }
                }, iYear, iMonth, iDay);
                dpd.show();
            }
        });

        // query button
        ibtnQuery.setOnClickListener(new Button.OnClickListener() {
            // Re-runs the record query with the spinner selections, replacing the list through
            // case 102.
            public void onClick(View v) {
                PBQuery();
            }
        });

        // Each player passes its own view number; TouchProcessForVideView uses it to index
        // onClickTime and to pick which view to enlarge.
        vv01.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,1);
            }
        });

        vv02.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,2);
            }
        });

        vv03.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,3);
            }
        });

        vv04.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,4);
            }
        });

        vv05.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,5);
            }
        });

        vv06.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,6);
            }
        });

        vv07.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,7);
            }
        });

        vv08.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return TouchProcessForVideView(event,8);
            }
        });

    }


    /**
     * Resets the per-channel arrays, builds the slot and date lists, attaches both spinner
     * adapters, starts the dates-with-data query, and selects the slot holding the current hour.
     */
    private void initDate() {
        // Starting every slot at "" lets later equals("Y") checks run without null tests, and a
        // zero click time means the first tap on a view never counts as a double tap.
        for(int ii=0;ii<8;ii++) {// reset
            url[ii] = "";
            PBisPlaying[ii] = "";
            onClickTime[ii] = 0;
            fileName_h264[ii] ="";
        }

        // 顯示今日日期
        SimpleDateFormat dateFormat1 = new SimpleDateFormat();
        // todayDate and the btnDate text come from the device clock in "yyyy-MM-dd".
        dateFormat1.applyPattern("yyyy-MM-dd");
        todayDate = dateFormat1.format(new Date());
        btnDate.setText(todayDate);

        // Labels must stay in this order, because PBQuery maps spinner position 0..11 to HHmm
        // bounds by index.
        listTime = new ArrayList<String>();
        listTime.add("00:00~01:59");listTime.add("02:00~03:59");listTime.add("04:00~05:59");listTime.add("06:00~07:59");
        listTime.add("08:00~09:59");listTime.add("10:00~11:59");listTime.add("12:00~13:59");listTime.add("14:00~15:59");
        listTime.add("16:00~17:59");listTime.add("18:00~19:59");listTime.add("20:00~21:59");listTime.add("22:00~23:59");

        listDate = new ArrayList<String>();
        // Index i holds getOldDate(i), so position 0 of the date spinner is getOldDate(0).
        for (int i = 0; i < 30; i++) {
            try {
                String tmp =CloudUtil.getOldDate(i);
                listDate.add(tmp);
            } catch(Exception e) {}
        }

        try{
            // The newest entry gives eDate and the oldest gives sDate, with dashes removed, so
            // "yyyy-MM-dd" becomes "yyyyMMdd" for surPBQueryDate.
            if(listDate.size() > 0) {// 建立日期
                eDate = listDate.get(0).replace("-","");
                sDate = listDate.get(listDate.size()-1).replace("-","");
            }
        }catch(Exception e){}

        // Both adapters share the activity as context and read the activity's reply lists when
        // drawing.
        SATime = new MyAdapterTime(this, listTime);
        SADate = new MyAdapterDate(this, listDate);

        spnTime.setAdapter(SATime);
        spnDate.setAdapter(SADate);
        // sDate and eDate are set above, before the thread starts, so the query sees the full
        // 30-day range.
        getPBListDate();

        // The current hour selects slot hour / 2; at hour 15 the chain picks index 7,
        // "14:00~15:59".
        if(listTime.size() > 0) {
            SimpleDateFormat dateFormat2 = new SimpleDateFormat();
            dateFormat2.applyPattern("HH");
            String mm = dateFormat2.format(new Date());
            int tmp = Integer.valueOf(mm);
            if(tmp==0 || tmp == 1) spnTime.setSelection(0);              //"00:00~01:59";
            else if(tmp==2 || tmp == 3) spnTime.setSelection(1);//"02:00~03:59";
            else if(tmp==4 || tmp == 5) spnTime.setSelection(2);//"04:00~05:59";
            else if(tmp==6 || tmp == 7) spnTime.setSelection(3);//"06:00~07:59";
            else if(tmp==8 || tmp == 9) spnTime.setSelection(4);//"08:00~09:59";
            else if(tmp==10 || tmp == 11) spnTime.setSelection(5);//"10:00~11:59";
            else if(tmp==12 || tmp == 13) spnTime.setSelection(6);//"12:00~13:59";
            else if(tmp==14 || tmp == 15) spnTime.setSelection(7);//"14:00~15:59";
            else if(tmp==16 || tmp == 17) spnTime.setSelection(8);//"16:00~17:59";
            else if(tmp==18 || tmp == 19) spnTime.setSelection(9);//"18:00~19:59";
            else if(tmp==20 || tmp == 21) spnTime.setSelection(10);//"20:00~21:59";
            else if(tmp==22 || tmp == 23) spnTime.setSelection(11);//"22:00~23:59";
        }
    }

    /**
     * Created on the main thread at field init, so every case below runs on the UI thread and can
     * touch views. Worker threads send a code in what and the payload in obj; each case casts obj
     * to the type its sender uses.
     */
    private Handler Msg02Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cases share one switch scope, which is why case 103 can reuse the obj variable
            // declared in case 102.
            int what = msg.what;
            switch(what) {
                // Record list reply: a JSON object whose STATUS "000" means success and whose DATA
                // array holds one event per entry.
                case 102: // record list
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String sPickDate = (String)msg.obj;

                    // Replaced before parsing, so a reply that fails to parse leaves an empty or
                    // partial list for the steps below.
                    PB_listviewData = new ArrayList<PBListViewData>();

                    JSONObject obj = null;
                    try {
                        // A malformed body throws here; the catch only logs, and the first-reply
                        // block further down still runs.
                        obj = new JSONObject(sPickDate);

                        String status = obj.getString("STATUS");
                        // Any other STATUS shows the no-data toast and leaves the old adapter in
                        // place.
                        if(status.equals("000")) {
                            JSONArray jsonArray = obj.getJSONArray("DATA");
                            for( int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject)jsonArray.get(i);

                                String time = jsonObject.getString("TIME");
                                String type = jsonObject.getString("EVENT_TYPE");
                                String type_name_en = jsonObject.getString("EVENT_TYPE_NAME_EN");
                                String type_name_tw = jsonObject.getString("EVENT_TYPE_NAME_TW");

                                // NAME holds one file name per channel, in channel order.
                                JSONArray filenameArr = jsonObject.getJSONArray("NAME");
                                String[] arrFile = new String[8];
                                // Copies at most ch names into eight fixed slots; with ch = 4 and
                                // eight names, slots 0..3 are filled and 4..7 stay null.
                                for(int j=0;j<filenameArr.length() && j<Integer.valueOf(ch);j++) {
                                    String p = (String)filenameArr.get(j);
                                    arrFile[j] = p;
                                }

                                // Each entry keeps its TIME (later cut at fixed offsets by
                                // MyPBAdapter), type, both event names and the channel file array.
                                PBListViewData o = new PBListViewData();
                                o.setTime(time);
                                o.setType(type);
                                o.setFilenameAllCH(arrFile);
                                o.setEvent_name_en(type_name_en);
                                o.setEvent_name_tw(type_name_tw);
                                PB_listviewData.add(o);

                            }

                            // An empty result still sets a fresh adapter below, so the list clears
                            // as well as showing the toast.
                            if(PB_listviewData.size() == 0)
                                Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                            // A new adapter per reply; it keeps a reference to PB_listviewData
                            // rather than a copy.
                            PBadapter = new MyPBAdapter(getApplication().getApplicationContext(),PB_listviewData);
                            lvPBList.setAdapter(PBadapter);
                            PBadapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "102:" + e.getMessage());
                    }

                    // Runs once, on the first reply only. With records it shows the loading labels
                    // and requests playback URLs for the first record, code 3, matching the row
                    // drawn as selected. Without records it binds the controller to vv01 through a
                    // fixed URI so the control bar appears.
                    if(!isInitBar) {// init
                        try {
                            if(PB_listviewData.size()>0) {
                                showTVConnect();
                                fileName_h264 = PB_listviewData.get(0).getFilenameAllCH();
                                // The reply comes back as handler case 3 with a map of per-channel
                                // URLs.
                                GetPBMP4URLThread TA = new GetPBMP4URLThread(fileName_h264, Msg02Handler, fleet_acc, fleet_pwd, 3);
                                TA.start();
                            }else{ // no data  ->set mediacontroller for init
                                // Binding vv01 and giving it a URI is what this path uses to show
                                // the controller when there is nothing to play.
                                vv01.setMediaController(mController);
                                vv01.setVideoURI(Uri.parse("http://cloud.example"));
                            }
                        } catch (Exception e) {}
                        isInitBar = true;
                    }
                    break;
                // Sent by PBQuery when login does not return "Y" or a call throws. The payload is
                // whatever fleetLogin returned, "" if it threw, or "Y" if the record query itself
                // threw after login.
                case 101: // login failed
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String sLoginErr = (String)msg.obj;
                    String show_error_string = getResources().getString(R.string.signinErr);
                    // Only the exact string "PWD_ERR" switches to the password message; every
                    // other value, including "" and "Y", uses the general sign-in error text.
                    if(sLoginErr.equals("PWD_ERR"))
                        show_error_string = getResources().getString(R.string.relay_getip_err_401);

                    Toast.makeText(PlayBackCloudActivity.this, show_error_string, Toast.LENGTH_LONG).show();
                    // A failed first query still binds the controller to vv01, once, as case 102
                    // does when there is no data.
                    if(!isInitBar) {// init
                        try {
                            vv01.setMediaController(mController);
                            vv01.setVideoURI(Uri.parse("http://cloud.example"));
                        } catch (Exception e) {}
                        isInitBar = true;
                    }
                    break;
                // Shows the payload string as-is in a modal dialog that can only be closed with
                // its confirm button.
                case 104:
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }

                    final String sURL = (String)msg.obj;

                    new AlertDialog.Builder(PlayBackCloudActivity.this)
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))  /* 提示視窗標題 */
                            .setMessage(sURL)
                            .setNegativeButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                // Single-URL reply: on STATUS "000" with a non-empty URL, vv01 switches to that
                // URL and starts, dropping whatever it was playing.
                case 103:
                    String backJSON = (String)msg.obj;
                    try {
                        Log.i("TAG","103:"+backJSON);
                        obj = new JSONObject(backJSON);
                        String status = obj.getString("STATUS");
                        if(status.equals("000")) {
                            String oURL = obj.getString("URL");
                            if(oURL != null && !oURL.equals("")) {//get url
                                vv01.setVisibility(View.VISIBLE);
                                // Playback stops before the new URI is set, so the old stream is
                                // released first.
                                if (vv01.isPlaying()) vv01.stopPlayback();
                                vv01.setVideoURI(Uri.parse(oURL));
                                vv01.start();
                                vv01.requestFocus();
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.e("TAG","103:"+e.getMessage());
                    }
                    break;
                // Dates-with-data reply from getPBListDate; each DATA entry becomes a map of YEAR,
                // MONTH, DAY and DEVICE_ID.
                case 105: // dates with records
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String sPickDateTime = (String)msg.obj;

                    // Replaced on every reply, so dates from an earlier reply never linger.
                    PB_listData = new ArrayList<Map<String, String>>();
                    JSONObject objTime = null;
                    try {
                        objTime = new JSONObject(sPickDateTime);

                        String status = objTime.getString("STATUS");
                        // MyAdapterDate compares "YEAR-MONTH-DAY" to spinner text exactly, so a
                        // date only colors when the server fields have the same padding as the
                        // spinner entries.
                        if(status.equals("000")) {
                            JSONArray jsonArray2 = objTime.getJSONArray("DATA");
                            for( int i = 0; i < jsonArray2.length(); i++) {
                                JSONObject jsonObject = (JSONObject)jsonArray2.get(i);

                                String year = jsonObject.getString("YEAR");
                                String month = jsonObject.getString("MONTH");
                                String day = jsonObject.getString("DAY");
                                String deviceID = jsonObject.getString("DEVICE_ID");

                                Map<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("YEAR", year);
                                hashMap.put("MONTH", month);
                                hashMap.put("DAY", day);
                                hashMap.put("DEVICE_ID", deviceID);

                                PB_listData.add(hashMap);
                            }
                            // Reversal changes list order only; date coloring matches by string,
                            // so order does not affect which entries are colored.
                            Collections.reverse(PB_listData);
                            SADate.notifyDataSetChanged();
                        } else {
                            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "102:" + e.getMessage());
                    }

                    break;
                // Hours-with-data reply from getPBListDay; each DATA entry adds HOUR to the date
                // fields.
                case 106: // hours with records
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    String sPickDateHour = (String)msg.obj;

                    // Built new each time, so slot colors reflect only the day picked last.
                    PB_listTime = new ArrayList<Map<String, String>>();
                    JSONObject objHour = null;
                    try {
                        objHour = new JSONObject(sPickDateHour);

                        String status = objHour.getString("STATUS");
                        if(status.equals("000")) {
                            JSONArray jsonArray2 = objHour.getJSONArray("DATA");
                            for( int i = 0; i < jsonArray2.length(); i++) {
                                JSONObject jsonObject = (JSONObject)jsonArray2.get(i);

                                String year = jsonObject.getString("YEAR");
                                String month = jsonObject.getString("MONTH");
                                String day = jsonObject.getString("DAY");
                                String hour = jsonObject.getString("HOUR");
                                String deviceID = jsonObject.getString("DEVICE_ID");

                                Map<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("YEAR", year);
                                hashMap.put("MONTH", month);
                                hashMap.put("DAY", day);
                                hashMap.put("HOUR", hour);
                                hashMap.put("DEVICE_ID", deviceID);
                                PB_listTime.add(hashMap);
                            }
                            // notifyDataSetChanged redraws the slot spinner, and MyAdapterTime
                            // recolors from the new PB_listTime.
                            Collections.reverse(PB_listTime);
                            SATime.notifyDataSetChanged();
                        } else {
                            Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_07), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TAG", "102:" + e.getMessage());
                    }

                    break;
                // Download URL reply after a dialog choice in listDialogEvent(String[]); obj is a
                // HashMap with GPS_DATA and an MP4_URL String array.
                case 5://download URLs of all channels
                    try {
                        HashMap backURL = (HashMap)msg.obj;
                        // A null GPS_DATA throws NullPointerException on replace; the catch falls
                        // through to dismissing the dialog and the failure toast.
                        strGPS = (String)(((HashMap)msg.obj).get("GPS_DATA"));
                        strGPS = strGPS.replace("[\"","");
                        strGPS = strGPS.replace("\"]","");

                        // The copy loop reads eight entries, so a shorter array throws
                        // ArrayIndexOutOfBoundsException and ends in the same failure path.
                        String []gpsURL = (String[])backURL.get("MP4_URL");
                        // Keeps the URLs in downloadFileNameURL for the activity; downVideo works
                        // from the array it is passed.
                        for(int i=0; i<downloadFileNameURL.length; i++) {
                            downloadFileNameURL[i] = gpsURL[i];
                            Log.i("TAG","pburl:" + downloadFileNameURL[i]);
                        }

                        // On success the method returns without dismissing the progress dialog;
                        // the download thread's message 2 or 4 dismisses it, or downVideo's else
                        // branch does.
                        if(gpsURL.length>0) {
                            downVideo(gpsURL);
                            return;
                        }
                    } catch(Exception e) {}
                    // Reached only when parsing threw or the URL array was empty.
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.alert_msg12), Toast.LENGTH_LONG).show();
                    break;
                // Playback URL reply, unguarded by try; it expects GPS_DATA and at least eight
                // MP4_URL entries.
                case 3: { // playback URLs
                    HashMap backURL = (HashMap)msg.obj;
                    strGPS = (String)backURL.get("GPS_DATA");
                    strGPS = strGPS.replace("[\"","");
                    strGPS = strGPS.replace("\"]","");

                    // Entries 0..7 fill pburl..pburl8 in channel order; an empty string leaves
                    // that channel idle.
                    String []gpsURL = (String[])backURL.get("MP4_URL");
                    pburl = gpsURL[0];pburl2 = gpsURL[1];pburl3 = gpsURL[2];pburl4 = gpsURL[3];
                    pburl5 = gpsURL[4];pburl6 = gpsURL[5];pburl7 = gpsURL[6];pburl8 = gpsURL[7];
                    Log.i("TAG", "get All PB url");
                    // Starts every channel with a URL before listeners are set; prepared callbacks
                    // arrive later through the main looper, after this case returns, so the
                    // listeners below are in place in time.
                    getMP4Process();
                    // The first non-empty URL among channels 1 to 4 picks the main view. The
                    // channels below it are empty, which is why each setVVxx method only drives
                    // higher-numbered channels. If only channels 5 to 8 have URLs, no view gets
                    // the controller or listeners.
                    if (pburl != null && !pburl.equals("")) {
                        setVV01isMainControler();
                        setVideoViewListener(1);
                        MainVideoView=1;
                    } else if (pburl2 != null && !pburl2.equals("")) {
                        setVV02isMainControler();
                        setVideoViewListener(2);
                        MainVideoView=2;
                    } else if (pburl3 != null && !pburl3.equals("")) {
                        setVV03isMainControler();
                        setVideoViewListener(3);
                        MainVideoView=3;
                    } else if (pburl4 != null && !pburl4.equals("")) {
                        setVV04isMainControler();
                        setVideoViewListener(4);
                        MainVideoView=4;
                    }
                    break;
                }
                // Download finished; sent once per download, and after the last file of an "all"
                // download.
                case 2: // download finished
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.VC_setting_Alert_22), Toast.LENGTH_LONG).show();
                    break;
                // Download failed, or a chosen channel had no URL.
                case 4: // download failed
                    if(progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    Toast.makeText(PlayBackCloudActivity.this, getResources().getString(R.string.alert_msg12), Toast.LENGTH_LONG).show();
                    break;
                // Error text from a worker; empty or null text only dismisses the dialog.
                case 205:
                    try {
                        if(progdialog != null) {
                            progdialog.dismiss();
                            progdialog = null;
                        }
                        String err_str = (String) msg.obj;
                        if(err_str!=null && !err_str.equals("")) {
                            Toast.makeText(PlayBackCloudActivity.this, err_str, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }

        }
    };


    /**
     * Builds 12-digit yyyyMMddHHmm bounds from the date and slot spinners and, when the device id
     * is known, logs in and fetches records on a worker thread. Spinner text "yyyy-MM-dd" with
     * slot 7 gives bounds yyyyMMdd1400 and yyyyMMdd1559.
     */
    private void PBQuery()
    {
        // Reads the spinner, not btnDate, so a date picked in the dialog does not affect the
        // query.
        String dDate = spnDate.getSelectedItem().toString().replaceAll("-", "");
        String sDate = "", eDate = "";
        // A position outside 0..11, such as -1 with no selection, leaves both bounds empty and
        // leads to the warning toast.
        switch(spnTime.getSelectedItemPosition()) {
            case 0://listTime.add("00:00~01:59");
                sDate = dDate+"0000"; eDate = dDate+"0159"; break;
            case 1://listTime.add("02:00~03:59");
                sDate = dDate+"0200"; eDate = dDate+"0359"; break;
            case 2://listTime.add("04:00~05:59");
                sDate = dDate+"0400"; eDate = dDate+"0559"; break;
            case 3://listTime.add("06:00~07:59");
                sDate = dDate+"0600"; eDate = dDate+"0759"; break;
            case 4://listTime.add("08:00~09:59");
                sDate = dDate+"0800"; eDate = dDate+"0959"; break;
            case 5://listTime.add("10:00~11:59");
                sDate = dDate+"1000"; eDate = dDate+"1159"; break;
            case 6://listTime.add("12:00~13:59");
                sDate = dDate+"1200"; eDate = dDate+"1359"; break;
            case 7://listTime.add("14:00~15:59");
                sDate = dDate+"1400"; eDate = dDate+"1559"; break;
            case 8://listTime.add("16:00~17:59");
                sDate = dDate+"1600"; eDate = dDate+"1759"; break;
            case 9://listTime.add("18:00~19:59");
                sDate = dDate+"1800"; eDate = dDate+"1959"; break;
            case 10://listTime.add("20:00~21:59");
                sDate = dDate+"2000"; eDate = dDate+"2159"; break;
            case 11://listTime.add("22:00~23:59");
                sDate = dDate+"2200"; eDate = dDate+"2359"; break;
        }

        // All three values must be non-empty; otherwise no thread starts and a toast explains.
        if(!sDate.equals("") && !eDate.equals("") && !fleet_deviceid.equals("")) {
            // 設定等待訊息
            progdialog = new ProgressDialog(this);
            // Spinner dialog that touches outside cannot close; a reply case dismisses it.
            progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progdialog.setMessage(getResources().getString(R.string.PlayBackPlayProgressMsg));
            progdialog.setCanceledOnTouchOutside(false);
            progdialog.show();

            // Final copies let the anonymous thread read the bounds.
            final String tt1 = sDate;
            final String tt2 = eDate;
            // 登入 → 查詢紀錄
            Thread thread = new Thread() {
                // Runs off the main thread, since both cloud calls do network I/O.
                public void run() {
                    // what starts as 101 (failure) and becomes 102 only after the record query
                    // returns, so any throw in between reports as a login failure.
                    Message msg = new Message();
                    msg.what = 101;
                    String rtnData = "";
                    try {
                        rtnData = CloudUtil.fleetLogin(fleet_acc, fleet_pwd);
                        // Only the exact reply "Y" counts as a successful login.
                        if (rtnData.equals("Y")) {
                            rtnData = CloudUtil.fleetPBQuery(fleet_deviceid, tt1, tt2);
                            msg.what = 102;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The payload is whatever rtnData last held: the record JSON on success,
                    // otherwise the login reply or "".
                    msg.obj = rtnData;
                    Msg02Handler.sendMessage(msg);
                }
            };
            thread.start();
        } else {
            Toast.makeText(this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
        }
    }

    // 將影片檔案URL 下載至裝置
    private void DownloadFiles(String videoURL,boolean isShowMsg) {
        // Runs on a worker thread. The file name is the last path segment of the URL, and the name
        // fields decide the saved name before the stream is copied to storage.
        String tmp[] = videoURL.split("/");
        String filename = tmp[tmp.length-1];

        // file is set only on the pre-Android-10 path, so the media scan broadcast at the end runs
        // only there.
        File file = null;
        OutputStream output = null;
        InputStream inputStream = null;
        boolean isFailed = false;

        // Names without "mp4" are skipped and, when isShowMsg is set, reported with message 4.
        // Names that contain "mp4" but have fewer than six fields save nothing yet still report
        // message 2; a copy that throws reports message 4.
        if (filename != null && filename.indexOf("mp4") >= 0) {
            // file name fields are separated by "__!!@@__"
            String[] tmp2 = filename.split("__!!@@__");
            // Fields used: 0 is read into a local that hides the ch field, 3 goes into the name
            // after "_ch", and 4 is a begin time.
            if (tmp2.length >= 6) {
                String ch = tmp2[0];
                String beginDateTMP = tmp2[4];
                // A 16-character "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd_HH-mm": underscores and
                // colons turn into dashes first, then the space into an underscore.
                beginDateTMP = beginDateTMP.replace("_", "-").replace(":", "-").replace(" ", "_");

                // For 16-character values this keeps the first ten characters, puts "_" at index
                // 10 and appends the rest, keeping the date and time joined by one underscore.
                if (beginDateTMP.length() == 16) {
                    beginDateTMP = beginDateTMP.substring(0, 10) + "_" + beginDateTMP.substring(11, beginDateTMP.length());
                }

                String eventTypeTMP = tmp2[3];
                // Name used only on the pre-Android-10 path: device name, begin time, "_ch" plus
                // field 3, then "_D.mp4".
                String outFileName = fleet_deviceName+"_" + beginDateTMP + "_ch" + eventTypeTMP + "_D" + ".mp4";

                DataInputStream dis=null;
                try {
                    URL urlObj = new URL(videoURL);
                    inputStream = urlObj.openStream();
                    dis = new DataInputStream(inputStream);

                    // Android 10 and later save through MediaStore under DCIM/CloudDVR/videos,
                    // using the server file name as DISPLAY_NAME.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 以上，使用 MediaStore 存到 DCIM
                        String relativePath = Environment.DIRECTORY_DCIM + "/CloudDVR/videos";
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

                        // The insert creates the gallery entry before any bytes are written; a
                        // null Uri means no entry could be made.
                        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                        if (uri == null) {
                            Log.e("Download", "MediaStore insert failed");
                            // No MediaStore entry could be created. The method returns here,
                            // sending message 4 when isShowMsg is set.
                            dis.close();
                            if (isShowMsg) {
                                Message failMsg = new Message();
                                failMsg.what = 4;
                                Msg02Handler.sendMessage(failMsg);
                            }
                            return;
                        }

                        // Bytes are written through the content resolver stream, so no file path
                        // or storage permission check is involved here.
                        output = getContentResolver().openOutputStream(uri);
                    } else {
                        // Android 9 以下，直接寫入檔案
                        File folderPath = new File(android.os.Environment.getExternalStorageDirectory() + "/CloudDVR/videos");
                        // Older versions write straight to CloudDVR/videos under the external
                        // storage root, creating the folders when missing.
                        if (!folderPath.exists()) {
                            folderPath.mkdirs();
                        }
                        String rootPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Existing files with the same name are overwritten by FileOutputStream.
                        file = new File(rootPath + "/CloudDVR/videos" + "/" + outFileName);
                        output = new FileOutputStream(file);
                    }
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = dis.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    Log.e("TAG", "DownloadFiles exception:" + e.getMessage());
                    e.printStackTrace();
                    isFailed = true;
                } finally {
                    // Closes every stream again whatever happened; closing an already closed
                    // stream does nothing, and errors here are ignored.
                    try {
                        if (output != null) output.close();
                        if (inputStream != null) inputStream.close();
                        if (dis != null) dis.close();
                    } catch (Exception e) {
                    }
                }
            }

            // With isShowMsg set, a single outcome message is sent; DownloadAllFiles passes false
            // so it can send one message for the batch.
            if (isShowMsg) {
                Message msg = new Message();
                msg.what = isFailed ? 4 : 2;
                Msg02Handler.sendMessage(msg);
            }
        } else if (isShowMsg) {
            Message msg = new Message();
            msg.what = 4;
            Msg02Handler.sendMessage(msg);
        }

        // Asks the media scanner to index the new file so galleries list it; MediaStore inserts
        // are already indexed.
        if (file != null) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        }
    }

    /**
     * Variant that returns whether the copy succeeded instead of messaging the handler; it saves
     * to DCIM/Camera as field0_field4_field3.mp4.
     */
    private boolean DownloadFiles(String videoURL)
    {
        String[] tmp = videoURL.split("/");
        String filename = tmp[tmp.length-1];

        // Starts true and is set false for a name without "mp4", fewer than six fields, or an
        // exception during the copy.
        boolean isDown = true;
        File file = null;
        FileOutputStream output = null;
        InputStream inputStream = null;

        if(filename!=null && filename.indexOf("mp4")>=0) {
            String tmp2[] = filename.split("__!!@@__");
            if(tmp2.length >=6) {
                // Raw fields go straight into the name, so any spaces or colons in field 4 stay in
                // the file name.
                String outFileName = tmp2[0]+"_"+tmp2[4]+"_"+tmp2[3]+".mp4";

                // 宣告URL連接
                DataInputStream dis=null;
                try {
                    URL url = new URL(videoURL);
                    // 開啟URL連接.
                    inputStream = url.openStream();
                    dis = new DataInputStream(inputStream);
                    byte[] buffer = new byte[1024];
                    int length;
                    //Directory in SD card
                    File file1 = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                    // mkdir creates one level only, so the parent DCIM folder has to exist
                    // already.
                    if (!file1.exists()) {
                        file1.mkdir();
                    }

                    // Same overwrite behavior as the other overload.
                    file = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + outFileName);
                    output= new FileOutputStream(file);
                    while ((length = dis.read(buffer))>0)
                    {
                        output.write(buffer, 0, length);
                    }
                    output.flush();
                    output.close();

                }catch (Exception e) {
                    Log.e("TAG","DownloadFiles exception:" + e.getMessage());
                    e.printStackTrace();
                    isDown = false;
                }finally
                {
                    try
                    {
                        if(output != null) output.close();
                        if(inputStream != null)inputStream.close();
                        if(dis!=null)dis.close();
                    }catch (Exception e) {
                    }
                }
            } else {
                // A name with fewer than six fields is reported as a failure without any network
                // access.
                isDown = false;
            }
        } else {
            isDown = false;
        }

        // let media gallery find the video
        if (file != null) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        }
        return isDown;
    }


    /**
     * Starts each channel whose URL is non-empty and flags it "Y"; only channels 1 to 4 get a
     * loading text, since only they have labels.
     */
    private void getMP4Process() {
        // VideoView prepares asynchronously, so start here records the intent to play and the clip
        // begins once prepared.
        if(pburl != null && !pburl.equals("")) {
            vv01.setVideoURI(Uri.parse(pburl));
            vv01.start();
            PBisPlaying[0] = "Y";
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());

        }
        if(pburl2 != null && !pburl2.equals("")) {
            vv02.setVideoURI(Uri.parse(pburl2));
            vv02.start();
            PBisPlaying[1] = "Y";
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
        }
        if(pburl3 != null && !pburl3.equals("")) {
            vv03.setVideoURI(Uri.parse(pburl3));
            vv03.start();
            PBisPlaying[2] = "Y";
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
        }
        if(pburl4 != null && !pburl4.equals("")) {
            vv04.setVideoURI(Uri.parse(pburl4));
            vv04.start();
            PBisPlaying[3] = "Y";
            tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
        }

        // Channels 5 to 8 start the same way but have no loading label to update.
        if(pburl5 != null && !pburl5.equals("")) {
            vv05.setVideoURI(Uri.parse(pburl5));
            vv05.start();
            PBisPlaying[4] = "Y";
        }
        if(pburl6 != null && !pburl6.equals("")) {
            vv06.setVideoURI(Uri.parse(pburl6));
            vv06.start();
            PBisPlaying[5] = "Y";
        }

        if(pburl7 != null && !pburl7.equals("")) {
            vv07.setVideoURI(Uri.parse(pburl7));
            vv07.start();
            PBisPlaying[6] = "Y";
        }
        if(pburl8 != null && !pburl8.equals("")) {
            vv08.setVideoURI(Uri.parse(pburl8));
            vv08.start();
            PBisPlaying[7] = "Y";
        }

    }

    /**
     * Logs in and fetches the hours with recordings for one day on a worker thread, replying with
     * code 106. A failed login only logs, so no message is sent and the slot colors stay as they
     * were.
     */
    private void getPBListDay(final String selectDate_Y, final String selectDate_M, final String selectDate_D)
    {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Each request logs in again before querying.
                    String rtnData = CloudUtil.fleetLogin(fleet_acc, fleet_pwd);
                    if(rtnData.equals("Y")) {
                        String dayHour = CloudUtil.surPBQueryDay(fleet_deviceid, selectDate_Y, selectDate_M, selectDate_D);
                        Message msg = new Message();
                        msg.what = 106;
                        msg.obj = dayHour;
                        Msg02Handler.sendMessage(msg);
                    } else {
                        Log.d("TAG","getPBListDate fleetLogin err");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Logs in and fetches the days with recordings between sDate and eDate, replying with code
     * 105; a failed login only logs.
     */
    private void getPBListDate()
    {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // 登入 → 查詢日期
                    String rtnData = CloudUtil.fleetLogin(fleet_acc, fleet_pwd);
                    if (rtnData.equals("Y")) {
                        // Reads the sDate and eDate fields set in initDate.
                        String date = CloudUtil.surPBQueryDate(fleet_deviceid, sDate, eDate);
                        Message msg = new Message();
                        msg.what = 105;
                        msg.obj = date;
                        Msg02Handler.sendMessage(msg);
                    } else {
                        Log.d("TAG", "getPBListDate fleetLogin err");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    // relativelayout UI resize

    private int getScreenWidth() {
        // "window" is the window service name; the width is read on every gesture, so the swipe
        // threshold follows the current orientation.
        return ((WindowManager)getSystemService("window")).getDefaultDisplay().getWidth();
    }

    /**
     * Puts all eight containers back to full size by editing their existing layout params in
     * place.
     */
    private void setRelativeLayoutToDefault(){
        RR01.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR01.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR02.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR02.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR03.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR03.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR04.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR04.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR05.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR05.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR06.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR06.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR07.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR07.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;
        RR08.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;RR08.getLayoutParams().width =WindowManager.LayoutParams.MATCH_PARENT;

    }

    /**
     * Shrinks a container to 2x2 pixels instead of removing it, so its player stays in the view
     * hierarchy.
     */
    private void setRelativeLayoutToMin(RelativeLayout rr){
        ViewGroup.LayoutParams params = rr.getLayoutParams();
        // Width and height are raw pixels here, not density-independent units.
        params.height = 2;
        params.width = 2;
        rr.setLayoutParams(params);
    }



    /**
     * Enlarges one view by collapsing the other row on its page and the sibling cell in its row to
     * zero size, then shrinking the other seven containers. singleCH records the view so the next
     * double tap restores the grid.
     */
    private void setVideoViewUIMax(int videoViewCH){
        singleCH = videoViewCH;

        //for MAX UI Size
        if(videoViewCH == 1){
            // Zero size with zero weight removes the row from the LinearLayout's share; one params
            // object is reused for both collapsed parents.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP02.setLayoutParams(params);
            llP201.setLayoutParams(params);
            setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
        }
        if(videoViewCH == 2) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP02.setLayoutParams(params);
            llP101.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
        }
        // For view 3 the upper row llP01 and the neighbour cell llP401 collapse, leaving view 3
        // filling the page.
        if(videoViewCH == 3) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP01.setLayoutParams(params);
            llP401.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
        }
        if(videoViewCH == 4) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP01.setLayoutParams(params);
            llP301.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
        }
        // Page 2 follows the same pattern: for view 5, row llP04 and cell llP601 collapse.
        if(videoViewCH == 5) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP04.setLayoutParams(params);
            llP601.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
        }
        if(videoViewCH == 6) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP04.setLayoutParams(params);
            llP501.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
        }
        if(videoViewCH == 7) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP03.setLayoutParams(params);
            llP801.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR08);
        }
        if(videoViewCH == 8) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0.0f;
            llP03.setLayoutParams(params);
            llP701.setLayoutParams(params);
            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);
        }
    }


    /**
     * Reverses setVideoViewUIMax for the same view number. The two collapsed parents get weight 1
     * again, every container returns to full size, and singleCH is reset to 0 so taps go back to
     * grid handling.
     */
    private void setVideoViewUIMin(int videoViewCH){
        singleCH = 0;
        if(videoViewCH == 1)
        {
            // Weight 1 on both parents gives the rows and cells equal shares again.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP02.setLayoutParams(params);
            llP201.setLayoutParams(params);

            setRelativeLayoutToDefault();
        }
        if(videoViewCH == 2)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP02.setLayoutParams(params);
            llP101.setLayoutParams(params);

            setRelativeLayoutToDefault();
        }
        if(videoViewCH == 3)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP01.setLayoutParams(params);
            llP401.setLayoutParams(params);

            setRelativeLayoutToDefault();
        }
        if(videoViewCH == 4)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP01.setLayoutParams(params);
            llP301.setLayoutParams(params);

            setRelativeLayoutToDefault();
        }

        if(videoViewCH == 5)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP04.setLayoutParams(params);
            llP601.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }
        if(videoViewCH == 6)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP04.setLayoutParams(params);
            llP501.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }

        if(videoViewCH == 7)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP03.setLayoutParams(params);
            llP801.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }
        if(videoViewCH == 8)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            llP03.setLayoutParams(params);
            llP701.setLayoutParams(params);
            setRelativeLayoutToDefault();
        }

    }


    /**
     * Shared touch handler for all eight views; videoViewCH is 1-based. It returns true for every
     * event, which consumes the touch so the VideoView's own touch handling, such as toggling the
     * controller, does not run.
     */
    private boolean TouchProcessForVideView(MotionEvent event, int videoViewCH) {


        // Only DOWN, MOVE and UP are handled; other actions just fall through to return true.
        switch (event.getAction()) {
            // The press position is kept so the release can measure horizontal travel.
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                break;
            }
            // A move with two or more pointers clears the flag, so pinch-like gestures are never
            // taken as swipes.
            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() >= 2)
                    move = false;
                else
                    move = true;
                break;
            }
            // The release decides between page swipe, double-tap enlarge and double-tap restore.
            case MotionEvent.ACTION_UP: {
                upX = event.getRawX();

                // Swipes and enlarge only work in grid mode; with one view enlarged, only a double
                // tap to restore is checked.
                if (singleCH == 0) {  //show combine Video view
                    // A swipe must move more than a sixth of the screen width; at 1080 pixels that
                    // is 180, so a drag from 100 to 300 counts and one from 100 to 250 does not.
                    if (move && upX >= downX + getScreenWidth() / 6) {
                        // Swipes in both directions toggle the page, so there is no separate
                        // forward and back.
                        if (page == 1) {
                            page=2;
                            // Hides page 1 and gives page 2 full weight, then shrinks containers 1
                            // to 4 so only 5 to 8 keep size.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0.0f;      llPage1.setLayoutParams(params);

                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                            params.weight = 1.0f;      llPage2.setLayoutParams(params);

                            // Restoring all containers first undoes any earlier shrink before
                            // hiding the other page's four.
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);
                            Toast.makeText(PlayBackCloudActivity.this,"視窗 5~8",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            page=1;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0.0f;      llPage2.setLayoutParams(params);
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                            params.weight = 1.0f;      llPage1.setLayoutParams(params);
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);

                            Toast.makeText(PlayBackCloudActivity.this,"視窗 1~4",Toast.LENGTH_SHORT).show();
                        }
                    } else if(move && upX <= downX - getScreenWidth()/6){
                        // Leftward swipe, handled the same way as the rightward branch above.
                        if (page == 1) {
                            page=2;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0.0f;     llPage1.setLayoutParams(params);

                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                            params.weight = 1.0f;     llPage2.setLayoutParams(params);
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR01);setRelativeLayoutToMin(RR02);setRelativeLayoutToMin(RR03);setRelativeLayoutToMin(RR04);
                            Toast.makeText(PlayBackCloudActivity.this,"視窗 5~8",Toast.LENGTH_SHORT).show();
                        }else {
                            page=1;
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            params.weight = 0.0f;      llPage2.setLayoutParams(params);

                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                            params.weight = 1.0f;      llPage1.setLayoutParams(params);
                            setRelativeLayoutToDefault();
                            setRelativeLayoutToMin(RR05);setRelativeLayoutToMin(RR06);setRelativeLayoutToMin(RR07);setRelativeLayoutToMin(RR08);
                            Toast.makeText(PlayBackCloudActivity.this,"視窗 1~4",Toast.LENGTH_SHORT).show();
                        }
                    } else if (new Date().getTime() - onClickTime[videoViewCH-1] < 300) { // to max
                        // A release less than 300 ms after this view's previous release, with no
                        // swipe, enlarges the view.
                        setVideoViewUIMax(videoViewCH);
                    }
                } else{
                    // In single-view mode the same 300 ms double tap restores the grid.
                    if (new Date().getTime() - onClickTime[videoViewCH-1] < 300) { // to min
                        setVideoViewUIMin(videoViewCH);
                }
                }
                // Cleared so the next gesture must move again to count as a swipe.
                move=false;
                // Stored after the checks so the next release is compared with this one; swipes
                // update it too.
                onClickTime[videoViewCH-1] = new Date().getTime();

                break;
            }
        }

        // Always consumes the event so the listener keeps receiving MOVE and UP for this gesture.
        return true;
    }



    /**
     * Makes vv01 the master: its play/pause hooks start or pause channels 2 to 8 that are flagged
     * "Y", and its prepared callback binds the controller and installs seek mirroring.
     */
    private void setVV01isMainControler(){
        // CustomVideoView reports play and pause through this listener; only flagged channels are
        // touched, so idle views with no URI are never started.
        vv01.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG","setPlayPauseListener Play");
                // Skips channels that are already playing, so a resume does not restart them.
                if(PBisPlaying[1].equals("Y")  && !vv02.isPlaying()) {
                    vv02.start();
                    Log.i("TAG"," vv02.start");
                }
                if(PBisPlaying[2].equals("Y") && !vv03.isPlaying()) {
                    vv03.start();
                    Log.i("TAG"," vv03.start");
                }
                if(PBisPlaying[3].equals("Y") && !vv04.isPlaying()) {
                    vv04.start();
                    Log.i("TAG"," vv04.start");
                }
                if(PBisPlaying[4].equals("Y") && !vv05.isPlaying()) {
                    vv05.start();
                    Log.i("TAG"," vv05.start");
                }
                if(PBisPlaying[5].equals("Y") && !vv06.isPlaying()) {
                    vv06.start();
                    Log.i("TAG"," vv06.start");
                }
                if(PBisPlaying[6].equals("Y") && !vv07.isPlaying()) {
                    vv07.start();
                    Log.i("TAG"," vv07.start");
                }
                if(PBisPlaying[7].equals("Y") && !vv08.isPlaying()) {
                    vv08.start();
                    Log.i("TAG"," vv08.start");
                }
            }

            // Pauses every flagged channel, whether it is playing or not.
            @Override
            public void onPause() {
                Log.i("TAG","setPlayPauseListener Pause");
                if(PBisPlaying[1].equals("Y")) vv02.pause();
                if(PBisPlaying[2].equals("Y")) vv03.pause();
                if(PBisPlaying[3].equals("Y")) vv04.pause();
                if(PBisPlaying[4].equals("Y")) vv05.pause();
                if(PBisPlaying[5].equals("Y")) vv06.pause();
                if(PBisPlaying[6].equals("Y")) vv07.pause();
                if(PBisPlaying[7].equals("Y")) vv08.pause();
            }
        });


        // VV01 for seekbar
        vv01.setMediaController(mController);
        // Runs when channel 1 is ready: start it, show the controller for good, hide its label,
        // start the flagged channels, and register the seek listener on this MediaPlayer.
        vv01.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts channel 1 at once rather than waiting for a separate start call.
                mp.start();

                try {
                    // Binding again after preparation and calling show(0), where 0 means no
                    // timeout, keeps the controller visible; together with the overridden hide it
                    // stays up.
                    vv01.setMediaController(mController);
                    mController.show(0);
                } catch (Exception e) {
                }

                // Clears the loading label once the stream is ready.
                tvConnect01.setText("");
                tvConnect01.setVisibility(View.GONE);
                // Starts the other flagged channels at the same moment as the master, so their
                // clips begin together.
                if(PBisPlaying[1].equals("Y")) vv02.start();
                if(PBisPlaying[2].equals("Y")) vv03.start();
                if(PBisPlaying[3].equals("Y")) vv04.start();
                if(PBisPlaying[4].equals("Y")) vv05.start();
                if(PBisPlaying[5].equals("Y")) vv06.start();
                if(PBisPlaying[6].equals("Y")) vv07.start();
                if(PBisPlaying[7].equals("Y")) vv08.start();

                // keep the other channels at the same relative position after a seek
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    // After a seek on the master, each flagged channel seeks to the same fraction
                    // of its own duration, because clips can differ in length.
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Positions and durations are in milliseconds, as VideoView reports them.
                        int currentP = vv01.getCurrentPosition();
                        int duration = vv01.getDuration();
                        int pos = currentP * 100 / duration;
                        // The fraction is computed in float; at 30000 of 120000 ms it is 0.25, and
                        // a 100000 ms channel then seeks to 25000.
                        float per = (float)currentP / (float)duration;
                        Log.d("TAG", "duration = " + duration + "   currentPosition =" + currentP + "   per =" + per);

                        int setCurrentP=0;
                        // Every flagged channel is sought, even one that is currently paused.
                        if(PBisPlaying[1].equals("Y")) {
                            setCurrentP = Math.round(vv02.getDuration() * per);
                            vv02.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[2].equals("Y")) {
                            setCurrentP = Math.round(vv03.getDuration() * per);
                            vv03.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[3].equals("Y")) {
                            setCurrentP = Math.round(vv04.getDuration() * per);
                            vv04.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[4].equals("Y")) {
                            setCurrentP = Math.round(vv05.getDuration() * per);
                            vv05.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[5].equals("Y")) {
                            setCurrentP = Math.round(vv06.getDuration() * per);
                            vv06.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[6].equals("Y")) {
                            setCurrentP = Math.round(vv07.getDuration() * per);
                            vv07.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[7].equals("Y")) {
                            setCurrentP = Math.round(vv08.getDuration() * per);
                            vv08.seekTo(setCurrentP);
                        }
                    }
                });
            }

        });
    }


    /**
     * Master setup used when channel 1 has no URL: same pattern as vv01 but driving channels 3 to
     * 8, since channel 1 is empty. Unlike vv01 it starts flagged channels on play without checking
     * isPlaying, and does not start them on prepare.
     */
    private void setVV02isMainControler(){
        // Play and pause mirror onto channels 3 to 8 only.
        vv02.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG","setPlayPauseListener 2 Play");
                if(PBisPlaying[2].equals("Y")) vv03.start();
                if(PBisPlaying[3].equals("Y")) vv04.start();
                if(PBisPlaying[4].equals("Y")) vv05.start();
                if(PBisPlaying[5].equals("Y")) vv06.start();
                if(PBisPlaying[6].equals("Y")) vv07.start();
                if(PBisPlaying[7].equals("Y")) vv08.start();
            }

            @Override
            public void onPause() {
                Log.i("TAG","setPlayPauseListener 2 Pause");
                if(PBisPlaying[2].equals("Y")) vv03.pause();
                if(PBisPlaying[3].equals("Y")) vv04.pause();
                if(PBisPlaying[4].equals("Y")) vv05.pause();
                if(PBisPlaying[5].equals("Y")) vv06.pause();
                if(PBisPlaying[6].equals("Y")) vv07.pause();
                if(PBisPlaying[7].equals("Y")) vv08.pause();
            }
        });
        // The shared controller moves to vv02; the view that last called setMediaController owns
        // it.
        vv02.setMediaController(mController);
        vv02.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();

                try {
                    vv02.setMediaController(mController);
                    mController.show(0);
                } catch (Exception e) {
                }

                tvConnect02.setText("");
                tvConnect02.setVisibility(View.GONE);

                // Same proportional seek as the vv01 master, applied to channels 3 to 8.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        int currentP = vv02.getCurrentPosition();
                        int duration = vv02.getDuration();
                        int pos = currentP * 100 / duration;
                        float per = (float)currentP / (float)duration;
                        int setCurrentP =0;
                        if(PBisPlaying[2].equals("Y")) {
                             setCurrentP = Math.round(vv03.getDuration() * per);
                            vv03.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[3].equals("Y")) {
                            setCurrentP = Math.round(vv04.getDuration() * per);
                            vv04.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[4].equals("Y")) {
                            setCurrentP = Math.round(vv05.getDuration() * per);
                            vv05.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[5].equals("Y")) {
                            setCurrentP = Math.round(vv06.getDuration() * per);
                            vv06.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[6].equals("Y")) {
                            setCurrentP = Math.round(vv07.getDuration() * per);
                            vv07.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[7].equals("Y")) {
                            setCurrentP = Math.round(vv08.getDuration() * per);
                            vv08.seekTo(setCurrentP);
                        }
                    }
                });
            }

        });
    }

    /**
     * Master setup when channels 1 and 2 are empty; drives channels 4 to 8 the same way as
     * setVV02isMainControler.
     */
    private void setVV03isMainControler(){
        vv03.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG","setPlayPauseListener 3 Play");
                if(PBisPlaying[3].equals("Y")) vv04.start();
                if(PBisPlaying[4].equals("Y")) vv05.start();
                if(PBisPlaying[5].equals("Y")) vv06.start();
                if(PBisPlaying[6].equals("Y")) vv07.start();
                if(PBisPlaying[7].equals("Y")) vv08.start();
            }

            @Override
            public void onPause() {
                Log.i("TAG","setPlayPauseListener 3 Pause");
                if(PBisPlaying[3].equals("Y")) vv04.pause();
                if(PBisPlaying[4].equals("Y")) vv05.pause();
                if(PBisPlaying[5].equals("Y")) vv06.pause();
                if(PBisPlaying[6].equals("Y")) vv07.pause();
                if(PBisPlaying[7].equals("Y")) vv08.pause();
            }
        });
        vv03.setMediaController(mController);
        vv03.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();

                try {
                    vv03.setMediaController(mController);
                    mController.show(0);
                } catch (Exception e) {
                }

                tvConnect03.setText("");
                tvConnect03.setVisibility(View.GONE);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        int currentP = vv03.getCurrentPosition();
                        int duration = vv03.getDuration();
                        int pos = currentP * 100 / duration;
                        float per = (float)currentP / (float)duration;
                        int setCurrentP =0;
                        if(PBisPlaying[3].equals("Y")) {
                            setCurrentP = Math.round(vv04.getDuration() * per);
                            vv04.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[4].equals("Y")) {
                            setCurrentP = Math.round(vv05.getDuration() * per);
                            vv05.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[5].equals("Y")) {
                            setCurrentP = Math.round(vv06.getDuration() * per);
                            vv06.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[6].equals("Y")) {
                            setCurrentP = Math.round(vv07.getDuration() * per);
                            vv07.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[7].equals("Y")) {
                            setCurrentP = Math.round(vv08.getDuration() * per);
                            vv08.seekTo(setCurrentP);
                        }
                    }
                });
            }

        });
    }

    /**
     * Master setup when channels 1 to 3 are empty; drives channels 5 to 8.
     */
    private void setVV04isMainControler(){
        vv04.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                Log.i("TAG","setPlayPauseListener 4 Play");
                if(PBisPlaying[4].equals("Y")) vv05.start();
                if(PBisPlaying[5].equals("Y")) vv06.start();
                if(PBisPlaying[6].equals("Y")) vv07.start();
                if(PBisPlaying[7].equals("Y")) vv08.start();
            }

            @Override
            public void onPause() {
                Log.i("TAG","setPlayPauseListener 4 Pause");
                if(PBisPlaying[4].equals("Y")) vv05.pause();
                if(PBisPlaying[5].equals("Y")) vv06.pause();
                if(PBisPlaying[6].equals("Y")) vv07.pause();
                if(PBisPlaying[7].equals("Y")) vv08.pause();
            }
        });
        vv04.setMediaController(mController);
        vv04.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();

                try {
                    vv04.setMediaController(mController);
                    mController.show(0);
                } catch (Exception e) {
                }

                tvConnect04.setText("");
                tvConnect04.setVisibility(View.GONE);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        int currentP = vv04.getCurrentPosition();
                        int duration = vv04.getDuration();
                        int pos = currentP * 100 / duration;
                        float per = (float)currentP / (float)duration;
                        int setCurrentP = 0;
                        if(PBisPlaying[4].equals("Y")) {
                            setCurrentP = Math.round(vv05.getDuration() * per);
                            vv05.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[5].equals("Y")) {
                            setCurrentP = Math.round(vv06.getDuration() * per);
                            vv06.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[6].equals("Y")) {
                            setCurrentP = Math.round(vv07.getDuration() * per);
                            vv07.seekTo(setCurrentP);
                        }
                        if(PBisPlaying[7].equals("Y")) {
                            setCurrentP = Math.round(vv08.getDuration() * per);
                            vv08.seekTo(setCurrentP);
                        }
                    }
                });
            }

        });
    }

    /**
     * For each of views 1 to 4 other than the master, installs a prepared listener that only hides
     * its loading label; the master's own listener from setVVxx is left in place. Error listeners
     * go on all eight views.
     */
    private void setVideoViewListener(int tmpMainVideoView) {
        // Skipped for the master so its richer prepared listener is not replaced.
        if(tmpMainVideoView !=1)
            vv01.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                tvConnect01.setText("");
                tvConnect01.setVisibility(View.GONE);
            }

        });

        if(tmpMainVideoView !=2)
            vv02.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    tvConnect02.setText("");
                    tvConnect02.setVisibility(View.GONE);
                }

            });
        if(tmpMainVideoView !=3)
        vv03.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                tvConnect03.setText("");
                tvConnect03.setVisibility(View.GONE);
            }

        });
        if(tmpMainVideoView !=4)
        vv04.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                tvConnect04.setText("");
                tvConnect04.setVisibility(View.GONE);
            }

        });

        // Returning true tells VideoView the error is handled, so its default error dialog and
        // completion callback are skipped; the player is reset and a toast shown.
        vv01.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // reset returns the MediaPlayer to its idle state; the view needs a new URI before
                // it can play again.
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv02.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv03.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv04.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv05.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv06.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv07.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        vv08.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();

                Toast.makeText(getApplicationContext(), "video player error", Toast.LENGTH_LONG).show();
                return true;
            }
        });

    }



    /**
     * Download dialog for a record row; gpsURL holds that record's per-channel file names. A
     * choice stores the index, shows a spinner and requests download URLs with code 5; the reply
     * (case 5) calls downVideo.
     */
    private void listDialogEvent(final String[] gpsURL) {
        // Reset so a stale choice from an earlier dialog never reaches downVideo.
        selectDownloadItem = -1;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Items come from channel_list: "all", one entry per channel, then cancel.
        String[] tmpchannel_list = channel_list.toArray(new String[channel_list.size()]);
        dialog.setItems(tmpchannel_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The list has at least three entries whenever ch is 1 or more, so any tap, cancel
                // included, starts a request.
                if (channel_list != null && channel_list.size()>=3 ) {
                    dialogInterface.dismiss();
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    // With ch = 4, cancel is index 5; downVideo finds no matching branch and only
                    // dismisses the dialog.
                    selectDownloadItem = i;
                    progdialog = new ProgressDialog(PlayBackCloudActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage(getResources().getText(R.string.Download03).toString());
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();

                        // The reply arrives as handler case 5.
                        GetPBMP4URLThread TA = new GetPBMP4URLThread(gpsURL, Msg02Handler,fleet_acc,fleet_pwd, 5);
                        TA.start();
                }
            }
        }).show();
    }


    /**
     * Download dialog that works from the URLs already loaded for playback, the pburl fields,
     * without asking the server again.
     */
    private void listDialogEvent() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        String[] tmpchannel_list = channel_list.toArray(new String[channel_list.size()]);

        dialog.setItems(tmpchannel_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Same size check as the other dialog; the selected index decides the branch
                // below.
                if ( channel_list!=null && channel_list.size()>=3 ) {
                    dialogInterface.dismiss();
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    progdialog = new ProgressDialog(PlayBackCloudActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage(getResources().getText(R.string.Download03).toString());
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();


                    // "All" requires channel 1 to have a URL; without one it reports failure at
                    // once.
                    if(i ==0) { //All CH
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl != null && !pburl.equals("")) {
                                    DownloadAllFiles();
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    } else if(i ==1) {//CH1
                        // Each channel download runs on its own thread and reports through message
                        // 2 or 4.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl != null && !pburl.equals("")) {
                                    DownloadFiles(pburl, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==2 && Integer.valueOf(ch) >=2) {//CH2
                        // Channel choices above ch fall through to the final else, which only
                        // dismisses the spinner.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl2 != null && !pburl2.equals("")) {
                                    DownloadFiles(pburl2, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==3 && Integer.valueOf(ch) >= 3) {//CH3
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl3 != null && !pburl3.equals("")) {
                                    DownloadFiles(pburl3, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==4 && Integer.valueOf(ch) >= 4) {//CH4
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl4 != null && !pburl4.equals("")) {
                                    DownloadFiles(pburl4, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==5 && Integer.valueOf(ch) >= 5) {//CH5
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl5 != null && !pburl5.equals("")) {
                                    DownloadFiles(pburl5, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==6 && Integer.valueOf(ch) >= 6) {//CH6
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl6 != null && !pburl6.equals("")) {
                                    DownloadFiles(pburl6, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==7 && Integer.valueOf(ch) >= 7) {//CH7
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl7 != null && !pburl7.equals("")) {
                                    DownloadFiles(pburl7, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else if(i ==8 && Integer.valueOf(ch) >= 8) {//CH8
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(pburl8 != null && !pburl8.equals("")) {
                                    DownloadFiles(pburl8, true);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    Msg02Handler.sendMessage(msg);
                                }
                            }
                        });
                        t.start();
                    }else{
                        // Cancel or an out-of-range index ends here with no download.
                        progdialog.dismiss();
                    }
                }
            }
        }).show();
    }


    /**
     * Downloads each loaded channel one after another on the calling worker thread, without
     * per-file messages.
     */
    private void DownloadAllFiles()
    {
        if(pburl != null && !pburl.equals("")) {
            DownloadFiles(pburl, false);
        }

        if(pburl2 != null && !pburl2.equals("")) {
            DownloadFiles(pburl2, false);
        }
        if(pburl3 != null && !pburl3.equals("")) {
            DownloadFiles(pburl3, false);
        }
        if(pburl4 != null && !pburl4.equals("")) {
            DownloadFiles(pburl4, false);
        }
        if(pburl5 != null && !pburl5.equals("")) {
            DownloadFiles(pburl5, false);
        }
        if(pburl6 != null && !pburl6.equals("")) {
            DownloadFiles(pburl6, false);
        }
        if(pburl7 != null && !pburl7.equals("")) {
            DownloadFiles(pburl7, false);
        }
        if(pburl8 != null && !pburl8.equals("")) {
            DownloadFiles(pburl8, false);
        }
        // Reports success after the loop, since the per-file calls pass false and send nothing.
        Message msg = new Message();
        msg.what = 2;
        Msg02Handler.sendMessage(msg);
    }


    /**
     * Clears the channel flags before stopping, so master play/pause hooks that fire later no
     * longer drive other channels.
     */
    private void stopPlayVideo() {
        try {
            // Resetting every slot to "" keeps later equals("Y") checks free of nulls.
            for(int ii=0; ii<PBisPlaying.length;ii++)
                PBisPlaying[ii]="";

            // Only views that report playing are stopped; paused views keep their players.
            if(vv01.isPlaying())vv01.stopPlayback();
            if(vv02.isPlaying())vv02.stopPlayback();
            if(vv03.isPlaying())vv03.stopPlayback();
            if(vv04.isPlaying())vv04.stopPlayback();
            if(vv05.isPlaying())vv05.stopPlayback();
            if(vv06.isPlaying())vv06.stopPlayback();
            if(vv07.isPlaying())vv07.stopPlayback();
            if(vv08.isPlaying())vv08.stopPlayback();
        } catch(Exception e) {}
    }

    private void rePlayVideo() {
        try {
            if(PBisPlaying[0].equals("Y")) {

            }

        } catch(Exception e) {}
    }

    /**
     * Pauses every view that is currently playing; any exception from a view is swallowed.
     */
    private void pauseVideo()
    {
        try {
            if(vv01.isPlaying()) vv01.pause();
            if(vv02.isPlaying()) vv02.pause();
            if(vv03.isPlaying()) vv03.pause();
            if(vv04.isPlaying()) vv04.pause();
            if(vv05.isPlaying()) vv05.pause();
            if(vv06.isPlaying()) vv06.pause();
            if(vv07.isPlaying()) vv07.pause();
            if(vv08.isPlaying()) vv08.pause();
        } catch(Exception e) {}
    }

    /**
     * Cleared before each new selection so channels missing from the next reply do not keep an old
     * URL.
     */
    private void initPBurl(){
        pburl = "";pburl2 = "";pburl3="";pburl4="";
        pburl5 = "";pburl6 = "";pburl7="";pburl8="";
    }

    /**
     * Shows all four labels and puts the loading text on the first min(ch, 4) of them; with ch =
     * 2, labels 1 and 2 get the text and 3 and 4 keep what they had.
     */
    private void showTVConnect(){
        tvConnect01.setVisibility(View.VISIBLE);
        tvConnect02.setVisibility(View.VISIBLE);
        tvConnect03.setVisibility(View.VISIBLE);
        tvConnect04.setVisibility(View.VISIBLE);
        // The checks run from highest to lowest, so exactly one branch sets the texts.
        if(Integer.valueOf(ch) >= 4){
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect04.setText(getResources().getText(R.string.alert_msg07).toString());
        }else if(Integer.valueOf(ch)>=3){
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect03.setText(getResources().getText(R.string.alert_msg07).toString());
        }else if(Integer.valueOf(ch)>=2){
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
            tvConnect02.setText(getResources().getText(R.string.alert_msg07).toString());
        }else if(Integer.valueOf(ch)>=1){
            tvConnect01.setText(getResources().getText(R.string.alert_msg07).toString());
        }
    }

    /**
     * Builds the download dialog entries from ch; called once in onCreate, after the intent is
     * read.
     */
    private void initChannel_list() {  // init for dialog
        // A ch that is empty or not positive skips the channel entries, leaving cancel alone.
        if(ch != null && !ch.equals("") && Integer.valueOf(ch) > 0)
        {
            channel_list.clear();
            channel_list.add(getString(R.string.all)); // 全部
            for(int i=0; i<Integer.valueOf(ch); i++) {
                channel_list.add(getString(R.string.channel) + " "+ (i+1));
            }
        }
        // Cancel is always appended last, so its index equals ch + 1 when channels were added.
        channel_list.add(getString(R.string.cancel));// 取消
    }

    /**
     * Called on the main thread from case 5 with the eight download URLs; dispatches on
     * selectDownloadItem and starts a worker for the chosen channel or for all of them.
     */
    private void downVideo(final String[] urlArray) {
        // Index 0 is "all", index i is channel i, and anything else, including cancel, reaches the
        // final else.
        if(selectDownloadItem == 0) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // "All" needs a non-empty channel 1 URL; the per-channel branches check only
                    // their own slot.
                    if(urlArray!=null && !urlArray[0].equals("")) {
                        Log.d("TAG", " Download All");
                        DownloadAllFiles(urlArray);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        } else if(selectDownloadItem ==1) {//CH1
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[0]!=null && !urlArray[0].equals("")) {
                        Log.d("TAG", " Download CH1");
                        DownloadFiles(urlArray[0], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==2 && Integer.valueOf(ch) >=2) {//CH2
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[1]!=null && !urlArray[1].equals("")) {
                        Log.d("TAG", " Download CH2");
                        DownloadFiles(urlArray[1], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==3 && Integer.valueOf(ch) >= 3) {//CH3
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[2]!=null && !urlArray[2].equals("")) {
                        Log.d("TAG", " Download CH3");
                        DownloadFiles(urlArray[2], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==4 && Integer.valueOf(ch) >= 4) {//CH4
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[3]!=null && !urlArray[3].equals("")) {
                        Log.d("TAG", " Download CH4");
                        DownloadFiles(urlArray[3], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==5 && Integer.valueOf(ch) >= 5) {//CH5
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[4]!=null && !urlArray[4].equals("")) {
                        Log.d("TAG", " Download CH5");
                        DownloadFiles(urlArray[4], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==6 && Integer.valueOf(ch) >= 6) {//CH6
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[5]!=null && !urlArray[5].equals("")) {
                        Log.d("TAG", " Download CH6");
                        DownloadFiles(urlArray[5], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==7 && Integer.valueOf(ch) >= 7) {//CH7
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[6]!=null && !urlArray[6].equals("")) {
                        Log.d("TAG", " Download CH7");
                        DownloadFiles(urlArray[6], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else if(selectDownloadItem ==8 && Integer.valueOf(ch) >= 8) {//CH8
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(urlArray[7]!=null && !urlArray[7].equals("")) {
                        Log.d("TAG", " Download CH8");
                        DownloadFiles(urlArray[7], true);
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        Msg02Handler.sendMessage(msg);
                    }
                }
            });
            t.start();
        }else{
            // The progress dialog was created in listDialogEvent, so it is dismissed here when
            // nothing is downloaded.
            progdialog.dismiss();
        }
    }



    /**
     * Worker-side batch download over eight slots that must all exist in urlArray; each non-empty
     * one is saved, and one message 2 follows.
     */
    private void DownloadAllFiles(final String[] urlArray) {
        Log.d("TAG"," Download All start");
        if(urlArray[0]!=null && !urlArray[0].equals("")) {
            DownloadFiles(urlArray[0], false);
            Log.d("TAG"," Download All CH1 OK");
        }

        if(urlArray[1]!=null && !urlArray[1].equals("")) {
            DownloadFiles(urlArray[1], false);
            Log.d("TAG"," Download All CH2 OK");
        }
        if(urlArray[2]!=null && !urlArray[2].equals("")) {
            DownloadFiles(urlArray[2], false);
            Log.d("TAG"," Download All CH3 OK");
        }
        if(urlArray[3]!=null && !urlArray[3].equals("")) {
            DownloadFiles(urlArray[3], false);
            Log.d("TAG"," Download All CH4 OK");
        }
        if(urlArray[4]!=null && !urlArray[4].equals("")) {
            DownloadFiles(urlArray[4], false);
            Log.d("TAG"," Download All CH5 OK");
        }
        if(urlArray[5]!=null && !urlArray[5].equals("")) {
            DownloadFiles(urlArray[5], false);
            Log.d("TAG"," Download All CH6 OK");
        }
        if(urlArray[6]!=null && !urlArray[6].equals("")) {
            DownloadFiles(urlArray[6], false);
            Log.d("TAG"," Download All CH7 OK");
        }
        if(urlArray[7]!=null && !urlArray[7].equals("")) {
            DownloadFiles(urlArray[7], false);
            Log.d("TAG"," Download All CH8 OK");
        }

        // Sent after the loop regardless of individual results, since the per-file calls run with
        // isShowMsg false.
        Message msg = new Message();
        msg.what = 2;
        Msg02Handler.sendMessage(msg);

    }
    /**
     * Spinner adapter for the twelve slot labels; it colors slots with recordings from
     * PB_listTime, the activity's field.
     */
    public class MyAdapterTime extends BaseAdapter implements SpinnerAdapter
    {
        private Context context;
        private List<String> list;
        public MyAdapterTime(Context context, List<String> list)
        {
            this.context = context;
            this.list = list;
        }
        public int getCount() {
            return list.size();
        }

        public Object getItem(int arg0)
        {
            return list.get(arg0);
        }

        public long getItemId(int arg0)
        {
            return arg0;
        }

        /**
         * Inflates a new row on every call instead of reusing view, so colors always start from
         * the layout default.
         */
        public View getDropDownView(int position, View view,
                                    final ViewGroup parent) {
            // Inflating with a null parent means layout params from the XML root are not applied.
            view = LayoutInflater.from(context).inflate(R.layout.myspinner, null);
            final TextView text_time = (TextView) view.findViewById(R.id.text_time);
            text_time.setText(getItem(position).toString());

            try {
                // An empty or missing PB_listTime leaves every slot uncolored.
                if (PB_listTime != null && PB_listTime.size() > 0) {
                    for (int i = 0; i < PB_listTime.size(); i++) {
                        // The hour becomes "HH:00:00"; slot "14:00~15:59" gives bounds "14:00:00"
                        // and "15:59:59", and HOUR "15" gives "15:00:00".
                        String tmp = String.format("%s:00:00", PB_listTime.get(i).get("HOUR"));
                        String[] tmpS = text_time.getText().toString().split("~");
                        String st = tmpS[0] + ":00";
                        String et = tmpS[1] + ":59";
                        // A slot is colored when CloudUtil.compareTime passes for (hour, start)
                        // and for (end, hour); the first matching hour returns early.
                        if (CloudUtil.compareTime(tmp, st) && CloudUtil.compareTime(et, tmp)) {
                            text_time.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            return view;
                        }
                    }
                }
            } catch (Exception e) {}

            return view;

        }


        /**
         * Closed spinner view; same coloring as the dropdown, plus the image on the row made
         * visible.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.myspinner, null);
            TextView text_time = (TextView) view.findViewById(R.id.text_time);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            text_time.setText(getItem(position).toString());
            image.setVisibility(View.VISIBLE);

            try {
                if (PB_listTime != null && PB_listTime.size() > 0) {
                    for(int i=0;i<PB_listTime.size();i++) {
                        String tmp = String.format("%s:00:00",PB_listTime.get(i).get("HOUR"));
                        String []tmpS = getItem(position).toString().split("~");
                        String st = tmpS[0]+":00";
                        String et = tmpS[1]+":59";

                        if(CloudUtil.compareTime(tmp,st) && CloudUtil.compareTime(et,tmp)) {
                            text_time.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            Log.d("TAG", " MyAdapterTime selectDate_color  ");
                            return view;
                        }
                    }
                }
            } catch (Exception e){}

            return view;
        }
    }

    /**
     * Spinner adapter for date entries; it colors days found in PB_listData.
     */
    public class MyAdapterDate extends BaseAdapter implements SpinnerAdapter
    {
        private Context context;
        private List<String> list;
        public MyAdapterDate(Context context, List<String> list)
        {
            this.context = context;
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int arg0)
        {
            return list.get(arg0);
        }

        public long getItemId(int arg0)
        {
            return arg0;
        }

        /**
         * Dropdown row, built new each time, colored when any reply date equals its text.
         */
        public View getDropDownView(int position, View view,
                                    final ViewGroup parent) {
            view = LayoutInflater.from(context).inflate(R.layout.myspinner, null);
            final TextView text_time = (TextView) view.findViewById(R.id.text_time);
            text_time.setText(getItem(position).toString());

            try {
                if (PB_listData != null && PB_listData.size() > 0) {
                    for (int i = 0; i < PB_listData.size(); i++) {
                        // Built as "YEAR-MONTH-DAY" straight from the reply fields, with no
                        // padding added.
                        String str03 = PB_listData.get(i).get("YEAR") + "-" + PB_listData.get(i).get("MONTH") + "-" + PB_listData.get(i).get("DAY");
                        if (str03.equals(text_time.getText().toString())) {
                            text_time.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            return view;
                        }
                    }
                }
            } catch(Exception e) {}
            return view;
        }


        /**
         * Closed view of the date spinner, with the same coloring and a visible image.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.myspinner, null);
            TextView text_time = (TextView) view.findViewById(R.id.text_time);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            text_time.setText(getItem(position).toString());
            image.setVisibility(View.VISIBLE);

            try {
                if(PB_listData !=null && PB_listData.size() > 0) {
                    for(int i=0;i< PB_listData.size();i++) {
                        String str03 = PB_listData.get(i).get("YEAR")+"-"+PB_listData.get(i).get("MONTH")+"-"+PB_listData.get(i).get("DAY");
                        if(str03.equals(text_time.getText().toString())){
                            text_time.setTextColor(ContextCompat.getColor(PlayBackCloudActivity.this, R.color.selectDate_color));
                            return view;
                        }
                    }
                }
            }catch (Exception e){}

            return view;
        }

    }

    /**
     * Adapter for the record list. getItem returns the position, not the record. Rows read
     * items, the list passed in at construction.
     */
    public class MyPBAdapter extends BaseAdapter {
        /**
         * Shares the list passed in, so changes to PB_listviewData show after
         * notifyDataSetChanged.
         */
        ArrayList<PBListViewData> items=null;
        private LayoutInflater myInflater;
        public MyPBAdapter(Context c, ArrayList<PBListViewData>  itms) {
            myInflater = LayoutInflater.from(c);
            items = itms;
        }
        @Override
        public int getCount() {
            // A null list counts as empty rather than failing.
            return items == null ? 0 : items.size();
        }
        @Override
        public Object getItem(int pos) {
            return pos;
        }
        @Override
        public long getItemId(int pos) {
            return pos;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call; the selected look is applied below only when
            // this row is selectPosition.
            convertView = myInflater.inflate(R.layout.pb_list_view_item, parent,false);

            final TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
            final TextView tvType_Name = (TextView)convertView.findViewById(R.id.tvTypeName);
            final ImageButton ibtnDownload = (ImageButton)convertView.findViewById(R.id.ibtnDownLoad);
            final LinearLayout llPB_item = (LinearLayout)convertView.findViewById(R.id.llPB_item);

            // Fixed pixel height used on screens 720 pixels wide or less.
            int resource_height = 88;
            if(screen_width<=720) {
                llPB_item.getLayoutParams().height=resource_height;
            }

            final PBListViewData d = items.get(position);
            final String tmp = items.get(position).getTime();
            // TIME is read at fixed offsets as yyyyMMddHHmmss; the first eight digits become
            // "yyyy-MM-dd".
            final String showTime = tmp.substring(0,4)+"-"+tmp.substring(4,6)+"-"+tmp.substring(6,8);
            final String tmp1 = items.get(position).getTime();
            // Characters 8 to 13 become "HH:mm:ss"; a TIME shorter than 14 characters makes
            // substring throw.
            final String showType_Name = tmp1.substring(8,10)+":"+tmp1.substring(10,12)+":"+tmp1.substring(12,14);

            tvName.setText(showTime);
            tvType_Name.setText(showType_Name);

            // The row matching selectPosition gets the highlighted background, white text and the
            // active download icon.
            if(selectPosition==position) {
                llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_on);
                tvName.setTextColor(Color.WHITE);
                tvType_Name.setTextColor(Color.WHITE);
                ibtnDownload.setImageResource(R.drawable.n_btn_down_on);
            }

            // 下載
            ibtnDownload.setOnClickListener(new Button.OnClickListener() {
                // Opens the channel choice for this record's own file names; the URLs are fetched
                // only after a choice.
                public void onClick(View v) {
                    listDialogEvent(d.getFilenameAllCH());
                }
            });


            // Selecting a row stops playback, un-highlights the other visible rows, highlights
            // this one, clears old URLs, shows the loading labels and requests playback URLs
            // (reply case 3).
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping first clears the channel flags, so the old master's hooks cannot
                    // start the old clips again.
                    stopPlayVideo();
                    // Child views cover only the visible rows, so the child index plus the first
                    // visible position gives the adapter position.
                    int first = lvPBList.getFirstVisiblePosition();
                    // 遍历所有 item
                    for (int i = 0; i < lvPBList.getChildCount(); i++) {
                        // 獲取 item 位置，這一步重要，否則當存在 item 不全部在螢幕上時會出錯
                        if (i + first != position) {
                            View item = lvPBList.getChildAt(i);
                            if (item != null) {
                                final TextView tvName = (TextView)item.findViewById(R.id.tvName);
                                final TextView tvType_Name = (TextView)item.findViewById(R.id.tvTypeName);
                                final ImageButton ibtnDownload = (ImageButton)item.findViewById(R.id.ibtnDownLoad);
                                final LinearLayout llPB_item = (LinearLayout)item.findViewById(R.id.llPB_item);

                                llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_off);
                                ibtnDownload.setImageResource(R.drawable.n_btn_down_off);
                                tvName.setTextColor(Color.BLACK);
                                tvType_Name.setTextColor(Color.BLACK);
                            }
                        }
                    }
                    // Stored so this row redraws as selected after scrolling or a data refresh.
                    selectPosition =position;

                    llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_on);
                    tvName.setTextColor(Color.WHITE);
                    tvType_Name.setTextColor(Color.WHITE);
                    ibtnDownload.setImageResource(R.drawable.n_btn_down_on);
                    // 播放
                    initPBurl();showTVConnect();
                    // The record's channel array is shared, not copied, with fileName_h264.
                    fileName_h264 = d.getFilenameAllCH();
                    // Code 3 routes the reply to the playback setup in the handler.
                    GetPBMP4URLThread TA = new GetPBMP4URLThread(fileName_h264, Msg02Handler, fleet_acc, fleet_pwd, 3);
                    TA.start();
                }
            }; // click listener

            // 播放
            tvName.setOnClickListener(listener);
            // The time text runs the same selection steps as the date text, setting selectPosition
            // after the highlight.
            tvType_Name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayVideo();
                    int first = lvPBList.getFirstVisiblePosition();
                    for (int i = 0; i < lvPBList.getChildCount(); i++) {
                        if (i + first != position) {
                            View item = lvPBList.getChildAt(i);
                            if (item != null) {
                                final TextView tvName = (TextView)item.findViewById(R.id.tvName);
                                final TextView tvType_Name = (TextView)item.findViewById(R.id.tvTypeName);
                                final ImageButton ibtnDownload = (ImageButton)item.findViewById(R.id.ibtnDownLoad);
                                final LinearLayout llPB_item = (LinearLayout)item.findViewById(R.id.llPB_item);
                                llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_off);
                                ibtnDownload.setImageResource(R.drawable.n_btn_down_off);
                                tvName.setTextColor(Color.BLACK);
                                tvType_Name.setTextColor(Color.BLACK);
                            }
                        }
                    }

                    llPB_item.setBackgroundResource(R.drawable.n_pb_list_item_on);
                    tvName.setTextColor(Color.WHITE);
                    tvType_Name.setTextColor(Color.WHITE);
                    ibtnDownload.setImageResource(R.drawable.n_btn_down_on);
                    selectPosition =position;
                    // 播放
                    initPBurl();showTVConnect();
                    fileName_h264 = d.getFilenameAllCH();
                    GetPBMP4URLThread TA = new GetPBMP4URLThread(fileName_h264, Msg02Handler, fleet_acc, fleet_pwd, 3);
                    TA.start();
                }
            });

            return convertView;
        }
    }

    /**
     * Plain holder for one record; MyPBAdapter and the download dialog read it.
     */
    public class PBListViewData {
        private String time = "";
        private String filename ="";
        private String type ="";
        private String event_name_en ="";
        private String event_name_tw ="";
        /**
         * Starts with sixteen slots, but case 102 replaces it with the eight-slot array built from
         * NAME.
         */
        private String[] filenameAllCH = new String[16];

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setFilenameAllCH(String[] filenameAllCH) {
            // Keeps the given array itself, so callers and the record share one array.
            this.filenameAllCH  = filenameAllCH;
        }
        public String[] getFilenameAllCH() {
            return this.filenameAllCH;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getEvent_name_en() {
            return event_name_en;
        }

        public void setEvent_name_en(String event_name_en) {
            this.event_name_en= event_name_en;
        }

        public String getEvent_name_tw() {
            return event_name_tw;
        }

        public void setEvent_name_tw(String event_name_tw) {
            this.event_name_tw= event_name_tw;
        }
    }

    /**
     * Set only in the tablet branch of onCreate; the phone layout never uses it.
     */
    private DrawerLayout drawerLayout;
}
