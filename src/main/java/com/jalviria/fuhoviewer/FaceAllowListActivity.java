/*
 * Manages a face allow list kept on a remote device. It fetches the list, shows it in a searchable
 * ListView, lets the user change descriptions and validity dates, delete entries and upload new
 * face images, and backs the list up to or restores it from local .ini files. Every request builds
 * a FaceUtil from the connection extras of the launching Intent, starts it, and receives results
 * through the FaceUtilCallBack methods this activity implements; each successful change calls
 * getAllowListData again. The edit, image-source and upload screens are inflated overlays added to
 * cc_title_bg, not separate activities. searchMap maps filtered rows back to allowList indexes,
 * and edit and delete both depend on it.
 */
package com.jalviria.fuhoviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.jalviria.fuhoviewer.face.AISetting;
import com.jalviria.fuhoviewer.face.FaceData;
import com.jalviria.fuhoviewer.face.FaceUtil;
import com.jalviria.fuhoviewer.face.FaceUtilCallBack;
import com.jalviria.fuhoviewer.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceAllowListActivity extends Activity implements FaceUtilCallBack {
    static final String TAG = "TAG_FaceAllowList";

    ListView lv;
    ListAdapter adapter;
    ImageButton ibBack, ibAdd, ibSave, ib_search;
    ConstraintLayout cc_title_bg;
    EditText et_search;
    ProgressBar progressBar;
    Button btn_import, btn_export, btn_del;
    TextView tv_face, tv_title;
    /**
     * Overlay roots inflated on demand and added to cc_title_bg; a non-null view_faceUploadImage
     * tells showFaceImage to update the open upload overlay instead of building a new one.
     */
    View view_plateSetting, view_faceSelectType, view_faceUploadImage;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    public final int ACTIVITY_REQUEST_IMAGE = 110;
    public final int ACTIVITY_REQUEST_CAMERA = 111;
    /**
     * Message codes for handlerFaceAI; HANDLER_FACE_SHOW_LOG is also reused as the request code
     * when asking for the camera permission.
     */
    public final int HANDLER_FACE_UPLOAD = 1;
    public final int HANDLER_FACE_SHOW_LOG = 2;
    /**
     * Values stored in face_getImageType so the upload overlay's change button repeats the same
     * image source.
     */
    public final int FACE_IMAGE_TYPE_GALLERY = 1;
    public final int FACE_IMAGE_TYPE_CAM = 2;
    /**
     * Connection and channel settings read from the Intent in initData and passed unchanged to
     * every FaceUtil and to the HTTP upload; dPort is parsed with Integer.valueOf each time, so it
     * must hold a decimal integer.
     */
    private String dIP = "", dPort = "", dAcc = "", dPwd = "";
    private String dSelectCH = "", dType = "";
    /**
     * Content URI of the temporary camera file made in onCreate; the camera writes to it and
     * onActivityResult decodes and then deletes it.
     */
    Uri imageURI;
    /**
     * The composite JPEG staged by showFaceImage; the upload sends this file, and the upload
     * button refuses to run while it is null.
     */
    File mOutputFile;
    /**
     * allowList is the full list from the device; searchList holds the filtered rows, and
     * searchMap maps a filtered row index to the matching allowList index.
     */
    ArrayList<FaceData> allowList;
    ArrayList<FaceData> searchList;
    HashMap<Integer, Integer> searchMap;
    /**
     * True while the edit overlay is in add mode, which makes the date and time pickers open at
     * the current moment instead of the field's text.
     */
    boolean isAddPlate = false;
    /**
     * Text of the date or time field the user just tapped, captured by the focus and click
     * listeners so the picker opens at that value.
     */
    String selectDate = "", selectTime = "";
    /**
     * Index into allowList, not into the visible rows, of the entry being edited or deleted.
     */
    int itemPosition = -1;
    /**
     * Lower-cased search text; an empty string means no filter, and then list positions are used
     * directly as allowList indexes.
     */
    String searchKey = "";
    /**
     * Base name of the backup file chosen in the import dialog; it is reset to empty every time
     * that dialog opens.
     */
    String selectImportFile = "";
    int face_getImageType = -1;
    private String mPath = "";
    /**
     * The one progress dialog shown during backup and restore; it is null whenever no such dialog
     * is open.
     */
    ProgressDialog progdialog = null;
    /**
     * References to the running backup and restore jobs, kept so a new job, or the back key on the
     * progress dialog, can cancel the old one.
     */
    FaceUtil FU_Backup = null, FU_Restore = null;
    /**
     * Name with the .ini extension of the file the last export wrote; onLogcatCallBack deletes
     * this file when FaceUtil reports type 8.
     */
    String backupFileName = "";
    /**
     * Sets up views and the camera temp file, then reads the Intent. The list itself is first
     * fetched in onResume, which runs right after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plate_control);
        // Tablets are locked to landscape and other devices to portrait; getView also checks
        // Util.IS_IPAD to join the validity dates on one line or split them over two.
        if (Util.IS_IPAD)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        cc_title_bg     = (ConstraintLayout) findViewById(R.id.cc_title_bg);
        lv      	    = (ListView) findViewById(R.id.lvList);
        ibBack	        = (ImageButton) findViewById(R.id.ibBack);
        ibSave          = (ImageButton) findViewById(R.id.ibSave);
        ibAdd           = (ImageButton) findViewById(R.id.ibAdd);
        ib_search       = findViewById(R.id.ib_search);
        et_search       = findViewById(R.id.et_search);
        progressBar     = (ProgressBar) findViewById(R.id.progressBar_list);
        btn_import      = findViewById(R.id.btn_import);
        btn_export      = findViewById(R.id.btn_export);
        btn_del         = findViewById(R.id.btn_del);
        tv_face         = (TextView) findViewById(R.id.tv_plate);
        tv_title        = (TextView) findViewById(R.id.tv_title);
        // create temp uri
        File outputImage = getImageFile();
        // If the temp file cannot be created, imageURI stays null; initData, initUI and
        // setListener still run.
        // Content URI for the temp capture file. The authority is the package name plus
        // ".provider", and it must match the FileProvider declared for this app, or getUriForFile
        // throws.
        if(outputImage!=null)
            imageURI = FileProvider.getUriForFile(this, getPackageName()+".provider", outputImage);

        // initData must run before onResume fetches, because it fills the connection fields and
        // creates the lists and map that the callbacks and searchData write into.
        initData(getIntent());
        initUI();
        setListener();
    }

    /**
     * Refetches on every return to the foreground, including after the gallery or camera activity
     * finishes, so the list shows changes made on the device meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getAllowListData();
    }

    private void initUI() {
        tv_title.setText(getResources().getString(R.string.face_recognition));
        tv_face.setText(getResources().getString(R.string.face_name));

        // White two-pixel dividers between rows.
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.white)));
        lv.setDividerHeight(2);
    }

    /**
     * Copies the connection extras. Any exception is swallowed so the collections below are always
     * created, even with a null Intent.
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
        } catch (Exception e) {
        }
        searchMap = new HashMap<>();
        searchList = new ArrayList<>();
        allowList = new ArrayList<>();
    }

    /**
     * Shows the list spinner and starts the seven-argument FaceUtil, the form used to fetch the
     * whole list; onGetFaceDataCallBack later hides the spinner.
     */
    private void getAllowListData() {
        progressBar.setVisibility(View.VISIBLE);
        FaceUtil FU = new FaceUtil(this, dIP, Integer.valueOf(dPort), dAcc, dPwd, dSelectCH, dType);
        FU.start();
    }

    void setListener() {
        // 回至上一頁
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // add
        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CreateDialogFaceSelectType();
            }
        });
        // save
        ibSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        // search
        ib_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before filtering so it does not cover the results.
                closeKeyboard();
                searchData();
            }
        });
        // import
        btn_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();

                // Backup files are listed by base name; the import and delete dialogs append .ini
                // when they build each path.
                List<String> filenameList = FaceUtil.getFaceFilesNames(FaceAllowListActivity.this);
                if(filenameList!=null && filenameList.size() > 0) {
                    String[] listItems = filenameList.toArray(new String[]{});
                    dialogSingleChoiceItems( getResources().getString(R.string.plate_msg_ImportFile), "", listItems);
                } else {
                    dialogMsg( getResources().getString(R.string.plate_msg_NoFile) );
                }
            }
        });
        // export
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // Export is offered only when the device returned at least one face; otherwise a
                // message dialog is shown.
                if(allowList!=null && allowList.size() > 0)
                    dialogExportFile("");
                else
                    dialogMsg( getResources().getString(R.string.plate_msg_NoFace) );
            }
        });
        // delete
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the multi-choice dialog for deleting local backup files, or a message when
                // there are none.
                List<String> filenameList = FaceUtil.getFaceFilesNames(FaceAllowListActivity.this);
                if(filenameList!=null && filenameList.size() > 0) {
                    String[] listItems = filenameList.toArray(new String[]{});
                    dialogMultiChoiceItems(FaceAllowListActivity.this.getResources().getString(R.string.plate_msg_DeleteFile), "", listItems);
                } else {
                    dialogMsg( getResources().getString(R.string.plate_msg_NoFile) );
                }
            }//onClick.
        });
    }

    /**
     * Receives the fetched list. A null list leaves the current rows as they are, but the spinner
     * is hidden either way.
     */
    @Override
    public void onGetFaceDataCallBack(ArrayList<FaceData> faceList) {
        if(faceList!=null) {
            // Copies the incoming list so later changes by FaceUtil to its own list cannot change
            // allowList.
            allowList = new ArrayList<>(faceList);
            // The adapter is created on the first result; a search typed before that result
            // arrived is applied right away.
            if(adapter==null) {
                adapter = new ListAdapter(this, allowList);
                lv.setAdapter(adapter);
                if(!searchKey.equals(""))
                    searchData();
            } else {
                // On later results the adapter gets the full list, or searchData filters again so
                // the shown rows and searchMap match the new allowList.
                if(searchKey.equals(""))
                    adapter.setmInflater(allowList);
                else
                    searchData();
            }
            adapter.notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Handles the result of an edit, delete or similar change. Only the type "Y" counts as success
     * and triggers a refetch; any other value, including null, hides the spinner and shows the
     * error toast.
     */
    @Override
    public void onSetFaceDataCallBack(String type, String result) {
        closeDialog();
        if( type!=null && type.equals("Y") ) {
            progressBar.setVisibility(View.VISIBLE);
            getAllowListData();
            Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.set_io_msg_ok), Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.set_io_msg_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles backup and restore outcomes by type: 5 and 4 are export success and failure, 7 and 6
     * are import success and failure, and 8 removes the local file named in backupFileName.
     */
    @Override
    public void onLogcatCallBack(int type, String filepath) {
        progressBar.setVisibility(View.GONE);
        // delete the backup file
        if( type == 8 )
            FaceUtil.deleteFaceFilesDB(FaceAllowListActivity.this, backupFileName);
        // export
        if( type == 5 )
            Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.plate_Export_ok), Toast.LENGTH_SHORT).show();
        else if( type == 4 )
            Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.plate_Export_ng), Toast.LENGTH_SHORT).show();
        // import
        else if( type == 7 ) {
            // A successful import changes the device's list, so it is fetched again.
            getAllowListData();
            Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.face_Import_ok), Toast.LENGTH_SHORT).show();
        }
        else if( type == 6 )
            Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.face_Import_ng), Toast.LENGTH_SHORT).show();

        // Runs for every type, including ones with no toast, so the progress dialog from
        // createDialog is dismissed whenever FaceUtil reports here.
        closeDialog();
    }

    /**
     * Feeds the horizontal progress dialog, whose maximum is 100; a report of 130, for example, is
     * shown as 100. Reports that arrive while no dialog is open are ignored.
     */
    @Override
    public void onProgressCallBack(int progress) {
        if(progdialog!=null) {
            int value = progress;
            if(progress > 100) value = 100;
            progdialog.setProgress(value);
        }
    }

    /**
     * Cached row views, stored as the row's tag so a recycled row skips the findViewById calls.
     */
    public final class ViewHolder {
        public HorizontalScrollView hScrollView;
        public TextView tv_index, tv_name, tv_describe, tv_valid_date;
        public Button   btn_del;
        public LinearLayout ll_item;
    }

    /**
     * Adapter over its own copy of the current rows, either the full list or the search result.
     * Row clicks resolve their position through searchMap when a search is active.
     */
    private class ListAdapter extends BaseAdapter {
        ArrayList<FaceData> mItemList;
        private LayoutInflater mInflater;
        int vWidth, vHeight;
        public ListAdapter(Context context, ArrayList<FaceData> allowList) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list is copied, so the adapter only shows changes after setmInflater hands it a
            // new list.
            mItemList = new ArrayList<>(allowList);

            // The screen width is read once here and used to size every row's content.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            vWidth   = metrics.widthPixels;
            vHeight  = metrics.heightPixels;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the shown rows with a copy of the given list; callers must call
         * notifyDataSetChanged afterwards for the ListView to redraw.
         */
        public void setmInflater(ArrayList<FaceData> allowList) {
            mItemList = new ArrayList<>(allowList);
        }

        @Override
        public View getView(final int m_position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.face_list_item, null);
                holder.hScrollView   = convertView.findViewById(R.id.hScrollView);
                holder.tv_index      = convertView.findViewById(R.id.tv_index);
                holder.tv_name       = convertView.findViewById(R.id.tv_name);
                holder.tv_describe   = convertView.findViewById(R.id.tv_describe);
                holder.tv_valid_date = convertView.findViewById(R.id.tv_valid_date);
                holder.btn_del       = convertView.findViewById(R.id.btn_del);
                holder.ll_item       = convertView.findViewById(R.id.ll_item);

                convertView.setTag(holder);

                holder.ll_item.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                // Makes the row content as wide as the screen.
                holder.ll_item.getLayoutParams().width = vWidth;
                holder.ll_item.setFocusable(false);
                holder.ll_item.setFocusableInTouchMode(false);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row may be left scrolled sideways, so the scroll view is reset to its
            // left edge on every bind.
            holder.hScrollView.fullScroll(View.FOCUS_LEFT);

            FaceData mData = mItemList.get(m_position);
            // The index column is one-based: row 0 shows "1".
            String index = String.valueOf(m_position + 1);
            String name  = mData.getName();
            String desc  = mData.getDesc();
            long   start_time = mData.getStartDate();
            long   end_time   = mData.getEndDate();
            String valid_date = "";
            // A start time of 0 or less means no validity period, and the date column stays blank;
            // otherwise start and end are formatted and joined by " ~ " on tablets or by a newline
            // elsewhere.
            if(start_time > 0) {
                String begin_time = longToDate(start_time);
                String expire_time= longToDate(end_time);
                if (Util.IS_IPAD)
                    valid_date= begin_time +" ~ "+ expire_time;
                else
                    valid_date= begin_time +"\n"+ expire_time;
            }
            holder.tv_index.setText(index);
            holder.tv_name.setText(name);
            holder.tv_describe.setText(desc);
            holder.tv_valid_date.setText(valid_date);

            // edit
            holder.tv_index.setOnClickListener(new View.OnClickListener() {
                // Editing works on allowList. For example, with names Amy, Bob and amanda and the
                // search "am", row 1 shows amanda, and searchMap.get(1) gives 2.
                @Override
                public void onClick(View v) {
                    if(searchKey.equals(""))
                        itemPosition = m_position;
                    else
                        itemPosition = searchMap.get(m_position);
                    CreateDialogFaceSetView(false);
                }
            });
            holder.tv_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(searchKey.equals(""))
                        itemPosition = m_position;
                    else
                        itemPosition = searchMap.get(m_position);
                    CreateDialogFaceSetView(false);
                }
            });
            holder.tv_describe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(searchKey.equals(""))
                        itemPosition = m_position;
                    else
                        itemPosition = searchMap.get(m_position);
                    CreateDialogFaceSetView(false);
                }
            });
            holder.tv_valid_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(searchKey.equals(""))
                        itemPosition = m_position;
                    else
                        itemPosition = searchMap.get(m_position);
                    CreateDialogFaceSetView(false);
                }
            });
            // del
            holder.btn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the device entry shown in this row. The index is first resolved
                    // through searchMap in the same way as for editing.
                    int idx = -1;
                    if(searchKey.equals(""))
                        itemPosition = m_position;
                    else
                        itemPosition = searchMap.get(m_position);

                    // The device id is stored as a string; if it does not parse as an integer, idx
                    // stays -1 and that value is sent.
                    String face_idx = allowList.get(itemPosition).getIdx();
                    try {
                        idx = Integer.valueOf(face_idx);
                    } catch (Exception e) {
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // The eight-argument FaceUtil with an int id is the delete request; its
                    // outcome arrives in onSetFaceDataCallBack, which refetches on success.
                    new FaceUtil(FaceAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd,
                            dSelectCH, dType, idx).start();
                }
            });
            return convertView;
        }
    }

    /**
     * Parses "yyyy/MM/dd HH:mm" in the default time zone and returns epoch seconds, not
     * milliseconds. Any failure returns 0: blank date and time fields become the string " " in the
     * save handler, which cannot be parsed and so gives 0, the value treated everywhere as no
     * date.
     */
    public long dateToLon(String DateTime) {
        SimpleDateFormat fDate = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        long Lon_time = 0;
        try {
            Date d = fDate.parse(DateTime);
            Lon_time = d.getTime()/1000L;
        } catch (Exception e) {
        }
        return Lon_time;
    }

    /**
     * Reverse of dateToLon: multiplies the seconds by 1000 and formats with the same pattern. Zero
     * or negative input gives an empty string, so callers must check the value before splitting
     * the result.
     */
    public String longToDate(long start_time) {
        String DateTime = "";
        if(start_time>0) {
            try {
                SimpleDateFormat fDate = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                DateTime = fDate.format(new Date(start_time * 1000L));
            } catch (Exception e) {
            }
        }
        return DateTime;
    }

    /**
     * Opens a date picker that writes the chosen date into the given field. Editing starts from
     * the field's current text in selectDate; empty or unparseable text leaves the Calendar at
     * today.
     */
    private void showDatePickerDialog(Context context, EditText et) {
        final EditText editText = et;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        final Calendar date = Calendar.getInstance();
        try {
            Date newDate;
            if(isAddPlate)
                newDate = new Date();
            else
                newDate =  format.parse(selectDate);

            if (newDate != null) {
                date.setTime(newDate);
            }
        } catch (Exception e) {
        }

        DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence month + 1; the output matches the date
                // half of the pattern dateToLon parses.
                editText.setText(String.format("%04d/%02d/%02d", year, (month + 1), dayOfMonth));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * Same as the date picker but for "HH:mm", using a 24-hour picker; the output matches the time
     * half of dateToLon's pattern.
     */
    private void showTimePickerDialog(Context context, EditText et) {
        final EditText editText = et;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Calendar time = Calendar.getInstance();
        try {
            Date newDate;
            if(isAddPlate)
                newDate = new Date();
            else
                newDate = format.parse(selectTime);

            if(newDate!=null) {
                time.setTime(newDate);
            }
        } catch (Exception e) {
        }
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);
        TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                editText.setText(String.format("%02d:%02d", hourOfDay, minute));
            }
        }, hour, minute, true);
        tpd.show();
    }

    /**
     * Both listeners are needed because a click on a field that is not yet focused only moves
     * focus, while a click on an already focused field only fires onClick.
     */
    private EditText.OnFocusChangeListener dateOnFocus =         // 設定點選時跳出日期對話窗（只限制第一次點選有效）
            new EditText.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        EditText editText = (EditText) v;
                        selectDate = editText.getText().toString();
                        showDatePickerDialog(FaceAllowListActivity.this, editText);
                    }
                }
            };

    private View.OnClickListener dateOnClick =          // 點選重複點選（限制第一次點選無效）
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = (EditText) v;
                    selectDate = editText.getText().toString();
                    showDatePickerDialog(FaceAllowListActivity.this, editText);
                }
            };

    private EditText.OnFocusChangeListener timeOnFocus =         // 設定點選時跳出時間對話窗（只限制第一次點選有效）
            new EditText.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        EditText editText = (EditText) v;
                        selectTime = editText.getText().toString();
                        showTimePickerDialog(FaceAllowListActivity.this, editText);
                    }
                }
            };

    private View.OnClickListener timeOnClick =          // 點選重複點選（限制第一次點選無效）
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = (EditText) v;
                    selectTime = editText.getText().toString();
                    showTimePickerDialog(FaceAllowListActivity.this, editText);
                }
            };

    /**
     * Shared by the edit overlay's cancel button; it hides the keyboard and then takes the overlay
     * away.
     */
    private View.OnClickListener removePlateView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            removePlateView();
        }
    };

    /**
     * Removes the edit overlay and clears the reference, so a second call does nothing.
     */
    private void removePlateView() {
        try {
            if(view_plateSetting!=null) {
                cc_title_bg.removeView(view_plateSetting);
                view_plateSetting = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the add or edit overlay and places it on top of the screen. In edit mode the name
     * field is disabled, so only the description and the dates can change; saving sends a single
     * FaceData through FaceUtil and closes the overlay without waiting for the reply.
     */
    public void CreateDialogFaceSetView(boolean isAdd) {
        isAddPlate = isAdd;
        view_plateSetting = LayoutInflater.from(this).inflate(R.layout.plate_setting_view, null);
        TextView     tv_title       = (TextView)   view_plateSetting.findViewById(R.id.tv_title);
        TextView     tv_plate       = (TextView)   view_plateSetting.findViewById(R.id.tv_plate);
        EditText     et_Face        = (EditText)   view_plateSetting.findViewById(R.id.et_plate);
        EditText     et_describe    = (EditText)   view_plateSetting.findViewById(R.id.et_describe);
        EditText     et_sdate       = (EditText)   view_plateSetting.findViewById(R.id.et_sdate);
        EditText     et_stime       = (EditText)   view_plateSetting.findViewById(R.id.et_stime);
        EditText     et_edate       = (EditText)   view_plateSetting.findViewById(R.id.et_edate);
        EditText     et_etime       = (EditText)   view_plateSetting.findViewById(R.id.et_etime);
        Button       btn_cancel     = (Button)     view_plateSetting.findViewById(R.id.btn_plate_cancel);
        Button       btn_save       = (Button)     view_plateSetting.findViewById(R.id.btn_plate_save);
        Button       btn_edate_clear= (Button)     view_plateSetting.findViewById(R.id.btn_edate_clear);
        Button       btn_sdate_clear= (Button)     view_plateSetting.findViewById(R.id.btn_sdate_clear);
        View         bg1            = view_plateSetting.findViewById(R.id.v_bg1);
        View         bg2            = view_plateSetting.findViewById(R.id.v_bg2);
        View         bg3            = view_plateSetting.findViewById(R.id.v_bg3);
        View         bg4            = view_plateSetting.findViewById(R.id.v_bg4);
        // set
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

        tv_plate.setText(getResources().getString(R.string.face_name));
        if(!isAdd) {
            // With no valid itemPosition the fields are left blank and the name stays editable.
            if(itemPosition >= 0) {
                try {
                    et_Face.setEnabled(false);
                    FaceData mData = allowList.get(itemPosition);
                    String name     = mData.getName();
                    String describe = mData.getDesc();
                    et_Face.setText(name);
                    et_describe.setText(describe);
                    String[] sVal;
                    long start_t = mData.getStartDate();
                    long end_t   = mData.getEndDate();
                    if(start_t>0) {
                        // longToDate returns "date time" with a single space, so [0] is
                        // "yyyy/MM/dd" for the date field and [1] is "HH:mm" for the time field.
                        sVal = longToDate(start_t).split(" ");
                        et_sdate.setText(sVal[0]);
                        et_stime.setText(sVal[1]);
                    } else {
                        et_sdate.setText("");
                        et_stime.setText("");
                    }
                    if(end_t>0) {
                        sVal = longToDate(end_t).split(" ");
                        et_edate.setText(sVal[0]);
                        et_etime.setText(sVal[1]);
                    } else {
                        et_edate.setText("");
                        et_etime.setText("");
                    }
                } catch (Exception e) { }
            } else
                et_Face.setEnabled(true);
            tv_title.setText(getResources().getString(R.string.edit_face));
        } else {
            et_Face.setEnabled(true);
            tv_title.setText(getResources().getString(R.string.new_face));
        }
        // edate clear
        btn_edate_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_edate.setText("");
                et_etime.setText("");
            }
        });
        // sdate clear
        btn_sdate_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_sdate.setText("");
                et_stime.setText("");
            }
        });
        // save
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // An empty name is rejected with a toast and nothing is sent.
                if(et_Face.getText().toString().equals(""))
                    Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.plate_mas_name), Toast.LENGTH_SHORT).show();
                else {
                    try {
                        FaceData data = null;
                        if(isAdd) {
                            data = new FaceData();
                            data.setDesc(et_describe.getText().toString());
                            String startDateStr = String.format("%s %s", et_sdate.getText().toString(), et_stime.getText().toString());
                            String endDateStr = String.format("%s %s", et_edate.getText().toString(), et_etime.getText().toString());
                            data.setStartDate(dateToLon(startDateStr));
                            data.setEndDate(dateToLon(endDateStr));
                        } else {
                            // Editing copies the stored entry with FaceData's copy constructor, so
                            // fields not shown here, such as the name and id, go back unchanged.
                            data = new FaceData(allowList.get(itemPosition));
                            data.setDesc(et_describe.getText().toString());
                            String startDateStr = String.format("%s %s", et_sdate.getText().toString(), et_stime.getText().toString());
                            String endDateStr = String.format("%s %s", et_edate.getText().toString(), et_etime.getText().toString());
                            data.setStartDate(dateToLon(startDateStr));
                            data.setEndDate(dateToLon(endDateStr));
                        }
                        // The overlay is removed before the request starts; the result is reported
                        // later through onSetFaceDataCallBack.
                        progressBar.setVisibility(View.VISIBLE);
                        removePlateView();
                        FaceUtil FU = new FaceUtil(FaceAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd, dSelectCH, dType, data);
                        FU.start();
                    } catch (Exception e) { }
                }
            }
        });
        // The overlay is added last so it is drawn above the list.
        view_plateSetting.bringToFront();
        cc_title_bg.addView(view_plateSetting);
    }

    /**
     * Builds {"AllowList":[...]} from a copy of allowList plus an optional extra entry, writing
     * each name under the key "describe" with start_time and end_time in seconds. An empty result
     * gives the literal empty-array JSON, and an exception returns whatever object was built so
     * far.
     */
    private String getFaceDates(FaceData data) {
        ArrayList<FaceData> mFaceList = new ArrayList<>(allowList);
        JSONObject jobj = new JSONObject();
        JSONArray jarray = new JSONArray();
        try {
            if(data!=null)
                mFaceList.add(data);
            if(mFaceList.size() > 0) {
                for (FaceData mData : mFaceList) {
                    JSONObject mObj = new JSONObject();
                    mObj.put("describe", mData.getName());
                    mObj.put("start_time", mData.getStartDate());
                    mObj.put("end_time", mData.getEndDate());
                    jarray.put(mObj);
                }
            }
            if(jarray.length() > 0) {
                jobj.put("AllowList", jarray);
                return jobj.toString();
            } else {
                return "{\"AllowList\":[]}";
            }
        } catch (Exception e) {
            return jobj.toString();
        }
    }

    /**
     * Hides the soft keyboard. When no view has focus, it takes the window token from a new,
     * unattached View instead.
     */
    private void closeKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v == null)
                v = new View(FaceAllowListActivity.this);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            Log.d(TAG, "closeKeyboard err");
        }
    }

    /**
     * Case-insensitive substring filter on names that rebuilds searchList and searchMap together,
     * so row i always maps to the allowList entry it shows. With names Amy, Bob and amanda and the
     * key "am", the rows are Amy and amanda, and searchMap is {0→0, 1→2}.
     */
    private void searchData() {
        try {
            searchKey = et_search.getText().toString().toLowerCase();
            if(allowList!=null && allowList.size() > 0) {
                searchList.clear();
                searchMap.clear();
                if(!searchKey.equals("")) {
                    int index = 0, i=0;
                    for(i=0; i < allowList.size(); i++) {
                        String name = allowList.get(i).getName();
                        if(name.toLowerCase().indexOf(searchKey) >= 0) {
                            searchMap.put(index, i);
                            searchList.add(allowList.get(i));
                            index++;
                        }
                    }
                    // adapter must already exist here; any exception is caught and logged below,
                    // and the rows are left as they were.
                    adapter.setmInflater(searchList);
                } else
                    adapter.setmInflater(allowList);
            } else {
                // With an empty list, the cleared map and rows keep later clicks from reaching
                // indexes that no longer exist.
                if(allowList == null)
                    allowList = new ArrayList<>();
                searchList.clear();
                searchMap.clear();
                adapter.setmInflater(allowList);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "afterTextChanged err");
        }
    }

    /**
     * Asks for a backup file name. An empty name reopens this dialog, an existing name asks to
     * overwrite, and any other name starts a "Backup" FaceUtil writing <name>.ini into the face DB
     * directory. Failures fall through to the error toast.
     */
    private void dialogExportFile(String File) {
        backupFileName = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        final EditText editText = new EditText(this);
        editText.setHint(getResources().getString(R.string.plate_FileName));
        builder.setView(editText);
        builder.setTitle(getResources().getString(R.string.plate_msg_SetFileName));
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = editText.getText().toString();
                // Re-showing the dialog is how an empty entry is handled.
                if( input.equals("") ) {
                    Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.plate_msg_SetFileName), Toast.LENGTH_SHORT).show();
                    dialogExportFile(input);
                } else {
                    String faceDBPath = "";
                    String msg = FaceAllowListActivity.this.getResources().getString(R.string.plate_Export_ng);
                    List<String> filenameList = FaceUtil.getFaceFilesNames(FaceAllowListActivity.this);
                    boolean isfilename = false;
                    if(filenameList!=null) {
                        for(String file_name : filenameList) {
                            if(input.equals(file_name)) {
                                isfilename = true;
                                break;
                            }
                        }
                        // The typed name matches a listed backup, so the user must confirm before
                        // it is replaced.
                        if(isfilename) {
                            dialog.dismiss();
                            dialogExportData(FaceAllowListActivity.this.getResources().getString(R.string.plate_msg_File_Exists), input);
                            return;
                        } else {
                            faceDBPath = FaceUtil.getFaceDBPath(FaceAllowListActivity.this);
                            if(faceDBPath!=null && faceDBPath!="") {
                                // backupFileName is kept so that a type-8 report from FaceUtil can
                                // delete this file.
                                backupFileName = input+".ini";
                                String path = faceDBPath+"/"+backupFileName;

                                createDialog(getResources().getText(R.string.face_Export).toString());
                                // Any earlier backup job is cancelled before its reference is
                                // replaced, so at most one backup is tracked.
                                closeFU_Backup();
                                FU_Backup = new FaceUtil(FaceAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd,
                                        dSelectCH, dType, path, "Backup");
                                FU_Backup.start();
                                return;
                            }
                        }
                    }
                    Toast.makeText(FaceAllowListActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Two-button dialog. Its confirm button overwrites a backup only when the title is the
     * file-exists text, and then msg holds the base file name; with any other title, confirm just
     * closes the dialog.
     */
    private void dialogExportData(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        builder.setTitle(title);
        builder.setMessage(msg);
        final String finalTitle = title;
        final String finalMsg = msg;
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finalTitle.equals(FaceAllowListActivity.this.getResources().getString(R.string.plate_msg_File_Exists))) {
                    String faceDBPath = FaceUtil.getFaceDBPath(FaceAllowListActivity.this);
                    if(faceDBPath!=null && faceDBPath!="") {
                        backupFileName = finalMsg+".ini";
                        // Same path and start sequence as a new export in dialogExportFile, aimed
                        // at the existing file.
                        String path = faceDBPath+"/"+backupFileName;
                        createDialog(getResources().getText(R.string.face_Export).toString());
                        closeFU_Backup();
                        FU_Backup = new FaceUtil(FaceAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd,
                                dSelectCH, dType, path, "Backup");
                        FU_Backup.start();
                        return;
                    }
                } else
                    dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Message dialog with a single button that only closes it.
     */
    private void dialogMsg(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        builder.setTitle(title);
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Import picker. A tap records the chosen name, and OK starts a "Restore" FaceUtil on
     * <name>.ini with a progress dialog. OK with nothing chosen shows the no-selection message
     * instead.
     */
    private void dialogSingleChoiceItems(String title, String msg, String[] listItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        builder.setTitle(title);
        selectImportFile = "";
        // -1 means no item starts out checked, so selectImportFile stays empty until the user taps
        // one.
        builder.setSingleChoiceItems(listItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectImportFile = listItems[which];
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(selectImportFile != null && !selectImportFile.equals("")) {
                    String faceDBPath = FaceUtil.getFaceDBPath(FaceAllowListActivity.this);
                    if(faceDBPath!=null && faceDBPath!="") {
                        String path = faceDBPath+"/"+selectImportFile+".ini";
                        createDialog(getResources().getText(R.string.face_Import).toString());
                        // Any earlier restore job is cancelled before a new one replaces it.
                        closeFU_Restore();
                        FU_Restore = new FaceUtil(FaceAllowListActivity.this, dIP, Integer.valueOf(dPort), dAcc, dPwd,
                                dSelectCH, dType, path, "Restore");
                        FU_Restore.start();
                    }
                } else
                    dialogMsg( getResources().getString(R.string.plate_msg_NoSelect) );
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectImportFile = "";
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the checked local backup files. The dialog has no effect on the device's list.
     */
    private void dialogMultiChoiceItems(String title, String msg, String[] listItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WhiteAlertDialog);
        builder.setTitle(title);
        boolean[] checkedItems = new boolean[listItems.length]; ///  這里初始化一個與項目列表長度相同的boolean值

        final String[] finalListItems = listItems;
        final boolean[] finalCheckedItems = checkedItems;
        // AlertDialog writes each toggle into the checkedItems array it is given, so the empty
        // listener is enough and the delete button reads the same array through finalCheckedItems.
        builder.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.info_del), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String msg = getResources().getString(R.string.plate_msg_DeleteFile_ng);
                boolean mDelFile = false;
                try {
                    // Each checked name gets .ini appended and is deleted; mDelFile records
                    // whether any box was checked, and if none was, the no-selection message is
                    // shown instead of a toast.
                    for(int i=0; i < finalCheckedItems.length; i++) {
                        String filename = finalListItems[i]+".ini";
                        if (finalCheckedItems[i]) {
                            FaceUtil.deleteFaceFilesDB(FaceAllowListActivity.this, filename);
                            mDelFile = true;
                        }
                        msg = getResources().getString(R.string.plate_msg_DeleteFile_ok);
                    }
                } catch (Exception e) { }
                if(mDelFile)
                    Toast.makeText(FaceAllowListActivity.this, msg, Toast.LENGTH_SHORT).show();
                else
                    dialogMsg( getResources().getString(R.string.plate_msg_NoSelect) );
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Overlay for choosing gallery or camera as the image source. Tapping any of the four
     * background views closes it without choosing.
     */
    public void CreateDialogFaceSelectType() {
        view_faceSelectType = LayoutInflater.from(this).inflate(R.layout.face_set_image, null);
        View    bg1  = view_faceSelectType.findViewById(R.id.v_bg1);
        View    bg2  = view_faceSelectType.findViewById(R.id.v_bg2);
        View    bg3  = view_faceSelectType.findViewById(R.id.v_bg3);
        View    bg4  = view_faceSelectType.findViewById(R.id.v_bg4);
        LinearLayout  ll_photo = view_faceSelectType.findViewById(R.id.ll_photo);
        LinearLayout  ll_camera= view_faceSelectType.findViewById(R.id.ll_camera);
        // pick from gallery
        ll_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The source is recorded before the launch so the upload overlay's change button
                // can repeat it later.
                face_getImageType = FACE_IMAGE_TYPE_GALLERY;
                cropFromGallery();
                // The chooser closes as soon as the other activity starts; the picked image comes
                // back in onActivityResult.
                cc_title_bg.removeView(view_faceSelectType);
            }
        });
        // take a photo
        ll_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                face_getImageType = FACE_IMAGE_TYPE_CAM;
                cropFromTake();
                cc_title_bg.removeView(view_faceSelectType);
            }
        });
        // tapping the background closes the view
        bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKeyboard();
            }
        });
        bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKeyboard();
            }
        });
        bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKeyboard();
            }
        });
        bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKeyboard();
            }
        });

        view_faceSelectType.bringToFront();
        cc_title_bg.addView(view_faceSelectType);
    }

    /**
     * Starts any app that returns an image; the result carries a content Uri in data.getData().
     */
    private void cropFromGallery() {
        Intent intent = new Intent();
        // 開啟Pictures畫面Type設定為image
        intent.setType("image/*");
        // 使用Intent Action_GET_CONTENT Action開啟相簿
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE);
    }

    /**
     * Opens the camera only when the permission is already granted. Otherwise it requests the
     * permission and returns without opening the camera.
     */
    private void cropFromTake() {
        try {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(FaceAllowListActivity.this, new String[]{Manifest.permission.CAMERA},HANDLER_FACE_SHOW_LOG);        // request the camera permission
            } else {
                openCamera();
            }
        } catch ( Exception e ) { Log.d(TAG, ""); }
    }

    /**
     * With EXTRA_OUTPUT, the camera app writes the full image to imageURI instead of returning a
     * thumbnail.
     */
    private void openCamera() {
        try {
            Intent intent   = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
            startActivityForResult(intent, ACTIVITY_REQUEST_CAMERA);
        } catch ( Exception e ) { }
    }

    /**
     * Decodes the picked or captured image and hands it to showFaceImage. Cancelled results are
     * ignored, and onResume runs afterwards and refetches the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && ACTIVITY_REQUEST_IMAGE == requestCode) {
            try {
                //取得Gallery圖片路徑並更新
                Uri selectedImage = data.getData();
                Bitmap bitmap = AISetting.decodeBitmap(this, selectedImage);
                showFaceImage(bitmap);
            } catch ( Exception e ) { e.printStackTrace(); }
        } else if (resultCode == RESULT_OK && ACTIVITY_REQUEST_CAMERA == requestCode) {
            try {
                // For the camera, data is not read; the image is in the file behind imageURI.
                Bitmap bitmap = AISetting.decodeBitmap(this, imageURI);
                showFaceImage(bitmap);
                // The temporary capture file is removed through the content resolver once the
                // bitmap is in memory; the count is only logged.
                int delnum = getContentResolver().delete(imageURI, null, null);
                Log.d(TAG, "  t123  ="+delnum);
            } catch ( Exception e ) { }
        }
    }

    /**
     * Stages the image for upload and shows it. The composite of the bitmap is saved as
     * <millis>.jpg in the FaceFile directory, becoming mOutputFile, while the preview shows the
     * original bitmap.
     */
    private void showFaceImage(Bitmap bitmap) {
        // 圖片儲存
        Bitmap map = null;
        if(bitmap!=null) {
            map = AISetting.getCompositeBitmap(bitmap);
            mOutputFile = new File(createFaceFile(), System.currentTimeMillis() + ".jpg");
            AISetting.saveBitmap(map, mOutputFile);
        }

        // If the upload overlay is already open, as after the change button, only its image is
        // replaced, and the name and description typed so far are kept.
        if (view_faceUploadImage == null) {
            CreateDialogFaceUploadImage(bitmap);
        } else {
            try {
                ImageView      iv_face    = (ImageView) view_faceUploadImage.findViewById(R.id.iv_face);
                iv_face.setImageBitmap(bitmap);
            } catch ( Exception e ) { }
        }

        // A warning only: an image 480×640, for example, is flagged because its width is under
        // 500, but it can still be uploaded.
        if(bitmap!=null && (bitmap.getWidth()<500 || bitmap.getHeight()<500)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                    .setMessage(getResources().getString(R.string.upload_face_image_small))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
        }
    }

    /**
     * Returns the staging directory under shared external storage,
     * Android/media/<package>/FaceFile, creating it first if needed. It serves both as the save
     * target and as the directory deleteFaceFile clears.
     */
    private String createFaceFile() {
        String facePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/"+getPackageName()+"/FaceFile";

        File file = new File(facePath);
        if (!file.exists())
            file.mkdirs();

        return facePath;
    }

    /**
     * Upload overlay with a preview, name and description fields, and buttons to change, upload or
     * discard the image. The upload runs on a worker thread and reports through handlerFaceAI,
     * which closes the overlay on success.
     */
    public void CreateDialogFaceUploadImage(Bitmap bitmap) {
        view_faceUploadImage = LayoutInflater.from(FaceAllowListActivity.this).inflate(R.layout.face_upload_image, null);
        final ImageView      iv_face       = (ImageView) view_faceUploadImage.findViewById(R.id.iv_face);
        Button         btn_face_save = view_faceUploadImage.findViewById(R.id.btn_face_save);
        final EditText et_face_name  = view_faceUploadImage.findViewById(R.id.et_face_name);
        Button         btn_face_del  = view_faceUploadImage.findViewById(R.id.btn_face_del);
        Button    btn_face_change  = view_faceUploadImage.findViewById(R.id.btn_face_change);
        final ProgressBar progressBar_face  = (ProgressBar) view_faceUploadImage.findViewById(R.id.progressBar);
        final EditText et_face_desc  = view_faceUploadImage.findViewById(R.id.et_face_desc);
        progressBar_face.setVisibility(View.GONE);

        et_face_name.setText("");
        iv_face.setImageBitmap(bitmap);
        // pick another image the same way as before
        btn_face_change.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(face_getImageType == FACE_IMAGE_TYPE_GALLERY)
                    cropFromGallery();
                else if(face_getImageType == FACE_IMAGE_TYPE_CAM)
                    cropFromTake();
            }
        });
        // upload
        btn_face_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A name and a staged file are both required before any network call is made.
                if(et_face_name.getText().toString().equals(""))
                    Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.ai_mas_name), Toast.LENGTH_SHORT).show();
                else if(mOutputFile == null)
                    Toast.makeText(FaceAllowListActivity.this, getResources().getString(R.string.ai_select_face_image), Toast.LENGTH_SHORT).show();
                else {
                    progressBar_face.setVisibility(View.VISIBLE);
                    // The HTTP upload runs on a worker thread because Android forbids network
                    // access on the main thread; UI updates go back through handlerFaceAI.
                    Thread mthread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int result = -1;
                            try {
                                String mPath = Uri.fromFile(mOutputFile).getPath();
                                // result stays -1 if the upload throws.
                                result = AISetting.HttpUploadFaceData(mPath, dIP, dPort, dAcc, dPwd, et_face_name.getText().toString(), dSelectCH, dType, et_face_desc.getText().toString());
                            } catch ( Exception e ) { }
                            // Only HTTP 200 counts as success; any other status, or -1, becomes
                            // "N".
                            String type = (result==HttpURLConnection.HTTP_OK)?"Y":"N";
                            Message msg = new Message();
                            // When logging is enabled, the raw status code is shown as a toast in
                            // addition to the result message.
                            if(Util.isShowLog) {
                                msg.what = HANDLER_FACE_SHOW_LOG;
                                msg.obj = result;
                                handlerFaceAI.sendMessage(msg);
                            }

                            Message msg2 = new Message();
                            msg2.what = HANDLER_FACE_UPLOAD;
                            msg2.obj = type;
                            handlerFaceAI.sendMessage(msg2);
                        }
                    });
                    mthread.start();
                }
            }
        });
        // discard
        btn_face_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceUploadImage);
                view_faceUploadImage = null;
                closeKeyboard();
                deleteFaceFile(createFaceFile());
                try {
                    int delnum = getContentResolver().delete(imageURI, null, null);
                    Log.d(TAG, "  t124  ="+delnum);
                } catch ( Exception e ) { }
            }
        });

        view_faceUploadImage.bringToFront();
        cc_title_bg.addView(view_faceUploadImage);
    }

    /**
     * Deletes a file, or a directory with everything under it, depth first so each directory is
     * empty before it is removed. Errors are swallowed, and createFaceFile recreates the staging
     * directory when it is next needed.
     */
    private void deleteFaceFile(String FilePath) {
        try {
            File file = new File(FilePath);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                int len = files.length;
                for (int i = 0; i < len; i++) {
                    String path = files[i].getAbsolutePath();
                    deleteFaceFile(path);
                }
                file.delete();
            } else if (file.exists()) {
                file.delete();
            }
        } catch ( Exception e ) { }
    }

    /**
     * Creates a uniquely named temporary .jpg in the app's own external Pictures directory, with a
     * yyMMdd_ prefix to which createTempFile adds random digits; it returns null on an I/O error.
     */
    private File getImageFile() {
        String tempCacheName = new SimpleDateFormat("yyMMdd").format(new Date())+"_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image;
        try {
            image = File.createTempFile(tempCacheName, ".jpg", storageDir);
            mPath = image.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
        return image;
    }

    /**
     * Bound to the main looper so messages from the upload thread can safely change views.
     */
    Handler handlerFaceAI = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage (Message msg){
            super.handleMessage(msg);
            String result = "";
            switch (msg.what) {
                case HANDLER_FACE_UPLOAD:
                    result = String.valueOf(msg.obj);
                    String msgText = getResources().getString(R.string.upload_face_ng);
                    try {
                        // On success the overlay is closed and the staged images are deleted; on
                        // failure only the overlay's spinner is hidden, so the user can try again
                        // with the same image.
                        if(result.equals("Y")) {
                            msgText = getResources().getString(R.string.upload_face_ok);
                            if (view_faceUploadImage != null) {
                                cc_title_bg.removeView(view_faceUploadImage);
                                view_faceUploadImage = null;
                            }
                            deleteFaceFile(createFaceFile());
                        } else {
                            if (view_faceUploadImage != null)
                                view_faceUploadImage.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }
                    } catch ( Exception e ) { }
                    Toast.makeText(FaceAllowListActivity.this, msgText, Toast.LENGTH_SHORT).show();
                    // update data
                    closeKeyboard();
                    // The list is fetched again after every upload, whether it succeeded or
                    // failed.
                    getAllowListData();
                    break;
                case HANDLER_FACE_SHOW_LOG:
                    try {
                        result = String.valueOf(msg.obj);
                        Toast.makeText(FaceAllowListActivity.this, result, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    /**
     * Any open progress dialog is closed first, so each call builds a new one with the given
     * message. It is a 0 to 100 horizontal bar driven by onProgressCallBack, and only closeDialog
     * dismisses it.
     */
    void createDialog(String message) {
        closeDialog();
        if(progdialog==null) {
            progdialog = new ProgressDialog(this);
            progdialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            progdialog.setCancelable(false);
            progdialog.setIcon(null);
            progdialog.setMessage(message);
            progdialog.setMax(100);
            progdialog.setCanceledOnTouchOutside(false);
            // Back does not dismiss this non-cancelable dialog. It cancels both FaceUtil jobs, and
            // returning false leaves the key event unconsumed.
            progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        closeFU_Restore();
                        closeFU_Backup();
                    }
                    return false;
                }
            });
            progdialog.show();
        }
    }

    /**
     * progdialog is only non-null between createDialog and closeDialog, so this must be called in
     * that window.
     */
    void setDialogMsg(String msg) {
        progdialog.setMessage(msg);
    }

    /**
     * The reference is cleared even if dismiss throws, so createDialog can always build a new
     * dialog.
     */
    void closeDialog() {
        try {
            if (progdialog != null) {
                progdialog.dismiss();
                progdialog = null;
            }
        } catch (Exception e) { progdialog = null; }
    }

    /**
     * Cancels the restore job's connection and drops the reference; with no job running, nothing
     * happens.
     */
    private void closeFU_Restore() {
        try {
            if(FU_Restore != null) {
                FU_Restore.cancelConnect();
                FU_Restore = null;
            }
        } catch (Exception e) { }
    }

    /**
     * Same as closeFU_Restore for the backup job.
     */
    private void closeFU_Backup() {
        try {
            if(FU_Backup != null) {
                FU_Backup.cancelConnect();
                FU_Backup = null;
            }
        } catch (Exception e) { }
    }
}
