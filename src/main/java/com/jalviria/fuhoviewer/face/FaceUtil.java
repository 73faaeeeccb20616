/*
 * Runs one face-database job against a device on its own thread, then reports the result on the
 * main thread through the FaceUtilCallBack that the constructing Context has to implement. The
 * constructor used sets type to the job: listing faces, deleting or modifying one, or backing the
 * whole database up to a file or restoring it from one. run() dispatches on that string. Results
 * and PROGRESS percentages go through sendMessage, whose Handler maps each message code to its
 * callback. cancelConnect may be called from another thread, which is why isCancel and connection
 * are volatile.
 */
package com.jalviria.fuhoviewer.face;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call start(), not run(), so that the network work stays off the main thread; each instance
 * carries the data for one job.
 */
public class FaceUtil extends Thread {

    private String deviceIP = "";
    private String Acc = "", Pwd = "";
    private String type = "Get";
    /**
     * Parsed from the selCh and type strings; if either fails to parse, both are reset to -1.
     */
    private int selectCH = -1, dType = -1;
    private int dPort;
    private int faceIdx = -1;
    private FaceData faceData;
    private String filePath = "";
    /**
     * Base64 of "acc:pwd", filled in by run() and sent as the Basic Authorization value; it is
     * null until run() starts.
     */
    private String adminBase64DecodedStr;
    private volatile boolean isCancel = false;
    /**
     * The connection last opened by openConnection, kept so that cancelConnect can disconnect it
     * from another thread.
     */
    private volatile HttpURLConnection connection;

    // face command
    static final String FACE_MODIFY = "FaceModify";
    /**
     * deviceUrl appends these to the device address, followed by the channel number and
     * AISetting.CGI.
     */
    static final String DB_BACKUP = "/backupIVSFaceDB";
    static final String DB_RESTORE = "/restoreIVSFaceDB";
    private static final String FACE_DB_DIR = "FaceDB";
    private static final String FILE_EXT = ".ini";

    private static final String TAG = "TAG_FaceUtil";
    private FaceUtilCallBack callback;

    /**
     * What codes that the handler turns into the matching callback.
     */
    private static final int GET_DATA = 0;
    private static final int SET_DATA = 1;
    private static final int PROGRESS = 2;
    private static final int LOGCAT = 3;

    // onLogcatCallBack codes
    private static final int BACKUP_NG = 4;
    private static final int BACKUP_OK = 5;
    private static final int RESTORE_NG = 6;
    private static final int RESTORE_OK = 7;
    /**
     * The backup file was created but not finished, so the caller deletes it.
     */
    private static final int BACKUP_REMOVE = 8;

