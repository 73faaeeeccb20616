/*
 * Shows the plate allow list fetched from a device, lets the user filter it, add or edit a plate
 * in an overlay form, delete a row, and import or export the list as locally saved files. onResume
 * starts a PlateUtil fetch whose result reaches onGetPlateDataCallBack, which replaces allowList
 * and feeds the adapter, directly or through searchData when a filter is active. Each change is
 * sent as the whole list, serialized by getPlateDates into an AllowList JSON object and passed to
 * a PlateUtil built with that data. A "Y" from onSetPlateDataCallBack triggers a new fetch, so the
 * screen changes only after the device confirms. searchKey and searchMap translate filtered row
 * positions back to allowList indexes for edit and delete.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.fuhoviewer.plate.PlateCar;
import com.jalviria.fuhoviewer.plate.PlateUtil;
import com.jalviria.fuhoviewer.plate.PlateUtilCallBack;
import com.jalviria.fuhoviewer.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PlateUtilCallBack so every PlateUtil it starts can report fetched data, the result of
 * an upload, or an error back to it.
 */
public class PlateAllowListActivity  extends Activity implements PlateUtilCallBack {
    final static String TAG = "TAG_PlateAllowListActivity";
    /**
     * The add/edit overlay while it is attached to cc_title_bg, or null when none is shown;
     * removePlateView uses the null check so a second removal does nothing.
     */
    View view_plateSetting;

    //view title
    ConstraintLayout cc_title_bg;
    ImageButton ibBack, ibSave, ibAdd, ib_search;
    EditText et_search;
    ProgressBar progressBar;

    //view list
    ListView lv;
    /**
     * Null until the first non-null list arrives in onGetPlateDataCallBack, which creates it and
     * attaches it to lv.
     */
    ListAdapter adapter;

