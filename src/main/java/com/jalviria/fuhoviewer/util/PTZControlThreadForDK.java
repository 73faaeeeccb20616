/*
 * Sends pan-tilt-zoom moves and door relay commands to a networked device as HTTP GET requests, on
 * a background thread. The constructor precomputes every query string and the Basic credential,
 * and setDoorMode switches run into door handling if it is called before start. run chooses one of
 * three paths from the mode, command and device flags: a one-second side-door pulse loop, a loop
 * that resends the command every 200 ms until stopThread clears the volatile running flag, or a
 * single command handled by runPTZ. Opposite door directions coordinate through flags held by the
 * activity: each direction sets its own flag, waits while the other is set, and clears its own
 * flag once its stop sequence has been sent.
 */
package com.jalviria.fuhoviewer.util;

import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jalviria.fuhoviewer.DeviceControlActivity;
import com.jalviria.fuhoviewer.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

public class PTZControlThreadForDK extends Thread {


    /**
     * PTZ command codes, sent as the ipncptz query value; in door mode the same codes pick the
     * door direction.
     */
    public final static int NVR_PTZCONTROL_STOP = 0;
    public final static int NVR_PTZCONTROL_LEFT = 1;
    public final static int NVR_PTZCONTROL_RIGHT = 2;
    public final static int NVR_PTZCONTROL_UP = 3;
    public final static int NVR_PTZCONTROL_DOWN = 4;
    public final static int NVR_PTZCONTROL_IRIS_OPEN = 5;
    public final static int NVR_PTZCONTROL_IRIS_CLOSE = 6;
    public final static int NVR_PTZCONTROL_ZOOM_IN = 7;
    public final static int NVR_PTZCONTROL_ZOOM_OUT = 8;
    public final static int NVR_PTZCONTROL_FOCUS_NEAR = 9;
    public final static int NVR_PTZCONTROL_FOCUS_FAR = 10;
    public final static int NVR_PTZCONTROL_LOCATE_PRESET = 17;
    public final static int NVR_PTZCONTROL_LEFT_UP = 21;
    public final static int NVR_PTZCONTROL_LEFT_DOWN = 22;
    public final static int NVR_PTZCONTROL_RIGHT_UP = 23;
    public final static int NVR_PTZCONTROL_RIGHT_DOWN = 24;
    public final static int NVR_PTZCONTROL_ENTER = 25;
    public final static int NVR_PTZCONTROL_AUTO_FOCUS = 46;

    /**
     * Door codes for T06 devices; they share values with PTZ codes (OPEN with STOP, STOP with
     * LEFT, CLOSE with RIGHT, SIDE with UP), so run tells them apart only through the mode and
     * isT06 flags.
     */
    public final static int T06_Door_CONTROL_OPEN = 0;
    public final static int T06_Door_CONTROL_STOP = 1;
    public final static int T06_Door_CONTROL_CLOSE = 2;
    public final static int T06_Door_CONTROL_SIDE = 3;


    /**
     * strURL is used only by the HttpURLConnection helpers; the socket methods connect with strIP
     * and stPort and put the path in the request line themselves.
     */
    String strURL = "";
    String strParameter = "";
    String strParameterStop = "";
    String strParameterStopDoor = "";

    /**
     * Holds the Base64 form of "user:password" for the Authorization header, not a decoded value.
     */
    String base64DecodedStr = "";
    String strIP = "";
    String stPort = "";

    int modeType = 0;  // 0 -> ptz ; 1 -> Door

    /**
     * Written by stopThread on the caller's thread and read by the worker loops, so it is volatile
     * and each loop sees a stop on its next pass.
     */
    volatile boolean isPTZRunning = false;
    /**
     * Stays set after stopThread, so a stop that comes before run marks itself running still
     * cancels the loops.
     */
    volatile boolean isStopRequested = false;

    /**
     * isT06 sends RelayNo/RelayAct requests to /vb.htm in place of ipncptz requests; isT06B also
     * requires a confirming reply in runDoorT06.
     */
    boolean isT06 = false;
    boolean isT06B = false;
    String strParameterT06On = "";
    String strParameterT06Off = "";
    String strParameterStopT06 = "";
    String strParameterT06Side = "";
    String strParameterStopOFFT06 = "";
    /**
     * Defaults to true, so the trailing relay-1 pulse in run happens unless setDoorMode turns it
     * off for a plain T06.
     */
    boolean isSecurity = true;