    /**
     * The context is cast to FaceUtilCallBack, so a Context without that interface fails here with
     * ClassCastException. The type argument fills dType, while the job field type is set to "Get"
     * and overwritten by the other constructors.
     */
    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type) {
        // get face list
        this.deviceIP = ip;
        this.dPort = port;
        this.Acc = acc;
        this.Pwd = pwd;
        this.type = "Get";
        this.callback = (FaceUtilCallBack)context;
        try {
            this.dType = Integer.valueOf(type).intValue();
            this.selectCH = Integer.valueOf(selCh).intValue();
        } catch (Exception e) {
            this.dType = -1;
            this.selectCH = -1;
        }
    }

    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type, int idx) {
        // delete a face
        this(context, ip, port, acc, pwd, selCh, type);
        this.type = "Delete";
        this.faceIdx = idx;
    }

    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type, FaceData data) {
        // set description and valid time of a face
        this(context, ip, port, acc, pwd, selCh, type);
        this.type = "Set";
        this.faceData = data;
    }

    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type, String path, String action) {
        // "Backup" the device face DB into path, or "Restore" it from path
        this(context, ip, port, acc, pwd, selCh, type);
        // action has to be exactly "Backup" or "Restore"; any other value falls through run() to a
        // face-list fetch.
        this.type = action;
        this.filePath = path;
    }

    @Override
    public void run() {
        // Computed before dispatch because every branch except Delete authenticates with it;
        // Delete passes Acc and Pwd to AISetting directly.
        adminBase64DecodedStr = new String(Base64.encode((Acc + ":" + Pwd).getBytes(), Base64.NO_WRAP));
        if (type.equals("Delete")) {
            String result = AISetting.deleteFacesData(deviceIP, String.valueOf(dPort), Acc, Pwd,
                    String.valueOf(selectCH), String.valueOf(dType), String.valueOf(faceIdx)) ? "Y" : "N";
            sendMessage(SET_DATA, 0, result);
        } else if (type.equals("Set")) {
            setFaceData();
        } else if (type.equals("Backup")) {
            backupFaceDB();
        } else if (type.equals("Restore")) {
            restoreFaceDB();
        } else {
            getFaceData();
        }
    }

    /**
     * Face commands take the selected channel, except on type 3 (as AddFaceJpg).
     */
    private String deviceUrl(String command) {
        return "http://" + deviceIP + ":" + dPort + command + (dType == 3 ? "" : String.valueOf(selectCH)) + AISetting.CGI;
    }

    private void getFaceData() {
        int ii = 0;
        ArrayList<FaceData> faces = new ArrayList<FaceData>();
        try {
            // Makes up to three tries, 100 ms apart, while the reply is null or empty; the first
            // non-empty reply ends the loop whether or not it parses.
            do {
                String recallString = AISetting.httpGetFacesDate(deviceUrl(AISetting.GET_FACE_LIST), adminBase64DecodedStr, "");
                if ((recallString != null) && (!recallString.equals(""))) {
                    faces = getFaces(recallString);
                    break;
                } else {
                    ii = ii + 1;
                    Thread.sleep(100);
                }
                Log.d(TAG, "retryCount = " + ii);
            } while (ii < 3);
            // ii reaches 3 only when all three replies were empty, so the callback gets null
            // instead of an empty list.
            if (ii >= 3)
                faces = null;
        } catch (Exception e) {
            // report no result on failure
            faces = null;
        }
        sendMessage(GET_DATA, 0, faces);
    }

    private void setFaceData() {
        String result = "N";
        try {
            // Example: idx 5 on channel 2 gives
            // "FaceModify2=5&describe=...&start_time=...&end_time=..."; only describe is
            // URL-encoded.
            String command = FACE_MODIFY + (dType == 3 ? "" : String.valueOf(selectCH)) + "=" + faceData.getIdx()
                    + "&describe=" + URLEncoder.encode(faceData.getDesc(), "UTF-8")
                    + "&start_time=" + faceData.getStartDate() + "&end_time=" + faceData.getEndDate();
            String reply = AISetting.httpGetFacesDate("http://" + deviceIP + ":" + dPort, adminBase64DecodedStr, command);
            // Only the exact reply "OK FaceModify" counts as success; a null reply throws inside
            // the try, and the result stays "N".
            if (reply.equals("OK " + FACE_MODIFY))
                result = "Y";
        } catch (Exception e) {
            Log.e(TAG, "setFaceData: " + e.getMessage());
        }
        sendMessage(SET_DATA, 0, result);
    }

    private static ArrayList<FaceData> getFaces(String pStr) {
        ArrayList<FaceData> faces = new ArrayList<FaceData>();
        try {
            // Each AllowList entry needs idx, name, describe, start_time and end_time, and both
            // times have to be numeric strings.
            JSONArray faceJsonArray = new JSONObject(pStr).getJSONArray("AllowList");
            for (int i = 0; i < faceJsonArray.length(); i++) {
                JSONObject faceJsonObj = faceJsonArray.getJSONObject(i);
                FaceData face = new FaceData();
                face.setIdx(faceJsonObj.getString("idx"));
                face.setName(faceJsonObj.getString("name"));
                face.setDesc(faceJsonObj.getString("describe"));
                face.setControlTime(
                        Long.valueOf(faceJsonObj.getString("start_time")),
                        Long.valueOf(faceJsonObj.getString("end_time")));
                faces.add(face);
            }
        } catch (Exception e) {
            // One bad entry discards the whole list, not just that entry.
            faces = null;
        }
        return faces;
    }

    private HttpURLConnection openConnection(String urlString) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        // Stored before the request is made, so a cancel during connect or transfer can disconnect
        // it.
        connection = conn;
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(15 * 1000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Basic " + adminBase64DecodedStr);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        conn.setRequestProperty("Connection", "close");
        return conn;
    }

    /**
     * Saves the device face DB to filePath. A file cut short (failure or cancel) is reported with
     * BACKUP_REMOVE so that the caller removes it.
     */
    private void backupFaceDB() {
        int code = BACKUP_NG;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = openConnection(deviceUrl(DB_BACKUP));
            // Closing the output stream at once sends the POST with an empty body before the
            // response code is read.
            conn.getOutputStream().close();
            if (!isCancel && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the length is unknown, which is why progress is
                // only sent when total > 0.
                long total = conn.getContentLength();
                in = conn.getInputStream();
                out = new FileOutputStream(filePath);
                // From this point a file exists on disk, so a cancel, an exception or an empty
                // body leaves BACKUP_REMOVE as the result.
                code = BACKUP_REMOVE;
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while (!isCancel && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0)
                        sendMessage(PROGRESS, (int) (done * 100 / total), null);
                }
                if (!isCancel && done > 0) {
                    out.flush();
                    code = BACKUP_OK;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "backupFaceDB: " + e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                if (conn != null)
                    conn.disconnect();
            } catch (Exception ignored) {
                // do nothing
            }
        }
        // Sent on every path, including cancel, so the caller always gets the final code and the
        // path.
        sendMessage(LOGCAT, code, filePath);
    }

    /**
     * Asks the device to take a restore, then uploads filePath to it. A cancelled upload is
     * killed on the device.
     */
    private void restoreFaceDB() {
        int code = RESTORE_NG;
        try {
            File file = new File(filePath);
            // The device has to answer the DB_ASK request with text containing "OK" before any
            // upload starts; a null reply throws and leaves RESTORE_NG.
            String ask = AISetting.httpGetFacesDate(deviceUrl(AISetting.DB_ASK), adminBase64DecodedStr, "");
            // An empty file is never uploaded, which also keeps total above zero for the
            // percentage in httpUploadFaceDB.
            if (ask.indexOf("OK") >= 0 && file.length() > 0 && !isCancel) {
                if (httpUploadFaceDB(file, deviceUrl(DB_RESTORE)) == HttpURLConnection.HTTP_OK)
                    code = RESTORE_OK;
            }
            // Also checked after the upload, so a cancel at any point reports RESTORE_NG and sends
            // DB_KILL to the device.
            if (isCancel) {
                code = RESTORE_NG;
                AISetting.httpGetFacesDate(deviceUrl(AISetting.DB_KILL), adminBase64DecodedStr, "");
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreFaceDB: " + e.getMessage());
        }
        sendMessage(LOGCAT, code, filePath);
    }

    private int httpUploadFaceDB(File file, String urlString) {
        String newLine = "\r\n";
        String a_boundaryPre = "--";
        String b_boundary = "---------------------------FaceData";
        HttpURLConnection conn = null;
        FileInputStream in = null;
        int rCode = 0;
        try {
            byte[] head = (a_boundaryPre + b_boundary + newLine
                    + "Content-Disposition: form-data; name=\"RestoreIVSFaceDBFile\"; filename=\"" + file.getName() + "\"" + newLine
                    + "Content-Type: application/octet-stream" + newLine + newLine).getBytes("UTF-8");
            // The closing boundary has "--" both before and after the boundary string, which ends
            // the multipart body.
            byte[] foot = (newLine + a_boundaryPre + b_boundary + a_boundaryPre + newLine).getBytes("UTF-8");
            long total = file.length();
            conn = openConnection(urlString);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + b_boundary);
            // The declared length has to equal the bytes written, head plus the whole file plus
            // foot; streaming in fixed-length mode avoids holding the file in memory.
            conn.setFixedLengthStreamingMode(head.length + total + foot.length);
            OutputStream out = conn.getOutputStream();
            out.write(head);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                // Returns 0 in the middle of the upload; restoreFaceDB then sees isCancel and
                // sends the kill request.
                if (isCancel)
                    return rCode;
                out.write(buffer, 0, read);
                done += read;
                sendMessage(PROGRESS, (int) (done * 100 / total), null);
            }
            out.write(foot);
            out.flush();
            // rCode stays 0 if anything before this line throws.
            rCode = conn.getResponseCode();
            Log.i(TAG, "HTTP Response is : " + conn.getResponseMessage() + ": " + rCode);
        } catch (Exception e) {
            Log.e(TAG, "httpUploadFaceDB: " + e.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (conn != null)
                    conn.disconnect();
            } catch (Exception ignored) {
                // do nothing
            }
        }
        return rCode;
    }

    public static List<String> getFaceFilesNames(Context context) {
        List<String> names = new ArrayList<String>();
        // listFiles gives null when the path is not a readable folder; in that case the list stays
        // empty.
        File[] files = new File(getFaceDBPath(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(FILE_EXT))
                    names.add(name.substring(0, name.length() - FILE_EXT.length()));
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * The backup folder in the app's external files; "" when external storage is not there.
     */
    public static String getFaceDBPath(Context context) {
        File dir = context.getExternalFilesDir(FACE_DB_DIR);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static void deleteFaceFilesDB(Context context, String fileName) {
        try {
            // The extension has to be part of fileName, because getFaceFilesNames strips it; a
            // failed delete is not reported.
            new File(getFaceDBPath(context), fileName).delete();
        } catch (Exception e) {
            Log.d(TAG, "deleteFaceFilesDB err");
        }
    }

    /**
     * Stops a backup or restore; it still reports its end through onLogcatCallBack.
     */
    public void cancelConnect() {
        // The flag is set first so that the loops stop at their next check; the disconnect can
        // then break a read or write that is blocked.
        isCancel = true;
        try {
            // The volatile field is read once into a local so the null check and the disconnect
            // use the same connection.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        } catch (Exception ignored) {
            // do nothing
        }
    }

    private void sendMessage(int what, int arg, Object obj) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg;
        message.obj = obj;
        handler.sendMessage(message);
    }

    /**
     * Bound to the main looper, so the callbacks run on the UI thread whichever thread calls
     * sendMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_DATA:
                    callback.onGetFaceDataCallBack((ArrayList<FaceData>) msg.obj);
                    break;
                case SET_DATA:
                    // The job type is passed along, so one callback can tell "Delete" from "Set".
                    callback.onSetFaceDataCallBack(String.valueOf(msg.obj), type);
                    break;
                case PROGRESS:
                    callback.onProgressCallBack(msg.arg1);
                    break;
                case LOGCAT:
                    // arg1 carries one of the BACKUP_ or RESTORE_ codes, and obj carries the file
                    // path.
                    callback.onLogcatCallBack(msg.arg1, String.valueOf(msg.obj));
                    break;
            }
        }
    };
}