    //data
    private String dIP = "", dPort = "", dAcc = "", dPwd = "", dSelectCH = "", dType = "";
    /**
     * Text of the date or time field being edited, captured just before its picker opens so the
     * picker can start on that value.
     */
    String selectDate = "", selectTime = "";
    /**
     * The list exactly as last fetched, replaced as a whole on each fetch; itemPosition and the
     * values in searchMap are indexes into it.
     */
    ArrayList<PlateCar> allowList;
    /**
     * Maps a row position in the filtered view to its index in allowList. For example, with
     * allowList [A, B, C] and a key that matches B and C, it holds {0→1, 1→2}.
     */
    HashMap<Integer, Integer> searchMap;
    /**
     * Rows matching searchKey, kept in allowList order.
     */
    ArrayList<PlateCar> searchList;
    /**
     * Set by CreateDialogPlateSetView; when true the pickers open on the current time, otherwise
     * on the field's existing text.
     */
    boolean isAddPlate = false;
    /**
     * allowList index of the row last tapped for editing or deleting; stays -1 until a row is
     * tapped.
     */
    int itemPosition = -1;
    /**
     * Lowercased search text from the last searchData call. When it is empty no filter applies and
     * row positions equal allowList indexes.
     */
    String searchKey = "";
    Button btn_import, btn_export, btn_del;
    /**
     * File name picked in the import dialog; cleared each time that dialog opens, so an earlier
     * choice cannot carry over.
     */
    String selectImportFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before initData, initUI and setListener run. The list is not fetched
        // here because onResume does it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plate_control);
        // Util.IS_IPAD picks landscape; the same flag also decides whether a row shows its
        // validity period on one line or two.
        if(Util.IS_IPAD)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cc_title_bg = (ConstraintLayout) findViewById(R.id.cc_title_bg);
        lv = (ListView) findViewById(R.id.lvList);
        ibBack = (ImageButton) findViewById(R.id.ibBack);
        ibSave = (ImageButton) findViewById(R.id.ibSave);
        ibAdd = (ImageButton) findViewById(R.id.ibAdd);
        ib_search = (ImageButton) findViewById(R.id.ib_search);
        et_search = (EditText) findViewById(R.id.et_search);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_list);
        btn_import = (Button) findViewById(R.id.btn_import);
        btn_export = (Button) findViewById(R.id.btn_export);
        btn_del = (Button) findViewById(R.id.btn_del);
        initData(getIntent());
        initUI();
        setListener();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again on every resume, so the list reflects the device each time the screen
        // comes back to the front.
        getAllowListData();
    }


    private void initUI() {
        // Draws a white divider two pixels high between rows.
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.white));
        lv.setDivider(sage);
        lv.setDividerHeight(2);
    }


    /**
     * getStringExtra returns null for a missing key, which overwrites the "" defaults. The lists
     * are created outside the try, so they exist even when the intent is null or reading it fails.
     */
    private void initData(Intent intent) {
        try {
            if (intent != null) {
                dIP = intent.getStringExtra("IP");
                dPort = intent.getStringExtra("PORT");
                dAcc = intent.getStringExtra("ACC");
                dPwd = intent.getStringExtra("PWD");
                dSelectCH = intent.getStringExtra("SELECT_CHANNEL");
                dType = intent.getStringExtra("TYPE");
            }
        } catch (Exception e){}
        searchMap = new HashMap<>();
        searchList = new ArrayList<>();
        allowList = new ArrayList<>();
    }


    private void getAllowListData(){
        // The progress bar is hidden again by whichever callback the PlateUtil reports to.
        progressBar.setVisibility(View.VISIBLE);
        // A new PlateUtil is built for each request. This constructor takes no list data, and its
        // result arrives in onGetPlateDataCallBack.
        PlateUtil plate = new PlateUtil(this, dIP, Integer.valueOf(dPort), dAcc, dPwd, dSelectCH, dType);
        plate.start();
    }


    void setListener() {
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateDialogPlateSetView(true);
            }
        });

        ibSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ib_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard, then filters the rows by the text in et_search.
                closeKeyboard();
                searchData();
            }
        });

        btn_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the saved file names; a null or empty list shows a message instead of an
                // empty chooser.
                ArrayList<String> fileNameList = PlateUtil.getPlateFilesNames(PlateAllowListActivity.this);
                if (fileNameList != null && fileNameList.size() > 0){
                    String[] aFileName = fileNameList.toArray(new String[0]);
                    dialogSingleChoiceItems(getResources().getString(R.string.plate_msg_ImportFile), "", aFileName);
                } else {
                    dialogMsg(getResources().getString(R.string.plate_msg_NoFile));
                }
            }
        });

        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the full fetched list, not the filtered rows, because export always
                // writes allowList as a whole.
                if (allowList != null && allowList.size()>0) {
                    dialogExportFile("");
                } else {
                    dialogMsg(getResources().getString(R.string.plate_msg_NoPlate));
                }
            }
        });

        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers the same saved file names as import, here with multiple choice for
                // deletion.
                ArrayList<String> fileNameList = PlateUtil.getPlateFilesNames(PlateAllowListActivity.this);
                if (fileNameList != null && fileNameList.size() > 0){
                    String[] aFileName = fileNameList.toArray(new String[0]);
                    dialogMultiChoiceItems(getResources().getString(R.string.plate_msg_DeleteFile), "", aFileName);
                } else {
                    dialogMsg(getResources().getString(R.string.plate_msg_NoFile));
                }
            }
        });
    }


    /**
     * Holds its own copy of the rows, taken either from allowList or from searchList, so changes
     * to those lists only appear after setmInflater and notifyDataSetChanged. The screen width is
     * read once here and used to size each row.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        ArrayList<PlateCar> mItemList;
        int vHeight, vWidth;

        public ListAdapter(Context context, ArrayList<PlateCar> list) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Copies the list so the caller can clear or refill its own list without touching the
            // rows on screen.
            mItemList = new ArrayList<>(list);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            vWidth = metrics.widthPixels;
            vHeight = metrics.heightPixels;
        }


        /**
         * Replaces the rows with a copy of list. The caller must call notifyDataSetChanged
         * afterwards; searchData and onGetPlateDataCallBack both do.
         */
        public void setmInflater(ArrayList<PlateCar> list){
            mItemList = new ArrayList<>(list);
        }


        @Override
        public int getCount() {
            return mItemList.size();
        }


        @Override
        public Object getItem(int position) {
            // Returns the position rather than the PlateCar; getView reads mItemList directly.
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int m_position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.plate_list_item, null);
                holder.hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hScrollView);
                holder.tv_index = (TextView) convertView.findViewById(R.id.tv_index);
                holder.tv_plate = (TextView) convertView.findViewById(R.id.tv_plate);
                holder.tv_describe = (TextView) convertView.findViewById(R.id.tv_describe);
                holder.tv_valid_date = (TextView) convertView.findViewById(R.id.tv_valid_date);
                holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);

                convertView.setTag(holder);
                holder.ll_item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // Makes the item layout exactly as wide as the screen, using the width measured in
                // the constructor.
                holder.ll_item.getLayoutParams().width = vWidth;
                holder.ll_item.setFocusable(false);
                holder.ll_item.setFocusableInTouchMode(false);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row keeps the horizontal scroll offset of the row that used it before, so
            // it is reset to the left edge.
            holder.hScrollView.fullScroll(View.FOCUS_LEFT);

            PlateCar car = mItemList.get(m_position);
            // Numbers the rows from 1 within the rows shown, so filtered rows are numbered again
            // from 1.
            String index = String.valueOf(m_position+1);
            String plate = car.getPlateNumber();
            String describe = car.getName();
            long lsd = car.getStartDate();
            long led = car.getEndDate();
            String date = "";
            // A start of 0 means no validity period, and the date column stays empty. The end is
            // formatted whatever its value; longToDate turns 0 into "", leaving only the separator
            // after the start.
            if (lsd > 0){
                String sd = longToDate(lsd);
                String ed = longToDate(led);
                if (Util.IS_IPAD){
                    date = sd + " ~ " + ed;
                } else {
                    date = sd + "\n" + ed;
                }
            }

            holder.tv_index.setText(index);
            holder.tv_plate.setText(plate);
            holder.tv_describe.setText(describe);
            holder.tv_valid_date.setText(date);

            // while a search is active, map the row back to its index in allowList
            holder.tv_index.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, with the filter active and searchMap {0→1, 1→2}, tapping row 1
                    // sets itemPosition to 2. Without a filter, or when the row has no entry in
                    // searchMap, the row position is used as it is.
                    itemPosition = searchKey.equals("") || !searchMap.containsKey(m_position) ? m_position : searchMap.get(m_position);
                    CreateDialogPlateSetView(false);
                }
            });
            holder.tv_plate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemPosition = searchKey.equals("") || !searchMap.containsKey(m_position) ? m_position : searchMap.get(m_position);
                    CreateDialogPlateSetView(false);
                }
            });
            holder.tv_describe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemPosition = searchKey.equals("") || !searchMap.containsKey(m_position) ? m_position : searchMap.get(m_position);
                    CreateDialogPlateSetView(false);
                }
            });
            holder.tv_valid_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemPosition = searchKey.equals("") || !searchMap.containsKey(m_position) ? m_position : searchMap.get(m_position);
                    CreateDialogPlateSetView(false);
                }
            });

            holder.btn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlateCar removedCar;
                    // Without a filter the row position is the allowList index; with one,
                    // searchMap converts it, for example row 0 to index 1.
                    if (searchKey.equals("")) {
                        itemPosition = m_position;
                        removedCar = allowList.remove(itemPosition);
                    } else {
                        itemPosition = searchMap.get(m_position);
                        removedCar = allowList.remove(itemPosition);
                    }
                    // Serializes allowList while the plate is out of it, so the uploaded list is
                    // every fetched plate except this one.
                    String aData = getPlateDates(null);
                    // The local list stays as fetched; it changes when the list is fetched again.
                    allowList.add(itemPosition, removedCar);
                    progressBar.setVisibility(View.VISIBLE);
                    // Starts the upload with no confirmation step. On success
                    // onSetPlateDataCallBack fetches again and the row disappears.
                    PlateUtil plate = new PlateUtil(PlateAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd, aData, dSelectCH, dType);
                    plate.start();
                }
            });

            return convertView;
        }
    }

    /**
     * Caches one row's child views in that row's tag, so recycled rows skip the lookups.
     */
    public final class ViewHolder {
        public HorizontalScrollView hScrollView;
        public LinearLayout ll_item;
        public TextView tv_index, tv_plate, tv_describe, tv_valid_date;
        public Button btn_del;
    }



    @Override
    public void onGetPlateDataCallBack(ArrayList<PlateCar> list) {
        if (list != null){
            allowList = new ArrayList<>(list);
            if (adapter==null){
                adapter = new ListAdapter(this, allowList);
                lv.setAdapter(adapter);
                if (!searchKey.equals(""))
                    searchData();
            } else {
                if (searchKey.equals("")) {
                    adapter.setmInflater(allowList);
                } else {
                    searchData();
                }
            }
            adapter.notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSetPlateDataCallBack(String set) {
        // Only the exact string "Y" counts as success. Success keeps the progress bar visible
        // through a new fetch, while any other value, null included, hides it and leaves the list
        // unrefreshed.
        if (set != null && set.equals("Y")) {
            progressBar.setVisibility(View.VISIBLE);
            getAllowListData();
            Toast.makeText(this, getResources().getString(R.string.set_io_msg_ok), Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.set_io_msg_err), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLogcatCallBack(int rtnErrorVideo) {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Parses "yyyy/MM/dd HH:mm" in the default time zone and returns Unix seconds. Any parse
     * failure returns 0, which the list treats as no date. Both fields empty gives " ", and a date
     * with no time gives "date " with nothing after it; both fail to parse and are saved as 0.
     */
    public long dateToLon(String date){
        long lon = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Date date1 = simpleDateFormat.parse(date);
            lon = date1.getTime()/1000;
        } catch (Exception e){}
        return lon;
    }


    /**
     * Converts Unix seconds back to "yyyy/MM/dd HH:mm" by multiplying by 1000. Zero or a negative
     * value gives "". The single space in the result is what CreateDialogPlateSetView splits on to
     * fill the date and time fields separately.
     */
    public String longToDate(long lon){
        String time = "";
        try {
            if (lon > 0) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                Date date = new Date(lon*1000);
                time = df.format(date);
            }
        } catch (Exception e){}
        return time;
    }


    /**
     * Opens the picker on today in add mode, and otherwise on the date parsed from selectDate. An
     * empty or unparseable selectDate leaves the Calendar at the current time.
     */
    private void showDatePickerDialog(Context context, final EditText et) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        try {
            Date date;
            if (isAddPlate)
                date = new Date();
            else
                date = formatter.parse(selectDate);
            if (date != null)
                calendar.setTime(date);
        } catch (Exception e){}

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months count from 0, hence month+1; for example month 0, day 5
                // becomes ".../01/05". Zero padding keeps the text in the form dateToLon parses.
                String aDate = String.format("%04d/%02d/%02d", year, month+1, dayOfMonth);
                et.setText(aDate);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePickerDialog.show();
    }


    /**
     * Opens the picker the same way as the date picker, but from selectTime. It uses the 24-hour
     * clock and writes "HH:mm"; for example 9 and 5 become "09:05".
     */
    private void showTimePickerDialog(Context context, final EditText et) {
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        try {
            Date date;
            if (isAddPlate)
                date = new Date();
            else
                date = formatter.parse(selectTime);
            if (date != null)
                calendar.setTime(date);
        } catch (Exception e){}
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String aTime = String.format("%02d:%02d",hourOfDay, minute);
                et.setText(aTime);
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener, hour, minute, true);
        timePickerDialog.show();
    }


    /**
     * Detaches the overlay and clears the reference; exceptions from the removal are swallowed.
     */
    private void removePlateView(){
        try {
            if (view_plateSetting != null) {
                cc_title_bg.removeView(view_plateSetting);
                view_plateSetting = null;
            }
        } catch (Exception e){}
    }


    /**
     * Each picker field has a focus listener and a click listener, so the picker opens both on the
     * tap that gives the field focus and on later taps while it already has focus. Both capture
     * the field's text before opening.
     */
    private View.OnFocusChangeListener dateOnFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                EditText et = (EditText) v;
                selectDate = et.getText().toString();
                showDatePickerDialog(PlateAllowListActivity.this, et);
            }
        }
    };

    private View.OnClickListener dateOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText et = (EditText) v;
            selectDate = et.getText().toString();
            showDatePickerDialog(PlateAllowListActivity.this, et);
        }
    };


    private View.OnFocusChangeListener timeOnFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                EditText et = (EditText) v;
                selectTime = et.getText().toString();
                showTimePickerDialog(PlateAllowListActivity.this, et);
            }
        }
    };

    private View.OnClickListener timeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText et = (EditText) v;
            selectTime = et.getText().toString();
            showTimePickerDialog(PlateAllowListActivity.this, et);
        }
    };


    /**
     * Used by the form's cancel button: hides the keyboard and drops the overlay without uploading
     * anything.
     */
    private View.OnClickListener removePlateView = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeKeyboard();
            removePlateView();
        }
    };

    /**
     * Inflates a fresh form on every call and attaches it over cc_title_bg. Edit mode reads
     * allowList at itemPosition, so a row tap must set it first; the plate field is then disabled
     * and only the description and dates can change. Save uploads the whole list, with the new or
     * edited plate, through a PlateUtil.
     */
    public void CreateDialogPlateSetView(boolean isAdd) {
        this.isAddPlate = isAdd;
        LayoutInflater inflater = LayoutInflater.from(this);
        View viewmap = inflater.inflate(R.layout.plate_setting_view, null);
        view_plateSetting = viewmap;

        TextView tv_title = view_plateSetting.findViewById(R.id.tv_title);
        EditText et_plate = view_plateSetting.findViewById(R.id.et_plate);
        EditText et_describe = view_plateSetting.findViewById(R.id.et_describe);

        EditText et_sdate = view_plateSetting.findViewById(R.id.et_sdate);
        EditText et_stime = view_plateSetting.findViewById(R.id.et_stime);
        EditText et_edate = view_plateSetting.findViewById(R.id.et_edate);
        EditText et_etime = view_plateSetting.findViewById(R.id.et_etime);
        Button btn_cancel = view_plateSetting.findViewById(R.id.btn_plate_cancel);
        Button btn_save = view_plateSetting.findViewById(R.id.btn_plate_save);
        Button btn_edate_clear = view_plateSetting.findViewById(R.id.btn_edate_clear);
        Button btn_sdate_clear = view_plateSetting.findViewById(R.id.btn_sdate_clear);

        View v_bg1 = view_plateSetting.findViewById(R.id.v_bg1);
        View v_bg2 = view_plateSetting.findViewById(R.id.v_bg2);
        View v_bg3 = view_plateSetting.findViewById(R.id.v_bg3);
        View v_bg4 = view_plateSetting.findViewById(R.id.v_bg4);

        // TYPE_NULL stops the keyboard from opening, so these fields get their values only from
        // the pickers.
        et_sdate.setInputType(InputType.TYPE_NULL);
        et_stime.setInputType(InputType.TYPE_NULL);
        et_edate.setInputType(InputType.TYPE_NULL);
        et_etime.setInputType(InputType.TYPE_NULL);

        et_sdate.setOnFocusChangeListener(dateOnFocus);
        et_sdate.setOnClickListener(dateOnClick);
        et_edate.setOnFocusChangeListener(dateOnFocus);
        et_edate.setOnClickListener(dateOnClick);
        et_stime.setOnFocusChangeListener(timeOnFocus);
        et_stime.setOnClickListener(timeOnClick);
        et_etime.setOnFocusChangeListener(timeOnFocus);
        et_etime.setOnClickListener(timeOnClick);
        btn_cancel.setOnClickListener(removePlateView);

        // Edit mode with itemPosition below 0 leaves the form empty and the plate field editable,
        // under the edit title.
        if (!isAdd){
            if (itemPosition >= 0){
                try {
                    et_plate.setEnabled(false);
                    PlateCar car = allowList.get(itemPosition);
                    String plate = car.getPlateNumber();
                    String describe = car.getName();
                    et_plate.setText(plate);
                    et_describe.setText(describe);
                    try {
                        long lsd = car.getStartDate();
                        long led = car.getEndDate();
                        if (lsd > 0){
                            // Index 0 of the split holds the date and index 1 the time. An end of
                            // 0 clears both end fields rather than showing a value.
                            String[] aSDate = longToDate(lsd).split(" ");
                            et_sdate.setText(aSDate[0]);
                            et_stime.setText(aSDate[1]);
                        }else{
                            et_sdate.setText("");
                            et_stime.setText("");
                        }
                        if (led > 0){
                            String[] aEDate = longToDate(led).split(" ");
                            et_edate.setText(aEDate[0]);
                            et_etime.setText(aEDate[1]);
                        } else {
                            et_edate.setText("");
                            et_etime.setText("");
                        }
                    } catch (Exception e){}
                } catch (Exception e){}
            } else {
                et_plate.setEnabled(true);
            }
            tv_title.setText(getResources().getString(R.string.edit_plate));
        } else {
            et_plate.setEnabled(true);
            tv_title.setText(getResources().getString(R.string.new_plate));
        }

        // Cleared fields make dateToLon return 0 on save, which removes that bound.
        btn_edate_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_edate.setText("");
                et_etime.setText("");
            }
        });

        btn_sdate_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_sdate.setText("");
                et_stime.setText("");
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard();
                String plate = et_plate.getText().toString();
                // An empty plate only shows a toast; the overlay stays open.
                if (plate.equals("")) {
                    Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.plate_mas_name), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        String aData;
                        // A new plate is appended to a copy of allowList inside getPlateDates, so
                        // allowList itself does not change. Its type is fixed to "1".
                        if (isAdd){
                            PlateCar car = new PlateCar();
                            car.setPlateNumber(et_plate.getText().toString());
                            car.setName(et_describe.getText().toString());
                            car.setType("1");
                            String ssdate = String.format("%s %s", et_sdate.getText().toString(), et_stime.getText().toString());
                            String seddate = String.format("%s %s", et_edate.getText().toString(), et_etime.getText().toString());
                            car.setStartDate(dateToLon(ssdate));
                            car.setEndDate(dateToLon(seddate));
                            aData = getPlateDates(car);
                        } else {
                            // Changes the PlateCar held in allowList directly, then serializes the
                            // whole list including that change.
                            PlateCar car = allowList.get(itemPosition);
                            car.setName(et_describe.getText().toString());
                            String ssdate = String.format("%s %s", et_sdate.getText().toString(), et_stime.getText().toString());
                            String seddate = String.format("%s %s", et_edate.getText().toString(), et_etime.getText().toString());
                            car.setStartDate(dateToLon(ssdate));
                            car.setEndDate(dateToLon(seddate));
                            allowList.set(itemPosition, car);
                            aData = getPlateDates(null);
                        }
                        if (aData != null && !aData.equals("")){
                            progressBar.setVisibility(View.VISIBLE);
                            // The overlay is removed before the upload starts, while the progress
                            // bar shows that it is running.
                            removePlateView();
                            PlateUtil plateUtil = new PlateUtil(PlateAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd, aData, dSelectCH, dType);
                            plateUtil.start();
                        } else {
                            Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.upload_face_ng), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e){
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.upload_face_ng), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        viewmap.bringToFront();
        // The overlay is added as a child of the title layout and stays there until cancel or a
        // started save removes it.
        cc_title_bg.addView(viewmap);
    }


    /**
     * Copies allowList, appends car when it is not null, and writes {"AllowList":[...]}. Each item
     * carries plate, describe, type, start_time and end_time. type is always "1", whatever the
     * stored type is. An empty list gives {"AllowList":[]}. On an exception the result is whatever
     * jsonObject holds, which is "{}" if AllowList was never added.
     */
    private String getPlateDates(PlateCar car){
        ArrayList<PlateCar> aCarList = new ArrayList<>(allowList);
        String aData = "";
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (car != null) {
                aCarList.add(car);
            }
            if (aCarList.size()>0) {
                for (PlateCar item : aCarList) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("plate", item.getPlateNumber());
                    jsonItem.put("describe", item.getName());
                    jsonItem.put("type", "1");
                    jsonItem.put("start_time", item.getStartDate());
                    jsonItem.put("end_time", item.getEndDate());
                    jsonArray.put(jsonItem);
                }
            }
            if (jsonArray.length()>0){
                jsonObject.put("AllowList", jsonArray);
                aData = jsonObject.toString();
            } else {
                aData = "{\"AllowList\":[]}";
            }
        } catch (Exception e) {
            aData = jsonObject.toString();
        }
        return aData;
    }


    //close keyboard
    private void closeKeyboard() {
        try {
            // When nothing has focus, a new unattached View is used so getWindowToken can still be
            // called. Any failure is only logged.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = PlateAllowListActivity.this.getCurrentFocus();
            if (view == null) {
                view = new View(PlateAllowListActivity.this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("TAG", "closeKeyboard err");
        }
    }


    //search
    private void searchData() {
        try {
            searchKey = et_search.getText().toString().toLowerCase();
            if (allowList != null && allowList.size() > 0) {
                searchList.clear();
                searchMap.clear();
                if (!searchKey.equals("")) {
                    int m = 0;
                    for (int i = 0; i < allowList.size(); i++) {
                        String plate = allowList.get(i).getPlateNumber().toLowerCase();
                        String describe = allowList.get(i).getName().toLowerCase();
                        boolean b1 = plate.indexOf(searchKey) >= 0;
                        boolean b2 = describe.indexOf(searchKey) >= 0;
                        if (b1 || b2) {
                            searchMap.put(m, i);
                            searchList.add(allowList.get(i));
                            m += 1;
                        }
                    }
                    adapter.setmInflater(searchList);
                } else {
                    adapter.setmInflater(allowList);
                }
            } else {
                // With no data the filter state is cleared and an empty list is shown, whatever
                // the key is.
                if (allowList == null){
                    allowList = new ArrayList<>();
                }
                searchList.clear();
                searchMap.clear();
                adapter.setmInflater(allowList);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d("TAG", "afterTextChanged err");
        }
    }


    /**
     * An empty name shows a toast and reopens this dialog. An existing name goes to an overwrite
     * confirmation. A new name is first added to the saved name list, and the file is written only
     * if that save succeeds; success is reported only if both steps succeed. The exported content
     * is the full allowList, not the filtered rows.
     */
    private void dialogExportFile(final String fileName){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        final EditText editText = new EditText(this);
        editText.setHint(getResources().getString(R.string.plate_FileName));
        dialog.setView(editText);
        dialog.setTitle(getResources().getString(R.string.plate_msg_SetFileName));
        dialog.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().toString().equals("")) {
                            Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.plate_msg_SetFileName), Toast.LENGTH_SHORT).show();
                            dialogExportFile(editText.getText().toString());
                        } else {
                            String msg = getResources().getString(R.string.plate_Export_ng);
                            boolean isExists = false;
                            ArrayList<String > aFileNameList = PlateUtil.getPlateFilesNames(PlateAllowListActivity.this);
                            if (aFileNameList != null) {
                                // Serialized before the name check, so both the overwrite path and
                                // the new-file path write the same list.
                                String aData = getPlateDates(null);
                                for (String item : aFileNameList) {
                                    if (editText.getText().toString().equals(item)) {
                                        isExists = true;
                                        break;
                                    }
                                }
                                if (isExists) {
                                    dialog.dismiss();
                                    dialogExportData(getResources().getString(R.string.plate_msg_File_Exists), editText.getText().toString(), aData);
                                } else {
                                    aFileNameList.add(editText.getText().toString());
                                    boolean isSucess = PlateUtil.setPlateFilesName(PlateAllowListActivity.this, aFileNameList);
                                    if (isSucess) {
                                        isSucess = PlateUtil.setPlateFile(PlateAllowListActivity.this, editText.getText().toString(), aData);
                                        if (isSucess)
                                            msg = getResources().getString(R.string.plate_Export_ok);
                                    }
                                    Toast.makeText(PlateAllowListActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(PlateAllowListActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
        dialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.create().show();
    }


    /**
     * Picks its action by comparing title with the file-exists text. Only then does confirm
     * overwrite fileName with data and report the result; any other title just closes.
     */
    private void dialogExportData(String title, final String fileName, final String data){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        dialog.setTitle(title);
        dialog.setMessage(fileName);
        dialog.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (title.equals(getResources().getString(R.string.plate_msg_File_Exists))) {
                            boolean isSucess = PlateUtil.setPlateFile(PlateAllowListActivity.this, fileName, data);
                            if (isSucess)
                                Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.plate_Export_ok), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.plate_Export_ng), Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
        dialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }


    /**
     * Shows msg as the title, with a single confirm button that only closes the dialog.
     */
    private void dialogMsg(String msg){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        dialog.setTitle(msg);
        dialog.setPositiveButton(getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.create().show();
    }

    private void dialogSingleChoiceItems(String title, String msg, final String[] listItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        builder.setTitle(title);
        selectImportFile = "";
        // -1 preselects nothing, so pressing OK without tapping a file shows the no-selection
        // message.
        builder.setSingleChoiceItems(listItems, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectImportFile = listItems[which];
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (selectImportFile != null && !selectImportFile.equals("")) {
                            // Import uploads the file content in place of the whole list; an
                            // empty or unreadable file shows an error and leaves the list as it
                            // was.
                            ArrayList<PlateCar> aCarCars = PlateUtil.getPlateCars(PlateUtil.getPlateFile(PlateAllowListActivity.this, selectImportFile));
                            // A null or empty result from reading the file shows the error toast,
                            // and nothing is uploaded.
                            if (aCarCars != null && aCarCars.size()>0) {
                                // Filled only to serialize the file content; allowList is then
                                // restored and changes with the next fetch.
                                ArrayList<PlateCar> aOldList = new ArrayList<>(allowList);
                                allowList.clear();
                                allowList.addAll(aCarCars);
                                String aData = getPlateDates(null);
                                allowList.clear();
                                allowList.addAll(aOldList);
                                if (aData != null && !aData.equals("")){
                                    progressBar.setVisibility(View.VISIBLE);
                                    PlateUtil plate = new PlateUtil(PlateAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd, aData, dSelectCH, dType);
                                    plate.start();
                                } else {
                                    Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.upload_face_ng), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(PlateAllowListActivity.this, getResources().getString(R.string.set_io_msg_err), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            dialogMsg(getResources().getString(R.string.plate_msg_NoSelect));
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selectImportFile = "";
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * The dialog writes each item's check state into selectList, which the delete button reads.
     * Each checked file is deleted; a file whose delete fails stays in the name list, as do
     * unchecked files. The name list is saved only when something was checked, and the success
     * message depends only on that save.
     */
    private void dialogMultiChoiceItems(String title, String msg, final String[] listItems){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        dialog.setTitle(title);
        final boolean[] selectList = new boolean[listItems.length];
        dialog.setMultiChoiceItems(listItems, selectList, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.info_del),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> fileNameNewList = new ArrayList<>();
                        String msg = getResources().getString(R.string.plate_msg_DeleteFile_ng);
                        boolean isDel = false;
                        try {
                            for (int i = 0; i < selectList.length; i++) {
                                String item = listItems[i];
                                if (selectList[i]){
                                    if (!PlateUtil.delPlateFile(PlateAllowListActivity.this, item))
                                        fileNameNewList.add(item);
                                    isDel = true;
                                } else {
                                    fileNameNewList.add(item);
                                }
                            }
                            if (isDel && PlateUtil.setPlateFilesName(PlateAllowListActivity.this, fileNameNewList)) {
                                msg = getResources().getString(R.string.plate_msg_DeleteFile_ok);
                            }
                        } catch (Exception e){}
                        // With nothing checked, a no-selection dialog appears instead of a toast.
                        if (isDel)
                            Toast.makeText(PlateAllowListActivity.this, msg, Toast.LENGTH_SHORT).show();
                        else
                            dialogMsg(getResources().getString(R.string.plate_msg_NoSelect));
                    }
                });
        dialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }
}