    int iCmd = 0;

    DeviceControlActivity m_MainActivity;

    /**
     * コンストラクタ
     *
     * @param mainActivity 呼び出し元のActivity
     * @param viewId     裝置ID, チャネルNo
     * @param ptz_Cmd    ﾄﾞｱ/ｶﾒﾗ操作ｺﾏﾝﾄﾞ
     * @param dvrIP      裝置のIP
     * @param dvrPort    裝置のＩＰポート
     * @param presetCode プリセット値
     * @param uname      ユーザー名
     * @param pwd       パスワード
     */
    public PTZControlThreadForDK(DeviceControlActivity mainActivity, int viewId, int ptz_Cmd, String dvrIP,
                                 String dvrPort, int presetCode, String uname, String pwd) {

        // The activity is used both for UI-thread toasts and for the shared door direction flags.
        m_MainActivity = mainActivity;
        iCmd = ptz_Cmd;
        strURL = "http://" + dvrIP + ":" + dvrPort + "/vb.cgi";
        strParameterStop = "channel=" + viewId + "&ipncptz=0";
        // Example: viewId 2 and ptz_Cmd 3 give "channel=2&ipncptz=3"; the stop strings use the
        // same channel so a stop goes to the camera that was moved.
        strParameter = "channel=" + viewId + "&ipncptz=" + ptz_Cmd;
        strParameterStop = "channel=" + viewId + "&ipncptz=0";
        // Door mode stops with ipncptz=1 instead of 0; run swaps this in before sending the final
        // stop.
        strParameterStopDoor = "channel=" + viewId + "&ipncptz=1";
        strIP = dvrIP;
        stPort = dvrPort;

        // ユーザー名とパスワードを":"で区切る
        String keyAndPassword = uname + ":" + pwd;

        // ユーザー名とパスワードをBASE64でエンコード
        base64DecodedStr = new String(Base64.encode(keyAndPassword.getBytes(), Base64.NO_WRAP));


        // The command code is also used as the relay number, so ptz_Cmd 2 gives
        // "RelayNo=2&RelayAct=1" to switch on and "...&RelayAct=0" to switch off.
        strParameterT06On = "RelayNo=" + ptz_Cmd + "&RelayAct=1";
        strParameterT06Off = "RelayNo=" + ptz_Cmd + "&RelayAct=0";
        // Relay 1 is fixed for the stop pulse and relay 3 for the side door, whatever the command.
        strParameterStopT06 = "RelayNo=1&RelayAct=1";
        strParameterStopOFFT06 = "RelayNo=1&RelayAct=0";
        strParameterT06Side = "RelayNo=3&RelayAct=1";

        // Example: viewId 1 and presetCode 5 give "channel=1&ptzpreset=5&ipncptz=17"; runPTZ then
        // sends it once with no stop after it.
        if (ptz_Cmd == NVR_PTZCONTROL_LOCATE_PRESET) {
            strParameter = "channel=" + viewId + "&ptzpreset=" + presetCode + "&ipncptz=" + ptz_Cmd;
        }
    }


    /**
     * Must be called before start, because run reads modeType, isT06 and isT06B once, when it
     * begins.
     */
    public void setDoorMode(boolean isT06, boolean isT06B, boolean isSecurity) {
        modeType = 1;
        this.isT06 = isT06;
        this.isT06B = isT06B;
        // The caller's isSecurity is kept only for a T06 that is not T06B; in every other case it
        // is forced back to true.
        if (isT06 && !isT06B) {
            this.isSecurity = isSecurity;
        } else {
            this.isSecurity = true;
        }
    }


