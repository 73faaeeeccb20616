/*
 * Downloads a device's plate allow list over HTTP, or uploads one, on a separate thread with Basic
 * authentication, and keeps named plate files in SharedPreferences. The constructor that is chosen
 * fixes the mode: the get constructor sets "Get" and the set constructor sets "Set" with the JSON
 * to send. After start(), run() builds the credentials and then calls setPlateData or
 * getPlateData. Each of those posts one Message to a main-looper Handler, which passes the result
 * to the PlateUtilCallBack that the Context must implement. getPlateCars turns the downloaded JSON
 * into PlateCar objects, and static helpers store a list of names plus the content for each name.
 */
package com.jalviria.fuhoviewer.plate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlateUtil extends Thread{

    /**
     * JSON text sent by setPlateData in Set mode; it stays empty in Get mode, where it is not
     * used.
     */
    private String sData = "";
    private String deviceIP = "";
    private String Acc = "", Pwd = "";
    private String type = "Get";
    /**
     * Both are parsed from strings in the constructors and both fall back to -1 when either string
     * fails to parse.
     */
    private int selectCH = -1 , dType = -1;
    private int dPort;
    /**
     * Base64 of "acc:pwd" used as the Basic credentials; it is null until run() sets it, so the
     * HTTP methods depend on being reached through run().
     */
    private String adminBase64DecodedStr;

    // plate command
    public static final String DEVICE_GET_PLATE_NK = "ivs_db";
    /**
     * For devices whose dType is not 3, the channel number and ".cgi" are appended to these names,
     * so channel 2 gives "restoreIVSDB2.cgi" or "ivs_db2.cgi".
     */
    public static final String DEVICE_SET_PLATE_NK = "restoreIVSDB";
    public static final String DEVICE_GET_PLATE = "ivs_db.bin";
    public static final String DEVICE_SET_PLATE = "restoreIVSDB.cgi";
    public static final String FILENAME = "ivs_plate_db.josn";


    private static final String TAG = "TAG_PlateUtil";
    private PlateUtilCallBack callback;

    /**
     * Status codes for onLogcatCallBack; GET_DATA_ERR and SET_DATA_ERR are also reused as
     * Message.what values for the handler below.
     */
    public static final int SUCCESS_DATA_ERR = 0;
    public static final int GET_DATA_ERR = 1;
    public static final int SET_DATA_ERR = 2;
    public static final int UNKNOWN_ERR = 3;
    /**
     * Names of the SharedPreferences files: one file holds the name list, and each stored plate
     * file gets its own file with this prefix plus "_" plus its name.
     */
    private static final String PLATE_FILE_NAMES = "PLATE_DATA_NAMES";
    private static final String PLATE_FILE_DATA = "PLATE_FILE_DATA";

    public PlateUtil(Context context, String _dip, int _dport, String _acc, String _pwd, String _sel, String _type) {
        // get plate data
        this.sData = this.sData;
        this.deviceIP = _dip;

        this.Acc = _acc;
        this.Pwd = _pwd;
        this.type = "Get";

        this.dPort = _dport;

        // The Context must implement PlateUtilCallBack or this cast throws ClassCastException
        // during construction.
        this.callback = (PlateUtilCallBack)context;

        // dType is assigned before selectCH is parsed, so a bad _sel also resets dType to -1; with
        // selectCH -1 the channel URL becomes "ivs_db-1.cgi".
        try {
            this.dType = Integer.valueOf(_type).intValue();
            this.selectCH = Integer.valueOf(_sel).intValue();
        } catch (Exception e) {
            this.dType = -1;
            this.selectCH = -1;
        }
    }

    public PlateUtil(Context context, String _dip, int _dport, String _acc, String _pwd, String _sData, String _sel, String _type) {

        // set plate data
        this.sData = _sData;
        this.deviceIP  = _dip;
        this.Acc = _acc;
        this.Pwd = _pwd;
        this.type = "Set";

        this.dPort = _dport;

        this.callback = (PlateUtilCallBack)context;

        try {
            this.dType = Integer.valueOf(_type).intValue();
            this.selectCH = Integer.valueOf(_sel).intValue();
        } catch (Exception e) {
            this.dType = -1;
            this.selectCH = -1;
        }
    }

    @Override
    public void run() {
        // Flag 2 is Base64.NO_WRAP, which keeps the encoded credentials on one line with no
        // trailing newline so they fit in the header.
        adminBase64DecodedStr = new String(Base64.encode((Acc + ":" + Pwd).getBytes(), 2));
        // Any type other than "Set" falls through to a download.
        if (this.type.equals("Set")){
            setPlateData();
        } else {
            getPlateData();
        }
    }

    private void setPlateData()
    {
        android.os.Message setMessage;
        // Stays "N" when the data or the IP is empty, on any exception, or on any response other
        // than 200; only HTTP 200 turns it into "Y".
        String result = "N";
        int rCode = 0;
        try {
            if ((sData == null) || (sData.equals("")) ||
                    (deviceIP == null) || (deviceIP.equals(""))) {
                Log.i(TAG, "deviceIP is null");
            } else {
                Log.d(TAG, "deviceIP:" + deviceIP);
                Log.d(TAG, "Plate Upload Starting...");

                String DEVICE_URL_SET_PLATE = "";
                DEVICE_URL_SET_PLATE = "http://" +  deviceIP + ":" + this.dPort + "/";
                // Type 3 devices use a fixed path; other types use a per-channel CGI name.
                if (dType == 3) {
                    DEVICE_URL_SET_PLATE = DEVICE_URL_SET_PLATE +
                            DEVICE_SET_PLATE ;
                } else {
                    DEVICE_URL_SET_PLATE = DEVICE_URL_SET_PLATE +
                            DEVICE_SET_PLATE_NK +
                            selectCH + ".cgi";
                }
                // plate upload part.
                rCode = httpUploadPlate(sData, DEVICE_URL_SET_PLATE);
                Log.d(TAG, "setPlateData End");
                if (rCode == 200)
                    result = "Y";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sent from finally so a result is always reported; what = GET_DATA_ERR routes it to
            // onSetPlateDataCallBack in the handler.
            setMessage = new android.os.Message();
            setMessage.what = GET_DATA_ERR;
            setMessage.obj = result;
            handler.sendMessage(setMessage);
        }
    }

    /**
     * Sends jsonStr as one multipart/form-data file part and returns the HTTP status, or 0 when no
     * status was obtained.
     */
    private int httpUploadPlate(String jsonStr, String urlString) {
        String newLine = "\r\n";
        String a_boundaryPre = "--";
        String b_boundary = "---------------------------PlateData";
        HttpURLConnection connection = null;
        BufferedWriter writeData = null;
        int rCode = 0;
        try {
            URL url = new URL(urlString);
            // Body layout: "--" plus boundary, the part headers, a blank line, the JSON, then the
            // closing "--" plus boundary plus "--", each line ending in CRLF.
            StringBuilder sbPlateData = new StringBuilder();
            sbPlateData.append(a_boundaryPre);
            sbPlateData.append(b_boundary);
            sbPlateData.append(newLine);
            sbPlateData.append("Content-Disposition: form-data; name=\"RestoreIVSDBFile\"; filename=\"ivs_plate_db.josn\"");
            sbPlateData.append(newLine);
            sbPlateData.append("Content-Type: text/plain");
            sbPlateData.append(newLine);
            sbPlateData.append(newLine);
            sbPlateData.append(jsonStr);
            sbPlateData.append(newLine);
            sbPlateData.append(a_boundaryPre);
            sbPlateData.append(b_boundary);
            sbPlateData.append(a_boundaryPre);
            sbPlateData.append(newLine);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15*1000); // ms
            connection.setReadTimeout(15*1000); //ms
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Basic " + adminBase64DecodedStr);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Host", deviceIP + ":" + this.dPort);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary="+b_boundary);
            // The length is counted in UTF-8 bytes, the same encoding the writer uses below, so
            // the declared length matches what is written.
            connection.setRequestProperty("Content-Length", String.valueOf(String.valueOf(sbPlateData.toString().getBytes("UTF-8").length)));
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Connection", "close");

            writeData = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writeData.write(sbPlateData.toString());
            writeData.flush();
            final HttpURLConnection connectionUpload = connection;
            // getResponseCode runs on a single-thread executor so the wait is capped at 5 seconds;
            // a timeout throws from get(), is caught below, and leaves rCode at 0.
            ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
            try {
                rCode = uploadExecutor
                        .submit(() -> connectionUpload.getResponseCode())
                        .get(5, TimeUnit.SECONDS);
            } finally {
                // shutdownNow interrupts the worker thread if it is still blocked waiting for the
                // response.
                uploadExecutor.shutdownNow();
            }

            Log.i(TAG,"HTTP Response is : "
                    + connection.getResponseMessage() + ": " + rCode);
            if (rCode == 200) {
                // After a 200 response the method waits one second before returning.
                Thread.sleep(1000);
            }
            writeData.close();

        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            Log.e(TAG, "MalformedURLException: " + ex.getMessage());
        } catch(Exception ex) {
            ex.printStackTrace() ;
            Log.e(TAG, "pload file to server Exception : " + ex.getMessage()) ;
        }finally{
            // Runs on every path, including the exceptions above, so the writer and the connection
            // are released even when the upload fails.
            try {
                if(writeData != null) {
                    writeData.close();
                }
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // do nothing
            }
        }

        return rCode;
    }

    /**
     * Makes up to three attempts, 100 ms apart, and retries only when the response is empty. A
     * non-empty response ends the loop even if parsing fails, in which case getPlateCars returns
     * null. The list, or null, goes to onGetPlateDataCallBack.
     */
    public void getPlateData()
    {
        int ii = 0;
        String recallString = "";
        String DEVICE_URL_GET_PLATE = "";
        android.os.Message getMessage;

        ArrayList<PlateCar> plateCars = new ArrayList<PlateCar>();

        try {
            do {
                // The URL is rebuilt on each attempt, but every input is unchanged, so each
                // attempt requests the same address.
                DEVICE_URL_GET_PLATE = "http://" + deviceIP + ":" + this.dPort + "/";
                if (dType == 3) {
                    DEVICE_URL_GET_PLATE = DEVICE_URL_GET_PLATE +
                            DEVICE_GET_PLATE;
                } else {
                    DEVICE_URL_GET_PLATE = DEVICE_URL_GET_PLATE +
                            DEVICE_GET_PLATE_NK +
                            selectCH + ".cgi";
                }
                recallString = "";
                recallString = httpGetPlateDate(DEVICE_URL_GET_PLATE, adminBase64DecodedStr, "");

                if ((recallString != null) && (!recallString.equals(""))) {
                    plateCars = getPlateCars(recallString);
                    break;
                } else {
                    ii = ii + 1;
                    Thread.sleep(100);
                }
                Log.d(TAG,"retryCount = " + ii);
            } while (ii < 3);
            // ii reaches 3 only when all three responses were empty.
            if (ii >= 3) {
                plateCars = null;
            }
        } catch (Exception e) {
            // report no result on failure
            plateCars = null;
        }
        getMessage = new android.os.Message();
        // what = SET_DATA_ERR routes the list to the handler branch that calls
        // onGetPlateDataCallBack.
        getMessage.what = SET_DATA_ERR;
        getMessage.obj = plateCars;
        handler.sendMessage(getMessage);
    }

    /**
     * POSTs sData with Basic credentials urPw. It returns the response body only on HTTP 200, and
     * an empty string otherwise, including on timeout or error. getPlateData passes an empty body.
     */
    public String httpGetPlateDate(String urlStr, String urPw, String sData) {
        HttpURLConnection connection = null;
        DataOutputStream wr = null;
        StringBuffer response = new StringBuffer();
        BufferedReader reader = null;
        int responseCode = 0;

        try {
            URL url = new URL(urlStr);

            connection = (HttpURLConnection) url.openConnection();
            // Setting basic post request
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setRequestProperty("Authorization", "Basic " + urPw);
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Send post request
            connection.setDoOutput(true);
            wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(sData);
            wr.flush();
            wr.close();

            final HttpURLConnection connectionTestConnect = connection;
            ExecutorService responseExecutor = Executors.newSingleThreadExecutor();
            try {
                // The same 5-second cap as the upload: a stalled server raises TimeoutException,
                // which the catch below turns into an empty result.
                responseCode = responseExecutor
                        .submit(() -> connectionTestConnect.getResponseCode())
                        .get(5, TimeUnit.SECONDS);
            } finally {
                responseExecutor.shutdownNow();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                String line;
                response = new StringBuffer();
                // readLine strips line breaks, so multi-line JSON is joined without newlines; the
                // JSON parser still accepts this.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
            }
        } catch (Exception err) {
            // Discards any partial body, so a failure mid-read returns "" and getPlateData
            // retries.
            response = new StringBuffer();
            err.printStackTrace();
        } finally {
            try {
                if(wr != null) {
                    wr.close();
                }
                if(reader != null) {
                    reader.close();
                }
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // do nothing
            }

        }
        return response.toString();
    }

    /**
     * Stores the count under "_size" and each name under "_" plus its index, then saves
     * asynchronously with apply(). If the list shrinks, the old higher-index keys remain, but the
     * getter reads only up to the stored size.
     */
    public static boolean setPlateFilesName(Context context, ArrayList<String> plateFilesNameList)
    {
        boolean cr = false;
        SharedPreferences sharePref = context.getSharedPreferences(PLATE_FILE_NAMES, Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = sharePref.edit();
            editor.putInt(PLATE_FILE_NAMES + "_size" , plateFilesNameList.size());
            for(int i=0;i<plateFilesNameList.size();i++)
                editor.putString(PLATE_FILE_NAMES + "_" + i,plateFilesNameList.get(i));
            editor.apply();
            cr = true;
        } catch (Exception e) {
            Log.d(TAG,"saveGuestIONameList err");
        }
        return cr;
    }

    /**
     * Reads the stored count (0 when nothing was saved) and returns that many names, using "" for
     * any missing index.
     */
    public static ArrayList<String> getPlateFilesNames(Context context)
    {
        ArrayList<String> plateFilesNameList;
        SharedPreferences sharePref = context.getSharedPreferences(PLATE_FILE_NAMES, Context.MODE_PRIVATE);
        int size = sharePref.getInt(PLATE_FILE_NAMES + "_size", 0);
        plateFilesNameList = new ArrayList<String>(size);
        for(int i=0;i<size;i++)
            plateFilesNameList.add(sharePref.getString(PLATE_FILE_NAMES + "_" + i, ""));
        return  plateFilesNameList;
    }

    /**
     * Each plate file lives in its own preferences file, keyed by its own name, and is written
     * synchronously with commit(). The method returns true unless an exception is thrown.
     */
    public static boolean setPlateFile(Context context, String pName, String plateFile)
    {
        boolean cr = false;
        try {
            SharedPreferences sharePref = context.getSharedPreferences(PLATE_FILE_DATA + "_" + pName, Context.MODE_PRIVATE);
            sharePref.edit().putString(pName, plateFile).commit();
            cr = true;
        } catch (Exception e) {
            Log.d(TAG,"saveAccountIsRemember err");
        }
        return cr;
    }

    public static String getPlateFile(Context context, String pName)
    {
        String cr = "";
        try {
            SharedPreferences sharePref = context.getSharedPreferences(PLATE_FILE_DATA + "_" + pName, Context.MODE_PRIVATE);
            cr = sharePref.getString(pName, "");
        } catch (Exception e) {
            Log.d(TAG,"saveAccountIsRemember err");
        }
        return cr;
    }

    /**
     * Clears every key in that name's preferences file; the name list kept by setPlateFilesName is
     * not changed.
     */
    public static boolean delPlateFile(Context context, String pName)
    {
        boolean cr = false;
        try {
            SharedPreferences sharePref = context.getSharedPreferences(PLATE_FILE_DATA + "_" + pName, Context.MODE_PRIVATE);
            sharePref.edit().clear().commit();
            cr = true;
        } catch (Exception e) {
            Log.d(TAG,"saveAccountIsRemember err");
        }
        return cr;
    }

    /**
     * Expects {"AllowList":[{"describe","plate","start_time","end_time","type"}]}, with the times
     * held as numeric strings. Any missing key or non-numeric time makes the whole result null
     * rather than partial, and an empty array gives an empty list.
     */
    public static ArrayList<PlateCar> getPlateCars(String pStr)
    {
        ArrayList<PlateCar> plateCars = new ArrayList<PlateCar>();
        try {
            JSONObject receiveJsonObj = new JSONObject(pStr);
            JSONArray plateJsonArray = receiveJsonObj.getJSONArray("AllowList");
            for(int i =0; i < plateJsonArray.length(); i++) {
                JSONObject plateJsonObj = (JSONObject) plateJsonArray.get(i);
                PlateCar plateCar = new PlateCar();

                plateCar.setName(plateJsonObj.getString("describe"));
                plateCar.setPlateNumber(plateJsonObj.getString("plate"));
                plateCar.setControlTime(
                        Long.valueOf(plateJsonObj.getString("start_time")),
                        Long.valueOf(plateJsonObj.getString("end_time")));
                plateCar.setType(plateJsonObj.getString("type"));
                plateCars.add(plateCar);
            }
        } catch (Exception e) {
            Log.e(TAG, "getPlateCars parse error: " + e.getMessage());
            plateCars = null;
        }
        return plateCars;
    }
    /**
     * Bound to the main looper, so every callback runs on the UI thread even though the work runs
     * on this thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Carries the upload flag "Y" or "N"; if the callback throws, SET_DATA_ERR is
                // reported instead.
                case GET_DATA_ERR:
                    try {
                        String result = String.valueOf(msg.obj);
                        callback.onSetPlateDataCallBack(result);
                    } catch (Exception err) {
                        callback.onLogcatCallBack(SET_DATA_ERR);
                    }
                    break;
                // Delivers the downloaded list, then reports GET_DATA_ERR for a null list or
                // SUCCESS_DATA_ERR otherwise.
                case SET_DATA_ERR:
                    try {
                        ArrayList<PlateCar> result = (ArrayList<PlateCar>)msg.obj;
                        callback.onGetPlateDataCallBack((ArrayList<PlateCar>)msg.obj);
                        callback.onLogcatCallBack(result == null ? GET_DATA_ERR : SUCCESS_DATA_ERR);
                    } catch (Exception err) {
                        callback.onLogcatCallBack(GET_DATA_ERR);
                    }
                    break;
            }
        }
    };
}
