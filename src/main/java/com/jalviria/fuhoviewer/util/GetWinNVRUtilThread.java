/*
 * Fetches server details and a device list from a server over one TCP connection per request, then
 * hands the result to a UI Handler. run() chooses the work by handlerType. For 101 it calls
 * getServerInfo() and posts a String array. For 103 it first calls getServerInfo(), which sets the
 * firmware flag isNowFWForWinNVR, and then runWinNVR_GetDeviceList(), which fills vWinNVRList with
 * records grouped by alias or vehicle ID. Both loops share the socket, the streams and the state
 * field, and the close helpers set clientSocket to null so the next loop opens a fresh connection.
 * Static helpers build request packets, convert little-endian ints and save or load data as JSON
 * in the cache directory.
 */
package com.jalviria.fuhoviewer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetWinNVRUtilThread extends Thread {
    public static final int DEVICE_TYPE_CM128 = 3;
    public static final int DEVICE_TYPE_CMS = 2;
    public static final int DEVICE_TYPE_UNKNOWN = -1;
    /**
     * Handler type codes arrive through the constructor and go back as Message.what; run() acts on
     * 101 and 103 only, and runWinNVR_GetDeviceList changes its retry behaviour for 104.
     */
    public static final int HANDLER_TYPE_DEVICE_INF = 105;
    public static final int HANDLER_TYPE_GET_DEVICE_LIST = 103;
    public static final int HANDLER_TYPE_GET_DEVICE_LIST_GPS = 104;
    public static final int HANDLER_TYPE_SERVER_INF = 102;
    public static final int HANDLER_TYPE_TEST_LINK = 101;
    /**
     * Packet type codes written into requests; a reply header must carry APP_Server_ReplyResult as
     * its packet type, or the parsers move to state 100.
     */
    static final int APP_Client_ControlDevice = 134;
    static final int APP_Client_QueryAllRecInfoEx = 83;
    static final int APP_Client_QueryServerMainInfo = 112;
    static final int APP_DevInfoInte = 284;
    static final int APP_LARGE_TXTSIZ = 64;
    static final String APP_PACKET_TAG = "3GAP";
    static final String APP_PACKET_VERSION_V106 = "V106";
    static final int APP_SMALL_TXTSIZ = 32;
    static final int APP_Server_ReplyResult = 32769;
    /**
     * Besides being a packet field value, APP_Start_VideoStream (1) is used as the length of the
     * one-byte read buffers and as the byte count for single-byte reads.
     */
    static final int APP_Start_VideoStream = 1;
    public static final String WINNVR_DATA_PATH = "WinNVRDataPath";
    SettingsInfo settingsInfo;
    /**
     * The value 2 only seeds state; both loops set FIND_HEADER as soon as they open a socket,
     * before any read.
     */
    final int FIND_00dcH264_01dcH264 = 2;
    final int RECONNECT = 100;
    final int FIND_HEADER = 201;
    final int FIND_DATA = 202;
    /**
     * The parsers use these state constants. 201 means searching for the reply header, and
     * 202 means reading the body. 100, or any other value, ends the current attempt on the next
     * loop pass.
     */
    int state = FIND_00dcH264_01dcH264;
    /**
     * A null socket tells the next loop pass to connect and send a request; CloseConnection and
     * CloseConnection2 reset it to null, so runWinNVR_GetDeviceList starts on a new connection
     * after getServerInfo closes its own.
     */
    Socket clientSocket = null;
    String isNowFWForWinNVR = "N";
    boolean bGetServerInfo = false;
    /**
     * Grouped result keyed by alias or vehicle ID; it is always created as a LinkedHashMap here,
     * which is what allows the casts in run() and keeps insertion order.
     */
    Map<String, List<CM_RecInfoItemEx>> vWinNVRList = null;
    /**
     * Scratch values for the record being parsed; they are reset at the start of every record.
     */
    String DeviceID = "";
    String VehicleID = "";
    String Remote = "";
    Map<String, String[]> vGpsMAp = null;
    Map<String, String[]> vGetGPS = null;
    /**
     * Streams of the current socket; they are replaced on every reconnect.
     */
    InputStream is = null;
    OutputStream os = null;
    Handler handler;
    Activity activity;
    String dHost, dPort, dHttpPort, dAcc, dPwd;
    /**
     * Selects the work in run() and also how the loops react to failures: 101 returns at once on
     * an exception, and 104 keeps retrying in runWinNVR_GetDeviceList.
     */
    int handlerType;
    /**
     * Cleared by cancelThread(); both loops check it on every pass, and run() posts nothing once
     * it is false.
     */
    private boolean m_running = true;

    /**
     * Only stores the connection settings and the callback target; no I/O happens until the thread
     * is started and run() executes.
     */
    public GetWinNVRUtilThread(Activity activity, String dHost, String dPort, String dHttpPort,
                               String dAcc, String dPwd, Handler handler, int handlerType) {
        this.activity = activity;
        this.dHost = dHost;
        this.dPort = dPort;
        this.dHttpPort = dHttpPort;
        this.dAcc = dAcc;
        this.dPwd = dPwd;
        this.handler = handler;
        this.handlerType = handlerType;
    }

    /**
     * Builds the server-info query through CM_AppPacket.QueryHead. It differs from
     * InitRequest_VDVR_GetWinNVRList only in serial number (3) and packet type (112); the byte
     * layout comes from QueryHead.toBytes().
     */
    public static byte[] InitRequest_VDVR_GetWinNVRServerInfo(String UserName, String Password, String ClientID) {
        CM_AppPacket.QueryHead head = new CM_AppPacket.QueryHead();
        head.Tag = CM_AppPacket.CM_APP_PACKET_TAG;
        head.Version = CM_AppPacket.CM_APP_PACKET_VERSION;
        head.SerialNumber = 3;
        head.PacketType = APP_Client_QueryServerMainInfo;
        head.PacketSize = APP_DevInfoInte;
        head.UserName = UserName;
        head.Password = Password;
        head.ClientId = ClientID;
        head.QueryCount = 0;
        return head.toBytes();
    }

    /**
     * Builds a 500-byte packet by hand. Its offsets are: tag at 0, version "V106" at 4, then
     * little-endian ints 1, 134 and 84 at 8, 12 and 16, and 32-byte slots for user, password and
     * client ID at 20, 52 and 84.
     */
    public static byte[] InitRequest_WINNVR_GetRelaySrvAddr(int index, String winnvr_UserName, String winnvr_Password, String winnvr_DeviceID, String winnvr_ClientID) {
        byte[] bArr = new byte[500];
        for (int i2 = 0; i2 < 500; i2++) {
            bArr[i2] = 0;
        }
        System.arraycopy(APP_PACKET_TAG.getBytes(), 0, bArr, 0, APP_PACKET_TAG.getBytes().length);
        int length = APP_PACKET_TAG.getBytes().length;
        System.arraycopy(APP_PACKET_VERSION_V106.getBytes(), 0, bArr, length, APP_PACKET_VERSION_V106.getBytes().length);
        int length2 = length + APP_PACKET_VERSION_V106.getBytes().length;
        System.arraycopy(toByteArray2(APP_Start_VideoStream), 0, bArr, length2, 4);
        int i3 = length2 + 4;
        System.arraycopy(toByteArray2(APP_Client_ControlDevice), 0, bArr, i3, 4);
        int i4 = i3 + 4;
        System.arraycopy(toByteArray2(84), 0, bArr, i4, 4);
        int i5 = i4 + 4;
        // Strings are copied whole with no truncation, so each one has to fit its slot; the bytes
        // left over in a slot stay zero and act as the terminator.
        byte[] bytes = winnvr_UserName.getBytes();
        System.arraycopy(bytes, 0, bArr, i5, bytes.length);
        int i6 = i5 + 32;
        byte[] bytes2 = winnvr_Password.getBytes();
        System.arraycopy(bytes2, 0, bArr, i6, bytes2.length);
        int i7 = i6 + 32;
        byte[] bytes3 = winnvr_ClientID.getBytes();
        System.arraycopy(bytes3, 0, bArr, i7, bytes3.length);
        int i8 = i7 + 32;
        // After the three text slots come ints 1, 84 and 1 at offsets 116, 120 and 124, then the
        // device ID in a 64-byte slot at 128.
        System.arraycopy(toByteArray2(APP_Start_VideoStream), 0, bArr, i8, 4);
        int i9 = i8 + 4;
        System.arraycopy(toByteArray2(84), 0, bArr, i9, 4);
        int i10 = i9 + 4;
        System.arraycopy(toByteArray2(APP_Start_VideoStream), 0, bArr, i10, 4);
        System.arraycopy(winnvr_DeviceID.getBytes(), 0, bArr, i10 + 4, winnvr_DeviceID.getBytes().length);
        int i11 = i10 + 4 + 64;
        // index + 1 goes at offset 192 and zeros at 196 and 200, so the packet ends at 204 and the
        // rest up to 500 stays zero; index 0 is written as 1.
        System.arraycopy(toByteArray2(index + 1), 0, bArr, i11, 4);
        int i12 = i11 + 4;
        System.arraycopy(toByteArray2(0), 0, bArr, i12, 4);
        System.arraycopy(toByteArray2(0), 0, bArr, i12 + 4, 4);
        return bArr;
    }

    /**
     * Same QueryHead layout as the server-info request, but with serial number 5 and packet type
     * 83, which asks for the record list.
     */
    public static byte[] InitRequest_VDVR_GetWinNVRList(String UserName, String Password, String ClientID) {
        CM_AppPacket.QueryHead head = new CM_AppPacket.QueryHead();
        head.Tag = CM_AppPacket.CM_APP_PACKET_TAG;
        head.Version = CM_AppPacket.CM_APP_PACKET_VERSION;
        head.SerialNumber = 5;
        head.PacketType = APP_Client_QueryAllRecInfoEx;
        head.PacketSize = APP_DevInfoInte;
        head.UserName = UserName;
        head.Password = Password;
        head.ClientId = ClientID;
        head.QueryCount = 0;
        return head.toBytes();
    }

    // Returns "Y" when deviceVersion is at least newVersion, otherwise "N".
    // Parts are weighted by 1000000, 10000, 100 and 1.
    public static String versionCompareForWinNVR(String deviceVersion, String newVersion) {
        // Each dotted part is trimmed and parsed as an int. Padding a single digit with "0" does
        // not change the parsed value. A non-numeric part, or an empty string, throws
        // NumberFormatException to the caller.
        String[] newParts = newVersion.split("\\.");
        String[] deviceParts = deviceVersion.split("\\.");
        int iNewVersion = 0;
        int iDeviceVersion = 0;
        if (newParts.length >= 4) {
            iNewVersion = Integer.parseInt(newParts[0].trim().length() == 1 ? "0" + newParts[0].trim() : newParts[0].trim()) * 1000000
                    + Integer.parseInt(newParts[1].trim().length() == 1 ? "0" + newParts[1].trim() : newParts[1].trim()) * 10000
                    + Integer.parseInt(newParts[2].trim().length() == 1 ? "0" + newParts[2].trim() : newParts[2].trim()) * 100
                    + Integer.parseInt(newParts[3].trim().length() == 1 ? "0" + newParts[3].trim() : newParts[3].trim());
        } else if (newParts.length >= 3) {
            iNewVersion = Integer.parseInt(newParts[0].trim().length() == 1 ? "0" + newParts[0].trim() : newParts[0].trim()) * 1000000
                    + Integer.parseInt(newParts[1].trim().length() == 1 ? "0" + newParts[1].trim() : newParts[1].trim()) * 10000
                    + Integer.parseInt(newParts[2].trim().length() == 1 ? "0" + newParts[2].trim() : newParts[2].trim()) * 100;
        } else if (newParts.length == 2) {
            iNewVersion = Integer.parseInt(newParts[0].trim().length() == 1 ? "0" + newParts[0].trim() : newParts[0].trim()) * 1000000
                    + Integer.parseInt(newParts[1].trim().length() == 1 ? "0" + newParts[1].trim() : newParts[1].trim()) * 10000;
        } else if (newParts.length == 1) {
            iNewVersion = Integer.parseInt(newParts[0].trim().length() == 1 ? "0" + newParts[0].trim() : newParts[0].trim()) * 1000000;
        }
        if (deviceParts.length >= 4) {
            iDeviceVersion = Integer.parseInt(deviceParts[0].trim().length() == 1 ? "0" + deviceParts[0].trim() : deviceParts[0].trim()) * 1000000
                    + Integer.parseInt(deviceParts[1].trim().length() == 1 ? "0" + deviceParts[1].trim() : deviceParts[1].trim()) * 10000
                    + Integer.parseInt(deviceParts[2].trim().length() == 1 ? "0" + deviceParts[2].trim() : deviceParts[2].trim()) * 100
                    + Integer.parseInt(deviceParts[3].trim().length() == 1 ? "0" + deviceParts[3].trim() : deviceParts[3].trim());
        } else if (deviceParts.length >= 3) {
            iDeviceVersion = Integer.parseInt(deviceParts[0].trim().length() == 1 ? "0" + deviceParts[0].trim() : deviceParts[0].trim()) * 1000000
                    + Integer.parseInt(deviceParts[1].trim().length() == 1 ? "0" + deviceParts[1].trim() : deviceParts[1].trim()) * 10000
                    + Integer.parseInt(deviceParts[2].trim().length() == 1 ? "0" + deviceParts[2].trim() : deviceParts[2].trim()) * 100;
        } else if (deviceParts.length == 2) {
            iDeviceVersion = Integer.parseInt(deviceParts[0].trim().length() == 1 ? "0" + deviceParts[0].trim() : deviceParts[0].trim()) * 1000000
                    + Integer.parseInt(deviceParts[1].trim().length() == 1 ? "0" + deviceParts[1].trim() : deviceParts[1].trim()) * 10000;
        } else if (deviceParts.length == 1) {
            iDeviceVersion = Integer.parseInt(deviceParts[0].trim().length() == 1 ? "0" + deviceParts[0].trim() : deviceParts[0].trim()) * 1000000;
        }
        Log.i("TAG", "iDeviceVersion:" + iDeviceVersion + ",iNweVersion:" + iNewVersion);
        return iDeviceVersion < iNewVersion ? "N" : "Y";
    }

    @Override
    public void run() {
        String[] serverInfo;
        // A single message is built and posted once at the end. Its obj is a String[] for 101 and
        // the grouped map for 103.
        Message message = new Message();
        switch (handlerType) {
            case HANDLER_TYPE_TEST_LINK:
                serverInfo = getServerInfo();
                message.what = handlerType;
                message.obj = serverInfo;
                break;

            case HANDLER_TYPE_GET_DEVICE_LIST:
                Log.i("TAG20250916", "GET_DEVICE_LIST");
                // The device list is requested only after the server-info exchange succeeds,
                // because that exchange decides the driver-name width. A failed list fetch is
                // retried once unless the thread was cancelled.
                String[] _up = getServerInfo();
                if (_up != null &&
                        _up[0].equals("Y")) {

                    boolean isOK = runWinNVR_GetDeviceList();
                    if (!isOK && m_running) {
                        runWinNVR_GetDeviceList();
                    }
                }
                message.what = handlerType;
                // If the server-info step failed, an empty map is posted. Otherwise the channels
                // in each group are sorted, and groups holding a record with dev_type "*" move to
                // the end. A failed fetch can leave records that were already parsed in the map.
                if (vWinNVRList == null) {
                    vWinNVRList = new LinkedHashMap<>();
                } else {
                    sortListByChnNumber((LinkedHashMap<String, List<CM_RecInfoItemEx>>) vWinNVRList);
                    vWinNVRList = moveDevTypeToLast(
                            (LinkedHashMap<String, List<CM_RecInfoItemEx>>) vWinNVRList,
                            "*"
                    );
                }
                message.obj = vWinNVRList;
                break;
            default:
                break;
        }
        // After cancelThread() the result is dropped, so the handler never sees data from a
        // cancelled request.
        if (m_running) {
            handler.sendMessage(message);
        }

    }

    /**
     * Only raises the flag; a blocked socket read still waits out its 5-second timeout before a
     * loop sees it.
     */
    public void cancelThread(){
        m_running = false;
    }

    /**
     * Returns {"Y", byte value} on success and {"N", ...} otherwise. Each pass of the loop
     * performs one step chosen by state: connect and send, scan for a header, or read the body.
     * Unlike runWinNVR_GetDeviceList it never reconnects, and any state other than 201 or 202
     * closes the socket and returns.
     */
    public String[] getServerInfo() {
        long currentTimeMillis = System.currentTimeMillis();
        long deadline = currentTimeMillis + 5000;
        // headerWindow holds the last 8 bytes received; intBuf takes 4-byte ints and skipped
        // fields; fieldBuf takes the longer text fields.
        byte[] headerWindow = new byte[8];
        byte[] oneByte = new byte[APP_Start_VideoStream];
        byte[] intBuf = new byte[16];
        byte[] fieldBuf = new byte[312];
        String[] result = {"N", "N"};
        while (m_running) {
            try {
                // The 5-second deadline is checked against the time taken on the previous pass, so
                // expiry is noticed one pass late; it forces state 100, which closes the socket
                // and returns "N".
                if (deadline <= currentTimeMillis) {
                    this.state = RECONNECT;
                }
                currentTimeMillis = System.currentTimeMillis();
                // Connection uses a 3-second connect timeout and a 5-second read timeout, so a
                // silent server surfaces as an exception instead of a read that never returns.
                if (this.clientSocket == null) {
                    this.state = FIND_HEADER;
                    Socket socket = new Socket();
                    this.clientSocket = socket;
                    socket.setSoTimeout(5000);
                    socket.connect(new InetSocketAddress(this.dHost, Integer.valueOf(this.dPort).intValue()), 3000);
                    this.is = this.clientSocket.getInputStream();
                    OutputStream outputStream = this.clientSocket.getOutputStream();
                    this.os = outputStream;
                    // The client ID is the account plus the last 8 digits of the current epoch
                    // seconds, e.g. 1234567890 becomes "acc-34567890".
                    String valueOf = String.valueOf(System.currentTimeMillis() / 1000);
                    if (valueOf.length() > 8) {
                        valueOf = valueOf.substring(valueOf.length() - 8);
                    }
                    String clientId = this.dAcc + "-" + valueOf;
                    Thread.sleep(200L);
                    outputStream.write(InitRequest_VDVR_GetWinNVRServerInfo(this.dAcc, this.dPwd, clientId));
                    outputStream.flush();
                }
                if (this.state != FIND_HEADER) {
                    if (this.state == FIND_DATA) {
                        // Body: a 32-byte version text, eleven 4-byte values that are read and
                        // discarded, then one byte. Any read returning fewer bytes than requested
                        // sets state 100.
                        if (this.is.read(fieldBuf, 0, 32) < 32) {
                            this.state = RECONNECT;
                        } else {
                            int length = fieldBuf.length;
                            int i3 = 0;
                            while (true) {
                                if (i3 >= fieldBuf.length) {
                                    break;
                                } else if (fieldBuf[i3] == 0) {
                                    length = i3;
                                    break;
                                } else {
                                    i3++;
                                }
                            }
                            String version = new String(fieldBuf, 0, length, "UTF-8");
                            Log.i("TAG", "版本 = " + version);
                            this.isNowFWForWinNVR = versionCompareForWinNVR(version, "1.0.9.8");
                            if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else {
                                if (this.is.read(intBuf, 0, 4) < 4) {
                                    this.state = RECONNECT;
                                } else {
                                    if (this.is.read(intBuf, 0, 4) < 4) {
                                        this.state = RECONNECT;
                                    } else {
                                        if (this.is.read(intBuf, 0, 4) < 4) {
                                            this.state = RECONNECT;
                                        } else {
                                            if (this.is.read(intBuf, 0, 4) < 4) {
                                                this.state = RECONNECT;
                                            } else {
                                                if (this.is.read(intBuf, 0, 4) < 4) {
                                                    this.state = RECONNECT;
                                                } else {
                                                    if (this.is.read(intBuf, 0, 4) < 4) {
                                                        this.state = RECONNECT;
                                                    } else {
                                                        if (this.is.read(intBuf, 0, 4) < 4) {
                                                            this.state = RECONNECT;
                                                        } else {
                                                            if (this.is.read(intBuf, 0, 4) < 4) {
                                                                this.state = RECONNECT;
                                                            } else {
                                                                if (this.is.read(intBuf, 0, 4) < 4) {
                                                                    this.state = RECONNECT;
                                                                } else {
                                                                    if (this.is.read(intBuf, 0, 4) < 4) {
                                                                        this.state = RECONNECT;
                                                                    } else {
                                                                        if (this.is.read(oneByte, 0, 1) < 1) {
                                                                            this.state = RECONNECT;
                                                                        } else {
                                                                            // The final byte is returned unsigned as text, e.g.
                                                                            // 0xFF becomes "255". The socket is closed before
                                                                            // returning, so the next request reconnects.
                                                                            result[1] = String.valueOf(unsignedToBytes(oneByte[0]));
                                                                            result[0] = "Y";
                                                                            CloseConnection2();
                                                                            return result;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when state is 100, or any value other than 201 or 202: the
                        // attempt ends with "N" and no retry.
                        try {
                            result[0] = "N";
                            CloseConnection();
                            return result;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                } else {
                    // Reads one byte per pass and shifts it into the 8-byte window; a read of -1
                    // means the peer closed and ends the attempt through state 100.
                    int read = this.is.read(oneByte, 0, APP_Start_VideoStream);
                    if (read == APP_Start_VideoStream) {
                        int i4 = 0;
                        while (i4 < 7) {
                            int i5 = i4 + 1;
                            headerWindow[i4] = headerWindow[i5];
                            i4 = i5;
                        }
                        headerWindow[7] = oneByte[0];

                        // headerWindow acts as a sliding 8-byte window fed one byte per pass, so stray
                        // bytes before the header are skipped. Any of the four tag versions is
                        // accepted, even though requests are built with V106.
                        boolean isV104 = Arrays.equals(headerWindow, "3GAPV104".getBytes());
                        boolean isV105 = Arrays.equals(headerWindow, "3GAPV105".getBytes());
                        boolean isV103 = Arrays.equals(headerWindow, "3GAPV103".getBytes());
                        boolean isV106 = Arrays.equals(headerWindow, "3GAPV106".getBytes());
                        if (isV104 || isV105 || isV103 || isV106) {
                            // After the tag: 4 bytes skipped, then the packet type, which must
                            // equal APP_Server_ReplyResult, then a size of at least 8, then 100
                            // bytes and two 4-byte values skipped before the body.
                            if (this.is.read(fieldBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else if (toInt2(intBuf) != APP_Server_ReplyResult) {
                                this.state = RECONNECT;
                            } else if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else if (toInt2(intBuf) < 8) {
                                this.state = RECONNECT;
                            } else if (this.is.read(fieldBuf, 0, 100) < 100) {
                                this.state = RECONNECT;
                            } else if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else {
                                if (this.is.read(intBuf, 0, 4) < 4) {
                                    this.state = RECONNECT;
                                } else {
                                    this.state = FIND_DATA;
                                }
                            }
                        }
                    } else if (read < 0) {
                        this.state = RECONNECT;
                    }
                }
            } catch (Exception e2) {
                // For 101 any exception ends the call with "N". For other types the loop keeps
                // going on the same socket, so a read timeout simply retries the read until the
                // deadline ends the attempt.
                if (handlerType == HANDLER_TYPE_TEST_LINK) {
                    result[0] = "N";
                    CloseConnection2();
                    return result;
                }
            }
        }
        // Reached only after cancelThread().
        result[0] = "N";
        return result;
    }

    /**
     * Returns true once all announced records are parsed into vWinNVRList. Header parsing matches
     * getServerInfo, except that the last header int is the record count. With type 104, failures
     * close the socket, wait and reconnect; for every other type the first failure returns false.
     */
    boolean runWinNVR_GetDeviceList() {
        long deadline = System.currentTimeMillis() + 15000;
        byte[] headerWindow = new byte[8];
        byte[] oneByte = new byte[APP_Start_VideoStream];
        byte[] intBuf = new byte[16];
        byte[] fieldBuf = new byte[312];
        this.vGpsMAp = new HashMap<>();
        this.vGetGPS = new HashMap<>();
        int recordCount = 0;
        while (m_running) {
            try {
                if (this.clientSocket == null) {
                    // A fresh map is created on every connect, so results from an earlier attempt
                    // never mix with the new reply.
                    this.vWinNVRList = new LinkedHashMap<>();
                    this.state = FIND_HEADER;
                    Socket socket = new Socket();
                    this.clientSocket = socket;
                    socket.setSoTimeout(5000);
                    socket.connect(new InetSocketAddress(this.dHost, Integer.valueOf(this.dPort).intValue()), 3000);
                    this.is = this.clientSocket.getInputStream();
                    OutputStream outputStream = this.clientSocket.getOutputStream();
                    this.os = outputStream;
                    String valueOf = String.valueOf(System.currentTimeMillis() / 1000);
                    if (valueOf.length() > 8) {
                        valueOf = valueOf.substring(valueOf.length() - 8);
                    }
                    String clientId = this.dAcc + "-" + valueOf;
                    Thread.sleep(200L);
                    outputStream.write(InitRequest_VDVR_GetWinNVRList(this.dAcc, this.dPwd, clientId));
                    outputStream.flush();
                }
                if (this.state == FIND_HEADER) {
                    int read = this.is.read(oneByte, 0, APP_Start_VideoStream);
                    if (read == APP_Start_VideoStream) {
                        int i5 = 0;
                        while (i5 < 7) {
                            int i6 = i5 + 1;
                            headerWindow[i5] = headerWindow[i6];
                            i5 = i6;
                        }
                        headerWindow[7] = oneByte[0];
                        boolean isV104 = Arrays.equals(headerWindow, "3GAPV104".getBytes());
                        boolean isV105 = Arrays.equals(headerWindow, "3GAPV105".getBytes());
                        boolean isV103 = Arrays.equals(headerWindow, "3GAPV103".getBytes());
                        boolean isV106 = Arrays.equals(headerWindow, "3GAPV106".getBytes());
                        if (isV104 || isV105 || isV103 || isV106) {
                            if (this.is.read(fieldBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else if (toInt2(intBuf) != APP_Server_ReplyResult) {
                                this.state = RECONNECT;
                            } else if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else if (toInt2(intBuf) < 8) {
                                this.state = RECONNECT;
                            } else if (this.is.read(fieldBuf, 0, 100) < 100) {
                                this.state = RECONNECT;
                            } else if (this.is.read(intBuf, 0, 4) < 4) {
                                this.state = RECONNECT;
                            } else {
                                // number of device records that follow
                                recordCount = toInt2(intBuf);
                                this.state = FIND_DATA;
                            }
                        }
                    } else if (read < 0) {
                        this.state = RECONNECT;
                    }
                    // Each header step returns to the top of the loop so cancellation is checked
                    // between bytes.
                    continue;
                }
                // Any state other than 201 or 202 here is a failed attempt. Type 104 closes, waits
                // 2940 ms and reconnects on the next pass; other types close and return false.
                if (this.state != FIND_DATA) {
                    try {
                        if (handlerType == HANDLER_TYPE_GET_DEVICE_LIST_GPS) {
                            CloseConnection2();
                            Thread.sleep(2940L);
                            continue;
                        }
                        CloseConnection();
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                Log.i("車子數量", "count : " + recordCount);
                // Clearing the map keeps the result free of stale entries if a body is read again.
                this.vWinNVRList.clear();
                // The wait only checks that the available byte count is a nonzero multiple of the
                // record count. With 3 records of 312 bytes, 936 % 3 == 0 ends it. Reading
                // proceeds after the wait in any case and relies on blocking reads.
                int available = this.is.available();
                int polls = 0;
                // wait until the available bytes are a multiple of the record count,
                // at most 21 polls or until the deadline passes
                while (recordCount != 0 && (available % recordCount != 0 || available == 0)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    Thread.sleep(100L);
                    available = this.is.available();
                    if (polls++ >= 20 || !m_running || deadline <= currentTimeMillis) {
                        break;
                    }
                }

                // A count of zero skips both loops, so the method returns true with an empty map.
                int index = 0;
                int lastIndex = 0;
                while (index < recordCount) {
                    // Each record is read field by field in this fixed order: 64-byte WinNVR
                    // device ID, 64-byte device ID, 1-byte channel count, 32-byte vehicle ID,
                    // driver name, 1-byte dev_type, 32-byte user, 32-byte password, three 4-byte
                    // ports, 2 skipped bytes, 4-byte rec_index, 1-byte channel number, 32-byte
                    // alias and 3 skipped bytes. With a 32-byte driver name that is 312 bytes, the
                    // size of fieldBuf. With a 64-byte driver name it is 344 bytes.
                    CM_RecInfoItemEx newItem = new CM_RecInfoItemEx();
                    this.DeviceID = "";
                    this.VehicleID = "";
                    Arrays.fill(fieldBuf, (byte) 0);
                    // Every short read sets state 100 and leaves the record loop; the check after
                    // the loop then sends control back to the failure handling at the top.
                    if (this.is.read(fieldBuf, 0, 64) < 64) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setWinnvr_deviceid(bytesToString(fieldBuf, 64));
                    Arrays.fill(fieldBuf, (byte) 0);
                    if (this.is.read(fieldBuf, 0, 64) < 64) {
                        this.state = RECONNECT;
                        break;
                    }
                    this.DeviceID = bytesToString(fieldBuf, 64);
                    newItem.setDeviceid(this.DeviceID);
                    if (this.is.read(oneByte, 0, 1) < 1) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setChn_count(String.valueOf(unsignedToBytes(oneByte[0])));
                    Arrays.fill(fieldBuf, (byte) 0);
                    if (this.is.read(fieldBuf, 0, APP_SMALL_TXTSIZ) < APP_SMALL_TXTSIZ) {
                        this.state = RECONNECT;
                        break;
                    }
                    this.VehicleID = bytesToString(fieldBuf, APP_SMALL_TXTSIZ);
                    newItem.setVehicleid(this.VehicleID);
                    Arrays.fill(fieldBuf, (byte) 0);
                    // The condition is true whenever the flag is not "Y", which includes the
                    // default "N" when getServerInfo did not succeed.
                    if (!this.isNowFWForWinNVR.equals("Y") && this.isNowFWForWinNVR != "Y") {
                        if (this.is.read(fieldBuf, 0, APP_SMALL_TXTSIZ) < APP_SMALL_TXTSIZ) {
                            this.state = RECONNECT;
                            break;
                        }
                        newItem.setDrivername(bytesToString(fieldBuf, APP_SMALL_TXTSIZ));
                    } else {
                        // newer firmware sends a longer driver name
                        if (this.is.read(fieldBuf, 0, 64) < 64) {
                            this.state = RECONNECT;
                            break;
                        }
                        newItem.setDrivername(bytesToString(fieldBuf, 64));
                    }
                    if (this.is.read(oneByte, 0, 1) < 1) {
                        this.state = RECONNECT;
                        break;
                    }
                    // The one-byte dev_type is stored as text; a zero byte becomes "", and "*" is
                    // the value run() moves to the end.
                    newItem.setDev_type(bytesToString(oneByte, 1));
                    Arrays.fill(fieldBuf, (byte) 0);
                    if (this.is.read(fieldBuf, 0, APP_SMALL_TXTSIZ) < APP_SMALL_TXTSIZ) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setNet_userid(bytesToString(fieldBuf, APP_SMALL_TXTSIZ));
                    Arrays.fill(fieldBuf, (byte) 0);
                    if (this.is.read(fieldBuf, 0, APP_SMALL_TXTSIZ) < APP_SMALL_TXTSIZ) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setNet_passwd(bytesToString(fieldBuf, APP_SMALL_TXTSIZ));
                    if (this.is.read(intBuf, 0, 4) < 4) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setSoap_port(toInt2(intBuf));
                    if (this.is.read(intBuf, 0, 4) < 4) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setWeb_port(toInt2(intBuf));
                    if (this.is.read(intBuf, 0, 4) < 4) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setSvr_port(toInt2(intBuf));
                    if (this.is.read(intBuf, 0, 2) < 2) {
                        this.state = RECONNECT;
                        break;
                    }
                    if (this.is.read(intBuf, 0, 4) < 4) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setRec_index(toInt2(intBuf));
                    if (this.is.read(oneByte, 0, 1) < 1) {
                        this.state = RECONNECT;
                        break;
                    }
                    newItem.setChn_number(String.valueOf(unsignedToBytes(oneByte[0])));
                    Arrays.fill(fieldBuf, (byte) 0);
                    if (this.is.read(fieldBuf, 0, APP_SMALL_TXTSIZ) < APP_SMALL_TXTSIZ) {
                        this.state = RECONNECT;
                        break;
                    }
                    String alias = bytesToString(fieldBuf, APP_SMALL_TXTSIZ);
                    newItem.setRec_alias(alias);
                    if (this.is.read(intBuf, 0, 3) < 3) {
                        this.state = RECONNECT;
                        break;
                    }
                    // the alias, when present, is used as the grouping key
                    if (!alias.equals("") && !alias.equals(null)) {
                        this.VehicleID = alias;
                    }
                    // When the key is new, the first group whose first record has the same device
                    // ID is used. For example, device A with vehicle "V1" on channel 1 and then
                    // alias "Car" on channel 2 both land under "V1".
                    List<CM_RecInfoItemEx> list = this.vWinNVRList.get(this.VehicleID);
                    if (list == null) {
                        for (String key : this.vWinNVRList.keySet()) {
                            List<CM_RecInfoItemEx> list2 = this.vWinNVRList.get(key);
                            if (list2 != null && list2.get(0).getDeviceid().equals(this.DeviceID)) {
                                list = list2;
                                break;
                            }
                        }
                    }
                    // Within a group a channel number is kept only once; a later record with the
                    // same chn_number is dropped, so the first one wins.
                    if (list != null) {
                        boolean exists = false;
                        for (CM_RecInfoItemEx item : list) {
                            if (item.chn_number.equals(newItem.chn_number)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            list.add(newItem);
                        }
                    } else {
                        List<CM_RecInfoItemEx> arrayList = new ArrayList<>();
                        arrayList.add(newItem);
                        this.vWinNVRList.put(this.VehicleID, arrayList);
                    }
                    lastIndex = index;
                    index++;
                }
                // A record loop that ended through a short read leaves state at 100; continue lets
                // the code above close the socket and return or retry.
                if (this.state != FIND_DATA) {
                    continue;
                }
                Log.i("countTest : ", "" + lastIndex);
                // Success path: the socket is closed and vWinNVRList keeps the parsed groups for
                // run() to post.
                CloseConnection();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                if (handlerType != HANDLER_TYPE_GET_DEVICE_LIST_GPS) {
                    return false;
                }
                try {
                    Thread.sleep(2000L);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached only after cancelThread(); the socket is closed before returning false.
        CloseConnection();
        return false;
    }

    /**
     * Closes only if the output side is not shut down and the socket is still open, then clears is
     * and clientSocket so the next loop reconnects. os keeps pointing at the old stream until the
     * next connect replaces it.
     */
    void CloseConnection() {
        try {
            Socket socket = this.clientSocket;
            if (socket != null) {
                if (!socket.isOutputShutdown() && !this.clientSocket.isClosed()) {
                    this.clientSocket.close();
                }
                this.is = null;
                this.clientSocket = null;
            }
        } catch (Exception e) {
            // If closing throws, CloseConnection2 makes a second attempt without the
            // output-shutdown check, so the socket reference still gets cleared.
            CloseConnection2();
            e.printStackTrace();
        }
    }

    /**
     * Same as CloseConnection but checks only isClosed(); getServerInfo uses it on success and on
     * failures of type 101.
     */
    void CloseConnection2() {
        try {
            Socket socket = this.clientSocket;
            if (socket != null) {
                if (!socket.isClosed()) {
                    this.clientSocket.close();
                }
                this.is = null;
                this.clientSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // little-endian int from the first 4 bytes
    public static int toInt2(byte[] bArr) {
        // Example: bytes {0x2C, 0x01, 0, 0} give 0x012C = 300. At least 4 bytes must be present,
        // so the 16-byte intBuf always suffices.
        int i = 0;
        for (int length = 3; length >= 0; length += -1) {
            i = (i << 8) | (bArr[length] & 255);
        }
        return i;
    }

    /**
     * Writes the lowest byte first, matching toInt2. For example, 134 becomes {0x86, 0, 0, 0}, and
     * toInt2 turns that back into 134.
     */
    private static byte[] toByteArray2(int i) {
        byte[] bArr = new byte[4];
        for (int length = bArr.length - APP_Start_VideoStream; length >= 0; length += -1) {
            bArr[length] = Integer.valueOf(i >>> 24).byteValue();
            i <<= 8;
        }
        return bArr;
    }

    /**
     * Gives the byte's unsigned value, so byte -1 becomes 255 rather than -1.
     */
    public static int unsignedToBytes(byte b) {
        return b & 255;
    }

    // decodes up to i bytes as UTF-8, stopping at the first zero byte
    public String bytesToString(byte[] bArr, int i) {
        int length = 0;
        try {
            while (length < i && bArr[length] != 0) {
                length++;
            }
            // A buffer with no zero byte within i bytes is decoded in full. If the scan goes past
            // the array's end, the exception is caught and "" is returned.
            return new String(bArr, 0, length, StandardCharsets.UTF_8);
        } catch (Exception e5) {
            return "";
        }
    }

    //儲存資料至暫存內並以JSON方式儲存，返回儲存路徑
    public static String saveDataPath(Context context, WinNVR_RecInfoWrapper data)
    {
        // Returns the absolute path of the written file, or "" if serializing or writing fails,
        // since every exception is swallowed.
        String path = "";
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(data);

            // 寫到暫存 FileOutputStream (vm 的 /data/data/a../cache 資料夾)
            String filename = "winnvr_data.json";
            // The name is fixed, so each save overwrites the previous file in the cache directory.
            File file = new File(context.getCacheDir(), filename);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(jsonString.getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
            path = file.getAbsolutePath(); //這才是真正能取得的檔案路徑
        }
        catch (Exception ex)
        {
        }
        return path;
    }

    //傳回WinNVR_RecInfoWrapper物件
    //並於完成時將暫存檔案刪除
    public static WinNVR_RecInfoWrapper getData(Context context, String path)
    {
        // Reads the whole file into memory and parses it with Gson. Returns null on any failure,
        // including a null path.
        WinNVR_RecInfoWrapper data = null;
        File file = null;
        try {
            file = new File(path);
            try {
                // 讀暫存檔
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;

                while ((length = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, length);
                }
                fis.close();
                String jsonString = new String(bos.toByteArray(), "UTF-8");
                data = new Gson().fromJson(jsonString, WinNVR_RecInfoWrapper.class);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The file is deleted whether parsing succeeds or not, so each saved path can be
                // read once only; a second getData on it returns null.
                file.delete(); // 刪除暫存檔
            }
        } catch (Exception ex)
        {

        }
        finally {
            try {
                file.delete(); // 刪除暫存檔
            }catch (Exception ex){}
        }
        return data;
    }

    /**
     * 將 WinNVR 某 Key 的 List<CM_RecInfoItemEx> 排序
     * 由小(1) → 大排列，chn_number 為數字時用數字比較，否則用字串比較
     *
     * @param map Map<String, List<CM_RecInfoItemEx>> 類型
     */
    public static void sortListByChnNumber(LinkedHashMap<String, List<CM_RecInfoItemEx>> map) {
        // Sorting happens in place in each group's list. Any exception, such as a null chn_number,
        // stops the sorting of the remaining groups without reporting it.
        try {
            for (Map.Entry<String, List<CM_RecInfoItemEx>> cn : map.entrySet()) {
                List<CM_RecInfoItemEx> cw = cn.getValue();
                Collections.sort(cw, new Comparator<CM_RecInfoItemEx>() {
                    @Override
                    public int compare(CM_RecInfoItemEx o1, CM_RecInfoItemEx o2) {
                        // With "1", "10" and "2", numeric comparison gives 1, 2, 10, whereas plain
                        // string order would give "1", "10", "2". A pair where either value is not
                        // a number falls back to string comparison.
                        try {
                            int n1 = Integer.parseInt(o1.chn_number); // 嘗試轉數字
                            int n2 = Integer.parseInt(o2.chn_number);
                            return Integer.compare(n1, n2);
                        } catch (NumberFormatException e) {
                            return o1.chn_number.compareTo(o2.chn_number);
                        }
                    }
                });
            }
        }  catch (Exception ex){

        }

    }

    /**
     * 將 Map 裡 List 中 dev_type 為指定值的 key 移至最後順序
     * @param map 原始的 LinkedHashMap
     * @param targetDevType 指定要移到最後的 dev_type
     * @return 新順序的 LinkedHashMap
     */
    private LinkedHashMap<String, List<CM_RecInfoItemEx>> moveDevTypeToLast(
            LinkedHashMap<String, List<CM_RecInfoItemEx>> map,
            String targetDevType
    ) {
        // ① 若 map 為 null -> 回傳空 map
        LinkedHashMap<String, List<CM_RecInfoItemEx>> safeMap =
                (map == null) ? new LinkedHashMap<>() : map;

        // ② 第一部分：非 targetDevType 放最前面
        LinkedHashMap<String, List<CM_RecInfoItemEx>> result = new LinkedHashMap<>();

        // ③ 第二部分：包含 targetDevType 的 entry
        List<Map.Entry<String, List<CM_RecInfoItemEx>>> list = new ArrayList<>();

        // ④ 逐筆檢查
        for (Map.Entry<String, List<CM_RecInfoItemEx>> entry : safeMap.entrySet()) {

            // A group is moved if any one of its records matches; the input map is left unchanged
            // and a new map is returned.
            List<CM_RecInfoItemEx> value = entry.getValue();

            // ⑤ 若 value 為 null → 算正常 → 放前面
            if (value == null) {
                result.put(entry.getKey(), null);
                continue;
            }

            // ⑥ 檢查 value 中是否包含 targetDevType
            boolean hasTargetDevType = false;

            // ⑦ 逐筆比對裡面每個 CM_RecInfoItemEx 的 dev_type
            for (CM_RecInfoItemEx ex : value) {

                // ⑧ 若 ex 為 null -> 略過
                if (ex == null) {
                    continue;
                }

                // ⑨ 若出現正確字串 → 歸類到第二部分
                if (targetDevType.equals(ex.dev_type)) {
                    hasTargetDevType = true;
                    break;
                }
            }

            // ⑩ 若不包含 → 放到結果的前段
            if (!hasTargetDevType) {
                result.put(entry.getKey(), value);
            } else {
                // ⑪ 若包含 → 暫存後面統一加到結果最後
                list.add(entry);
            }
        }

        // ⑫ 最後把第二部分塞到結果尾端
        for (Map.Entry<String, List<CM_RecInfoItemEx>> e : list) {
            result.put(e.getKey(), e.getValue());
        }

        // Example with target "*": keys A (no "*"), B (has "*"), C (no "*") give A, C, B; relative
        // order within each part is kept.
        return result;
    }


    //將包含指定的dev_type的key鍵值移至最後
    private LinkedHashMap<String, List<CM_RecInfoItemEx>> moveDevTypeToLast_old(
            LinkedHashMap<String, List<CM_RecInfoItemEx>> map,
            String targetDevType
    ) {

        // Builds the same order as moveDevTypeToLast in two passes over the map, but a null list
        // or a null record throws inside the try. The entries collected up to that point are then
        // returned.
        LinkedHashMap<String, List<CM_RecInfoItemEx>> result = new LinkedHashMap<>();

        try {


            // 第一次：加入「沒有 targetDevType」的 elements
            for (Map.Entry<String, List<CM_RecInfoItemEx>> entry : map.entrySet()) {
                boolean hasTarget = false;

                // 檢查是否有 dev_type == targetDevType
                for (CM_RecInfoItemEx ex : entry.getValue()) {
                    if (targetDevType.equals(ex.dev_type)) {
                        hasTarget = true;
                        break;
                    }
                }

                if (!hasTarget) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }

            // 第二次：加入「包含 targetDevType 的 elements」
            for (Map.Entry<String, List<CM_RecInfoItemEx>> entry : map.entrySet()) {
                boolean hasTarget = false;

                for (CM_RecInfoItemEx ex : entry.getValue()) {
                    if (targetDevType.equals(ex.dev_type)) {
                        hasTarget = true;
                        break;
                    }
                }

                if (hasTarget) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }

        }
        catch (Exception e){}

        return result;
    }


}
