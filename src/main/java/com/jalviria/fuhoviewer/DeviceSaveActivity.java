/*
 * Lists the snapshot images and recorded videos that the app keeps under the shared DCIM folder.
 * It shows a tapped image, plays a tapped video, and lets each row be deleted or shared. onCreate
 * builds the lists, tabs and media controller in initUI and then wires listeners in setListener,
 * and onResume reloads both name lists in place. From API 29 all file access goes through
 * MediaStore, matching on display name and RELATIVE_PATH; below that it uses direct File paths.
 * The isPort flag and the layout params captured on first window focus let the screen switch
 * between the list layout and a full-display viewer.
 */
package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalviria.fuhoviewer.util.FlatTabGroup;
import com.jalviria.fuhoviewer.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Single screen with two tabs that share one ListView and one preview area: an ImageView for
 * snapshots, with a VideoView laid over the same slot for videos.
 */
public class DeviceSaveActivity extends Activity {

    /**
     * Tab indexes stored in selectTab; the tab click listeners compare against the literals 0 and
     * 1, which must stay equal to these values.
     */
    private static final int SNAPSHOTS = 0;
    private static final int DOWNLOAD = 1;

    TextView tv_title;
    ImageButton ibBack, ibBack2;
    ConstraintLayout clayoutView, clayoutList, constraintLayout;
    ImageView ivImage;
    ListView lvList;
    /**
     * aList holds snapshot names and dList holds video names; each map carries a single key,
     * "child", with the display name.
     */
    List<HashMap<String, String>> aList, dList;
    /**
     * Replaced by a new ListAdapter on every tab switch, so code that needs the current adapter
     * must read this field again rather than keep a reference.
     */
    ListAdapter adapter = null;
    /**
     * Name of the row last tapped; the scroll listener compares row text against it to keep the
     * highlight on the right row while views are recycled.
     */
    String currFileName = "";
    /**
     * Guards setPortrait and setLandsape so each applies its view changes only when the layout
     * actually changes state.
     */
    private boolean isPort = true;   // 設定 預設螢幕版面狀態
    Display display;
    ImageButton ib_full;
    private FlatTabGroup tabGroup;
    private RadioButton tabGroup_RB_S, tabGroup_RB_D;
    private ArrayList<RadioButton> listOfRadioButtons;
    private int selectTab = SNAPSHOTS;
    private VideoView video_player;
    String dir_path_snapshots, dir_path_videos;
    /**
     * Original ivImage layout params, captured once on first window focus; setPortrait restores
     * them to both the image and the video view.
     */
    ViewGroup.LayoutParams layoutParams;
    boolean isSetlayoutParams = false;
    LinearLayout llvideoView;
    RelativeLayout rl_video;
    FrameLayout fl_video;
    /**
     * Bottom padding for the MediaController, so its bar sits at the bottom edge of the video view
     * instead of the bottom of the display.
     */
    int controllerbottom = 0;
    /**
     * Full-screen toggle state for ib_full; false means the list layout is showing.
     */
    boolean isFull = false;
    private MediaController mController;
    /**
     * Filled only by the API 35+ insets listener; both stay 0 on older systems.
     */
    int statusBarHeight = 0;
    int navBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_save);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ibBack = (ImageButton) findViewById(R.id.ibBack); // 縮小螢幕使用
        ibBack2 = (ImageButton) findViewById(R.id.ibBack2); // 全螢幕使用
        clayoutView = findViewById(R.id.clayoutView);
        clayoutList = findViewById(R.id.clayoutList);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        lvList = (ListView) findViewById(R.id.lvList);
        tabGroup = findViewById(R.id.tabGroup);
        video_player = findViewById(R.id.videoView);
        ib_full = findViewById(R.id.ib_full);
        constraintLayout = findViewById(R.id.constraintLayout);

        // Runs before the lists are built, so the folder queries in doResume see the storage after
        // this cleanup.
        Util.deleteDownloadTmpFile(this);


        // initUI must run first: it assigns tabGroup_RB_S and tabGroup_RB_D through setGroup, and
        // setListener attaches click listeners to those two buttons.
        initUI();
        setListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once, on the first focus gain, when views have been measured; layoutParams is saved
        // before onConfigurationChanged can replace it with full-display params, and mController
        // already exists from initUI.
        if (hasFocus && !isSetlayoutParams) {
            layoutParams = ivImage.getLayoutParams();
            onConfigurationChanged(this.getResources().getConfiguration());

            isSetlayoutParams = true;

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            // Gap from the bottom of the video view to the bottom of the display; e.g. display
            // height 2000, video Y 300 and height 600 give 2000 - 900 = 1100 px.
            controllerbottom = display.getHeight() - ((int) video_player.getY() + video_player.getHeight());
            // On API 35+ the root is padded by the system bars, so their heights come off the gap;
            // with status 80 and nav 120 the 1100 above becomes 900.
            if (Build.VERSION.SDK_INT >= 35) {
                controllerbottom -= (statusBarHeight + navBarHeight);
            }

            mController.setPadding(0, 0, 0, controllerbottom);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen in Util's shared static fields as the current activity.
        Util.CurrentActivityType = "SAVR";
        Util.CurrentActivity = this;
        // Lists are reloaded on every resume, so files added or removed while the screen was
        // hidden are shown.
        doResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback is stopped and the placeholder image restored, so returning to the screen shows
        // no stale video frame; ivImage is made visible again because a video tap hides it.
        if (video_player != null && video_player.isPlaying()) {
            video_player.stopPlayback();
        }
        ivImage.setVisibility(View.VISIBLE);
        ivImage.setImageResource(R.drawable.no_video);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also called directly from onWindowFocusChanged to apply the starting orientation.
     * Orientations other than portrait and landscape change nothing, and landscape is applied only
     * when Util.IsiPad(this) returns false.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        // 檢查目前螢幕方向
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortrait();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!Util.IsiPad(this)) {
                setLandsape(!Util.IS_IPAD);
            }
        }

    }

    /**
     * Does nothing when already in portrait; otherwise it restores the title, list and back button
     * and puts back the saved layoutParams. That needs onWindowFocusChanged to have run first.
     */
    void setPortrait() {
        if (isPort) {

        } else {
            isPort = true;
            tv_title.setVisibility(View.VISIBLE);
            ibBack.setVisibility(View.VISIBLE);
            clayoutList.setVisibility(View.VISIBLE);
            lvList.setVisibility(View.VISIBLE);
            ibBack2.setVisibility(View.GONE);

            ivImage.setLayoutParams(layoutParams);
            video_player.setLayoutParams(layoutParams);
            // Restores the padding that lifts the controller to the bottom of the smaller video
            // view.
            mController.setPadding(0, 0, 0, controllerbottom);
        }
    }

    /**
     * Acts only from portrait and only when cond is true. Both views get one shared params object
     * sized to the full display, so the controller padding drops to 0 because the video now
     * reaches the bottom of the screen. It reads the display field, which onConfigurationChanged
     * sets.
     */
    void setLandsape(boolean cond) {
        if (isPort) {
            if (cond) {
                isPort = false;
                tv_title.setVisibility(View.GONE);
                ibBack.setVisibility(View.GONE);
                clayoutList.setVisibility(View.GONE);
                lvList.setVisibility(View.GONE);
                ibBack2.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams resizeParams = new ConstraintLayout.LayoutParams(display.getWidth(), display.getHeight());
                ivImage.setLayoutParams(resizeParams);
                video_player.setLayoutParams(resizeParams);


                mController.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Takes the two tab buttons from the FlatTabGroup only when it has exactly two children; with
     * any other count, or on an exception, the two fields stay unassigned, and the tab code reads
     * them later.
     */
    private void setGroup() {
        try {
            if (tabGroup.getChildCount() == 2) {
                listOfRadioButtons = tabGroup.getadioBtn();
                tabGroup_RB_S = listOfRadioButtons.get(0);
                tabGroup_RB_D = (listOfRadioButtons.get(1));
            }
        } catch (Exception e) {

        }
    }

    /**
     * The controller is wired both ways: the anchor view places it over the video,
     * setMediaController makes the VideoView show it, and setMediaPlayer lets its buttons drive
     * playback. It must exist before onWindowFocusChanged pads it.
     */
    private void initVideoPlayer() {
        mController = new MediaController(this);
        mController.setAnchorView(video_player);
        video_player.setMediaController(mController);
        mController.setMediaPlayer(video_player);
    }

    public void initUI() {

        // On API 35+ the root is padded by the system bar insets, and the heights are recorded for
        // controllerbottom. requestApplyInsets makes the listener run without waiting for the next
        // inset change.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayout, (v, insets) -> {
                Log.d("DEBUG", "InsetsListener: status=" + statusBarHeight + " nav=" + navBarHeight);
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
                // When the top inset is 0, the platform status bar height resource is used
                // instead, so the padding still clears the status bar.
                statusBarHeight = inset.top > 0 ? inset.top : getStatusBarHeight();
                navBarHeight = inset.bottom;
                Log.d("DEBUG", "InsetsListener: status=" + statusBarHeight + " nav=" + navBarHeight);
                v.setPadding(inset.left, statusBarHeight, inset.right, navBarHeight);
                return insets;
            });
            constraintLayout.requestApplyInsets();
        }

        // show full screen button on tablet
        if (Util.IS_IPAD) {
            // With Util.IS_IPAD set the screen is fixed to landscape, and full-screen comes only
            // from the ib_full button, because onConfigurationChanged skips setLandsape when
            // Util.IsiPad(this) is true.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ib_full.setVisibility(View.VISIBLE);
        }

        ColorDrawable line = new ColorDrawable(getResources().getColor(R.color.white));
        lvList.setDivider(line);
        // Draws a 2 px white line between rows.
        lvList.setDividerHeight(2);

        // Both lists start empty and are filled in place by doResume; the adapter keeps a
        // reference to aList, so those later fills show up in it.
        aList = new ArrayList<HashMap<String, String>>();
        adapter = new ListAdapter(this, aList);
        // picture
        dir_path_snapshots = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronDVR/snapshots";
        if (Build.VERSION.SDK_INT >= 29) {
            dir_path_snapshots = Environment.DIRECTORY_DCIM + "/VacronDVR/snapshots";
        }

        dList = new ArrayList<HashMap<String, String>>();
        // video
        dir_path_videos = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronDVR/videos";
        if (Build.VERSION.SDK_INT >= 29) {
            dir_path_videos = Environment.DIRECTORY_DCIM + "/VacronDVR/videos";
        }

        // setGroup has to come before setRB_S_Data, which checks and colours the two buttons; the
        // snapshots tab is the default.
        setGroup();
        setRB_S_Data();
        initVideoPlayer();
    }

    void setListener() {
        ibBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ibBack2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                for (int i = 0; i < visibleItemCount; i++) {

                    View convertView = lvList.getChildAt(i);
                    if (convertView != null) {
                        ViewHolder holder = (ViewHolder) convertView.getTag();

                        if (holder.sFileName.getText().equals(currFileName)) {
                            holder.hScrollView.setBackgroundResource(R.color.list_click_color);
                        } else {
                            holder.hScrollView.setBackgroundResource(R.color.colorCancel);
                        }
                    }
                }
            }

        });
        // Both buttons were assigned by setGroup inside initUI, which runs before this method.
        tabGroup_RB_S.setOnClickListener(RB_S_OnClickListener);
        tabGroup_RB_D.setOnClickListener(RB_D_OnClickListener);

        // full screen action
        ib_full.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // isFull false switches to the full-display layout with a close icon; true returns
                // to portrait; the flag flips after either branch.
                if (isFull) {
                    ib_full.setImageResource(R.drawable.home_player_bar_full);
                    setPortrait();
                } else {
                    ib_full.setImageResource(R.drawable.bar_full_close);
                    setLandsape(true);
                }
                isFull = !isFull;
            }
        });

    }

    private View.OnClickListener RB_D_OnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // A click on the tab that is already active reloads nothing.
            if (selectTab != 1) {
                setRB_D_Data();
            }

        }
    };

    private View.OnClickListener RB_S_OnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (selectTab != 0) {
                setRB_S_Data();
            }

        }
    };

    private void setRB_D_Data() {
        // selectTab is set before the adapter swap, because the row click handlers read it when
        // they are clicked to choose video playback or image display and the folder to delete from
        // or share.
        selectTab = 1;
        tabGroup_RB_S.setChecked(false);
        tabGroup_RB_D.setChecked(true);
        tabGroup_RB_S.setTextColor(Color.WHITE);
        // Checked state and colours are set by hand: the active tab gets the dark text colour and
        // the other gets white.
        tabGroup_RB_D.setTextColor(Color.parseColor("#00546b"));
        updateLVDate(dList);
    }

    private void setRB_S_Data() {
        selectTab = 0;
        tabGroup_RB_S.setChecked(true);
        tabGroup_RB_D.setChecked(false);
        tabGroup_RB_S.setTextColor(Color.parseColor("#00546b"));
        tabGroup_RB_D.setTextColor(Color.WHITE);
        updateLVDate(aList);
    }

    void doResume() {

        // Reattaches whichever adapter is current; both lists are refilled in place, so the
        // adapter sees new contents whichever list it wraps.
        lvList.setAdapter(adapter);
        initChildDataList(aList, dir_path_snapshots, false);
        initChildDataList(dList, dir_path_videos, true);
        adapter.notifyDataSetChanged();
    }

    private void updateLVDate(List<HashMap<String, String>> list) {
        try {
            // A fresh adapter is built for the chosen list, not a swap of the list inside the old
            // one; exceptions are ignored.
            adapter = new ListAdapter(this, list);
            lvList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * From API 29, dir is a relative path for MediaStore; below it, dir is an absolute folder
     * path, matching how initUI builds the paths.
     */
    private void initChildDataList(List<HashMap<String, String>> list, String dir, boolean isVideo) {
        if (Build.VERSION.SDK_INT >= 29) {
            initChildDataList29UP(list, dir, isVideo);
        } else {
            initChildDataListOLD(list, dir);
        }
    }

    private void initChildDataList29UP(List<HashMap<String, String>> list, String dir, boolean isVideo) {
        list.clear();
        // RELATIVE_PATH values end in a slash, so one is added when missing: "DCIM/a/videos"
        // becomes "DCIM/a/videos/".
        String relativePath = (dir.endsWith("/") ? dir : (dir + "/"));
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        // Exact equality, so only files directly in that folder match and files in subfolders do
        // not.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " = ?";
        String[] selectionArgs = new String[]{relativePath};

        // The Images column constants are used with the video URI as well; _ID, DISPLAY_NAME and
        // RELATIVE_PATH are the shared MediaColumns names, so they match in both tables.
        Uri contentUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String dataAddedCol = isVideo ? MediaStore.Video.Media.DATE_ADDED : MediaStore.Images.Media.DATE_ADDED;
        // Newest first, by the time the file was added to MediaStore.
        String sortOrder = dataAddedCol + " DESC";

        Cursor cursor = getContentResolver().query(
                contentUri, projection, selection, selectionArgs, sortOrder);

        // A null cursor leaves the list empty, since it was cleared above.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                HashMap<String, String> map = new HashMap<>();
                map.put("child", fileName);
                list.add(map);
            }
            cursor.close();
        }
    }


    /**
     * Creates the folder when it is missing and lists only regular files, in whatever order
     * listFiles returns. Any exception, including a null array from listFiles, leaves the list
     * empty or partly filled.
     */
    private void initChildDataListOLD(List<HashMap<String, String>> list, String dir) {
        try {
            list.clear();
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File[] allFiles = file.listFiles();
            for (File s : allFiles) {
                if (s.isFile()) {

                    String child = s.getName();
                    HashMap<String, String> NewItemMap = new HashMap<String, String>();
                    NewItemMap.put("child", child);
                    list.add(NewItemMap);
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Builds an absolute file path: on API 29+ from the public DCIM directory rather than from
     * dir_path_videos, which is relative there. Playback starts at once, and failures are ignored.
     */
    private void playVideo(String V_Path) {
        try {
            String video_name = V_Path;
            String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronDVR/videos";
            if (Build.VERSION.SDK_INT >= 29) {
                videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/VacronDVR/videos";
            }
            File videoFile = new File(videoPath);
            videoFile = new File(videoFile, video_name);

            video_player.setVideoURI(Uri.parse(videoFile.getPath()));
            video_player.requestFocus();
            video_player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Cached in each row view's tag, so getView, the scroll listener and the tap handler can reach
     * the row's widgets without findViewById.
     */
    public final class ViewHolder {
        public HorizontalScrollView hScrollView;
        public TextView sFileName;
        public Button btn_edit;
        public ImageView iv_share;
    }

    /**
     * Holds the given list by reference, so in-place changes followed by notifyDataSetChanged show
     * up. The screen width is read once at construction and used to size the name column.
     */
    public class ListAdapter extends BaseAdapter {
        DisplayMetrics metrics;
        private Context context;
        private LayoutInflater mInflater;
        List<HashMap<String, String>> mItemList;
        int vWidth;
        int vHeight;

        public ListAdapter(Context context, List<HashMap<String, String>> mItemList) {
            this.context = context;
            this.metrics = context.getResources().getDisplayMetrics();
            this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mItemList = mItemList;
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m);
            vWidth = m.widthPixels; // 螢幕解析度的寬
            vHeight = m.heightPixels; // 螢幕解析度的高

        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index rather than the map; callers here read names from mItemList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is given. Listeners are set on every bind and
         * capture m_position and fileName, so a recycled row always acts on the item it currently
         * shows.
         */
        @Override
        public View getView(final int m_position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.mInflater.inflate(R.layout.device_list_file_child, null);

                holder.hScrollView = (HorizontalScrollView) convertView.findViewById(R.id.hScrollView);
                holder.sFileName = (TextView) convertView.findViewById(R.id.tv_filename);

                holder.btn_edit = (Button) convertView.findViewById(R.id.btn_edit);
                holder.iv_share = (ImageView) convertView.findViewById(R.id.iv_share);
                holder.iv_share.setVisibility(View.VISIBLE);

                holder.btn_edit.setText(getResources().getString(R.string.deviceSave_Del));
                convertView.setTag(holder);
                holder.sFileName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // For example, 1080 px width at density 3 gives 1080 - 180 = 900 px for the name.
                holder.sFileName.setWidth(vWidth - (int) (metrics.density * 60)); // 60 是為 btn的屬性綁定時 保留的空間

                holder.sFileName.setFocusable(false);
                holder.sFileName.setFocusableInTouchMode(false);
                holder.sFileName.setTextSize(16);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String fileName = this.mItemList.get(m_position).get("child");
            holder.sFileName.setText(fileName);

            holder.sFileName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 滑動listview，取得擁有焦點的層 , 標註顏色
                    int firstItemPosition = lvList.getFirstVisiblePosition();
                    // Converts the adapter position to a child index; with first visible 5 and a
                    // tap on position 7, child 2 is the tapped row.
                    int index = m_position - firstItemPosition;
                    View item = lvList.getChildAt(index);
                    ViewHolder holder = (ViewHolder) item.getTag();

                    holder.hScrollView.setBackgroundResource(R.color.list_click_color);

                    // The name comes from the tapped row. On the video tab the image is hidden and
                    // the video plays over its slot; otherwise any video is stopped and the image
                    // is loaded.
                    currFileName = holder.sFileName.getText().toString();
                    if (selectTab == DOWNLOAD) {
                        ivImage.setVisibility(View.INVISIBLE);
                        playVideo(currFileName);
                    } else {
                        if (video_player != null && video_player.isPlaying()) {
                            video_player.stopPlayback();
                        }
                        // Looks up the image row by display name and relative path, then opens and
                        // decodes the first match; no match or a failed decode clears the view.
                        if (Build.VERSION.SDK_INT >= 29) {
                            // 获取指定路径的图片
                            ContentResolver resolver = context.getContentResolver();
                            String[] projection = new String[]{
                                    MediaStore.Images.Media._ID,
                            };

                            String[] selectionArgs = new String[]{
                                    currFileName,
                                    dir_path_snapshots + "/",
                            };

                            Cursor cursor = resolver.query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    projection,
                                    MediaStore.Images.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.RELATIVE_PATH + " = ?",
                                    selectionArgs,
                                    null
                            );

                            Bitmap bitmap = null;
                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                                Uri contentUri = ContentUris.withAppendedId(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                                );
                                try (InputStream is = resolver.openInputStream(contentUri)) {
                                    bitmap = BitmapFactory.decodeStream(is);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            // 显示图片
                            if (bitmap != null) {
                                ivImage.setImageBitmap(bitmap);  // 显示 Bitmap
                            } else {
                                ivImage.setImageDrawable(null); // 清空 ImageView
                            }
                        } else {
                            // Below API 29 the file is decoded directly from its path; a missing
                            // file leaves the previous image showing.
                            File request_file = new File(dir_path_snapshots + "/" + currFileName);
                            if (request_file.exists()) {
                                // 获取指定路径的图片并显示到 ImageView
                                Bitmap bitmap = BitmapFactory.decodeFile(request_file.getAbsolutePath());
                                ivImage.setImageBitmap(bitmap);
                            }
                        }

                        ivImage.setVisibility(View.VISIBLE);
                    }

                    // 其餘的就必須將層顏色恢復原本顏色
                    for (int i = 0; i < lvList.getChildCount(); i++) {
                        if (i + firstItemPosition != m_position) {
                            View tempitem = lvList.getChildAt(i);
                            if (tempitem != null) {
                                ViewHolder tempholder = (ViewHolder) tempitem.getTag();
                                // Each other row is also scrolled back to its start, so a row slid
                                // sideways goes back to its resting state.
                                tempholder.hScrollView.scrollTo(0, 0);
                                tempholder.hScrollView.setBackgroundResource(R.color.colorCancel);
                            }
                        }
                    }

                }

            });

            // ------------- Delete file ----------------
            holder.btn_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Deletes only from the active tab, and only when its list is not empty.
                        // The folder suffix is passed instead of dir_path_*, because deleteFile
                        // adds the DCIM or external-storage prefix itself. Whether or not the
                        // delete succeeds, the folder is re-read and a new adapter built.
                        if (aList.size() > 0 && selectTab == SNAPSHOTS) {
                            deleteFile(DeviceSaveActivity.this, fileName, "/VacronDVR/snapshots", false);
                            initChildDataList(aList, dir_path_snapshots, false);
                            updateLVDate(aList);
                        } else if (dList.size() > 0 && selectTab == DOWNLOAD) {
                            deleteFile(DeviceSaveActivity.this, fileName, "/VacronDVR/videos", true);
                            initChildDataList(dList, dir_path_videos, true);
                            updateLVDate(dList);
                        }

                    } catch (Exception e) {
                    }
                }
            });

            // ------------- share file ----------------

            holder.iv_share.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Swaps the share icon for a pressed look on down and back on up or cancel;
                    // returning false lets the click listener below still fire.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holder.iv_share.setImageResource(R.drawable.btn_share_icon_dow);
                        Log.i("log", "action_down");
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Log.i("log", "action_up");
                        holder.iv_share.setImageResource(R.drawable.btn_share_icon);
                    }

                    return false;
                }
            });
            holder.iv_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = null;
                        // A content Uri is found through MediaStore by name and relative path for
                        // the active tab; with no match, uri stays null and the intent carries no
                        // stream.
                        if (Build.VERSION.SDK_INT >= 29) {
                            ContentResolver resolver = context.getContentResolver();

                            Uri contentUri = selectTab == DOWNLOAD ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            String path = selectTab == DOWNLOAD ? dir_path_videos : dir_path_snapshots;

                            String[] projection = new String[]{
                                    MediaStore.Images.Media._ID,
                            };

                            String[] selectionArgs = new String[]{
                                    fileName,
                                    path + "/",
                            };

                            Cursor cursor = resolver.query(
                                    contentUri,
                                    projection,
                                    MediaStore.Images.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.RELATIVE_PATH + " = ?",
                                    selectionArgs,
                                    null
                            );

                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                                uri = ContentUris.withAppendedId(
                                        contentUri, id
                                );
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronDVR/videos";
                            String path = selectTab == DOWNLOAD ? videoPath : Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronDVR/snapshots";
                            File videoFile = new File(path);
                            videoFile = new File(videoFile, holder.sFileName.getText().toString());
                            // Below API 29 the file is exposed through FileProvider with authority
                            // "<package>.provider"; the name comes from the row text, which
                            // matches fileName for this bind.
                            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", videoFile);
                        }
                        // The MIME type follows the active tab: video for the download tab, image
                        // otherwise.
                        String shareType = selectTab == DOWNLOAD ? "video/*" : "image/*";

                        final Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType(shareType);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        // open share line
                        shareIntent.setPackage("jp.naver.line.android");
                        startActivity(Intent.createChooser(shareIntent,
                                getResources().getString(R.string.share)));

                    } catch (Exception e) {
                        Log.d("TAG", "");
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Reads the platform dimen "status_bar_height" in pixels and returns 0 when it cannot be
     * found; used only as the fallback when the top inset is 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * absolutePath is a folder suffix starting with "/". From API 29 the relative path is DCIM
     * plus the suffix plus "/", e.g. "DCIM" + "/a/snapshots" + "/", the same form that
     * initChildDataList29UP queries. It returns true only when at least one row or file was
     * removed; a SecurityException returns false.
     */
    public boolean deleteFile(Context context, String displayName, String absolutePath, boolean isVideo) {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();

            Uri contentUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // 使用 MediaStore 的精确查询选择条件
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
            String[] selectionArgs = new String[]{displayName, Environment.DIRECTORY_DCIM + absolutePath + "/"};

            try {
                int rowsDeleted = resolver.delete(contentUri, selection, selectionArgs);
                return rowsDeleted > 0; // 删除成功
            } catch (SecurityException e) {
                e.printStackTrace();
                return false; // 无权限删除文件
            }
        } else {
            // Below API 29 the file is the external-storage root plus the suffix plus the name; a
            // missing file returns false.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + absolutePath;
            File file = new File(path);
            file = new File(file, displayName);
            if (file.exists()) {
                return file.delete();
            }
        }

        return false;
    }
}