    public void run() {

        // T06_Door_CONTROL_SIDE equals NVR_PTZCONTROL_UP, so this branch handles the side door for
        // T06 devices and never reaches the stop sequence below.
        if (modeType == 1 && iCmd == NVR_PTZCONTROL_UP && isT06) {

            // The loop lasts about one second of wall time, sending relay 3 on about every 200 ms;
            // each attempt can block up to 1 s to connect and 500 ms to read, so slow replies mean
            // fewer attempts.
            long startTime = new Date().getTime();
            long endTime = new Date().getTime();
            boolean isAlert = true;
            while ((endTime - startTime) < 1000) {

                // runDoorT06 comes first in the condition, so the request goes out on every pass;
                // isAlert only limits the toast to the first success.
                if (runDoorT06(4) && isAlert) {
                    // Toasts must be shown from the UI thread, so the call is posted to the
                    // activity.
                    m_MainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(m_MainActivity, m_MainActivity.getResources().getString(R.string.set_send_ok), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                    isAlert = false;
                }
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                }
                endTime = new Date().getTime();
                Log.d("TAG_T06", "側門");
            }
            Log.d("TAG_T06", "側門 end");
        } else if ((modeType == 0 && (iCmd == NVR_PTZCONTROL_UP || iCmd == NVR_PTZCONTROL_DOWN || iCmd == NVR_PTZCONTROL_LEFT || iCmd == NVR_PTZCONTROL_RIGHT || iCmd == NVR_PTZCONTROL_STOP))
                || (modeType == 1 && (iCmd == NVR_PTZCONTROL_DOWN || iCmd == NVR_PTZCONTROL_UP || iCmd == NVR_PTZCONTROL_LEFT
                || (isT06 && (iCmd == T06_Door_CONTROL_OPEN || iCmd == T06_Door_CONTROL_CLOSE || iCmd == T06_Door_CONTROL_STOP || iCmd == T06_Door_CONTROL_SIDE))))) {

            // PTZ 方向制御
            isPTZRunning = true;
            // If stopThread has already run, the loops below are skipped but the stop commands
            // after them are still sent.
            if (isStopRequested) {
                isPTZRunning = false;
            }
            try {
                // Door down, or T06 close, which shares its value with RIGHT.
                if (modeType == 1 && (iCmd == NVR_PTZCONTROL_DOWN || (isT06 && iCmd == T06_Door_CONTROL_CLOSE))) {
                    // 下
                    m_MainActivity.setIsStopDoor_DN(true);
                    // Waits while the up direction still holds its flag, which it clears at the
                    // end of its own stop sequence; a stop request ends the wait early.
                    while (m_MainActivity.getIsStopDoor_UP() && isPTZRunning) {
                        Thread.sleep(200);
                    }
                    // A non-T06 device gets the ipncptz command again on every pass; a T06 gets
                    // its relay-on request again instead.
                    if (!isT06) {
                        while (isPTZRunning) {
                            runPTZ_New();
                            // Checked again after the request so that a stop arriving during a
                            // slow send does not cost another 200 ms sleep.
                            if (!isPTZRunning)
                                break;
                            Thread.sleep(200);
                        }
                    } else {
                        while (isPTZRunning) {
                            // The result is ignored here; the loop repeats the request until
                            // stopped, whether it succeeded or not.
                            runDoorT06(1);
                            Thread.sleep(200);
                        }
                    }
                } else if (modeType == 1 && (iCmd == NVR_PTZCONTROL_UP || (isT06 && iCmd == T06_Door_CONTROL_OPEN))) {
                    // 上
                    m_MainActivity.setIsStopDoor_UP(true);
                    // Mirror of the down case: waits while the down direction holds its flag.
                    while (m_MainActivity.getIsStopDoor_DN() && isPTZRunning) {
                        Thread.sleep(200);
                    }
                    if (!isT06) {
                        while (isPTZRunning) {
                            runPTZ_New();
                            if (!isPTZRunning)
                                break;
                            Thread.sleep(200);
                        }
                    } else {
                        while (isPTZRunning) {
                            runDoorT06(1);
                            Thread.sleep(200);
                        }
                    }
                } else {
                    // Mode 0 directions, door LEFT and T06 STOP land here with no direction flag
                    // set.
                    if (!isT06) {
                        while (isPTZRunning) {
                            runPTZ_New();
                            if (!isPTZRunning)
                                break;
                            Thread.sleep(200);
                        }
                    } else {
                        // For a T06 the loop also needs the activity's door-action flag; if it is
                        // false, the relay-on request is never sent and only the off sequence
                        // runs.
                        while (isPTZRunning && m_MainActivity.getIsStopDoorAction()) {
                            runDoorT06(1);
                            Thread.sleep(200);
                        }
                    }
                }

            } catch (Exception ex) {
            }

            // Relay off is sent three times, each over its own connection with its own timeouts.
            if (isT06) {
                try {
                    runDoorT06(2);
                    runDoorT06(2);
                    runDoorT06(2);
                    if (!isT06B) {
                        // Only for a plain T06, not for iCmd 1 (shared by LEFT and T06 STOP), and
                        // only when isSecurity holds: after 200 ms, relay 1 is switched on twice.
                        if (iCmd != NVR_PTZCONTROL_LEFT && isSecurity) {
                            Thread.sleep(200);
                            runDoorT06(3);
                            runDoorT06(3);
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                // Door mode stops with ipncptz=1 and mode 0 with ipncptz=0; strParameter is
                // replaced so that runPTZ_New sends the stop string.
                if (modeType == 1) {
                    strParameterStop = strParameterStopDoor;
                }
                strParameter = strParameterStop;
                runPTZ_New();
            }

            // Releases the direction flag this run set earlier, 100 ms after the stop, so a thread
            // waiting for the other direction can start; runs that set no flag skip this step.
            if (!(modeType == 1 && (iCmd == NVR_PTZCONTROL_DOWN || (isT06 && iCmd == T06_Door_CONTROL_CLOSE)))) {
                if (modeType == 1 && (iCmd == NVR_PTZCONTROL_UP || (isT06 && iCmd == T06_Door_CONTROL_OPEN))) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                    m_MainActivity.setIsStopDoor_UP(false);
                }
            } else {
                // 戸Stop
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                m_MainActivity.setIsStopDoor_DN(false);
            }
        } else {
            // Every other command is a single send, handled by runPTZ.
            runPTZ();
        }
    }

    /**
     * Can be called from any thread; both flags are set so a loop in progress ends and a run that
     * has not begun its loop never enters it.
     */
    public void stopThread() {
        isStopRequested = true;
        isPTZRunning = false;
    }

    /**
     * Sends strParameter once on a fresh connection, with a 1 s connect timeout and a 1 s read
     * timeout, so one call blocks for up to about 2 s; the reply is only logged and nothing is
     * returned.
     */
    public void runPTZ_New() {
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buff = new byte[128];
        // Connection: close asks the device to close after its reply, so each call stands alone.
        String strCmd = "GET /vb.cgi?" + strParameter + " HTTP/1.1\r\n"
                + "User-Agent: VacronViewer for Android\r\n"
                + "Accept: */*\r\n"
                + "Authorization: Basic " + base64DecodedStr + "\r\n"
                + "Range: bytes=0-\r\n"
                + "Host: " + strIP + "\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        try {
            socket = new Socket();
            socket.setSoTimeout(1000);
            // A non-numeric port throws NumberFormatException, which the general catch prints.
            socket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 1000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            outputStream.write(strCmd.getBytes());
            outputStream.flush();
            // Only the first 128 bytes are read; a read timeout raises SocketTimeoutException,
            // which is ignored on purpose.
            if (inputStream.read(buff) > 0) {
                Log.i("TAG_Door", "01:strParameter = " + strParameter);
            }
        } catch (SocketTimeoutException ste) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Variant over HttpURLConnection: while running, relay on every 200 ms; after the stop, relay
     * off, then relay 1 on, each 200 ms apart.
     */
    public void runDoorT06_2() {

        try {
            while (isPTZRunning) {
                try {
                    // Each request has 1 s connect and read timeouts and counts as success only on
                    // HTTP 200.
                    if (vacronCamHttpActionGET_ISOK(strURL, base64DecodedStr, strParameterT06On)) {
                        Log.i("TAG_T06", "01:OK");
                    } else {
                        Log.i("TAG_T06", "01:NG");
                    }
                    if (isPTZRunning) {
                        Thread.sleep(200);
                    }
                } catch (Exception ex) {
                    // The inner catch keeps the loop running after a failed request or an
                    // interrupted sleep, so only isPTZRunning can end it.
                    Log.i("TAG_T06", "01:  Err  e = " + ex.getMessage());
                }
            }

            // The off and relay-1 requests are sent once each; an exception here skips any step
            // still left.
            Thread.sleep(200);
            if (vacronCamHttpActionGET_ISOK(strURL, base64DecodedStr, strParameterT06Off)) {
                Log.i("TAG_T06", "02:OK");
            } else {
                Log.i("TAG_T06", "02:NG");
            }

            Thread.sleep(200);
            if (vacronCamHttpActionGET_ISOK(strURL, base64DecodedStr, strParameterStopT06)) {
                Log.i("TAG_T06", "03:OK");
            } else {
                Log.i("TAG_T06", "03:NG");
            }


        } catch (Exception eException) {
            eException.printStackTrace();
            Log.i("TAG_T06", "04:  Err  eException = " + eException.getMessage());
        }
    }

    /**
     * Variant that keeps one socket open: while running, it connects if needed and writes the
     * relay-on request on the same connection; any failure closes and nulls all three objects, so
     * the next pass reconnects.
     */
    public void runDoorT06_3() {
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buff = new byte[128];
        String strCmd = getT06Request(1);
        try {
            while (isPTZRunning) {
                // On connect failure the pass ends after cleanup, and the next pass tries again.
                if (socket == null) {
                    try {
                        socket = new Socket();
                        socket.setSoTimeout(1000);
                        socket.setReceiveBufferSize(1024);
                        socket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 1000);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                    } catch (Exception e) {
                        Log.i("TAG_T06", "01:  Err  e = " + e.getMessage());
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (Exception eee) {
                            Log.i("TAG_T06", "01:  Err  eeException = " + eee.getMessage());
                        }

                    }
                } else {
                    try {
                        outputStream.write(strCmd.getBytes());
                        int len = 0;
                        String s = new String(buff);
                        Log.i("TAG_T06", "01:len = " + len + "   s = " + s);
                        if (isPTZRunning) {
                            Thread.sleep(200);
                        }
                    } catch (Exception e) {
                        Log.i("TAG_T06", "01:  Err  e = " + e.getMessage());
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (Exception eee) {
                            Log.i("TAG_T06", "01:  Err  eeException = " + eee.getMessage());
                        }

                    }

                }
            }

            Thread.sleep(200);
            strCmd = getT06Request(2);

            // Reuses the loop's socket if it is still open, or else opens a new one; a failure
            // here goes to the outer catch and skips the off and relay-1 requests.
            if (socket == null) {
                Socket newSocket = new Socket();
                socket = newSocket;
                newSocket.setSoTimeout(1000);
                newSocket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 1000);
                inputStream = newSocket.getInputStream();
                outputStream = newSocket.getOutputStream();
            }

            // Relay off, then a read of up to 128 bytes; after 200 ms, relay 1 on is written on
            // the same socket.
            outputStream.write(strCmd.getBytes());
            inputStream.read(buff);

            Log.i("TAG_T06", "02:strParameter = " + strParameterT06On);
            Thread.sleep(200);
            strCmd = getT06Request(3);
            outputStream.write(strCmd.getBytes());
            outputStream.flush();
            inputStream.read(buff);
            Log.i("TAG_T06", "03:strParameter = " + strParameterT06On);
        } catch (Exception eException) {
            eException.printStackTrace();
            Log.i("TAG_T06", "04:  Err  eException = " + eException.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
                Log.i("TAG_T06", "01:  Err  eeException = " + ex.getMessage());
            }
        }
    }

