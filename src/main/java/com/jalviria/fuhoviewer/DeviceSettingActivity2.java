/*
 * Shows a two-row menu for one device (face recognition, license plate) and forwards the device
 * connection strings received in the launching Intent to the chosen allow-list screen. It also
 * holds a face-enrolment flow. An image picked from the gallery or captured by the camera arrives
 * in onActivityResult, is turned into a composite bitmap saved as a JPEG under a FaceFile folder,
 * and is previewed in an overlay view added to cc_title_bg with name and description fields.
 * Saving uploads that JPEG on a background thread and posts the HTTP outcome to handlerFaceAI on
 * the main looper; on success the overlay is removed and the folder is wiped. The camera output
 * URI is created once in onCreate, and every capture reuses it.
 */
package com.jalviria.fuhoviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.jalviria.fuhoviewer.face.AISetting;
import com.jalviria.fuhoviewer.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceSettingActivity2 extends Activity {

    //region "Variable/Constant"
    public final int ACTIVITY_REQUEST_IMAGE     = 110;
    /**
     * Request codes that route onActivityResult: 110 marks a gallery pick whose URI comes back in
     * the result Intent, and 111 marks a camera capture written into imageURI.
     */
    public final int ACTIVITY_REQUEST_CAMERA    = 111;

    /**
     * Message.what values handled by handlerFaceAI. When Util.isShowLog is set, the upload thread
     * sends SHOW_LOG before UPLOAD.
     */
    public final int HANDLER_FACE_UPLOAD       = 1;
    public final int HANDLER_FACE_SHOW_LOG     = 2;

    /**
     * Stored in face_getImageType so that the overlay's change button reopens the same source the
     * user first picked.
     */
    public final int FACE_IMAGE_TYPE_GALLERY   = 1;
    public final int FACE_IMAGE_TYPE_CAM       = 2;

    ConstraintLayout cc_title_bg;
    ImageButton ibBack;
    ListView lvList;
    ListAdapter adapter = null;
    /**
     * Stays empty until onCreate fills it. Its order fixes which list position opens which screen.
     */
    String[] itemName   = {};
    private String dName     = "";
    private String dType     = "";
    private String dIP       = "";
    private String dPort     = "";
    private String dAcc      = "";
    private String dPwd      = "";
    private String dCH       = "";
    /**
     * Defaults to "N" and becomes "Y" only when the ISP2P extra is true.
     */
    private String dIsP2P    = "N";

    /**
     * Sent as the channel in the face upload and forwarded to the allow-list screens.
     */
    private String dSelectCH = "";

    /**
     * -1 means no source has been picked yet; while it holds, btn_change does nothing.
     */
    int face_getImageType = -1;
    /**
     * Content URI from FileProvider for the temp file made by getImageFile. The camera writes into
     * it, and the file is deleted through the content resolver after decoding or when the overlay
     * is discarded.
     */
    Uri imageURI;
    /**
     * Overlay views placed on top of cc_title_bg. view_faceUploadImage is null whenever no upload
     * overlay is shown, and showFaceImage relies on that to choose between creating the overlay
     * and reusing it.
     */
    View view_faceSelectType;
    View view_faceUploadImage;

    /**
     * Absolute path of the camera temp file, set in getImageFile.
     */
    private  String mPath = "";
    /**
     * Composite JPEG to upload. It is null until an image has been decoded, and save refuses to
     * run while it is null.
     */
    File mOutputFile;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ADJUST_PAN pans the window when the soft keyboard opens instead of resizing it, so the
        // overlay's text fields stay in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.device_setting2);

        // Util.IS_IPAD forces landscape; otherwise the screen is locked to portrait.
        if (Util.IS_IPAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // getStringExtra returns null for a missing key, so these fields can become null despite
        // their "" defaults.
        Intent intent = getIntent();

        boolean isP2P = intent.getBooleanExtra("ISP2P", false);
        if(isP2P) {
            dIsP2P = "Y";
        }

        dName = intent.getStringExtra("NAME");
        dType = intent.getStringExtra("TYPE");
        dIP = intent.getStringExtra("IP");
        dPort = intent.getStringExtra("PORT");
        dAcc = intent.getStringExtra("ACC");
        dPwd = intent.getStringExtra("PWD");
        dCH = intent.getStringExtra("CHANNEL");
        dSelectCH = intent.getStringExtra("SELECT_CHANNEL");

        // If the temp file cannot be created, onCreate returns before the views are bound. The
        // layout is still shown, but the list has no adapter and no listeners are set.
        File imageFile = getImageFile();
        if (imageFile == null) {
            return;
        }

        // The authority must equal the package name plus ".provider" as declared for the
        // FileProvider; getUriForFile throws if the file lies outside the provider's configured
        // paths.
        imageURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", imageFile);

        cc_title_bg = findViewById(R.id.cc_title_bg);
        ibBack = findViewById(R.id.ibBack);
        lvList = findViewById(R.id.lvList);
        // Index 0 is face and index 1 is plate. getView and toAllowListActivity both branch on
        // these positions.
        itemName = new String[] {
                getResources().getString(R.string.face_recognition),
                getResources().getString(R.string.license_plate_reco) };
        adapter = new ListAdapter(this, itemName);
        lvList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        setListener();
    }

    void setListener() {
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row position alone decides the target screen.
                toAllowListActivity(position);
            }
        });
    }

    /**
     * Adapter over the fixed item names that uses the view-holder pattern. getItem and getItemId
     * return placeholders because rows are identified by position only.
     */
    class ListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;
        String[] itemName;


        public ListAdapter(Context context, String[] itemName) {
            this.context = context;
            this.itemName = itemName;
        }

        public final class ViewHolder{
            public ImageView img;
            public TextView tvName;
        }

        @Override
        public int getCount() {
            return itemName.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A fresh holder is built on every call; when a recycled view arrives, it is replaced
            // by the holder kept in the view's tag.
            ViewHolder holder = new ViewHolder();

            if (view == null) {

                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.device_control_list_item, null);
                holder.img = view.findViewById(R.id.image);
                holder.tvName = view.findViewById(R.id.tvName);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }

            holder.tvName.setText(itemName[i]);
            // Position 0 gets the face icon, and any other position gets the plate icon.
            if (i == 0) {
                Util.setImgStyle(DeviceSettingActivity2.this, holder.img, R.drawable.face, R.color.deviceList_list);
            } else {
                Util.setImgStyle(DeviceSettingActivity2.this, holder.img, R.drawable.plate, R.color.deviceList_list);
            }

            return view;
        }
    }

    /**
     * Copies every connection string into a Bundle and starts FaceAllowListActivity for position 0
     * or PlateAllowListActivity for position 1. Any other position leaves intent null, so nothing
     * starts.
     */
    private void toAllowListActivity(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("NAME", dName);
        bundle.putString("TYPE", dType);
        bundle.putString("IP", dIP);
        bundle.putString("PORT", dPort);
        bundle.putString("ACC", dAcc);
        bundle.putString("PWD", dPwd);
        bundle.putString("CHANNEL", dCH);
        bundle.putString("SELECT_CHANNEL", dSelectCH);
        Intent intent = null;

        if (position == 0) {
            intent = new Intent(this, FaceAllowListActivity.class);
        } else if (position == 1) {
            intent = new Intent(this, PlateAllowListActivity.class);
        }
        if (intent != null) {
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void toPlateAllowListActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("NAME", dName);
        bundle.putString("TYPE", dType);
        bundle.putString("IP", dIP);
        bundle.putString("PORT", dPort);
        bundle.putString("ACC", dAcc);
        bundle.putString("PWD", dPwd);
        bundle.putString("CHANNEL", dCH);
        bundle.putString("SELECT_CHANNEL", dSelectCH);
        Intent intent = null;

        intent = new Intent(this, PlateAllowListActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * createTempFile puts a random part between the prefix and ".jpg". The prefix is the yyMMdd
     * date plus "_", seven characters, which meets createTempFile's three-character minimum. The
     * path is also recorded in mPath.
     */
    private File getImageFile() {
        String timeStamp = new SimpleDateFormat("yyMMdd").format(new Date());
        String imageName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(imageName, ".jpg", storageDir);
            mPath = imageFile.getAbsolutePath();
        } catch (IOException ioe) {
            // A null return makes onCreate stop before the screen is wired.
            return null;
        }
        return imageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmap;
        // A gallery result carries its picked URI in the returned Intent. A camera result is
        // decoded from imageURI instead, because EXTRA_OUTPUT sent the image there.
        if ((resultCode == RESULT_OK) && (requestCode == ACTIVITY_REQUEST_IMAGE)) {   //file
            try {

                Uri uri = intent.getData();
                bitmap = AISetting.decodeBitmap(this, uri);
                showFaceImage(bitmap);

            } catch (Exception e) {
                // A decode or display failure is only printed, so no overlay appears for that
                // pick.
                e.printStackTrace();
            }
        } else if ((resultCode == RESULT_OK) && (requestCode == ACTIVITY_REQUEST_CAMERA)) {    //camera
            try {
                bitmap = AISetting.decodeBitmap(this, imageURI);
                showFaceImage(bitmap);

                // The captured file is deleted once decoded. imageURI is kept, so the next capture
                // writes to the same path again.
                int delnum = getContentResolver().delete(imageURI, null, null);
                Log.d("TAG", "  t123  =" + delnum);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves a composite of the decoded image for upload and previews the original image. A null
     * bitmap skips the save, leaving mOutputFile at its previous value, and still shows the
     * overlay with an empty preview.
     */
    private void showFaceImage(Bitmap bitmap) {
        if (bitmap != null) {
            // the composite image is saved for upload, the original one is shown
            Bitmap compositeBitmap = AISetting.getCompositeBitmap(bitmap);
            // The file is named by the current millis in the FaceFile folder, which createFaceFile
            // creates if it is missing.
            mOutputFile = new File(createFaceFile(), System.currentTimeMillis() + ".jpg");
            AISetting.saveBitmap(compositeBitmap, mOutputFile);
        }

        // The first image builds the overlay. Later images, such as those from the change button,
        // only swap the preview, so a typed name and description are kept.
        if (view_faceUploadImage == null)
            CreateDialogFaceUploadImage(bitmap);
        else {
            try {
                ImageView iv_face = view_faceUploadImage.findViewById(R.id.iv_face);
                iv_face.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        }

        // Checks the original size: a 640x480 image warns because 480 < 500. This is only a
        // warning; the saved composite is still kept.
        if (bitmap != null && (bitmap.getWidth() < 500 || bitmap.getHeight() < 500)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                    .setMessage(getResources().getString(R.string.upload_face_image_small))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        // Empty handler: the button only dismisses the warning.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Builds <external storage>/Android/media/<package>/FaceFile, creating it with parents if
     * absent. It returns the path even when mkdirs fails, and the same path is passed to
     * deleteFaceFile to wipe every saved composite.
     */
    private String createFaceFile() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/" + getPackageName() + "/FaceFile";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return path;
    }

    /**
     * Inflates the upload overlay, wires its buttons and adds it to cc_title_bg. Each call adds a
     * new view and overwrites view_faceUploadImage, which is why showFaceImage calls it only when
     * that field is null.
     */
    public void CreateDialogFaceUploadImage(Bitmap bitmap) {

        view_faceUploadImage = LayoutInflater.from(this).inflate(R.layout.face_upload_image, null);
        final ImageView iv_face = view_faceUploadImage.findViewById(R.id.iv_face);
        Button btn_save = view_faceUploadImage.findViewById(R.id.btn_face_save);
        final EditText et_face_name = view_faceUploadImage.findViewById(R.id.et_face_name);
        Button btn_del = view_faceUploadImage.findViewById(R.id.btn_face_del);
        Button btn_change = view_faceUploadImage.findViewById(R.id.btn_face_change);
        final ProgressBar progressBar_face = view_faceUploadImage.findViewById(R.id.progressBar);

        final EditText et_face_desc = view_faceUploadImage.findViewById(R.id.et_face_desc);

        // The spinner stays hidden until a save starts.
        progressBar_face.setVisibility(View.GONE);

        et_face_name.setText("");

        iv_face.setImageBitmap(bitmap);

        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-runs the original source. With face_getImageType still -1, the tap has no
                // effect.
                if (face_getImageType == FACE_IMAGE_TYPE_GALLERY)
                    cropFromGallery();
                else if (face_getImageType == FACE_IMAGE_TYPE_CAM)
                    cropFromTake();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in order: the name must be non-empty first, then an image file
                // must exist; each failure shows a toast and no upload starts.
                if (et_face_name.getText().toString().equals("")) {
                    Toast.makeText(DeviceSettingActivity2.this, getResources().getString(R.string.ai_mas_name), Toast.LENGTH_SHORT).show();
                } else if (mOutputFile == null) {
                    Toast.makeText(DeviceSettingActivity2.this, getResources().getString(R.string.ai_select_face_image), Toast.LENGTH_SHORT).show();
                } else {
                    progressBar_face.setVisibility(View.VISIBLE);

                    // The upload runs off the main thread, and its outcome reaches the UI only
                    // through handlerFaceAI messages.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stays -1 when HttpUploadFaceData throws, so only a returned HTTP 200
                            // counts as success.
                            int soResponse = -1;
                            try {
                                soResponse = AISetting.HttpUploadFaceData(
                                        Uri.fromFile(mOutputFile).getPath(),
                                        dIP, dPort,
                                        dAcc, dPwd,
                                        et_face_name.getText().toString(),
                                        dSelectCH,
                                        dType,
                                        et_face_desc.getText().toString());
                            } catch (Exception e) {
                            }
                            String isUploadImageSuc = "N";

                            if (soResponse == HttpURLConnection.HTTP_OK)
                                isUploadImageSuc = "Y";

                            Message logMessage = new Message();
                            // The raw response code is sent first, so its toast appears before the
                            // success or failure toast.
                            if (Util.isShowLog) {
                                logMessage.what = HANDLER_FACE_SHOW_LOG;
                                logMessage.obj = soResponse;
                                handlerFaceAI.sendMessage(logMessage);
                            }

                            Message message = new Message();
                            message.what = HANDLER_FACE_UPLOAD;
                            message.obj = isUploadImageSuc;
                            handlerFaceAI.sendMessage(message);
                        }
                    });
                    thread.start();
                }
            }
        });

        // Discards the overlay, clears the field so the next image builds a new one, hides the
        // keyboard, and deletes every saved composite and the camera temp file.
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceUploadImage);
                view_faceUploadImage = null;
                closeKey();

                deleteFaceFile(createFaceFile());

                try {
                    int delnum = getContentResolver().delete(imageURI, null, null);
                    Log.d("TAG", "  t124  =" + delnum);
                } catch (Exception e) {
                }

            }
        });

        view_faceUploadImage.bringToFront();
        cc_title_bg.addView(view_faceUploadImage);

    }

    /**
     * Deletes recursively: each child is removed before its directory, so the FaceFile folder
     * itself goes too, and the next createFaceFile recreates it. Any exception, including a failed
     * directory listing, is swallowed.
     */
    private void deleteFaceFile(String deletePath) {
        try {
            File file = new File(deletePath);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int count = 0; count < files.length; count++) {
                    deleteFaceFile(files[count].getAbsolutePath());
                }
                file.delete();
            } else {
                if (file.exists())
                    file.delete();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Bound to the main looper so the upload thread's results touch views on the UI thread.
     */
    Handler handlerFaceAI = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {

                case HANDLER_FACE_SHOW_LOG: {
                    try {
                        String logMessage = String.valueOf(message.obj);
                        Toast.makeText(DeviceSettingActivity2.this, logMessage, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    break;
                }

                case HANDLER_FACE_UPLOAD: {

                    // obj is the "Y" or "N" string set by the upload thread; anything else is
                    // treated as failure.
                    String isUploadImageSuc = String.valueOf(message.obj);
                    String uploadImageMsg = getResources().getString(R.string.upload_face_ng);
                    try {
                        if (isUploadImageSuc.equals("Y")) {
                            uploadImageMsg = getResources().getString(R.string.upload_face_ok);
                            // On success, the overlay is removed and the FaceFile folder is wiped.
                            // On failure, the overlay stays with its spinner hidden so the user
                            // can retry.
                            if (view_faceUploadImage != null) {
                                cc_title_bg.removeView(view_faceUploadImage);
                                view_faceUploadImage = null;
                            }

                            deleteFaceFile(createFaceFile());

                        } else {
                            if (view_faceUploadImage != null) {
                                view_faceUploadImage.findViewById(R.id.progressBar).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // A result toast is shown in both cases.
                    Toast.makeText(DeviceSettingActivity2.this, uploadImageMsg, Toast.LENGTH_SHORT).show();

                    break;
                }

            }
        }
    };

    /**
     * Inflates an overlay that offers the gallery or the camera. The choice is stored in
     * face_getImageType before launching, so btn_change can repeat it. The four background views
     * dismiss the overlay without picking.
     */
    public void CreateDialogFaceSelectType() {

        view_faceSelectType = LayoutInflater.from(this).inflate(R.layout.face_set_image, null);

        View v_bg1 = view_faceSelectType.findViewById(R.id.v_bg1);
        View v_bg2 = view_faceSelectType.findViewById(R.id.v_bg2);
        View v_bg3 = view_faceSelectType.findViewById(R.id.v_bg3);
        View v_bg4 = view_faceSelectType.findViewById(R.id.v_bg4);


        LinearLayout ll_photo = view_faceSelectType.findViewById(R.id.ll_photo);
        LinearLayout ll_camera = view_faceSelectType.findViewById(R.id.ll_camera);

        ll_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                face_getImageType = FACE_IMAGE_TYPE_GALLERY;
                cropFromGallery();
                // The overlay is removed right after the picker starts; the result comes back
                // later in onActivityResult.
                cc_title_bg.removeView(view_faceSelectType);
            }
        });

        ll_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                face_getImageType = FACE_IMAGE_TYPE_CAM;
                cropFromTake();
                cc_title_bg.removeView(view_faceSelectType);
            }
        });

        v_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });

        v_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });

        v_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });

        v_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });

        view_faceSelectType.bringToFront();
        cc_title_bg.addView(view_faceSelectType);

    }

    /**
     * Hides the soft keyboard using the decor view's window token. A failure is only logged.
     */
    public void closeKey() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("TAG", "關閉鍵盤失敗");
        }
    }

    /**
     * Opens any app that returns image content; the result comes back under
     * ACTIVITY_REQUEST_IMAGE.
     */
    private void cropFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE);
    }

    /**
     * Opens the camera only when CAMERA is already granted. Otherwise this call only issues the
     * permission request with code 2.
     */
    private void cropFromTake() {
        try {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                openCamera();
            }
        } catch (Exception e) {
            Log.d("TAG", "");
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full image to imageURI, which onActivityResult
     * then decodes. Failures such as having no camera app are swallowed.
     */
    private void openCamera() {
        try {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);

            startActivityForResult(intent, ACTIVITY_REQUEST_CAMERA);
        } catch (Exception e) {
        }
    }
}
