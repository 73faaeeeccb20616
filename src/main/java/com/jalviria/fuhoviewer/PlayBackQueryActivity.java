package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalviria.fuhoviewer.calendar.MyCalendarBean;
import com.jalviria.fuhoviewer.calendar.SimpleCalendarView;
import com.jalviria.fuhoviewer.util.CM_RecInfoItemEx;
import com.jalviria.fuhoviewer.util.EventColorListAdapter;
import com.jalviria.fuhoviewer.util.GetDKP2PList;
import com.jalviria.fuhoviewer.util.GetIPCamRecordListThread;
import com.jalviria.fuhoviewer.util.GetWinNVRUtilThread;
import com.jalviria.fuhoviewer.util.QueryCMS_Remote_RecList;
import com.jalviria.fuhoviewer.util.QueryCM_RecList;
import com.jalviria.fuhoviewer.util.QueryDK_EventsList;
import com.jalviria.fuhoviewer.util.QueryNVRVideoDocThread;
import com.jalviria.fuhoviewer.util.QueryNVRVideoDocTimeThread;
import com.jalviria.fuhoviewer.util.TimePickerView;
import com.jalviria.fuhoviewer.util.TimeRange;
import com.jalviria.fuhoviewer.util.Util;
import com.jalviria.fuhoviewer.util.WinNVR_RecInfoWrapper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Query workers hand their results back through Msg01Handler or a main-looper Handler, so the
 * fields below are mostly read and written on the main thread by listeners and handler cases.
 */
public class PlayBackQueryActivity extends Activity {

    /**
     * Length in seconds of the playback window after the picked time; 600 gives a ten-minute
     * window, e.g. 14:03:00 to about 14:13:00, with the end computed by Util.getPlayEndDate.
     */
    private int playbackSec = 600;

    RelativeLayout rlPlayBackQuery;
    SimpleCalendarView calendarView;
    TimePicker timePicker;
    Button btnSearch;
    ImageButton ibBack;
    ProgressDialog progdialog = null;
    String dName = "";
    String dType = "";
    String dIP = "";
    String dPort = "";
    String dAcc = "";
    String dPwd = "";
    /**
     * Zero-based channel index kept as a string; the UI shows it plus one, so "0" appears as
     * channel 1.
     */
    String searchCH = "0";
    String timezone = "";
    String searchIndex = "0";
    /**
     * Channel count as a string; showChannelPopup offers channels 1 through this value.
     */
    String allCH = "0";
    String searchDriverName = "";
    String searchDevType = "";
    String searchNetUserid = "";
    String searchNetPasswd = "";
    GetIPCamRecordListThread loadDKDocThread = null;
    /**
     * Recording segments keyed by two-digit day such as "07"; each value is a list of maps with
     * START and END in "yyyy-MM-dd+HH:mm:ss" form, plus TIMEZONE and, for the minute bar,
     * RECODE_TYPE. Handler cases replace it wholesale; fetchData's day mode adds to it instead.
     */
    private HashMap<String, Object> playBackDataList = new HashMap<String, Object>();
    /**
     * Per-day summary keyed by day string; a day whose map has IS_SUMMARY other than "N" is marked
     * as recorded on the calendar.
     */
    private HashMap<String, Object> playBackRecoedSummary = new HashMap<String, Object>();
    boolean isExitThread = false;
    boolean isListPic = false;
    String selectDateS = "";
    String selectDateE = "";
    String playDateEnd = "";
    /**
     * Today's year and one-based month from setDate; nowdd is today, or the last day of the
     * restored month when returning from playback.
     */
    private int nowYYYY, nowmm, nowdd;
    /**
     * searchYYYY and searchmm name the month the calendar shows, searchdd is the picked day
     * without padding, and selectDate is the picked day as "yyyy-MM-dd".
     */
    private String searchYYYY, searchmm, searchdd, selectDate;
    /**
     * searchSDate and searchEDate bound the month being queried, from "yyyy-MM-01" to today or to
     * the month's last day.
     */
    private String searchSDate, searchEDate, selectTime;
    private int selectHour, selectMinute;
    /**
     * "Y" switches the query and result paths to their P2P variants; read from the ISP2P extra.
     */
    String isP2PType = "N";
    GetDKP2PList loadDKP2PDocThread = null;
    GetDKP2PList loadDKP2PDocThread2 = null;
    GetDKP2PList loadDKP2PDocThread3 = null;
    /**
     * Filled by setDaysAry, which deals day numbers round-robin across these three lists.
     */
    ArrayList t1List = new ArrayList();
    ArrayList t2List = new ArrayList();
    ArrayList t3List = new ArrayList();
    /**
     * True when opened with the ISPB extra; the back button then reports IsBackLive "Y", and
     * setDate restores the earlier date and time.
     */
    boolean isPBBack = false;
    String searchDate_Back = "";
    QueryNVRVideoDocThread loadNKDocThread = null;

    /**
     * Number of days the month query covers (today for the current month, otherwise the month's
     * length); passed to GetDKP2PList in P2P mode.
     */
    private int dayForMonth;

    QueryNVRVideoDocTimeThread loadNKDocTimeThread = null;
    /**
     * Every query object built by getQueryNVRVideoDocTimeThread is added here so
     * stopQueryWinNVRList can flag them to stop.
     */
    List<QueryNVRVideoDocTimeThread> winnvrQueryList = new ArrayList<>();
    /**
     * Recording index from the CM list query, nested as "%04d" year key, then "%02d" month key,
     * then a day-keyed map; updataCalendarView takes one month from it.
     */
    Map<String, Map<String, Map<String, Object>>> queryCMList = new HashMap<>();
    QueryCM_RecList queryCMRecList;

    /**
     * From the IS_CM128 extra; chooses QueryCM_RecList over QueryCMS_Remote_RecList for dType 11.
     */
    boolean isCM128 = false;
    QueryCMS_Remote_RecList queryCMSRemoteRecList;

    /**
     * Pool created by fetchData; back and dialog cancel call shutdownNow on it, which interrupts
     * its running tasks.
     */
    ExecutorService executorGetPBList;

    RecyclerView eventColorMsg;
    Map<String, Object> eventTypeDKary;
    TimePickerView tpView;
    LinearLayout ll_timePickerView;

    ConstraintLayout clQueryPBListView;
    TextView tvQueryPBListCH;

    LinearLayout ll_padUI;
    LinearLayout ll_phoneUI;

