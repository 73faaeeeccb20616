/*
 * Shows one device's recorded events in a grid, loads a thumbnail frame for each event, and opens
 * playback for the event the user taps. Device details come from the launching Intent. The menu's
 * event-type selection and the chosen date and time range drive a GetDeviceEventList_Thread, which
 * posts its list to Handler_event on the main thread. The handler stores the full list in
 * eventsAll and derives the filtered events and eventsIndex through setSearchAry. getThumbnail
 * then runs one playback receiver per event on a single-thread executor, and each frame is routed
 * back to its grid cell through eventsIndex.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalviria.fuhoviewer.event.CustomAdapter;
import com.jalviria.fuhoviewer.event.EventUtil;
import com.jalviria.fuhoviewer.event.GetDeviceEventList_Thread;
import com.jalviria.fuhoviewer.event.MenuOptionAdapter;
import com.jalviria.fuhoviewer.util.GetCMSLocalPlayBackThread;
import com.jalviria.fuhoviewer.util.GetDKPlayBackThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DeviceEventListActivity extends Activity {
    ConstraintLayout cc_title_bg;
    ImageButton ibBack;
    ImageButton iBtn_search;
    DrawerLayout drawerLayout;
    String dName = "";
    String dType = "";
    String dIP = "";
    final String CMS_Port = "8080";
    String dPort = "";
    String dAcc = "";
    String dPwd = "";
    String isP2PType = "N";

    String beginTime = "";
    String endTime = "";
    GetDeviceEventList_Thread getEventsThread;
    GridView gv_evidence;
    CustomAdapter evidenceAdapter;
    MenuOptionAdapter menuOptionAdapter;
    ListView menu_list;
    /**
     * Slot 0 is the date picker; slots 1 and 2 are meant for the start- and end-time pickers.
     */
    PopupWindow[] popup = new PopupWindow[3];
    FrameLayout content_frame;
    EditText et_search;
    TextView tv_s_date, tv_s_sTime, tv_s_eTime;
    /**
     * events is the filtered list the grid shows and taps read from; eventsAll is the unfiltered
     * list from the last fetch.
     */
    ArrayList<HashMap<String, String>> events = new ArrayList<>();
    ArrayList<HashMap<String, String>> eventsAll = new ArrayList<>();
    /**
     * Default event types to query; getEventList replaces this with the menu selection once
     * menuOptionAdapter exists.
     */
    ArrayList<String> selectType = new ArrayList<>(Arrays.asList(EventUtil.EVENT_TYPE_LPID, EventUtil.EVENT_TYPE_FRID, EventUtil.EVENT_TYPE_MotionDetect));
    Button btn_s_cancel, btn_s_search;
    public String searchKey = "";
    /**
     * CopyOnWriteArrayList lets stopGetImage iterate on the UI thread while the executor thread
     * adds and removes receivers, without ConcurrentModificationException.
     */
    private List<GetDKPlayBackThread> receivers = new CopyOnWriteArrayList<GetDKPlayBackThread>();
    private List<GetCMSLocalPlayBackThread> receivers_CMS = new CopyOnWriteArrayList<GetCMSLocalPlayBackThread>();
    ExecutorService executor;
    /**
     * Maps a position in events, which is also a grid position, to the index of that event in
     * eventsAll, so thumbnails keyed by eventsAll index reach the right cell.
     */
    List<Integer> eventsIndex = new ArrayList<>();
    private List<Map<Integer, Bitmap>> allEventImage = new ArrayList<>();
    private List<Map<Integer, Bitmap>> eventImages = new ArrayList<>();
    boolean isCMS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_event_list);

        //全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cc_title_bg = findViewById(R.id.cc_title_bg);
        ibBack = findViewById(R.id.ibBack);
        iBtn_search = findViewById(R.id.iBtn_search);
        drawerLayout = findViewById(R.id.drawerLayout);
        tv_s_date = findViewById(R.id.tv_s_date);
        tv_s_sTime = findViewById(R.id.tv_s_sTime);
        tv_s_eTime = findViewById(R.id.tv_s_eTime);
        content_frame = findViewById(R.id.content_frame);
        menu_list = findViewById(R.id.menu_list);
        btn_s_cancel = findViewById(R.id.btn_s_cancel);
        btn_s_search = findViewById(R.id.btn_s_search);
        et_search = findViewById(R.id.et_search);
        Intent intent = getIntent();
        dName = intent.getStringExtra("NAME");
        dType = intent.getStringExtra("TYPE");
        dIP = intent.getStringExtra("IP");
        // Type 11 marks a CMS device: it always uses the fixed CMS_Port and also queries the HCNT
        // event type.
        if(Integer.valueOf(dType) == 11) {
            dPort = CMS_Port;
            isCMS = true;
            selectType.add(EventUtil.EVENT_TYPE_HCNT);
        } else {
            dPort = intent.getStringExtra("PORT");
            isCMS = false;
        }
        dAcc = intent.getStringExtra("ACC");
        dPwd = intent.getStringExtra("PWD");
        isP2PType = intent.getStringExtra("ISP2P");
        // initData must come after isCMS is set, because it decides whether the menu offers HCNT.
        // It must also come before initListener, since gv_evidence is only looked up in initData.
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("TAG", "onResume()");
        // Runs on every resume, so the list is refetched when the user returns from
        // DeviceControlActivity, using the current beginTime and endTime.
        getEventList();
    }

    private void initListener() {
        gv_evidence.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered events list, which is what the adapter shows, not
                // eventsAll.
                toEventPlayBack(events.get(position));
            }
        });
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the fetch thread so it does not post results to a finishing activity.
                stopGetEventList();
                finish();
            }
        });
        iBtn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        tv_s_date.setOnClickListener(sDateClickListener);
        tv_s_sTime.setOnClickListener(sTimeClickListener);
        tv_s_eTime.setOnClickListener(eTimeClickListener);
        btn_s_cancel.setOnClickListener(btn_s_cancelClickListener);
        btn_s_search.setOnClickListener(btn_s_searchClickListener);
        et_search.addTextChangedListener(TextWatcher_search);
    }

    View.OnClickListener sDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The date popup is built once and cached in popup[0]. Later clicks only reload the
            // pickers from the label's current text.
            if(popup[0] == null) {
                // 初始化 PopupWindow
                View contentView = LayoutInflater.from(DeviceEventListActivity.this).inflate(R.layout.datetime_picker_dialog_bottom, null);
                popup[0] = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                // 設置 NumberPicker
                NumberPicker yearPicker = contentView.findViewById(R.id.yearPicker);
                NumberPicker monthPicker = contentView.findViewById(R.id.monthPicker);
                NumberPicker dayPicker = contentView.findViewById(R.id.dayPicker);
                Button btnCancel = contentView.findViewById(R.id.btnCancel);
                Button btnConfirm = contentView.findViewById(R.id.btnConfirm);

                // 設置初始日期
                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);

                yearPicker.setMinValue(2000);
                yearPicker.setMaxValue(2100);
                yearPicker.setValue(currentYear);

                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);

                // The day range starts at 31; it is narrowed only when the year or month picker
                // changes.
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(31);
                dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));

                // 更新日的最大值
                NumberPicker.OnValueChangeListener onDateChangeListener = (picker, oldVal, newVal) -> {
                    int year = yearPicker.getValue();
                    int month = monthPicker.getValue();
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month - 1, 1);
                    dayPicker.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                };
                yearPicker.setOnValueChangedListener(onDateChangeListener);
                monthPicker.setOnValueChangedListener(onDateChangeListener);

                // 設置按鈕監聽器
                btnConfirm.setOnClickListener(v -> {
                    int year = yearPicker.getValue();
                    int month = monthPicker.getValue();
                    int day = dayPicker.getValue();
                    // Zero-pads to yyyy-MM-dd, for example 2024, 3, 5 becomes "2024-03-05". The
                    // else branch splits on '-' and the search handler prefixes a time, so both
                    // rely on this format.
                    String selectedDateTime = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
                    tv_s_date.setText(selectedDateTime);
                    popup[0].dismiss();
                });

                btnCancel.setOnClickListener(v -> popup[0].dismiss());
            } else {
                // Expects the label to hold yyyy-MM-dd, as set by initData or the confirm button.
                // tmp[0..2] are year, month and day.
                String date = tv_s_date.getText().toString();
                String[] tmp = date.split("-");
                ((NumberPicker)popup[0].getContentView().findViewById(R.id.yearPicker)).setValue(Integer.valueOf(tmp[0]));
                ((NumberPicker)popup[0].getContentView().findViewById(R.id.monthPicker)).setValue(Integer.valueOf(tmp[1]));
                ((NumberPicker)popup[0].getContentView().findViewById(R.id.dayPicker)).setValue(Integer.valueOf(tmp[2]));
            }
            // 顯示 PopupWindow
            popup[0].showAtLocation(cc_title_bg, Gravity.BOTTOM, 0, 0);
        }
    };

    View.OnClickListener sTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTimePopup(popup[1], tv_s_sTime);
        }
    };

    View.OnClickListener eTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTimePopup(popup[2], tv_s_eTime);
        }
    };

    /**
     * Reuses the date picker layout, with its year, month and day pickers acting as hour, minute
     * and second. The label's current "HH:mm:ss" text seeds the pickers, so it must have three
     * numeric parts.
     */
    private void showTimePopup(PopupWindow popup, TextView textView) {
        String text = textView.getText().toString();
        String tmp[] = text.split(":");
        if(popup == null) {
            // 初始化 PopupWindow
            View contentView = LayoutInflater.from(DeviceEventListActivity.this).inflate(R.layout.datetime_picker_dialog_bottom, null);
            // This assignment only replaces the parameter, so the array slot passed in is left as
            // it was.
            popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            // 設置 NumberPicker
            NumberPicker hourPicker = contentView.findViewById(R.id.yearPicker);
            NumberPicker minutePicker = contentView.findViewById(R.id.monthPicker);
            NumberPicker secondPicker = contentView.findViewById(R.id.dayPicker);
            Button btnCancel = contentView.findViewById(R.id.btnCancel);
            Button btnConfirm = contentView.findViewById(R.id.btnConfirm);

            // 設置小時 NumberPicker
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            hourPicker.setValue(Integer.valueOf(tmp[0]));

            // 設置分鐘 NumberPicker
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(59);
            minutePicker.setValue(Integer.valueOf(tmp[1]));

            // 設置秒 NumberPicker
            secondPicker.setMinValue(0);
            secondPicker.setMaxValue(59);
            secondPicker.setValue(Integer.valueOf(tmp[2]));

            // Displayed values must have exactly one entry per value in min..max, so 24 labels
            // cover hours 0–23 and show them as "00"–"23".
            String[] displayHours = new String[24];
            for (int i = 0; i < 24; i++) {
                displayHours[i] = String.format("%02d", i);
            }
            hourPicker.setDisplayedValues(displayHours);
            String[] displayMinutes = new String[60];
            for (int i = 0; i < 60; i++) {
                displayMinutes[i] = String.format("%02d", i);
            }
            minutePicker.setDisplayedValues(displayMinutes);
            // Seconds share the minute labels because both range over 0–59.
            secondPicker.setDisplayedValues(displayMinutes);
            // The lambdas need an effectively final reference, and popup is reassigned above.
            PopupWindow finalPopup = popup;
            // 設置按鈕監聽器
            btnConfirm.setOnClickListener(v -> {
                int hour = hourPicker.getValue();
                int minute = minutePicker.getValue();
                int second = secondPicker.getValue();
                // Builds "HH:mm:ss", for example 7, 5, 9 becomes "07:05:09", the form the search
                // handler appends to the date.
                String selectedTime = String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
                textView.setText(selectedTime);

                finalPopup.dismiss();
            });

            btnCancel.setOnClickListener(v -> finalPopup.dismiss());
        } else {
            ((NumberPicker)popup.getContentView().findViewById(R.id.yearPicker)).setValue(Integer.valueOf(tmp[0]));
            ((NumberPicker)popup.getContentView().findViewById(R.id.monthPicker)).setValue(Integer.valueOf(tmp[1]));
            ((NumberPicker)popup.getContentView().findViewById(R.id.dayPicker)).setValue(Integer.valueOf(tmp[2]));
        }
        // 顯示 PopupWindow
        popup.showAtLocation(cc_title_bg, Gravity.BOTTOM, 0, 0);
    }

    View.OnClickListener btn_s_cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    };

    View.OnClickListener btn_s_searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancels thumbnail loading for the current list before a new range replaces it.
            stopGetImage();
            drawerLayout.closeDrawer(GravityCompat.START);
            // Both ends share the single selected date, for example "2024-03-05 08:00:00" to
            // "2024-03-05 09:30:00".
            String sTime = tv_s_date.getText().toString() + " " + tv_s_sTime.getText().toString();
            String eTime = tv_s_date.getText().toString() + " " + tv_s_eTime.getText().toString();
            // dateToLon's result is divided by 1000 before being stored as the range passed to the
            // fetch thread.
            long startTimeStamp = EventUtil.dateToLon(sTime) / 1000;
            long endTimeStamp = EventUtil.dateToLon(eTime) / 1000;
            // The stored range and the refetch change only when both conversions pass this check;
            // otherwise the previous range stays.
            if(startTimeStamp != -1 && endTimeStamp != -1) {
                beginTime = String.valueOf(startTimeStamp);
                endTime = String.valueOf(endTimeStamp);
                getEventList();
            }
        }
    };

    private void initData() {
        gv_evidence = findViewById(R.id.gv_evidence);
        evidenceAdapter = new CustomAdapter(this, dIP, dPort, dAcc, dPwd);
        gv_evidence.setAdapter(evidenceAdapter);
        // Every option's index goes into selectID, so all event types start selected.
        List<String> cb = new ArrayList<>(List.of(EventUtil.EVENT_TYPE_FRID, EventUtil.EVENT_TYPE_LPID, EventUtil.EVENT_TYPE_MotionDetect));
        if(isCMS) {
            cb.add(EventUtil.EVENT_TYPE_HCNT);
        }
        Set<Integer> selectID = new HashSet<>();
        for (int i = 0; i < cb.size(); i++)
            selectID.add(i);
        menuOptionAdapter = new MenuOptionAdapter(this, cb, selectID);
        menu_list.setAdapter(menuOptionAdapter);
        //取得當日日期 & 時間
        String[] tmp = EventUtil.getTodayTS();
        beginTime = tmp[0];
        endTime = tmp[1];
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        tv_s_date.setText(sdf.format(currentDate));
    }

    private void getEventList() {
        // Cancels any earlier fetch first, so only one thread can post a list at a time.
        stopGetEventList();
        // content_frame is visible while a fetch is running and hidden again in stopGetEventList.
        content_frame.setVisibility(View.VISIBLE);
        if (menuOptionAdapter != null)
            selectType = menuOptionAdapter.getSelectEvent();
        // The thread gets a snapshot of the device credentials, the range and the selected types,
        // and reports back through Handler_event.
        getEventsThread = new GetDeviceEventList_Thread(dIP, dPort, dAcc, dPwd, beginTime, endTime, selectType, Handler_event);
        getEventsThread.start();
    }

    private void stopGetEventList() {
        content_frame.setVisibility(View.GONE);
        if (getEventsThread != null) {
            getEventsThread.stopThread();
            // Clearing the reference lets the next call, and onDestroy, skip threads that were
            // already stopped.
            getEventsThread = null;
        }
    }

    private TextWatcher TextWatcher_search = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit immediately refilters the current list; nothing is refetched from the
            // device.
            searchKey = String.valueOf(editable);
            setSearchAry();
        }
    };

    private void setSearchAry() {
        if (eventsAll == null)
            eventsAll = new ArrayList<>();
        if (events == null)
            events = new ArrayList<>();
        events.clear();
        eventsIndex.clear();
        try {
            if (eventsAll.size() > 0) {
                // An empty key shows everything. events becomes a deep copy of eventsAll, and
                // eventsIndex is the identity mapping 0..n-1.
                if (searchKey.equals("")) {
                    events = EventUtil.deepCopyList(eventsAll);
                    eventsIndex =  IntStream.range(0, eventsAll.size()).boxed().collect(Collectors.toList());
                } else {
                    // Case-insensitive substring match on the channel label, the localized event
                    // type name, the date-time and the info text. Example: five events where only
                    // 1 and 3 match give events [e1, e3] and eventsIndex [1, 3].
                    for (int i = 0; i < eventsAll.size(); i++) {
                        String eventList = EventUtil.getEventType(this, EventUtil.getValue(eventsAll.get(i), "EVENT_ID"));
                        String eventId = EventUtil.getValue(eventsAll.get(i), "EVENT_ID");
                        // The channel is matched as the localized channel prefix followed by the
                        // number, so typing that combined label also matches.
                        String eventCh = String.format("%s%s", getString(R.string.info_ch), EventUtil.getValue(eventsAll.get(i), "EVENT_CH"));
                        String eventTime = EventUtil.getValue(eventsAll.get(i), "DATE_TIME");
                        String eventInfo = EventUtil.getValue(eventsAll.get(i), "EVENT_INFO");
                        if (eventCh.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 ||
                                eventList.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 ||
                                eventTime.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 ||
                                eventInfo.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0) {
                            events.add(eventsAll.get(i));
                            eventsIndex.add(i);
                        }
                    }
                }
            }
            // The adapter is refreshed even when nothing matched, which empties the grid. If an
            // exception occurs, the grid keeps its previous contents.
            evidenceAdapter.setEvents(events);
            evidenceAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TAG", "afterTextChanged err");
        }
    }

    private void toEventPlayBack(HashMap<String, String> event) {
        try {
            String eventTime = (String) event.get("DATE_TIME");
            String channel = (String) event.get("EVENT_CH");
            String reason = (String) event.get("EVENT_INFO");
            String eventType = EventUtil.getEventType(this, event.get("EVENT_ID"));
            if (eventTime != null) {
                // Derives the playback window around the event time, which becomes StartDatTime
                // and EndDatTime.
                String[] seTS = EventUtil.getSE_TS(eventTime, 3, 3);
                String stime = seTS[0];
                String etime = seTS[1];

                Intent dev = new Intent(this, DeviceControlActivity.class);
                dev.putExtra("TIME", eventTime);
                dev.putExtra("StartDatTime", stime);
                dev.putExtra("EndDatTime", etime);
                dev.putExtra("IPAddress", dIP);
                dev.putExtra("Account", dAcc);
                dev.putExtra("Password", dPwd);
                dev.putExtra("Channel", channel);
                dev.putExtra("deviceName", dName);
                dev.putExtra("ISPUSH", "Y");
                dev.putExtra("eventTime", eventTime);
                String timezone = EventUtil.getTimeZoneOffsetString();
                dev.putExtra("timezone", timezone);
                dev.putExtra("deviceType", dType);
                dev.putExtra("VehicleID", "");
                dev.putExtra("UID", "");
                // Event playback is always launched as non-P2P, whatever isP2PType came in with.
                dev.putExtra("ISP2P", "N");
                dev.putExtra("REASON", reason);
                dev.putExtra("Stream_Port", dPort);
                dev.putExtra("IS_EVENT", "Y");
                dev.putExtra("EVENT_TYPE", eventType);
                // Nothing is launched when the event has no DATE_TIME.
                startActivity(dev);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TAG", "toEventPlayBack err");
        }
    }

    /**
     * Bound to the main looper, so results posted from the fetch thread are handled on the UI
     * thread and can touch views.
     */
    private Handler Handler_event = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Hides the progress frame and drops the finished thread reference before showing
                // results.
                stopGetEventList();
                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) msg.obj;
                // A null list clears the old results. Otherwise eventsAll takes the posted list
                // object itself, not a copy.
                if (list == null)
                    eventsAll.clear();
                else
                    eventsAll = list;
                //非 CMS 設備反轉排序
                if(eventsAll != null && eventsAll.size() > 1 && !isCMS) {
                    // Only non-CMS lists are reversed; CMS lists keep the order they arrive in.
                    Collections.reverse(eventsAll);
                }
                Log.d("TAG", "eventsAll size = " + eventsAll.size());
                // Old thumbnails are cleared before filtering and reloading, so cells do not show
                // frames from the previous list.
                evidenceAdapter.clearBitmaps();
                setSearchAry();
                getThumbnail();
            }
        }
    };

    @Override
    protected void onDestroy() {
        stopGetEventList();
        // Drops pending result messages so the handler does not update views after the activity is
        // destroyed.
        Handler_event.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Thumbnail work stops whenever the activity leaves the foreground; onResume starts a
        // fresh fetch, which reloads thumbnails.
        stopGetImage();
        Log.d("TAG", "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("TAG", "onStop()");
    }

    /**
     * Each active receiver is asked to stop through setRunning(false). shutdownNow then interrupts
     * the running task and discards queued ones.
     */
    public void stopGetImage() {
        for (GetDKPlayBackThread r : receivers)
            r.setRunning(false);
        for(GetCMSLocalPlayBackThread r: receivers_CMS)
            r.setRunning(false);
        if (executor != null && !executor.isShutdown())
            executor.shutdownNow();
    }

    private void getThumbnail() {
        if (executor != null && !executor.isShutdown())
            executor.shutdownNow();
        // A pool of one thread fetches thumbnails one event at a time, in eventsAll order.
        executor = Executors.newFixedThreadPool(1);
        for (int i = 0; i < eventsAll.size(); i++) {
            HashMap<String, String> event = eventsAll.get(i);
            String eventTime = event.get("DATE_TIME");
            // EVENT_CH is one-based; receivers get it zero-based, so channel "3" becomes "2".
            // Events with channel below 1 or no time are skipped.
            int ch = Integer.valueOf(event.get("EVENT_CH"));
            if(eventTime != null && ch >= 1) {
                final int eventIndex = i;
                String chS = String.valueOf(ch - 1);
                // Index 0 of the result is the date, index 1 the start time and index 2 the end
                // time; the CMS receiver uses only the end time.
                String[] tmp = EventUtil.changeToDataTime(eventTime, 0, 2);
                String date = tmp[0];
                String etime = tmp[2];
                String stime = tmp[1];
                executor.execute(() -> {
                    if(isCMS) {
                        GetCMSLocalPlayBackThread mReceiver = new GetCMSLocalPlayBackThread(dIP, dPort, dAcc, dPwd, chS, date, etime, eventIndex, new GetCMSLocalPlayBackThread.FrameCallback() {
                            @Override
                            public void onFrameReady(int idx, Bitmap frame) {
                                runOnUiThread(() -> {
                                    Log.d("TAG", "CMS onFrameReady ~~~~~~~~~~~~~");
                                    // idx is the eventsAll index. indexOf converts it to the
                                    // filtered grid position at the moment the frame arrives, so a
                                    // search typed meanwhile is respected.
                                    evidenceAdapter.updateVisibleGridItem(gv_evidence, eventsIndex.indexOf(idx), frame);
                                });
                            }
                        });
                        receivers_CMS.add(mReceiver);
                        // run() is called directly, not start(), so the fetch blocks this executor
                        // thread and the next event waits for it. The receiver stays registered
                        // only while it runs.
                        mReceiver.run();
                        receivers_CMS.remove(mReceiver);
                    } else {
                        GetDKPlayBackThread mReceiver = new GetDKPlayBackThread(dIP, dPort, dAcc, dPwd, chS, date, etime, stime, eventIndex, new GetDKPlayBackThread.FrameCallback() {
                            @Override
                            public void onFrameReady(int idx, Bitmap frame, String eTime) {
                                runOnUiThread(() -> {
                                    Log.d("TAG", "onFrameReady ~~~~~~~~~~~~~");
                                    evidenceAdapter.updateVisibleGridItem(gv_evidence, eventsIndex.indexOf(idx), frame);
                                });
                            }
                        });
                        receivers.add(mReceiver);
                        mReceiver.run();
                        receivers.remove(mReceiver);
                    }
                });
            }
        }
        // shutdown only stops new submissions; the queued thumbnail tasks still run unless
        // stopGetImage calls shutdownNow.
        executor.shutdown();
    }
}