    /**
     * Builds a full raw request: 1 relay on, 2 relay off, 3 relay 1 on, 4 relay 3 on; any other
     * type returns an empty string.
     */
    private String getT06Request(int type) {
        String strCmd = "";
        switch (type) {
            case 1:
                strCmd = "GET /vb.htm?" + strParameterT06On + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterT06On);
                break;
            case 2:
                strCmd = "GET /vb.htm?" + strParameterT06Off + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterT06Off);
                break;
            case 3:
                strCmd = "GET /vb.htm?" + strParameterStopT06 + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterStopT06);
                break;
            case 4:
                strCmd = "GET /vb.htm?" + strParameterT06Side + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterT06Side);
                break;
        }

        return strCmd;
    }

    /**
     * Sends one relay request on a new connection; type 5 adds relay 1 off to the four types of
     * getT06Request, and for any other type no bytes are written and the result follows the same
     * rule below.
     */
    public boolean runDoorT06(int type) {
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buff = new byte[128];
        String strCmd = "";
        switch (type) {
            case 1:
                strCmd = "GET /vb.htm?" + strParameterT06On + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterT06On);
                break;
            case 2:
                strCmd = "GET /vb.htm?" + strParameterT06Off + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterT06Off);
                break;
            case 3:
                strCmd = "GET /vb.htm?" + strParameterStopT06 + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterStopT06);
                break;
            case 4:
                strCmd = "GET /vb.htm?" + strParameterT06Side + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterT06Side);
                break;
            case 5:
                strCmd = "GET /vb.htm?" + strParameterStopOFFT06 + " HTTP/1.1\r\n"
                        + "User-Agent: VacronViewer for Android\r\n"
                        + "Accept: */*\r\n"
                        + "Authorization: Basic " + base64DecodedStr + "\r\n"
                        + "Range: bytes=0-\r\n"
                        + "Host: " + strIP + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                Log.d("TAG_T06", "type =" + type + "    " + strParameterStopOFFT06);
                break;
        }

        // T06Bの場合は応答内容をチェックする
        boolean isOK_T06B = false;
        try {
            socket = new Socket();
            // The read timeout is 500 ms, shorter than the 1 s connect timeout, so a T06B that is
            // slow to reply counts as a failure.
            socket.setSoTimeout(500);
            socket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 1000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            outputStream.write(strCmd.getBytes());
            outputStream.flush();
            if (isT06B) {
                if (inputStream.read(buff) > 0) {
                    // The string covers all 128 bytes of the buffer, but indexOf only looks for
                    // the marker, so trailing zero bytes do not matter.
                    String s = new String(buff);
                    // The marker must be inside the first chunk read; if it is split across two
                    // reads the result is false.
                    if (s.indexOf("OK RelayNo\nOK RelayAct") >= 0) {
                        isOK_T06B = true;
                    }
                }
            } else {
                isOK_T06B = true;
            }
        } catch (SocketTimeoutException ste) {
            Log.i("TAG_T06", "01:  Err  strParameter = " + strParameter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("TAG_T06", "01:  Err  eException = " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
                Log.i("TAG_T06", "01:  Err  eeException = " + ex.getMessage());
            }
        }
        return isOK_T06B;
    }


    /**
     * Single-shot send: the command once, then, for mode-0 commands other than ENTER and preset, a
     * stop 400 ms later.
     */
    public void runPTZ() {
        try {
            byte[] buff = new byte[128];
            String strCmd = "GET /vb.cgi?" + strParameter + " HTTP/1.1\r\n";
            if (iCmd == NVR_PTZCONTROL_LOCATE_PRESET) {
                strCmd = "GET /vb.cgi?" + strParameter + " HTTP/1.1\r\n";
            }
            // strParameterStop still holds "ipncptz=0" here, because only the loop path in run
            // replaces it.
            String strStopCmd = "GET /vb.cgi?" + strParameterStop + " HTTP/1.1\r\n";

            strCmd += "User-Agent: VacronViewer for Android\r\n"
                    + "Accept: */*\r\n"
                    + "Authorization: Basic " + base64DecodedStr + "\r\n"
                    + "Range: bytes=0-\r\n"
                    + "Host: " + strIP + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            strStopCmd += "User-Agent: VacronViewer for Android\r\n"
                    + "Accept: */*\r\n"
                    + "Authorization: Basic " + base64DecodedStr + "\r\n"
                    + "Range: bytes=0-\r\n"
                    + "Host: " + strIP + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            Socket socket = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                try {
                    socket = new Socket();
                    // 3 s to connect; the 3 s read timeout is set only after the connection is
                    // made.
                    socket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 3000);
                    socket.setSoTimeout(3000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    outputStream.write(strCmd.getBytes());
                    outputStream.flush();
                    if (inputStream.read(buff) > 0) {
                        String s = "01:" + new String(buff);
                        Log.i("TAG", s);
                    }
                } catch (Exception e) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    inputStream = null;
                    outputStream = null;
                    socket = null;
                }

                // Example: ZOOM_IN (7) in mode 0 zooms for about 400 ms before the stop; ENTER,
                // preset and door mode send the command only.
                if (iCmd != NVR_PTZCONTROL_ENTER && iCmd != NVR_PTZCONTROL_LOCATE_PRESET && modeType == 0) {
                    Thread.sleep(400);

                    // This second socket has no read timeout, so the read waits until the device
                    // replies or closes the connection.
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 3000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    outputStream.write(strStopCmd.getBytes());
                    outputStream.flush();
                    if (inputStream.read(buff) > 0) {
                        String s = "02:" + new String(buff);
                        Log.i("TAG", s);
                    }
                    inputStream.close();
                    outputStream.close();
                    socket.close();
                    inputStream = null;
                    outputStream = null;
                    socket = null;
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ex) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Variant over HttpURLConnection: sends strParameter and, unless it is a preset, sends the
     * stop string 400 ms later; replies are fetched but not acted on.
     */
    public void run1() {
        try {
            String buff = vacronCamHttpActionGET(strURL, base64DecodedStr, strParameter);

            if (buff == null || buff.equals("")) {
            } else {
            }

            if (iCmd == NVR_PTZCONTROL_LOCATE_PRESET) {
            } else {
                // PTZ 方向制御
                // 制御してから400ms後にStopコマンドを発行する
                Thread.sleep(400);
                buff = vacronCamHttpActionGET(strURL, base64DecodedStr, strParameterStop);
                if (buff == null || buff.equals("")) {
                } else {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    ///////////////////////////// DOOR Action /////////////////////////////
    public String vacronCamHttpActionGET(String url, String base64DecodedStr, String strPara) {
        // Appends the query to the URL and returns the body on HTTP 200, or an empty string on any
        // other status or on an exception, with 5 s connect and read timeouts.
        URL u;
        HttpURLConnection con = null;
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            url = url + "?" + strPara;
            u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setRequestMethod("GET");// リクエストメソッドGETを指定
            con.setUseCaches(false);//キャッシュを利用しない
            con.setAllowUserInteraction(false);//ユーザ操作への問合せを許可しない
            con.setRequestProperty("Authorization", "Basic " + base64DecodedStr);
            con.setConnectTimeout(5000);//タイムアウト値設定
            con.setReadTimeout(5000);
            con.setRequestProperty("Range", "bytes=0-");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.connect();
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {//「HTTP_OK」はステータスコード（200）
                // 取得成功
                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                // Lines are joined without line breaks, because readLine removes them.
                sb = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            }
            Log.i("TAG20201007", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is always disconnected and the reader closed, even when the request
            // failed.
            if (con != null) {
                con.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only on HTTP 200 and never reads the body; uses 1 s timeouts so a polling loop
     * is not held up.
     */
    public boolean vacronCamHttpActionGET_ISOK(String url, String base64DecodedStr, String strPara) {
        boolean isOK = false;
        URL u;
        HttpURLConnection con = null;
        String str = "";
        try {
            url = url + "?" + strPara;
            u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setRequestMethod("GET");// リクエストメソッドGETを指定
            con.setUseCaches(false);//キャッシュを利用しない
            con.setAllowUserInteraction(false);//ユーザ操作への問合せを許可しない
            con.setRequestProperty("Authorization", "Basic " + base64DecodedStr);
            con.setConnectTimeout(1000);//タイムアウト値設定
            con.setReadTimeout(1000);
            con.setRequestProperty("Range", "bytes=0-");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.connect();
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {//「HTTP_OK」はステータスコード（200）
                //取得成功
                isOK = true;
            } else {
                isOK = false;
            }
            Log.i("TAG20201007", str);
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a timeout, leaves the result false.
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return isOK;
    }

}