    /**
     * These four are filled from the WinNVRDataPath extra by setWinNVRData and stay null when no
     * data is loaded.
     */
    ArrayList<CM_RecInfoItemEx> CM_RecInfoItemExList;
    Map<String, List<CM_RecInfoItemEx>> winNVRList;
    List<String> deviceNameList;
    String selectDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playback_query);

        // SearchCH and allCH must parse as integers, since Integer.valueOf on them throws
        // otherwise and nothing here catches it.
        Intent it = getIntent();
        dName = it.getStringExtra("Name");
        dType = it.getStringExtra("Type");
        dIP = it.getStringExtra("IP");
        dPort = it.getStringExtra("Port");
        dAcc = it.getStringExtra("ACC");
        dPwd = it.getStringExtra("PWD");
        searchCH = it.getStringExtra("SearchCH");
        allCH = it.getStringExtra("allCH");
        isP2PType = it.getStringExtra("ISP2P");

        // dType 11 carries extra remote-list settings and optionally a path to stored data that
        // setWinNVRData loads.
        if (dType.equals(String.valueOf(11))) {
            searchIndex = it.getStringExtra("SearchIndex");
            searchDriverName = it.getStringExtra("SearchDriverName");
            searchDevType = it.getStringExtra("SearchDevType");
            searchNetUserid = it.getStringExtra("SearchNetUserid");
            searchNetPasswd = it.getStringExtra("SearchNetPasswd");
            isCM128 = it.getBooleanExtra("IS_CM128", false);

            String getSetData = getIntent().getStringExtra("WinNVRDataPath");
            if (getSetData != null)
                setWinNVRData(getSetData);
        }

        calendarView = findViewById(R.id.calendarView);
        clQueryPBListView = findViewById(R.id.cl_select_ch);
        tvQueryPBListCH = findViewById(R.id.tv_channel);
        // The label is one-based: SearchCH "0" shows "1".
        tvQueryPBListCH.setText(String.format("%d", Integer.valueOf(searchCH) + 1));
        clQueryPBListView.setOnClickListener(v -> showChannelPopup());

        ibBack = findViewById(R.id.ibBack);
        rlPlayBackQuery = findViewById(R.id.rlPlayBackQuery);

        eventColorMsg = findViewById(R.id.recyclerViewColorList);

        if (it.getBooleanExtra("ISPB", false)) {
            isPBBack = true;
            searchDate_Back = it.getStringExtra("SearchDate");
            // Splitting on "+", "-" and ":" turns "yyyy-MM-dd+HH:mm:ss" into six parts (year,
            // month, day, hour, minute, second); setDate later reuses parts 3 and 4 for the time.
            String[] aryDate = searchDate_Back.split("\\+|-|:");

            calendarView.setInitDate(Integer.valueOf(aryDate[0]), Integer.valueOf(aryDate[1]), Integer.valueOf(aryDate[2]));
        }

        ll_padUI = findViewById(R.id.padUI);
        ll_phoneUI = findViewById(R.id.phoneUI);

        // Tablets get landscape and the pad layout, phones portrait and the phone layout; each
        // layout has its own picker, minute bar and search button, so the same fields point to
        // different views.
        if (Util.IS_IPAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ll_phoneUI.setVisibility(View.GONE);
            ll_padUI.setVisibility(View.VISIBLE);
            tpView = findViewById(R.id.myTimePickerIPad);
            ll_timePickerView = findViewById(R.id.ll_timePickerViewIPad);
            timePicker = findViewById(R.id.timePicker2);

            // dType 13 uses the custom minute bar (tpView) with the color legend instead of the
            // stock TimePicker, and the search path then reads tpView for the picked time.
            if(dType.equals(String.valueOf(13))){
                initEventUI();

                timePicker.setVisibility(View.GONE);
                tpView.setVisibility(View.VISIBLE);
                eventColorMsg.setVisibility(View.VISIBLE);
                ll_timePickerView.setVisibility(View.VISIBLE);
            }else {

                timePicker.setVisibility(View.VISIBLE);
                tpView.setVisibility(View.GONE);
                eventColorMsg.setVisibility(View.GONE);
                ll_timePickerView.setVisibility(View.GONE);
            }

            btnSearch = findViewById(R.id.btnSearch2);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ll_padUI.setVisibility(View.GONE);
            ll_phoneUI.setVisibility(View.VISIBLE);
            timePicker = findViewById(R.id.timePicker);
            btnSearch = findViewById(R.id.btnSearch);
            tpView = findViewById(R.id.myTimePicker);
            ll_timePickerView = findViewById(R.id.ll_timePickerView);

            if(dType.equals(String.valueOf(13))){
                initEventUI();

                timePicker.setVisibility(View.GONE);
                tpView.setVisibility(View.VISIBLE);
                eventColorMsg.setVisibility(View.VISIBLE);
                ll_timePickerView.setVisibility(View.VISIBLE);
            }else {

                timePicker.setVisibility(View.VISIBLE);
                tpView.setVisibility(View.GONE);
                eventColorMsg.setVisibility(View.GONE);
                ll_timePickerView.setVisibility(View.GONE);
            }
        }


        // initListener needs the views assigned above, and initdata's setDate fills selectDate and
        // the month range that the first query in onResume relies on.
        initListener();
        initdata();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as the current one in Util's shared state.
        Util.CurrentActivityType = "QUERY";
        Util.CurrentActivity = this;


        // Runs on every resume, so coming back to this screen queries the month again for the
        // current channel and range.
        getListData(true);//first search month and day
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Asks any running record-list search to stop when the screen leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (loadDKDocThread != null) {
            if (loadDKDocThread.isAlive())
                loadDKDocThread.stopSearch();
        }

        if (loadDKP2PDocThread != null) {
            if (loadDKP2PDocThread.isAlive())
                loadDKP2PDocThread.stopSearch();
        }

        if (loadDKP2PDocThread2 != null) {
            if (loadDKP2PDocThread2.isAlive())
                loadDKP2PDocThread2.stopSearch();
        }

        if (loadDKP2PDocThread3 != null) {
            if (loadDKP2PDocThread3.isAlive())
                loadDKP2PDocThread3.stopSearch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The CM list queries are stopped here at destroy, or in getListData just before a new one
        // starts.
        if (queryCMRecList != null) {
            queryCMRecList.stopGetList();
            queryCMRecList = null;
        }
        if (queryCMSRemoteRecList != null) {
            queryCMSRemoteRecList.stopGetList();
            queryCMSRemoteRecList = null;
        }
    }

    void initListener() {
        //back
        ibBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only when opened from playback does back cancel pending list work and hand
                // IsBackLive "Y" back; otherwise the screen finishes with no result set.
                if (isPBBack) {
                    if (executorGetPBList != null) {
                        executorGetPBList.shutdownNow();

                        stopQueryWinNVRList();//同時停止執行緒
                        Log.d("TAG_20250811", "shutdownNow~~~~");
                    }

                    closeDialog();
                    Intent intent = new Intent();
                    intent.putExtra("IsBackLive", "Y");
                    setResult(RESULT_OK, intent);
                }

                finish();
            }
        });
        //查詢
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TAG", "~~~~~~~~ selectedTime  = " + tpView.getSelectedTime());

                // P2P mode requires the picked minute to be colored on the minute bar; an
                // uncolored minute does nothing and shows no message.
                if (isP2PType.equals("Y")) {
                    boolean isColored = tpView.isColored(tpView.getSelectedHour(), tpView.getSelectedMinute());
                    if (isColored) {

                        // If the calendar has since moved to another month, playBackDataList is
                        // restored from the selected month's snapshot so the filter below searches
                        // the month that holds selectDate.
                        setPlayBackDataList();

                        ArrayList<HashMap<String, String>> playBackList = getSelectPBListData();
                        // DateList carries the matched segment maps, StartTime is selectDateS and
                        // EndTime is playDateEnd as set by the end-date step.
                        if (playBackList != null && playBackList.size() > 0) {
                            if (isP2PType.equals("Y"))
                                setPlayDate_DKP2P(playBackList);

                            Intent intent = new Intent();
                            intent.putExtra("DateList", playBackList);
                            intent.putExtra("EndTime", playDateEnd);
                            intent.putExtra("StartTime", selectDateS);
                            intent.putExtra("TIMEZONE", timezone);
                            intent.putExtra("IsBackLive", "N");
                            intent.putExtra("searchPBChannel", String.format("%d", Integer.valueOf(searchCH) + 1));

                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    ArrayList<HashMap<String, String>> playBackList = null;
                    // dType 4 and 11 filter playBackDataList with the stock picker time, dType 13
                    // needs a colored minute first, and other types use the plain filter.
                    if (Integer.valueOf(dType).intValue() == 4 || Integer.valueOf(dType).intValue() == 11) {
                        playBackList = getSelectPBListData(playBackDataList);
                    } else if (Integer.valueOf(dType).intValue() == 13){
                        boolean isColored = tpView.isColored(tpView.getSelectedHour(), tpView.getSelectedMinute());
                        if (isColored) {
                            setPlayBackDataList();
                            playBackList = getSelectPBListData();
                        }
                    }else {
                        playBackList = getSelectPBListData();
                    }

                    // For dType 4 the activity does not finish here; a non-empty local match only
                    // starts a time-specific query through getListData(false).
                    if (Integer.valueOf(dType).intValue() == 4) {
                        if (playBackList != null && playBackList.size() > 0) {
                            getListData(false);
                        } else {
                            Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (playBackList != null && playBackList.size() > 0) {
                            // setPlayDate derives playDateEnd and timezone from the matched
                            // segments; the P2P variant uses the same end rule but fixes timezone
                            // to "0".
                            if (isP2PType.equals("Y"))
                                setPlayDate_DKP2P(playBackList);
                            else
                                setPlayDate(playBackList);

                            Intent intent = new Intent();
                            intent.putExtra("DateList", playBackList);
                            intent.putExtra("EndTime", playDateEnd);
                            intent.putExtra("StartTime", selectDateS);
                            intent.putExtra("TIMEZONE", timezone);
                            intent.putExtra("IsBackLive", "N");
                            intent.putExtra("searchPBChannel", String.format("%d", Integer.valueOf(searchCH) + 1));//頻道號

                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        //點選日期
        calendarView.setOnDatePickListener(new SimpleCalendarView.OnDatePickListener() {
            @Override
            public void onDatePick(MyCalendarBean bean) {
                // Picking a day only updates the selection; dType 13 is the only type that reacts
                // further here, the others wait for the search button.
                searchdd = String.valueOf(bean.getDay());
                selectDate = String.format("%d-%02d-%02d", bean.getYear(), bean.getMonth(), bean.getDay());
                if (Integer.valueOf(dType).intValue() == 13) {
                    if (isP2PType.equals("Y")) {
                        // The cache key joins month and day as they are held, e.g. "3_7"; a hit
                        // replays the stored day through Msg01Handler case 2 without a new device
                        // query.
                        HashMap<String, Object> getResult = searchPlaybackMap.get(String.format("%s_%s", searchmm, searchdd));
                        if (getResult != null && getResult.size() != 0) {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = getResult;
                            Msg01Handler.sendMessage(msg);
                        } else {
                            getListData(false);
                        }
                    } else {
                        // Non-P2P dType 13 already holds the month's list, so the day is cut from
                        // it, that day's event colors are requested, and its segments are painted
                        // as ranges.
                        setSelectPlaybackList();

                        ArrayList<HashMap<String, String>> selectPlaybackList = getSelectDayPBListData();
                        if (selectPlaybackList != null && selectPlaybackList.size() > 0) {
                            QueryDK_Events();

                            List<TimeRange> ranges = buildRangesForDay(selectPlaybackList, selectDate, Color.GREEN);
                            tpView.setRanges(ranges);
                        } else {
                            ///清空所有顏色
                            tpView.resetColors();
                        }
                    }
                }
            }
        });

        //換月
        calendarView.setOnChangDateListener(new SimpleCalendarView.OnChangDateListener() {
            @Override
            public void onDateChang(String date) {
                try {
                    // Moving to another month drops the P2P day cache, whose keys carry no year.
                    searchPlaybackMap.clear();

                    isExitThread = false;
                    // The calendar reports "month,year", so part 0 is the month and part 1 the
                    // year.
                    String[] aryDate = date.split(",");

                    searchYYYY = aryDate[1];
                    searchmm = aryDate[0];


                    // A dialog is built only when none exists; its back key stops every running
                    // search, shuts the pool down and closes it.
                    if (progdialog == null) {
                        progdialog = new ProgressDialog(PlayBackQueryActivity.this);
                        progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
                        progdialog.setCanceledOnTouchOutside(false);
                        progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                                if (arg1 == KeyEvent.KEYCODE_BACK) {
                                    if (loadDKDocThread != null) {
                                        if (loadDKDocThread.isAlive())
                                            loadDKDocThread.stopSearch();
                                    }

                                    isExitThread = false;

                                    if (loadDKP2PDocThread != null) {
                                        if (loadDKP2PDocThread.isAlive())
                                            loadDKP2PDocThread.stopSearch();
                                    }

                                    if (loadDKP2PDocThread2 != null) {
                                        if (loadDKP2PDocThread2.isAlive())
                                            loadDKP2PDocThread2.stopSearch();
                                    }

                                    if (loadDKP2PDocThread3 != null) {
                                        if (loadDKP2PDocThread3.isAlive())
                                            loadDKP2PDocThread3.stopSearch();
                                    }

                                    if (executorGetPBList != null) {
                                        executorGetPBList.shutdownNow();

                                        stopQueryWinNVRList();//同時停止執行緒
                                        Log.d("TAG_20250811", "shutdownNow~~~~");
                                    }
                                    closeDialog();
                                }
                                return false;
                            }
                        });
                        progdialog.show();
                    }

                    // The range always starts on day 01 of the shown month.
                    searchSDate = String.format("%d-%02d-01", Integer.valueOf(searchYYYY), Integer.valueOf(searchmm));
                    int dayForMonth = 0;
                    // The current month ends today; any other month covers all its days, e.g. a
                    // 30-day month ends on day 30.
                    if (Integer.valueOf(searchYYYY) == nowYYYY && Integer.valueOf(searchmm) == nowmm) {
                        dayForMonth = nowdd;
                        searchEDate = String.format("%d-%02d-%02d", nowYYYY, nowmm, nowdd);
                    } else {//其他月份抓整個月

                        dayForMonth = Util.getDayForMonth(searchmm, searchYYYY);
                        searchEDate = String.format("%d-%02d-%02d", Integer.valueOf(searchYYYY), Integer.valueOf(searchmm), dayForMonth);
                    }
                    // The local dayForMonth shadows the field, so it is copied out for later P2P
                    // month loads.
                    PlayBackQueryActivity.this.dayForMonth = dayForMonth;
                    if (isP2PType.equals("Y")) {
                        // In P2P mode dType 4 starts no month query here.
                        if (Integer.valueOf(dType).intValue() != 4) {
                            loadDKP2PDocThread = new GetDKP2PList(dIP, Integer.valueOf(searchCH).intValue(),
                                    dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                                    Msg01Handler, String.format("%s+00:00:00", searchSDate), dayForMonth);

                            loadDKP2PDocThread.start();
                        }
                    } else if (Integer.valueOf(dType).intValue() == 4) {
                        if (loadNKDocThread != null)
                            loadNKDocThread.setIsRunning(false);

                        // Any previous dType 4 month query is flagged to stop before this one
                        // replaces it.
                        loadNKDocThread = new QueryNVRVideoDocThread(searchEDate,
                                String.format("%s+00:00:00", searchSDate), String.format("%s+23:59:59", searchEDate),
                                dIP, dPort, searchCH, "",
                                dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "", Msg01Handler, false, "", true, 1, 4, false);
                        loadNKDocThread.start();
                    } else if (Integer.valueOf(dType).intValue() == 11) {
                        // dType 11 needs no new query here; it re-reads the already loaded
                        // queryCMList for the new month.
                        updataCalendarView();
                    } else {
                        loadDKDocThread = new GetIPCamRecordListThread(dIP, dPort, dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                                String.format("%s+00:00:00", searchSDate), String.format("%s+23:59:59", searchEDate),
                                Msg01Handler, searchCH);

                        loadDKDocThread.start();
                    }

                    // Any exception in this listener is swallowed, and an open dialog stays up.
                    isExitThread = true;
                } catch (Exception e) {
                }

            }
        });

    }

    void initdata() {
        // Sets 24-hour mode and recolors the picker, then setDate fills the date state and the
        // picker's hour and minute.
        timePicker.setIs24HourView(true);

        setTimePickerDividerColor(timePicker);
        getNumberPicker(timePicker);

        setDate();
    }

    void setDate() {
        Calendar calendar = Calendar.getInstance();
        nowYYYY = calendar.get(Calendar.YEAR);
        nowmm = calendar.get(Calendar.MONTH) + 1;
        searchYYYY = String.valueOf(nowYYYY);
        searchmm = String.valueOf(nowmm);

        int setHour = 0;
        int setMinute = 0;

        // Returning from playback restores month, day and time from SearchDate; nowdd becomes the
        // restored month's length rather than today, and dayForMonth copies it at the end.
        if (isPBBack) {
            String[] aryDate = searchDate_Back.split("\\+|-|:");

            searchSDate = String.format("%d-%02d-01", Integer.valueOf(aryDate[0]), Integer.valueOf(aryDate[1]));
            searchEDate = String.format("%d-%02d-%02d", Integer.valueOf(aryDate[0]), Integer.valueOf(aryDate[1]), Util.getDayForMonth(aryDate[1], aryDate[0]));
            selectDate = String.format("%d-%02d-%02d", Integer.valueOf(aryDate[0]), Integer.valueOf(aryDate[1]), Integer.valueOf(aryDate[2]));

            nowdd = Integer.valueOf(Util.getDayForMonth(aryDate[1], aryDate[0]));
            searchdd = String.valueOf(aryDate[2]);

            timePicker.setCurrentHour(Integer.valueOf(aryDate[3]));
            timePicker.setCurrentMinute(Integer.valueOf(aryDate[4]));

            tpView.scrollToTime(Integer.valueOf(aryDate[3]), Integer.valueOf(aryDate[4]));
        } else {
            nowdd = calendar.get(Calendar.DAY_OF_MONTH);

            searchSDate = String.format("%d-%02d-01", nowYYYY, nowmm);
            searchEDate = String.format("%d-%02d-%02d", nowYYYY, nowmm, nowdd);
            selectDate = searchEDate;
            searchdd = String.valueOf(nowdd);

            // 預設時間：目前時間往前 5 分鐘
            setHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Default time is five minutes before now, e.g. 10:02 becomes 09:57; at 00:03 the hour
            // would go negative, so it clamps to 00:00.
            setMinute = calendar.get(Calendar.MINUTE) - 5;
            if (setMinute < 0) {
                setMinute = calendar.get(Calendar.MINUTE) + 55;
                setHour = setHour - 1;
                if (setHour < 0) {
                    setHour = 0;
                    setMinute = 0;
                }
            }

            // Also snaps 00:00 to 00:04 down to 00:00, e.g. 00:07 minus five gives 00:02, which
            // becomes 00:00.
            if (setHour == 0 && setMinute < 5) {
                setMinute = 0;
            }


            timePicker.setHour(setHour);
            timePicker.setMinute(setMinute);

        }

        // dayForMonth starts at today, or at the restored month's length.
        dayForMonth = nowdd;
    }

    /**
     * Starts the query for the current dType: isMonth true asks for the whole month, false for the
     * selected day or time. Results arrive later on Msg01Handler or the P2P handler, and any
     * exception ends the method silently.
     */
    void getListData(boolean isMonth) {
        try {
            String startStamp = "";
            String endStamp = "";
            // Shared dialog; closeDialog nulls it so the next call builds a fresh one.
            if (progdialog == null) {
                progdialog = new ProgressDialog(PlayBackQueryActivity.this);
                progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
                progdialog.setCanceledOnTouchOutside(false);
                progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                        if (arg1 == KeyEvent.KEYCODE_BACK) {
                            if (loadDKDocThread != null) {
                                if (loadDKDocThread.isAlive())
                                    loadDKDocThread.stopSearch();
                            }

                            isExitThread = false;

                            if (loadDKP2PDocThread != null) {
                                if (loadDKP2PDocThread.isAlive())
                                    loadDKP2PDocThread.stopSearch();
                            }

                            if (loadDKP2PDocThread2 != null) {
                                if (loadDKP2PDocThread2.isAlive())
                                    loadDKP2PDocThread2.stopSearch();
                            }

                            if (loadDKP2PDocThread3 != null) {
                                if (loadDKP2PDocThread3.isAlive())
                                    loadDKP2PDocThread3.stopSearch();
                            }

                            if (executorGetPBList != null) {
                                executorGetPBList.shutdownNow();

                                stopQueryWinNVRList();//同時停止執行緒
                                Log.d("TAG_20250811", "shutdownNow~~~~");
                            }
                            closeDialog();
                        }
                        return false;
                    }
                });
                progdialog.show();
            }


            switch (Integer.valueOf(dType).intValue()) {
                case 13:
                    if (isP2PType.equals("Y")) {
                        // Earlier P2P searches are asked to stop before new ones start.
                        if (loadDKP2PDocThread != null) loadDKP2PDocThread.stopSearch();
                        if (loadDKP2PDocThread2 != null) loadDKP2PDocThread2.stopSearch();
                        if (loadDKP2PDocThread3 != null) loadDKP2PDocThread3.stopSearch();

                        // A month load runs the month summary and the selected day together; a day
                        // load fetches only selectDate from 00:00:00 to 23:59:59.
                        if (isMonth) {
                            loadMonthAndDayP2P();
                        } else {
                            startStamp = String.format("%s+00:00:00", selectDate.substring(0, 10));
                            endStamp = String.format("%s+23:59:59", selectDate.substring(0, 10));
                            loadDKP2PDocThread = new GetDKP2PList(dIP, Integer.valueOf(searchCH).intValue(),
                                    dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                                    Msg01Handler, startStamp, endStamp, searchdd);

                            loadDKP2PDocThread.start();
                        }

                    } else {

                        ///設置EVENT顏色
                        QueryDK_Events();


                        // Event colors and the month list are requested side by side; the list
                        // arrives at Msg01Handler.
                        if (loadDKDocThread != null)
                            loadDKDocThread.stopSearch();

                        loadDKDocThread = new GetIPCamRecordListThread(dIP, dPort, dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                                String.format("%s+00:00:00", searchSDate), String.format("%s+23:59:59", searchEDate),
                                Msg01Handler, searchCH);

                        loadDKDocThread.start();
                    }

                    isExitThread = true;
                    break;

                case 4:
                    if (!isP2PType.equals("Y")) {
                        if (isMonth) {
                            if (loadNKDocThread != null) {
                                loadNKDocThread.setIsRunning(false);
                                // Thread.sleep blocks the calling thread, the main thread for
                                // every caller shown, for one second after the previous query is
                                // asked to stop.
                                Thread.sleep(1000L);
                                loadNKDocThread = null;
                            }

                            loadNKDocThread = new QueryNVRVideoDocThread(searchEDate,
                                    String.format("%s+00:00:00", searchSDate), String.format("%s+23:59:59", searchEDate),
                                    dIP, dPort, searchCH, "AMRH",
                                    dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "", Msg01Handler, false, "", true, 1, 4, false);

                            loadNKDocThread.start();
                        } else {
                            //get video doc
                            String sDate = String.format("%s+%02d:%02d:00", selectDate.substring(0, 10), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                            // Characters 11..19 of "yyyy-MM-dd+HH:mm:ss" are the HH:mm:ss part.
                            String sTime = sDate.substring(11, 19);
                            // The end time comes from Util.getResetDate applied to the start, and
                            // only its time part is passed on.
                            sDate = Util.getResetDate(sDate, selectDate.substring(0, 10), 1);
                            String eTime = sDate.substring(11, 19);

                            if (loadNKDocTimeThread != null) {
                                loadNKDocTimeThread.setIsRunning(false);
                            }
                            loadNKDocTimeThread = new QueryNVRVideoDocTimeThread(selectDate.substring(0, 10), sTime, eTime,
                                    dIP, dPort, searchCH, "AMRH",
                                    dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                                    Msg01Handler, false, "", true, 1, 4, false);

                            loadNKDocTimeThread.start();
                        }

                    }
                    break;

                case 11:
                    // Any earlier CM list query is stopped and dropped before a new one starts.
                    if (queryCMRecList != null) {
                        queryCMRecList.stopGetList();
                        queryCMRecList = null;
                    }
                    if (queryCMSRemoteRecList != null) {
                        queryCMSRemoteRecList.stopGetList();
                        queryCMSRemoteRecList = null;
                    }

                    Log.d("TAG", "searchDevType = " + searchDevType);
                    // isCM128 picks the list query by port and index; otherwise the remote list
                    // query uses driver name, net credentials and channel.
                    if (isCM128) {
                        queryCMRecList = new QueryCM_RecList(dIP, Integer.valueOf(dPort), dAcc, dPwd, Integer.valueOf(searchIndex), Msg01Handler);
                        queryCMRecList.start();
                    } else {
                        queryCMSRemoteRecList = new QueryCMS_Remote_RecList(dIP, searchDriverName, searchNetUserid, searchNetPasswd, Integer.valueOf(searchCH), Msg01Handler);
                        queryCMSRemoteRecList.start();
                    }

                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 动态修改TimePicker下划线的颜色
     */
    public static void setTimePickerDividerColor(TimePicker timePicker) {
        // Walks the spinner-mode view tree (child 0, then its child 1 holding the NumberPickers)
        // and sets each picker's private mSelectionDivider field to a cyan drawable by reflection;
        // a layout mismatch or reflection failure is printed and ignored.
        try {
            LinearLayout llFirst = (LinearLayout) timePicker.getChildAt(0);//第一行的linearlayout
            LinearLayout mSpinners = (LinearLayout) llFirst.getChildAt(1);//第二行的linearlayout
            for (int i = 0; i < mSpinners.getChildCount(); i++) {
                if (mSpinners.getChildAt(i) instanceof NumberPicker) {
                    Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                    for (Field pf : pickerFields) {
                        if (pf.getName().equals("mSelectionDivider")) {
                            pf.setAccessible(true);
                            try {
                                pf.set(mSpinners.getChildAt(i), new ColorDrawable(Color.parseColor("#00ffff")));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getNumberPicker(TimePicker myTimePick) {
        // Looks up the platform view id "divider" (0 when the platform has none) and, if the
        // picker holds a TextView with that id, colors its text white.
        try {
            int timePickerStrId = getResources().getIdentifier("divider", "id", "android");
            if (timePickerStrId != 0) {
                View v = myTimePick.findViewById(timePickerStrId);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.setTextColor(getResources().getColor(R.color.white));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 找到當天時間的已錄影的list
     */
    private ArrayList<HashMap<String, String>> getSelectPBListData() {
        // 選擇點時間
        selectDateS = "";
        // Builds the playback window from the picked hour and minute on selectDate, e.g. 14:03
        // gives start 14:03:00 and an end playbackSec later from Util.getPlayEndDate.
        selectDateE = "";
        // dType 13 reads the minute bar, other types the stock picker.
        if (dType.equals(String.valueOf(13))) {
            selectHour = tpView.getSelectedHour();
            selectMinute = tpView.getSelectedMinute();
        } else {
            selectHour = timePicker.getCurrentHour();
            selectMinute = timePicker.getCurrentMinute();
        }

        selectTime = String.format("%02d:%02d:00", selectHour, selectMinute);

        selectDateS = selectDate + "+" + selectTime;
        if (isP2PType.equals("Y"))
            selectDateE = Util.getPlayEndDate(selectDateS, playbackSec);
        else
            selectDateE = Util.getPlayEndDate(selectDateS, playbackSec);

        ArrayList<HashMap<String, String>> playBackList = new ArrayList<HashMap<String, String>>();
        // Segments are looked up by two-digit day key; day 1 skips the previous-day step, since
        // searchdd - 1 is 0.
        if (playBackDataList != null && playBackDataList.size() > 0) {
            //前一天最後
            if (Integer.valueOf(searchdd).intValue() - 1 > 0) {
                // The previous day's list is scanned for segments running into the window; one
                // whose END also reaches selectDateE ends the scan.
                ArrayList<HashMap<String, String>> backPBList = (ArrayList<HashMap<String, String>>) playBackDataList.get(String.format("%02d", Integer.valueOf(searchdd) - 1));
                if (backPBList != null && backPBList.size() > 0) {

                    for (int i = 0; i < backPBList.size(); i++) {
                        HashMap<String, String> itemData = backPBList.get(i);
                        if (itemData != null && itemData.size() > 0) {
                            String playDateS = itemData.get("START");//開始
                            String playDateE = itemData.get("END");//結束
                            if (Util.compare(selectDateS, playDateS) && Util.compare(playDateE, selectDateS)) {//選的時間在播放時間之內
                                if (Util.compare(playDateE, selectDateE)) {
                                    playBackList.add(itemData);
                                    break;
                                } else {
                                    playBackList.add(itemData);
                                }
                            }
                        }
                    }
                }
            }


            //當天
            ArrayList<HashMap<String, String>> playBackDataList1 = (ArrayList<HashMap<String, String>>) playBackDataList.get(String.format("%02d", Integer.valueOf(searchdd)));
            if (playBackDataList1 != null && playBackDataList1.size() > 0) {

                for (int i = 0; i < playBackDataList1.size(); i++) {
                    HashMap<String, String> itemData = playBackDataList1.get(i);
                    if (itemData != null && itemData.size() > 0) {
                        String playDateS = itemData.get("START");//開始
                        String playDateE = itemData.get("END");//結束

                        // Two tests are tried: selectDateS against the segment's START and END,
                        // and the segment's START against both ends of the window, so a segment
                        // beginning inside the window also counts.
                        if ((Util.compare2(selectDateS, playDateS) && Util.compare2(playDateE, selectDateS))
                                || (Util.compare2(playDateS, selectDateS) && Util.compare2(selectDateE, playDateS))) {//選的時間在播放時間之內
                            // Matching returns at the first qualifying segment whose END compares
                            // past selectDateE, keeping earlier matches in order before it.
                            if (Util.compare(playDateE, selectDateE)) {
                                playBackList.add(itemData);
                                return playBackList;
                            } else {
                                playBackList.add(itemData);
                            }
                        }
                    }
                }
            }

        }

        // An empty list means nothing matched, which every caller answers with a toast.
        return playBackList;
    }

    /**
     * 找到當天的錄影list
     */
    private ArrayList<HashMap<String, String>> getSelectDayPBListData() {
        // 選擇點時間
        selectDateS = "";
        // Same matching as the windowed version but over the whole selected day (00:00:00 to
        // 23:59:59) and over selectPlaybackList; its result feeds the minute bar rather than
        // playback.
        selectDateE = "";
        selectHour = timePicker.getCurrentHour();
        selectMinute = timePicker.getCurrentMinute();

        selectTime = "00:00:00";

        selectDateS = selectDate + "+" + selectTime;
        selectDateE = selectDate + "+" + "23:59:59";

        ArrayList<HashMap<String, String>> playBackList = new ArrayList<HashMap<String, String>>();
        if (selectPlaybackList != null && selectPlaybackList.size() > 0) {
            //前一天最後
            if (Integer.valueOf(searchdd).intValue() - 1 > 0) {
                //以前一天資料的start 和 當天的end 代表前一天的資料 前一天需要保留
                ArrayList<HashMap<String, String>> backPBList = (ArrayList<HashMap<String, String>>) selectPlaybackList.get(String.format("%02d", Integer.valueOf(searchdd) - 1));
                if (backPBList != null && backPBList.size() > 0) {

                    for (int i = 0; i < backPBList.size(); i++) {
                        HashMap<String, String> itemData = backPBList.get(i);
                        if (itemData != null && itemData.size() > 0) {
                            String playDateS = itemData.get("START");//開始
                            String playDateE = itemData.get("END");//結束
                            // Only previous-day segments that straddle the day's start are kept.
                            if (Util.compare(selectDateS, playDateS) && Util.compare(playDateE, selectDateS)) {//選的時間在播放時間之內
                                if (Util.compare(playDateE, selectDateE)) {
                                    playBackList.add(itemData);
                                    break;
                                } else {
                                    playBackList.add(itemData);
                                }
                            }
                        }
                    }
                }
            }


            //當天
            ArrayList<HashMap<String, String>> playBackDataList1 = (ArrayList<HashMap<String, String>>) selectPlaybackList.get(String.format("%02d", Integer.valueOf(searchdd)));
            if (playBackDataList1 != null && playBackDataList1.size() > 0) {

                for (int i = 0; i < playBackDataList1.size(); i++) {
                    HashMap<String, String> itemData = playBackDataList1.get(i);
                    if (itemData != null && itemData.size() > 0) {
                        String playDateS = itemData.get("START");//開始
                        String playDateE = itemData.get("END");//結束

                        if ((Util.compare2(selectDateS, playDateS) && Util.compare2(playDateE, selectDateS))
                                || (Util.compare2(playDateS, selectDateS) && Util.compare2(selectDateE, playDateS))) {//選的時間在播放時間之內
                            if (Util.compare(playDateE, selectDateE)) {
                                playBackList.add(itemData);
                                return playBackList;
                            } else {
                                playBackList.add(itemData);
                            }
                        }
                    }
                }
            }

        }

        return playBackList;
    }


    /**
     * Variant over a given map, used for dType 4 and 11 and for the map posted to Msg01Handler
     * case 10; it reads the stock picker regardless of dType.
     */
    private ArrayList<HashMap<String, String>> getSelectPBListData(HashMap<String, Object> input) {
        // 選擇點時間
        selectDateS = "";
        selectDateE = "";
        selectHour = timePicker.getCurrentHour();
        selectMinute = timePicker.getCurrentMinute();

        selectTime = String.format("%02d:%02d:00", selectHour, selectMinute);

        selectDateS = selectDate + "+" + selectTime;

        if (isP2PType.equals("Y"))
            selectDateE = Util.getPlayEndDate(selectDateS, playbackSec);
        else
            selectDateE = Util.getPlayEndDate(selectDateS, playbackSec);

        ArrayList<HashMap<String, String>> playBackList = new ArrayList<HashMap<String, String>>();
        if (input != null && input.size() > 0) {
            //前一天最後
            if (Integer.valueOf(searchdd).intValue() - 1 > 0) {
                ArrayList<HashMap<String, String>> backPBList = (ArrayList<HashMap<String, String>>) input.get(String.format("%02d", Integer.valueOf(searchdd) - 1));
                // For dType 11 the lists are reversed first; Collections.reverse works in place,
                // so the lists inside input change order as well.
                if (backPBList != null && Integer.valueOf(dType).intValue() == 11)
                    Collections.reverse(backPBList);
                if (backPBList != null && backPBList.size() > 0) {

                    for (int i = 0; i < backPBList.size(); i++) {
                        HashMap<String, String> itemData = backPBList.get(i);
                        if (itemData != null && itemData.size() > 0) {
                            String playDateS = itemData.get("START");//開始
                            String playDateE = itemData.get("END");//結束
                            if (Util.compare2(selectDateS, playDateS) && Util.compare2(playDateE, selectDateS)) {//選的時間在播放時間之內
                                if (Util.compare2(playDateE, selectDateE)) {
                                    playBackList.add(itemData);
                                    break;
                                } else {
                                    playBackList.add(itemData);
                                }
                            }
                        }
                    }
                }
            }


            //當天
            ArrayList<HashMap<String, String>> playBackDataList1 = (ArrayList<HashMap<String, String>>) input.get(String.format("%02d", Integer.valueOf(searchdd)));
            if (playBackDataList1 != null && Integer.valueOf(dType).intValue() == 11)
                Collections.reverse(playBackDataList1);
            if (playBackDataList1 != null && playBackDataList1.size() > 0) {
                for (int i = 0; i < playBackDataList1.size(); i++) {
                    HashMap<String, String> itemData = playBackDataList1.get(i);
                    if (itemData != null && itemData.size() > 0) {
                        String playDateS = itemData.get("START");//開始
                        String playDateE = itemData.get("END");//結束
                        // dType 11 keeps every same-day segment passing the start test and never
                        // returns early, so several segments can match.
                        if (Integer.valueOf(dType).intValue() == 11) {
                            if (Util.compare2(selectDateS, playDateS) && Util.compare(playDateE, selectDateS))
                                playBackList.add(itemData);
                        } else {
                            if ((Util.compare2(selectDateS, playDateS) && Util.compare2(playDateE, selectDateS))
                                    || (Util.compare2(playDateS, selectDateS) && Util.compare2(selectDateE, playDateS))) {//選的時間在播放時間之內
                                if (Util.compare2(playDateE, selectDateE)) {
                                    playBackList.add(itemData);
                                    return playBackList;
                                } else {
                                    playBackList.add(itemData);
                                }
                            }
                        }
                    }
                }
            }

        }

        return playBackList;
    }

    /**
     * Walks matched segments in order: each END short of selectDateE becomes playDateEnd, and the
     * first one reaching it caps the end at selectDateE; timezone follows the last segment
     * examined. E.g. segments ending 14:08 and 14:20 with a window ending 14:13 give 14:13 and the
     * second segment's timezone.
     */
    void setPlayDate(ArrayList<HashMap<String, String>> playBackList) {
        timezone = "";
        playDateEnd = selectDateE;
        for (int i = 0; i < playBackList.size(); i++) {
            HashMap<String, String> itemData = playBackList.get(i);
            String PEDate = itemData.get("END");

            if (Util.compare(PEDate, selectDateE)) {
                playDateEnd = selectDateE;
                timezone = itemData.get("TIMEZONE");
                break;
            } else {
                playDateEnd = PEDate;
                timezone = itemData.get("TIMEZONE");
            }

        }
        // The end is capped at the selected day's 23:59:59, so playback stops at midnight.
        String selectTimeEnd = selectDate + "+" + "23:59:59";
        if (Util.compare(playDateEnd, selectTimeEnd))
            playDateEnd = selectTimeEnd;
    }

    /**
     * Same end rule as setPlayDate, but segment TIMEZONE values are ignored and "0" is returned.
     */
    void setPlayDate_DKP2P(ArrayList<HashMap<String, String>> playBackList) {
        timezone = "";
        playDateEnd = selectDateE;
        for (int i = 0; i < playBackList.size(); i++) {
            HashMap<String, String> itemData = playBackList.get(i);
            String PEDate = itemData.get("END");

            if (Util.compare(PEDate, selectDateE)) {
                playDateEnd = selectDateE;
                break;
            } else {
                playDateEnd = PEDate;
            }

        }

        timezone = "0";
        String selectTimeEnd = selectDate + "+" + "23:59:59";
        if (Util.compare(playDateEnd, selectTimeEnd))
            playDateEnd = selectTimeEnd;
    }

    /**
     * Deals days 1..getProcessTime round-robin: with 7, t1List gets 1, 4, 7, t2List 2, 5 and
     * t3List 3, 6; zero or less leaves all three empty.
     */
    public void setDaysAry(int getProcessTime) {
        t1List.clear();
        t2List.clear();
        t3List.clear();
        boolean isT1 = true;
        boolean isT2 = false;
        for (int i = 1; i <= getProcessTime; i++) {
            if (isT1) {
                t1List.add(i);
                isT1 = false;
                isT2 = true;
            } else if (isT2) {
                t2List.add(i);
                isT1 = false;
                isT2 = false;
            } else {
                t3List.add(i);
                isT1 = true;
                isT2 = false;
            }
        }

        Log.d("TAG", "");
    }


    /**
     * Dismisses and forgets the dialog; even if dismiss throws, the field is reset so later calls
     * build a new one.
     */
    void closeDialog() {
        try {
            if (progdialog != null) {
                progdialog.dismiss();
                progdialog = null;
            }
        } catch (Exception ignored) {
            progdialog = null;
        }
    }


    /**
     * Loads a stored wrapper by the path from the extra; when it comes back null the four fields
     * keep their earlier values.
     */
    private void setWinNVRData(String getData) {

        WinNVR_RecInfoWrapper getSetData = GetWinNVRUtilThread.getData(this, getData);
        if (getSetData != null) {
            winNVRList = getSetData.map;
            CM_RecInfoItemExList = getSetData.list;
            deviceNameList = getSetData.deviceNameList;
            selectDevice = getSetData.selectDevice;
        }

    }

    /**
     * Queries one day (isMonth false) or each day from selectStartDateTime on a fixed pool; day
     * tasks fill one resultMap and count down a latch, and a last task waits on the latch and
     * posts to the main thread, sending month results to Msg01Handler case 9 and merging a day
     * result into playBackDataList.
     */
    private void fetchData(String selectStartDateTime, String selectSDateEndTime, boolean isMonth) {

        if (isMonth) {
            stopQueryWinNVRList();
        }
        // The day count from Util.getDiffInDays sets both the number of tasks and the latch count,
        // which must match for the waiting task to wake.
        int processTime = Util.getDiffInDays(selectStartDateTime, selectSDateEndTime);

        int nThreads;
        if (isMonth) {
            int threadNum = 5;
            // Month mode uses up to five threads, e.g. 3 days use 3 and 31 days use 5; day mode
            // uses one.
            nThreads = processTime < threadNum ? processTime : threadNum;//設定執行緒數量
        } else {
            nThreads = 1;
        }

        executorGetPBList = Executors.newFixedThreadPool(nThreads);

        CountDownLatch latch = new CountDownLatch(processTime);//計算剩餘數
        Handler mainHandler = new Handler(Looper.getMainLooper());

        HashMap<String, Object> resultMap = new HashMap<>();
        for (int i = 1; i <= processTime; i++) {
            // The first eight characters "yyyy-MM-" plus a two-digit day i form each day's bounds.
            String dataDayPattern = selectStartDateTime.substring(0, 8);
            String sDTime;
            String eDTime;
            if (isMonth) {
                sDTime = String.format("%s%02d+00:00:00", dataDayPattern, i);
                eDTime = String.format("%s%02d+23:59:59", dataDayPattern, i);
            } else {
                // In day mode every task queries the same selected day.
                sDTime = String.format("%s+00:00:00", selectStartDateTime);
                eDTime = String.format("%s+23:59:59", selectStartDateTime);
            }
            String start = sDTime;
            String end = eDTime;
            executorGetPBList.submit(() -> {
                try {
                    Log.d("TAG_20250811", "抓取: 第 " + start + " 天資料");

                    QueryNVRVideoDocTimeThread threadTime = getQueryNVRVideoDocTimeThread(start, end, isMonth);
                    HashMap<String, Object> list = threadTime.getWinNVRDataList();
                    if (list != null && list.size() > 0) {
                        resultMap.putAll(list);
                    }
                    threadTime.setIsRunning(false);

                    Log.d("TAG_20250811", "完成抓取: 第 " + start + " 天資料，共: " + list.size() + "筆");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // countDown in finally means a failed day still releases the waiting task.
                    latch.countDown();
                }
            });
        }

        // Queued last, so every day task is taken from the queue before this one blocks a pool
        // thread on the latch.
        executorGetPBList.submit(() -> {
            try {
                latch.await();

                // 所有任務完成後，切換到主執行緒
                mainHandler.post(() -> {
                    Log.d("TAG_20250811", "submit~~~~");
                    if (isMonth) {
                        Message msg = new Message();
                        msg.what = 9;
                        msg.obj = resultMap;
                        Msg01Handler.sendMessage(msg);
                    } else {
                        if (resultMap != null) {
                            playBackDataList.putAll(resultMap);
                        }
                    }

                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Once the post is queued the pool stops accepting tasks.
                executorGetPBList.shutdown();
            }
        });
    }

    /**
     * Builds a time query for one day and runs it synchronously via run() on the calling pool
     * thread, so its list is ready on return; it is also registered in winnvrQueryList for
     * stopQueryWinNVRList.
     */
    private QueryNVRVideoDocTimeThread getQueryNVRVideoDocTimeThread(String sDTime, String eDTime, boolean isMonth) {
        QueryNVRVideoDocTimeThread threadTime;
        String sTime = sDTime.substring(11, 19);

        threadTime = new QueryNVRVideoDocTimeThread(sDTime.substring(0, 10),
                sTime, eDTime,
                dIP, dPort, searchCH, "AMRH",
                dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "", Msg01Handler, false, "", false, 1, 1, true);

        winnvrQueryList.add(threadTime);
        threadTime.setIsRecordSummary(isMonth);
        threadTime.setSelectDate(selectDate);
        threadTime.run();

        return threadTime;
    }

    /**
     * Flags every registered query to stop, then empties the registry.
     */
    private void stopQueryWinNVRList() {
        try {
            if (winnvrQueryList != null) {
                for (QueryNVRVideoDocTimeThread th : winnvrQueryList) {
                    th.setIsRunning(false);
                }
            }

            winnvrQueryList.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the month of searchSDate from queryCMList into playBackDataList and marks its days up
     * to searchEDate's day on the calendar; with no data for that month a toast is shown.
     */
    private void updataCalendarView(){
        closeDialog();
        if (playBackDataList != null) {
            playBackDataList.clear();
        }
        if (queryCMList != null && queryCMList.size() > 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date date = sdf.parse(searchSDate);

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                int field = cal.get(Calendar.YEAR);
                String yearKey = String.format("%04d", field);
                field = cal.get(Calendar.MONTH);
                field = field + 1;
                String monthKey = String.format("%02d", field);
                field = cal.get(Calendar.DATE);
                String dayKey = String.format("%02d", field);

                // Keys come from searchSDate as "%04d" year and "%02d" month; a missing month
                // throws inside the try and leaves playBackDataList empty.
                Map<String, Map<String, Object>> data01 = queryCMList.get(yearKey);
                if (data01 != null && data01.size() > 0)
                    playBackDataList = new HashMap<String, Object>(data01.get(monthKey));
            } catch (Exception e) {
            }
        }

        if (playBackDataList != null && playBackDataList.size() > 0) {
            try {
                //最大日期
                String dd = searchEDate.substring(8, 10);

                // Thirty-two characters, one per day: day n sets index n-1 to '1', e.g. days 3 and
                // 10 set positions 2 and 9; keys after dd are skipped so future days stay
                // unmarked.
                String mask = "00000000000000000000000000000000";
                String data600 = String.valueOf(mask);
                for (String indexStr : playBackDataList.keySet()) {

                    if (Integer.valueOf(indexStr).intValue() > Integer.valueOf(dd).intValue())
                        continue;

                    int intX = Integer.valueOf(indexStr) - 1;
                    StringBuilder builder = new StringBuilder(data600);
                    builder.setCharAt(intX, '1');
                    data600 = builder.toString();
                }

                calendarView.reUpdateDate(data600);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Result messages from the query objects: 1 month summary, 2 one day's segments, 9 a month of
     * segments, 10 a map to match against the picked time and finish with, 11 the CM index, 20
     * only closes the dialog. The no-argument Handler constructor binds it to the looper of the
     * thread constructing the activity.
     */
    private Handler Msg01Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://summary
                    closeDialog();
                    if (playBackRecoedSummary != null)
                        playBackRecoedSummary.clear();

                    playBackRecoedSummary = (HashMap<String, Object>) msg.obj;
                    // Each day whose IS_SUMMARY is not "N" is marked in the mask.
                    if (playBackRecoedSummary != null && playBackRecoedSummary.size() > 0) {
                        try {
                            String dd = searchEDate.substring(8, 10);

                            String mask = "00000000000000000000000000000000";
                            String data600 = String.valueOf(mask);
                            for (String indexStr : playBackRecoedSummary.keySet()) {
                                if (Integer.valueOf(indexStr) > Integer.valueOf(dd)) continue;

                                String IS_SUMMARY = (String) (((HashMap<String, String>) playBackRecoedSummary.get(indexStr)).get("IS_SUMMARY"));
                                if (!IS_SUMMARY.equals("N")) {
                                    int intX = Integer.valueOf(indexStr) - 1;
                                    StringBuilder builder = new StringBuilder(data600);
                                    builder.setCharAt(intX, '1');
                                    data600 = builder.toString();
                                }
                            }

                            calendarView.reUpdateDate(data600);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
                    }


                    break;
                case 2:
                    closeDialog();

                    if (playBackDataList != null)
                        playBackDataList.clear();

                    // The day's segments replace playBackDataList and are cached under the
                    // month_day key for later date picks.
                    playBackDataList = (HashMap<String, Object>) msg.obj;

                    ///為了切換日期
                    searchPlaybackMap.put(String.format("%s_%s", searchmm, searchdd), new HashMap<String, Object>(((HashMap<String, Object>) msg.obj)));
                    setSelectPlaybackList();
                    ArrayList<HashMap<String, String>> selectPlaybackList = getSelectDayPBListData();
                    if (selectPlaybackList != null && selectPlaybackList.size() > 0) {
                        // getSelectDayPBListData is called again here, recomputing the same day
                        // list and resetting selectDateS and selectDateE to the whole day.
                        List<TimeRange> ranges = buildRangesForDay(getSelectDayPBListData(), selectDate, Color.GREEN);
                        tpView.setRanges(ranges);
                    } else {
                        Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                        ///清空所有顏色
                        tpView.resetColors();
                    }
                    break;

                case 9:
                    closeDialog();
                    if (playBackDataList != null)
                        playBackDataList.clear();

                    // A month of segments replaces playBackDataList; every key up to the range's
                    // end day is marked, then the selected day's segments are painted on the
                    // minute bar.
                    playBackDataList = (HashMap<String, Object>) msg.obj;
                    if (playBackDataList != null && playBackDataList.size() > 0) {
                        try {
                            String dd = searchEDate.substring(8, 10);

                            // Comes before getSelectDayPBListData, which reads selectPlaybackList.
                            setSelectPlaybackList();

                            String mask = "00000000000000000000000000000000";
                            String data600 = String.valueOf(mask);
                            for (String indexStr : playBackDataList.keySet()) {
                                if (Integer.valueOf(indexStr) > Integer.valueOf(dd)) continue;

                                int intX = Integer.valueOf(indexStr) - 1;
                                StringBuilder builder = new StringBuilder(data600);
                                builder.setCharAt(intX, '1');
                                data600 = builder.toString();
                            }

                            calendarView.reUpdateDate(data600);

                            //重新呼叫getSelectDayPBListData();作為分鐘軸的資料
                            ArrayList<HashMap<String, String>> playBackList = getSelectDayPBListData();

                            List<TimeRange> ranges = buildRangesForDay(playBackList, selectDate, Color.GREEN);
                            tpView.setRanges(ranges);

                            Log.d("TAG", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
                    }
                    break;

                case 10:
                    closeDialog();
                    try {
                        HashMap<String, Object> resultHash = (HashMap<String, Object>) msg.obj;
                        // Matching uses the posted map, not playBackDataList; in P2P mode
                        // setPlayDate is skipped, so the end and timezone fields keep earlier
                        // values.
                        ArrayList<HashMap<String, String>> playBackList = getSelectPBListData(resultHash);

                        if (playBackList != null && playBackList.size() > 0) {
                            if (!isP2PType.equals("Y"))
                                setPlayDate(playBackList);

                            Intent intent = new Intent();
                            intent.putExtra("DateList", playBackList);
                            intent.putExtra("EndTime", playDateEnd);
                            intent.putExtra("StartTime", selectDateS);
                            intent.putExtra("TIMEZONE", timezone);
                            intent.putExtra("IsBackLive", "N");
                            intent.putExtra("searchPBChannel", String.format("%d", Integer.valueOf(searchCH) + 1));

                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ignored) {
                    }
                    break;

                case 11:
                    // Stores the whole CM index and refreshes the calendar for the shown month.
                    queryCMList = (Map<String, Map<String, Map<String, Object>>>) msg.obj;
                    updataCalendarView();
                    break;
                case 20://shutdown thread
                    closeDialog();
                    break;
            }
        }
    };

    /**
     * Fills the legend with the five event colors and, for a fresh open, scrolls the minute bar to
     * five minutes before now.
     */
    private void initEventUI() {
        // RecyclerView & Adapter (分類顯示)
        eventColorMsg.setLayoutManager(new LinearLayoutManager(this));
        EventColorListAdapter adapter = new EventColorListAdapter();
        eventColorMsg.setAdapter(adapter);

        // 準備資料
        List<EventColorListAdapter.Item> all = new ArrayList<>();

        all.add(new EventColorListAdapter.Item(Color.GREEN, getString(R.string.Event_type_general)));
        all.add(new EventColorListAdapter.Item(Color.RED, getString(R.string.Event_type_motion)));
        all.add(new EventColorListAdapter.Item(Color.YELLOW, getString(R.string.Event_type_plate)));
        all.add(new EventColorListAdapter.Item(Color.BLUE, getString(R.string.Event_type_face)));
        all.add(new EventColorListAdapter.Item(getColor(R.color.orange_event), getString(R.string.Event_type_alarm)));


        adapter.setItems(all);

        if (!isPBBack) {
            // 初始化滾動位置：目前時間往前 5 分鐘
            Calendar calendar = Calendar.getInstance();
            int startHour = calendar.get(Calendar.HOUR_OF_DAY);
            int startMinute = calendar.get(Calendar.MINUTE);
            startMinute -= 5;
            // Same rule as setDate, e.g. 00:03 clamps to 00:00 and 10:02 gives 09:57.
            if (startMinute < 0) {
                startMinute = calendar.get(Calendar.MINUTE) + 55;
                startHour--;
                if (startHour < 0) {
                    startHour = 0;
                    startMinute = 0;
                }
            }
            if (startHour == 0 && startMinute < 5) {
                startMinute = 0;
            }

            int h0 = startHour;
            int m0 = startMinute;
            // post runs the scroll later on the UI thread, after onCreate has returned.
            tpView.post(() -> tpView.scrollToTime(h0, m0));
        }
    }

    /**
     * Turns segment maps into minute ranges for one day: each START and END is parsed, clipped to
     * 00:00:00 to 23:59:59 of dayStr, and colored from RECODE_TYPE (0 or 1 green, 2 red, 3 yellow,
     * 4 blue, 5 orange). E.g. 23:50 of the day before to 00:20 becomes 00:00 to 00:20.
     */
    private List<TimeRange> buildRangesForDay(List<HashMap<String, String>> records, String dayStr, int bellColor) {
        List<TimeRange> out = new ArrayList<>();

        // 解析當天 00:00:00 ~ 23:59:59
        Calendar dayStart, dayEnd;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.getDefault());
            Date dateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dayStr);
            dayStart = Calendar.getInstance();
            dayStart.setTime(dateOnly);
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);

            dayEnd = (Calendar) dayStart.clone();
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);


            for (HashMap<String, String> it : records) {
                String playDateS = it.get("START");
                String playDateE = it.get("END");
                Date s = fmt.parse(String.valueOf(playDateS));
                Date e = fmt.parse(String.valueOf(playDateE));

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(s);
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(e);

                // Segments ending before the day or starting after it are dropped.
                if (endCal.before(dayStart) || startCal.after(dayEnd)) continue;
                if (startCal.before(dayStart)) {
                    startCal = dayStart;
                }
                if (endCal.after(dayEnd)) {
                    endCal = dayEnd;
                }

                int sh = startCal.get(Calendar.HOUR_OF_DAY);
                int sm = startCal.get(Calendar.MINUTE);
                int eh = endCal.get(Calendar.HOUR_OF_DAY);
                int em = endCal.get(Calendar.MINUTE);
                try {
                    String recodeType = it.get("RECODE_TYPE");
                    // A missing, empty or unlisted type keeps the current value of bellColor; a
                    // non-numeric type is ignored.
                    if (recodeType != null && !recodeType.equals("")) {
                        switch (Integer.valueOf(recodeType)) {
                            case 0:
                            case 1:
                                bellColor = Color.GREEN;
                                break;

                            case 2:
                                bellColor = Color.RED;
                                break;

                            case 3:
                                bellColor = Color.YELLOW;
                                break;

                            case 4:
                                bellColor = Color.BLUE;
                                break;

                            case 5:
                                bellColor = Color.parseColor("#FFA500");
                                break;
                        }

                    }
                } catch (Exception ignored) {
                }

                out.add(new TimeRange(sh, sm, eh, em, bellColor));
            }
        } catch (Exception ex) {
            // A parse failure stops the loop, and the ranges built so far are still returned.
            ex.printStackTrace();
        }

        return out;
    }

    /**
     * Asynchronous event query for selectDate on the current channel; on success the TIME_BAR list
     * colors the minute bar, on failure only a log line is written.
     */
    private void QueryDK_Events() {
        new QueryDK_EventsList(dIP, dPort, dAcc, dPwd, searchCH, selectDate,
                new QueryDK_EventsList.HttpCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        eventTypeDKary = map;
                        if (tpView != null) {
                            tpView.setMinuteCodeList((List) eventTypeDKary.get("TIME_BAR"));
                        }
                        Log.d("TAG", "onSuccess");
                    }

                    @Override
                    public void onError(String msg) {
                        Log.d("TAG", "error = " + msg);
                    }
                }).getEventsList();
    }

    /**
     * Offers channels 1..allCH; picking one stores it zero-based in searchCH and reloads the
     * month.
     */
    private void showChannelPopup() {

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAnchorView(tvQueryPBListCH);
        popup.setModal(true);
        popup.setWidth(tvQueryPBListCH.getWidth()); // 或固定寬度
        // dp(220) at density 2.0 is 440 pixels.
        popup.setHeight(dp(220));

        List<String> items = new ArrayList<>();
        for (int i = 0; i < Integer.valueOf(allCH); i++) {
            items.add(String.valueOf(i + 1));
        }

        popup.setAdapter(new ArrayAdapter<>(
                this, R.layout.item_popup_text, R.id.tv_item, items));

        popup.setOnItemClickListener((parent, view, position, id) -> {
            String selected = items.get(position);
            tvQueryPBListCH.setText(selected);
            popup.dismiss();

            searchCH = String.format("%d", Integer.valueOf(selected) - 1);
            // In P2P mode the reload is skipped whenever selectPlaybackList already holds data.
            if (isP2PType.equals("Y")) {
                HashMap<String, Object> selectPlaybackList = this.selectPlaybackList;
                if (selectPlaybackList != null && selectPlaybackList.size() > 0) {

                    return;
                }
            }
            getListData(true);
        });

        // 把 popup 的寬度設成指定 dp
        popup.setWidth(dp(80));

        // Shown with the width set last, dp(80), which replaces the anchor width set above.
        popup.show();

        ListView listView = popup.getListView();

        // Selects the current channel's row, derived from the one-based label.
        int currentPosition = Integer.parseInt(tvQueryPBListCH.getText().toString()) - 1;
        listView.setSelection(currentPosition);
    }

    /**
     * Converts dp to pixels, truncating: 80 at density 1.5 gives 120.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Snapshot of playBackDataList for the month containing selectDate, kept while the calendar
     * shows another month.
     */
    private HashMap<String, Object> selectPlaybackList = new HashMap<>();
    /**
     * P2P per-day cache keyed "month_day" without a year; cleared on every month change.
     */
    private HashMap<String, HashMap<String, Object>> searchPlaybackMap = new HashMap<>();

    /**
     * Starts a month-summary search and a selected-day search together on a private handler; the
     * second message to arrive triggers onBothThreadFinished.
     */
    private void loadMonthAndDayP2P() {
        AtomicInteger finishCount = new AtomicInteger(0); // 標記完成次數
        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message counts, whatever its what, so the finish step runs on the second
                // message received.
                int count = finishCount.incrementAndGet();

                switch (msg.what) {
                    case 1:
                        if (playBackRecoedSummary != null)
                            playBackRecoedSummary.clear();

                        playBackRecoedSummary = (HashMap<String, Object>) msg.obj;
                        break;
                    case 2:
                        if (playBackDataList != null)
                            playBackDataList.clear();

                        playBackDataList = (HashMap<String, Object>) msg.obj;
                        // Day results also go into the month_day cache.
                        searchPlaybackMap.put(String.format("%s_%s", searchmm, searchdd), new HashMap<String, Object>(((HashMap<String, Object>) msg.obj)));//加入cache
                        break;
                }

                Log.d("TASK", "finish count = " + count);
                if (count == 2) {
                    onBothThreadFinished();
                }
            }
        };

        loadDKP2PDocThread= new GetDKP2PList(dIP, Integer.valueOf(searchCH).intValue(),
                dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                mainHandler, String.format("%s+00:00:00", searchSDate), dayForMonth);
        loadDKP2PDocThread.start();

        // The day search covers selectDate from 00:00:00 to 23:59:59 and passes searchdd.
        String startStamp = String.format("%s+00:00:00", selectDate.substring(0, 10));
        String endStamp = String.format("%s+23:59:59", selectDate.substring(0, 10));
        loadDKP2PDocThread= new GetDKP2PList(dIP, Integer.valueOf(searchCH).intValue(),
                dAcc != null && !dAcc.equals("") ? dAcc : "admin", dPwd != null ? dPwd : "",
                mainHandler, startStamp, endStamp, searchdd);
        loadDKP2PDocThread.start();
    }

    /**
     * Builds the mask from summary days up to searchEDate's day, but updates the calendar and
     * minute bar only when the selected day has segments; otherwise a toast is shown.
     */
    private void onBothThreadFinished() {
        Log.d("TASK", "Both threads finished");
        closeDialog();
        if (playBackRecoedSummary != null && playBackRecoedSummary.size() > 0) {
            try {
                String dd = searchEDate.substring(8, 10);

                String mask = "00000000000000000000000000000000";
                String data600 = String.valueOf(mask);
                for (String indexStr : playBackRecoedSummary.keySet()) {
                    if (Integer.valueOf(indexStr) > Integer.valueOf(dd)) continue;

                    String IS_SUMMARY = (String) (((HashMap<String, String>) playBackRecoedSummary.get(indexStr)).get("IS_SUMMARY"));
                    if (!IS_SUMMARY.equals("N")) {
                        int intX = Integer.valueOf(indexStr) - 1;
                        StringBuilder builder = new StringBuilder(data600);
                        builder.setCharAt(intX, '1');
                        data600 = builder.toString();
                    }

                }

                setSelectPlaybackList();

                //重新呼叫getSelectDayPBListData();作為分鐘軸的資料
                ArrayList<HashMap<String, String>> playBackList = getSelectDayPBListData();
                if (playBackList != null && playBackList.size() > 0) {
                    calendarView.reUpdateDate(data600);

                    List<TimeRange> ranges = buildRangesForDay(playBackList, selectDate, Color.GREEN);
                    tpView.setRanges(ranges);

                } else {
                    Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies playBackDataList into selectPlaybackList only when selectDate lies in the queried
     * month, compared by their "yyyy-MM" prefixes.
     */
    private void setSelectPlaybackList() {
        String substringM_Y = searchEDate.substring(0, 7);
        String curMonthDay = selectDate.substring(0, 7);
        if (curMonthDay.equals(substringM_Y)) {
            selectPlaybackList = new HashMap<String, Object>(playBackDataList);
        }
    }

    /**
     * The reverse step: when the calendar shows a different month than selectDate,
     * playBackDataList is restored from that snapshot before matching.
     */
    private void setPlayBackDataList() {
        String substringM_Y = searchEDate.substring(0, 7);
        String curMonthDay = selectDate.substring(0, 7);
        if (!curMonthDay.equals(substringM_Y)) {
            playBackDataList = new HashMap<String, Object>(selectPlaybackList);
        }
    }
}
