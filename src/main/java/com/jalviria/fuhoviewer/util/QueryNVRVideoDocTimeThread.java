/*
 * Runs on its own thread to ask a network video recorder over TCP which stretches of one day were
 * recorded on one channel. The results go to an Android Handler or back through a getter. run
 * picks a connect routine. Each routine opens a socket through connectNew and confirms the link
 * with a handshake that also yields a 4-byte value placed at the head of every later request body.
 * It then sends 32-byte "STOR" headers with bodies and parses the fixed-size replies. Findings
 * collect in shared fields, chiefly aryPlayBackDataList, and clearing isRunning through stopSearch
 * or setIsRunning ends the loops and the final handler message.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance carries one query, because its fields hold both the inputs given to the constructor
 * and the results built by run. A Thread can be started only once, so a new query needs a new
 * instance.
 */
public class QueryNVRVideoDocTimeThread extends Thread {
    /**
     * Alternate command port. socketConnect and socketConnectSegments switch to it when
     * strStreamPort fails the handshake, and it is the only port WinNVR_socketConnect uses.
     */
    private final String P_19810 = "19810";
    /**
     * PB_GET_SEGMENTS writes these four ASCII bytes at offset 0 of every request header, followed
     * by a four-character version string such as "V100".
     */
    private final String STORAGE_QUERY_PACKET_TAG = "STOR";
    private final String STORAGE_QUERY_PACKET_VERSION = "V100";
    private final String STORAGE_QUERY_PACKET_VERSION_PC200 = "VP10";
    private final String STORAGE_QUERY_PACKET_VERSION_NK700 = "VN10";
    /**
     * PB_GET_SEGMENTS puts these codes into header bytes 8 to 11 through Util.toByteArray2.
     * Requests here are built with QUERY_PB_GET_SEGMENTS for the handshake and with
     * QUERY_PB_GET_RECORD_HOURS or QUERY_PB_GET_MAIN_INDEX_BY_TIME for the data queries.
     */
    private final int QUERY_PB_GET_DISK_SIZE = 0x0001;
    private final int QUERY_PB_ERASE_ALL = 0x0002;
    private final int QUERY_PB_GET_SEGMENTS = 0x0003;
    private final int QUERY_PB_GET_SEGMENT_START_END = 0x0004;
    private final int QUERY_PB_GET_TIME2SERIAL_NEXT = 0x0005;
    private final int QUERY_PB_GET_TIME2SERIAL_PREV = 0x0006;
    private final int QUERY_PB_GET_MAIN_INDEX = 0x0007;
    private final int QUERY_PB_GET_SUBINDEX_DATA = 0x0008;
    private final int QUERY_PB_GET_RECORD_HOURS = 0x0009;
    private final int QUERY_PB_GET_MAIN_INDEX_BY_TIME = 0x000A;
    private final int QUERY_PB_GET_CHANNEL_START_END = 0x000B;
    private final int QUERY_PB_A_GET_SEGMENT_START_END = 0x000C;
    private final int QUERY_PB_A_GET_TIME2SERIAL_NEXT = 0x000D;
    private final int QUERY_PB_A_GET_TIME2SERIAL_PREV = 0x000E;
    private final int QUERY_PB_A_GET_MAIN_INDEX = 0x000F;
    private final int QUERY_PB_A_GET_SUBINDEX_DATA = 0x0010;
    private final int QUERY_PB_A_GET_RECORD_HOURS = 0x0011;
    private final int QUERY_PB_A_GET_MAIN_INDEX_BY_TIME = 0x0012;
    private final int QUERY_PB_A_GET_CHANNEL_START_END = 0x0013;
    private final int QUERY_PB_CHECK_STORAGE_ON = 0x0014;
    private final int QUERY_PB_GET_CHANNEL_SEGMENTS = 0x0015;
    private final int QUERY_PB_A_GET_CHANNEL_SEGMENTS = 0x0016;
    private final int QUERY_PB_GET_CHANNEL_SEGMENT_START_END = 0x0017;
    private final int QUERY_PB_A_GET_CHANNEL_SEGMENT_START_END = 0x0018;
    private final int QUERY_PB_GET_CHANNEL_SEGMENTS_DETAIL = 0x0019;
    private final int QUERY_PB_A_GET_CHANNEL_SEGMENTS_DETAIL = 0x001A;
    private final int QUERY_PB_GET_CHANNEL_SEGMENTS_RAW_DETAIL = 0x001B;
    private final int QUERY_PB_A_GET_CHANNEL_SEGMENTS_RAW_DETAIL = 0x001C;
    private final int QUERY_PB_GET_RAW_SEGMENTS = 0x001D;
    private final int QUERY_PB_GET_RAW_RECORD_HOURS = 0x001E;
    private final int QUERY_PB_A_GET_RAW_RECORD_HOURS = 0x001F;
    private final int QUERY_SCH_GET_MAX_CONNECTION_LICENSED = 0x0040;
    private final int QUERY_SCH_GET_MAX_CONNECTION_ENABLED = 0x0041;
    private final int QUERY_SCH_SET_CHANNEL_DEVICE = 0x0042;
    private final int QUERY_SCH_GET_CHANNEL_DEVICE = 0x0043;
    private final int QUERY_SCH_SET_CHANNEL_AUDIO_DEVICE = 0x0044;
    private final int QUERY_SCH_GET_CHANNEL_AUDIO_DEVICE = 0x0045;
    private final int QUERY_SCH_SET_CHANNEL_GPS_DEVICE = 0x0046;
    private final int QUERY_SCH_GET_CHANNEL_GPS_DEVICE = 0x0047;
    private final int QUERY_SCH_SET_CHANNEL_SCHEDULE = 0x0048;
    private final int QUERY_SCH_GET_CHANNEL_SCHEDULE = 0x0049;
    private final int QUERY_SCH_SET_CHANNEL_EVENT = 0x004A;
    private final int QUERY_GET_LAST_TIME = 0x007D;
    private final int REPLY_CODE_NULL = 0x0000;
    /**
     * Compared with Util.toInt2 of reply header bytes 12 to 15. Any other value is logged, and
     * socketConnect and WinNVR_socketConnect then try the same hour window again.
     */
    private final int REPLY_CODE_OK = 0x0001;
    private final int REPLY_CODE_FAIL = 0x0002;
    private final int REPLY_CODE_STORAGE_BAD = 0x0003;
    private final int REPLY_CODE_SYS_NOT_INIT = 0x0004;
    private final int cmdPort = 19810;
    private final int cmdPortNew = 80;
    /**
     * Day of the query. Every request time is formed as strDate + "+" + time, and characters 8 and
     * 9 of strDate become the day key in aryPlayBackDataList.
     */
    String strDate = "";
    /**
     * The first two characters of the start and end values are parsed as hours to count the hour
     * windows. The full values are appended to strDate for the last window's end and for the
     * result filters.
     */
    String strStartDateTime = "";
    String strEndDateTime = "";
    String strIPAddress = "";
    String strStreamPort = "";
    String strChannel = "";
    /**
     * Chooses how socketConnect scans minute types. "AMRH" keeps every non-"30" type, "RH" or "HR"
     * keeps codes 31 and 35, and a single letter H, R, M, B or A keeps only that letter's code.
     */
    String strRecordType = "AMRH";
    String strAccount = "";
    String strPassword = "";
    /**
     * Receives the what=10 message that carries aryPlayBackDataList at the end of run. The WinNVR
     * path never sends it.
     */
    Handler Hand = null;
    String XM_SessionID = "";
    /**
     * One socket and one pair of streams are shared by every routine. connectNew closes and
     * replaces them, and each routine's cleanup closes them and sets them back to null.
     */
    Socket clientSocket = null;
    InputStream is = null;//輸入端
    OutputStream os = null;
    /**
     * Scratch values that every request build and every read overwrites. They carry nothing from
     * one step to the next.
     */
    byte[] cmd = null;
    int len = 0;
    byte[] playBacktempData = null;
    String data = "";
    ArrayList<HashMap<String, String>> playbackdoc = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> playbackdoc2 = new ArrayList<HashMap<String, String>>();
    ArrayList<String> sortData = new ArrayList<String>();
    /**
     * Replaced by a fresh Message in run before sending, because a Message handed to a Handler
     * must not be sent a second time.
     */
    Message msg = new Message();
    boolean bIsP2P = false;
    String sUID = "";

    /**
     * Polled by the hour, retry and parse loops. setIsRunning(false) or stopSearch ends them
     * early, and run then sends no handler message.
     */
    boolean isRunning = true;
    /**
     * Milliseconds allowed for each fixed-size reply read. readBodyWithTimeout also gets this as
     * its total time for a whole body.
     */
    int connectTimeOut = 3000;
    boolean isFourWindws = false;
    /**
     * One-based start of the four-window range. The constructor tries channel FourWindwsStart-1
     * first, and run then tries FourWindwsStart up to FourWindwsEnd-1.
     */
    int FourWindwsStart = 1;
    int FourWindwsEnd = 4;
    boolean isWinNVR = false;
    /**
     * Main result. It maps a day key to an ArrayList of HashMaps holding START, END and often
     * TYPE. socketConnect keys by the two-digit day taken from strDate, socketConnectSegments keys
     * by the unpadded day number, and WinNVR_socketConnect stores its summary list under the
     * strDate key.
     */
    HashMap<String, Object> aryPlayBackDataList = new HashMap<String, Object>();
    /**
     * In RH/HR and single-letter modes, segments that close inside the hour are added here rather
     * than to aryPlayBackDataList. socketConnect and socketConnectSegments replace this list when
     * they begin.
     */
    ArrayList<HashMap<String, Object>> aryNVRPlayBackDataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds one summary map per hour window from WinNVR_socketConnect. At the end of that routine
     * the list is attached to aryPlayBackDataList under the strDate day key.
     */
    ArrayList<HashMap<String, Object>> ary3GNVRPlayBackDataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Every 56-byte index record that WinNVR_socketConnect accepts, each stored as its own clone.
     */
    private ArrayList<byte[]> playBackDataList3GNVR = new ArrayList<byte[]>();
    /**
     * Channel that run settles on after the four-window scan. It is logged only.
     */
    private int fourWindowBaseChannel = 0;
    /**
     * When isRecordSummary is true, the first WinNVR window whose start text lacks selectDate and
     * whose reply counts any records ends the whole scan with a single "ISSUMMARY"="Y"
     * placeholder.
     */
    private boolean isRecordSummary = false;
    private String selectDate = "";

    /**
     * Only stores the query; nothing is sent until start() invokes run.
     */
    public QueryNVRVideoDocTimeThread(String strDate, String strStartDateTime, String strEndDateTime,
                                      String strIPAddress, String strStreamPort, String strChannel, String strRecordType, String strAccount,
                                      String strPassword, Handler handler, boolean bIsP2P, String sUID,boolean isFourWindws,int _fourWindowStart,int _fourWindowEnd,boolean _isWinNVR) {
        super();


        this.strDate = strDate;
        this.strStartDateTime = strStartDateTime;
        this.strEndDateTime = strEndDateTime;
        this.strIPAddress = strIPAddress;
        this.strStreamPort = strStreamPort;
        this.strChannel = strChannel;
        this.strRecordType = strRecordType;
        this.strAccount = strAccount;
        this.strPassword = strPassword;
        this.Hand = handler;
        this.bIsP2P = bIsP2P;
        this.sUID = sUID;

        this.isFourWindws = isFourWindws;
        this.FourWindwsStart = _fourWindowStart;
        this.FourWindwsEnd = _fourWindowEnd;
        this.isWinNVR = _isWinNVR;

        // Four-window mode overrides the caller's channel and type. A start of 1 gives strChannel
        // "0", and the "AMRH" type makes socketConnect put its findings into aryPlayBackDataList,
        // which is the map run checks before trying the next channel.
        if(isFourWindws)
        {
            this.strChannel = String.valueOf(FourWindwsStart-1);
            this.strRecordType = "AMRH";
        }

        Log.i("TAG", "isFourWindws:"+this.isFourWindws+",Channel:"+this.strChannel+",strRecordType:"+this.strRecordType);
    }

    /**
     * Passing false has the same effect as stopSearch. Loops stop at their next check, and run
     * skips the handler message.
     */
    public void setIsRunning(boolean _isRunning)
    {
        isRunning = _isRunning;
    }

    /**
     * Releases the streams and the socket, then nulls the fields so that a later connectNew or
     * cleanup block does not close them a second time. Any exception from a close is swallowed.
     */
    public void closeConnect() {
        try {
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends one query for the starting channel through the route the flags select. isWinNVR takes
     * priority over bIsP2P.
     */
    public void run() {
        if(isWinNVR)
        {
            WinNVR_socketConnect();
        }
        else if (bIsP2P) {
            P2PConnect();
        } else {
            socketConnect();
        }

        // Runs only when the first channel left aryPlayBackDataList empty. It tries channels
        // FourWindwsStart to FourWindwsEnd-1 and stops at the first one that added to
        // aryPlayBackDataList. For example, start 1 and end 4 try channel 0 in the constructor,
        // then 1, 2 and 3.
        if(isFourWindws&&aryPlayBackDataList.size()==0&&!isWinNVR)
        {
            int iChannelValue = FourWindwsStart;
            for(int i = 0 ; i < FourWindwsEnd-FourWindwsStart ; i++)
            {
                strChannel = String.valueOf(iChannelValue);

                if(bIsP2P)
                {
                    P2PConnect();
                }
                else
                {
                    socketConnect();
                }

                if(aryPlayBackDataList.size()>0)
                {
                    break;
                }
                else
                {
                    iChannelValue++;
                }
            }
        }

        // After the four-window loop strChannel holds the last channel tried. With start 1 and end
        // 4 and no data anywhere, that channel is 3. If the constructor's channel already found
        // data, it stays at FourWindwsStart-1.
        fourWindowBaseChannel = Integer.valueOf(strChannel);
        Log.i("TAG", "fourWindow Base Channel:"+fourWindowBaseChannel);
        // The handler gets the live aryPlayBackDataList map rather than a copy. The receiver
        // shares it with this thread while the thread is still finishing.
        if(isRunning)
        {
            if(isWinNVR==false)
            {
                msg = new Message();
                msg.what = 10;// 取得4CH Video Doc Time結束
                msg.obj = aryPlayBackDataList;
                Hand.sendMessage(msg);
            }
        }
    }

    /**
     * Lowercase hex with two characters per byte, so {0x0A, (byte) 0xFF} gives "0aff". A null
     * array throws inside the try and yields "".
     */
    private String getHexString(byte[] b) {
        try {
            char[] chars = new char[2 * b.length];
            for (int i = 0; i < b.length; ++i) {
                chars[2 * i] = HEX_CHARS[(b[i] & 0xF0) >>> 4];
                chars[2 * i + 1] = HEX_CHARS[b[i] & 0x0F];
            }
            return new String(chars);
        } catch (Exception ee) {
            String s = ee.getMessage();
            return "";
        }
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Closes any previous connection, then opens a new socket to strIp:port. The return is true
     * only when the connect succeeded and, if isExec is set, checkConnectionWork also succeeded.
     * When the handshake runs, bReplyCode receives its 4-byte result, and callers pass
     * bSegmentNumberCount so that value is reused in later request bodies. Every exception is
     * caught and gives false.
     */
    private boolean connectNew(String strIp, byte[] bReplyCode, int port, String version, boolean isExec) {
        boolean connectFlag = false;

        try {
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }

            // Options are set before connect on a fresh socket. The connect waits at most 3000 ms,
            // and blocking reads may wait up to 10 seconds.
            clientSocket = new Socket();
            clientSocket.setKeepAlive(true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.setSoTimeout(10000);// 10秒鐘
            clientSocket.connect(new InetSocketAddress(strIp, port), 3000);

            Log.i("TAG", "port 02:"+clientSocket.getPort());
            if (clientSocket.isConnected()) {
                is = clientSocket.getInputStream();//取得輸入串流
                os = clientSocket.getOutputStream();//取得輸出串流
                connectFlag = true;
                // Calls made with isExec false skip the handshake. They rely on bReplyCode already
                // holding the value from an earlier successful handshake.
                if (isExec) {
                    if (!checkConnectionWork(version, bReplyCode)) {
                        connectFlag = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connectFlag;
    }

    /**
     * Handshake. It sends a bare 32-byte header with query code QUERY_PB_GET_SEGMENTS and expects
     * two full 32-byte replies. The first must have Util.toInt2 of bytes 12 to 15 equal to 1, and
     * the first 4 bytes of the second are copied into bReplyCode. A short read or a different
     * value at any step returns false.
     */
    private boolean checkConnectionWork(String version, byte[] bReplyCode) {
        boolean rtnValue = false;
        byte[] header = new byte[32];
        byte[] bReplyNumCount = new byte[4];
        byte[] bSegmentNumberCount = new byte[4];
        byte[] bReplyVersion = new byte[4];
        try {
            cmd = PB_GET_SEGMENTS(version, QUERY_PB_GET_SEGMENTS);
            os.write(cmd);
            os.flush();

            len = readInputDataWithTimeoutPlayBack(is, header, connectTimeOut);
            if (len == header.length) {
                // Bytes 12 to 15 of the first reply hold the value checked against 1. Reading
                // fewer than 32 bytes in connectTimeOut fails the handshake.
                System.arraycopy(header, 12, bReplyNumCount, 0, 4);
                if (Util.toInt2(bReplyNumCount) == 1) {// having "OK"
                    len = readInputDataWithTimeoutPlayBack(is, header, connectTimeOut);
                    if (len == header.length) {
                        // Only these four bytes reach the caller. The segment count and version
                        // are copied into local arrays and then dropped.
                        System.arraycopy(header, 0, bReplyCode, 0, 4);
                        System.arraycopy(header, 4, bSegmentNumberCount, 0, 4);
                        System.arraycopy(header, 8, bReplyVersion, 0, 4);
                        rtnValue = true;
                        Log.i("TAG_20250811", "REPLY_CODE_OK");
                        rtnValue = true;
                    }
                    else
                    {
                        Log.i("TAG_20250811", "0071");
                    }
                }
                else
                {
                    Log.i("TAG_20250811", "0072: bReplyCode <> REPLY_CODE_OK");
                }
            }
            else
            {
                Log.i("TAG_20250811", "9071: len not match rtnValue.length");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rtnValue;
    }

    /**
     * 64-byte body for the record-hours query. It carries the handshake value at bytes 0 to 3 and
     * the channel through Util.toByteArray2 at bytes 4 to 7, and every other byte is zero.
     */
    private byte[] PB_GET_SEGMENTS_RECORD_HOURS_BODY(byte[] bSegmentNumberCount, int channel) {
        byte[] rtnValue = new byte[64];
        for (int i = 0; i < rtnValue.length; i++) {
            rtnValue[i] = 0;
        }
        System.arraycopy(bSegmentNumberCount, 0, rtnValue, 0, 4);
        System.arraycopy(Util.toByteArray2(channel), 0, rtnValue, 4, 4);
        return rtnValue;
    }

    // "HH:mm:00" for a half-hour slot of the day (0 = 00:00, 47 = 23:30)
    private String getHalfHourTime(int index) {
        // Index 19 gives hour 9 and, being odd, "09:30:00". Index 48 would give "24:00:00", which
        // is why the caller wraps the end slot with % 48.
        int hour = index / 2;
        return (hour < 10 ? "0" : "") + hour + (index % 2 == 0 ? ":00:00" : ":30:00");
    }

    /**
     * Groups maps by key while keeping their arrival order. The first map for a key creates that
     * key's ArrayList, and later maps are added to the same list.
     */
    @SuppressWarnings("unchecked")
    private void addToPlayBackDataList(String key, HashMap<String, Object> map) {
        if (aryPlayBackDataList.get(key) == null) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            list.add(map);
            aryPlayBackDataList.put(key, list);
        } else {
            ((ArrayList<HashMap<String, Object>>) aryPlayBackDataList.get(key)).add(map);
        }
    }

    // record type letter for a minute type code, "" when the code is not a record
    private String getRecordTypeName(String sType) {
        if (sType.equals("31")) {
            return "R";
        } else if (sType.equals("32")) {
            return "A";
        } else if (sType.equals("33")) {
            return "M";
        } else if (sType.equals("34")) {
            return "B";
        } else if (sType.equals("35")) {
            return "H";
        }
        return "";
    }

    /**
     * Asks for a bitmap of recorded half hours covering consecutive days and turns each set bit
     * into a START/END map filed under its day number. The connect search alternates between
     * strStreamPort and port 19810 and stops when isRunning is cleared. The data query runs on a
     * second connection made without a handshake. On every exit the finally block closes the
     * socket and streams.
     */
    private void socketConnectSegments() {
        byte[] bReplyCode = new byte[4];
        // Placeholder that a successful handshake overwrites with the four bytes the recorder
        // returns. It is then sent at the head of the body.
        byte[] bSegmentNumberCount = {0, 0, 0, -1};
        byte[] bLen = new byte[4];
        int port = Integer.valueOf(strStreamPort);
        int portnew = Integer.valueOf(P_19810);
        int getDataCount = 0;
        aryNVRPlayBackDataList = new ArrayList<HashMap<String, Object>>();
        boolean isFind = false;

        try {
            int nPortType = 1;
            // Makes up to 10 attempts 200 ms apart, alternating ports. port keeps whichever one
            // answered, so the data connection uses that same port.
            while (getDataCount < 10 && isRunning) {
                if (nPortType == 1) {// port
                    if (connectNew(strIPAddress, bSegmentNumberCount, port, "V100", true)) {
                        isFind = true;
                        break;
                    } else {
                        nPortType = 2;
                    }
                } else {// portnew
                    if (connectNew(strIPAddress, bSegmentNumberCount, portnew, "V100", true)) {
                        port = portnew;
                        isFind = true;
                        break;
                    } else {
                        nPortType = 1;
                    }
                }
                Thread.sleep(200);
                getDataCount++;
            }
            if (isFind) {
                Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));

                // Opens the data connection without a second handshake, because
                // bSegmentNumberCount already holds the value the body needs.
                if (connectNew(strIPAddress, bSegmentNumberCount, port, "V100", false)) {
                    if(clientSocket.isConnected()){
                        byte[] bAllHeader = new byte[96];

                        // Builds the 96-byte request from a 32-byte header and a 64-byte body.
                        // Byte 12 of the header is set to 64, matching the size of the body copied
                        // in at offset 32.
                        cmd = PB_GET_SEGMENTS("V100", QUERY_PB_GET_RECORD_HOURS);

                        for (int j = 0; j < 32; j++) {
                            bAllHeader[j] = cmd[j];
                        }
                        bAllHeader[12] = (byte) 64;

                        cmd = PB_GET_SEGMENTS_RECORD_HOURS_BODY(bSegmentNumberCount, Integer.parseInt(strChannel));

                        for (int j = 0; j < 64; j++) {
                            bAllHeader[j + 32] = cmd[j];
                        }

                        // Offset 80 is byte 48 of the body, and it is set to 1 after the channel
                        // and handshake value.
                        bAllHeader[80] = (byte) 1;
                        os.write(bAllHeader);
                        os.flush();

                        byte[] bytemain = new byte[32];
                        len = 0;
                        len = readInputDataWithTimeoutPlayBack(is, bytemain, connectTimeOut);
                        if (len == 32) {
                            // The reply header carries the result code at bytes 12 to 15 and the
                            // body length at bytes 28 to 31. Only a code equal to REPLY_CODE_OK
                            // leads to a body read.
                            System.arraycopy(bytemain, 12, bReplyCode, 0, 4);
                            System.arraycopy(bytemain, 28, bLen, 0, 4);
                            if (Util.toInt2(bReplyCode) == REPLY_CODE_OK) {
                                int bodyLength = Util.toInt2(bLen);
                                // The result may be shorter than bodyLength when the timeout runs
                                // out. Every later step uses the actual length len rather than the
                                // declared one.
                                byte[] bBody = readBodyWithTimeout(is, bodyLength, connectTimeOut);
                                len = bBody.length;
                                if (len >= 32) {
                                    byte[] bCount = new byte[4];
                                    System.arraycopy(bBody, 0, bCount, 0, 4);
                                    // Bytes 0 to 3 hold a count that must be positive. At least 32
                                    // bytes are required before the per-day bitmaps that start at
                                    // offset 32.
                                    if (Util.toInt2(bCount) > 0) {
                                        byte[] bYear = new byte[4];
                                        byte[] bMonth = new byte[2];
                                        byte[] bDay = new byte[2];
                                        // The starting year, month and day arrive as ASCII digits
                                        // at offsets 12, 17 and 20. A non-digit byte throws
                                        // NumberFormatException, which the outer catch logs before
                                        // cleanup.
                                        System.arraycopy(bBody, 12, bYear, 0, 4);
                                        System.arraycopy(bBody, 17, bMonth, 0, 2);
                                        System.arraycopy(bBody, 20, bDay, 0, 2);
                                        int[] daysOfMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
                                        int year = Integer.valueOf(new String(bYear, StandardCharsets.UTF_8));
                                        int month = Integer.valueOf(new String(bMonth, StandardCharsets.UTF_8));
                                        int day = Integer.valueOf(new String(bDay, StandardCharsets.UTF_8));
                                        // Applies the Gregorian leap rule, so a year divisible by
                                        // 400 gets a 29-day February and a year divisible by 100
                                        // but not 400 gets 28.
                                        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                                            daysOfMonth[2] = 29;
                                        } else {
                                            daysOfMonth[2] = 28;
                                        }

                                        // 6 bytes per day, each bit marks a recorded half hour
                                        for (int k = 32; k < len && isRunning; k += 6) {
                                            for (int m = 0; m < 6 && k + m < len && isRunning; m++) {
                                                // Within each 6-byte day, byte m bit b is slot
                                                // m*8+b, starting from the lowest bit. For example,
                                                // a value of 0x05 in byte 1 sets slots 8 and 10,
                                                // which become 04:00 to 04:30 and 05:00 to 05:30.
                                                int value = bBody[k + m] & 0xff;
                                                for (int bit = 0; bit < 8; bit++) {
                                                    if (((value >> bit) & 1) == 1) {
                                                        int slot = m * 8 + bit;
                                                        String sStartTime = getHalfHourTime(slot);
                                                        // The last slot, 47, ends at "00:00:00" on the same
                                                        // date string rather than the next day.
                                                        String sEndTime = getHalfHourTime((slot + 1) % 48);
                                                        String sStart = String.format("%d-%s%d-%s%d+%s",
                                                                Integer.valueOf(year), month < 10 ? "0" : "",
                                                                Integer.valueOf(month), day < 10 ? "0" : "",
                                                                Integer.valueOf(day), sStartTime);
                                                        String sEnd = String.format("%d-%s%d-%s%d+%s",
                                                                Integer.valueOf(year), month < 10 ? "0" : "",
                                                                Integer.valueOf(month), day < 10 ? "0" : "",
                                                                Integer.valueOf(day), sEndTime);
                                                        // This key is the plain day number, so day 7 is
                                                        // filed under "7" rather than "07".
                                                        String sKey = String.valueOf(day);
                                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                                        map.put("START", sStart);
                                                        map.put("END", sEnd);
                                                        // A half hour is kept only when both Util.compare
                                                        // checks against strStartDateTime and strEndDateTime
                                                        // pass. The full START/END strings include the date.
                                                        if (Util.compare(sStart, strStartDateTime)
                                                                && Util.compare(strEndDateTime, sEnd)) {
                                                            addToPlayBackDataList(sKey, map);
                                                        }
                                                    }
                                                }
                                            }
                                            // Moves to the next day after each 6-byte block. With
                                            // month 2 and day 28 in a non-leap year, day 29
                                            // exceeds 28, so the date becomes month 3, day 1.
                                            day++;
                                            if (day > daysOfMonth[month]) {
                                                month++;
                                                day = 1;
                                            }
                                            // December rolls over to January 1 of the next year,
                                            // and the February length is recomputed for that year.
                                            if (month > 12) {
                                                year++;
                                                if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                                                    daysOfMonth[2] = 29;
                                                } else {
                                                    daysOfMonth[2] = 28;
                                                }
                                                month = 1;
                                                day = 1;
                                            }
                                        }
                                        Log.i("TAG", "0280");
                                    } else {
                                        Log.i("TAG", "0281");
                                    }
                                } else {
                                    Log.i("TAG", "0282");
                                }
                            } else {
                                Log.i("TAG", "029 Len:" + len);
                            }
                        } else {
                            Log.i("TAG", "0291: connect Fail!");
                        }
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }

                if (is != null) {
                    is.close();
                    is = null;
                }

                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Scans one channel hour by hour between the start and end hours of strDate. Each hour sends a
     * main-index-by-time request and reads one type byte for each of the 60 minutes, joining runs
     * of equal type into START/END/TYPE segments. The handshake, with the same port alternation as
     * socketConnectSegments, runs once, and later requests reuse its 4-byte value. Each hour
     * reconnects for every attempt, and the finally block closes the connection.
     */
    private void socketConnect() {
        byte[] bReplyCode = new byte[4];
        byte[] bSegmentNumberCount = {0, 0, 0, -1};
        byte[] bLen = new byte[4];
        int port = Integer.valueOf(strStreamPort);
        int portnew = Integer.valueOf(P_19810);
        int getDataCount = 0;
        aryNVRPlayBackDataList = new ArrayList<HashMap<String, Object>>();
        boolean isFind = false;

        try {
            int nPortType = 1;
            // Unlike the data loops, this search does not check isRunning, so it always makes up
            // to 10 attempts, 200 ms apart, before giving up.
            while (getDataCount < 10) {
                if (nPortType == 1) {// port
                    if (connectNew(strIPAddress, bSegmentNumberCount, port, "V100", true)) {
                        isFind = true;
                        break;
                    } else {
                        nPortType = 2;
                    }
                } else {// portnew
                    if (connectNew(strIPAddress, bSegmentNumberCount, portnew, "V100", true)) {
                        port = portnew;
                        isFind = true;
                        break;
                    } else {
                        nPortType = 1;
                    }
                }
                Thread.sleep(200);
                getDataCount++;
            }
            if (isFind) {
                Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));

                // Hour windows count both ends. Start hour 08 with end hour 10 gives 3 windows:
                // 08:00:00 to 08:59:59, 09:00:00 to 09:59:59, and 10:00:00 to strEndDateTime
                // followed by ":59".
                int hours = Integer.parseInt(strEndDateTime.substring(0, 2))
                        - Integer.parseInt(strStartDateTime.substring(0, 2)) + 1;
                int h = 0;
                while (h < hours && isRunning) {
                    String ssStartDateTime = String.valueOf(Integer.parseInt(strStartDateTime.substring(0, 2)) + h);
                    if (ssStartDateTime.length() == 1) {
                        ssStartDateTime = "0" + ssStartDateTime;
                    }

                    // Every window in this routine starts at minute zero, whatever the minutes of
                    // strStartDateTime. WinNVR_socketConnect does the opposite for its first
                    // window.
                    String sStartGetRawSegments = strDate + "+" + ssStartDateTime + ":00:00";
                    String sEndGetRawSegments;
                    h++;
                    if (h == hours) {
                        sEndGetRawSegments = strDate + "+" + strEndDateTime + ":59";
                    } else {
                        sEndGetRawSegments = strDate + "+" + ssStartDateTime + ":59:59";
                    }

                    // Each hour gets up to 20 attempts 600 ms apart. A failed connect, a short
                    // header, a reply code other than OK, or an exception leads to another
                    // attempt, while a finished parse, a closed socket or a late reply ends the
                    // hour.
                    retryLoop:
                    for (int rCount = 0; rCount < 20; rCount++) {
                        if (!isRunning) {
                            break;
                        }
                        try {
                            if (connectNew(strIPAddress, bSegmentNumberCount, port, "V100", false)
                                    && clientSocket.isConnected()) {
                                byte[] bAllHeader = new byte[96];
                                cmd = PB_GET_SEGMENTS("V100", QUERY_PB_GET_MAIN_INDEX_BY_TIME);
                                for (int j = 0; j < 32; j++) {
                                    bAllHeader[j] = cmd[j];
                                }
                                // The packet layout is the same as in socketConnectSegments. The
                                // body here also carries the window start at body offset 8 and the
                                // window end at body offset 28.
                                bAllHeader[12] = (byte) 64;
                                cmd = PB_GET_MAIN_INDEX_BODY(bSegmentNumberCount, Integer.parseInt(strChannel),
                                        sStartGetRawSegments, sEndGetRawSegments);
                                for (int j = 0; j < 64; j++) {
                                    bAllHeader[j + 32] = cmd[j];
                                }
                                bAllHeader[80] = (byte) 1;
                                os.write(bAllHeader);
                                os.flush();

                                byte[] bytemain = new byte[32];
                                len = 0;
                                len = readInputDataWithTimeoutPlayBack(is, bytemain, connectTimeOut);
                                // A first read with no bytes gets one more read. A positive length
                                // from that second read skips parsing and moves on to the next
                                // hour.
                                if (len <= 0) {
                                    // nothing yet: a late answer ends this hour
                                    if (!isRunning || (len = readInputDataWithTimeoutPlayBack(is, bytemain, connectTimeOut)) > 0) {
                                        break retryLoop;
                                    }
                                    if (clientSocket.isClosed()) {
                                        Log.i("TAG", "clientSocket closed !!");
                                        break retryLoop;
                                    }
                                    Log.i("TAG", "Wait..., len:" + len);
                                }
                                if (len != 32) {
                                    Log.i("TAG", "029 Len:" + len);
                                } else {
                                    System.arraycopy(bytemain, 12, bReplyCode, 0, 4);
                                    System.arraycopy(bytemain, 28, bLen, 0, 4);
                                    if (Util.toInt2(bReplyCode) != REPLY_CODE_OK) {
                                        Log.i("TAG", "0282");
                                    } else {
                                        // Two more fixed blocks follow the header: a 32-byte block
                                        // that is not parsed and a 68-byte block whose first 60
                                        // bytes are the minute types. Their lengths are not
                                        // checked, so a short read leaves zeros in the tail.
                                        byte[] bMainHeader = new byte[32];
                                        byte[] bSubData = new byte[68];
                                        len = readInputDataWithTimeoutPlayBack(is, bMainHeader, connectTimeOut);
                                        len = readInputDataWithTimeoutPlayBack(is, bSubData, connectTimeOut);

                                        // one type byte per minute of the hour
                                        String sStartMinute = "00";
                                        String sOriginalType = "";
                                        boolean isRecording = false;
                                        // For a 10-character strDate the first 14 characters are
                                        // "yyyy-MM-dd+HH:", and minutes and seconds are appended
                                        // to that prefix.
                                        String sHourPrefix = sStartGetRawSegments.substring(0, 14);
                                        for (int j = 0; j < 60; j++) {
                                            // Each minute's type is compared as a two-digit
                                            // lowercase hex string, so byte 0x31 becomes "31".
                                            String sType = bytesToHexString(bSubData[j]);
                                            if (strRecordType.equals("AMRH")) {
                                                // A change of type while a run is open closes the
                                                // run at the end of the previous minute. For
                                                // example, types 30 30 31 31 31 30 give START
                                                // prefix+"02:00" and END prefix+"04:59" with TYPE
                                                // "R".
                                                if (!sOriginalType.equals("") && !sOriginalType.equals(sType) && isRecording) {
                                                    HashMap<String, Object> mapadd = new HashMap<String, Object>();
                                                    String sStart = sHourPrefix + sStartMinute + ":00";
                                                    mapadd.put("START", sStart);
                                                    mapadd.put("END", sHourPrefix
                                                            + (j - 1 < 10 ? "0" + (j - 1) : String.valueOf(j - 1)) + ":59");
                                                    String sTypeName = getRecordTypeName(sOriginalType);
                                                    if (!sTypeName.equals("")) {
                                                        mapadd.put("TYPE", sTypeName);
                                                    }
                                                    // Uses the local compare, so the segment is kept
                                                    // only when sStart is not later than
                                                    // strDate+"+"+strStartDateTime. A string that fails
                                                    // to parse keeps nothing.
                                                    if (compare(strDate + "+" + strStartDateTime, sStart)) {
                                                        addToPlayBackDataList(strDate.substring(8, 10), mapadd);
                                                    }
                                                    isRecording = false;
                                                }
                                                sOriginalType = sType;
                                                // Any type other than "30" opens a run, including
                                                // one that follows a just-closed run of a different
                                                // type in the same minute.
                                                if (!sOriginalType.equals("30") && !isRecording) {
                                                    sStartMinute = j < 10 ? "0" + j : String.valueOf(j);
                                                    isRecording = true;
                                                }
                                            } else if (strRecordType.equalsIgnoreCase("RH") ||
                                                    strRecordType.equalsIgnoreCase("HR")) {
                                                // Closed runs in this mode are not filtered by time.
                                                // They go to aryNVRPlayBackDataList with TYPE "R"
                                                // for 31 or "H" for 35.
                                                if (!sOriginalType.equals("") && !sOriginalType.equals(sType) && isRecording) {
                                                    HashMap<String, Object> mapadd = new HashMap<String, Object>();
                                                    mapadd.put("START", sHourPrefix + sStartMinute + ":00");
                                                    mapadd.put("END", sHourPrefix
                                                            + (j - 1 < 10 ? "0" + (j - 1) : String.valueOf(j - 1)) + ":59");
                                                    if (sOriginalType.equals("31")) {// r
                                                        mapadd.put("TYPE", "R");
                                                    } else if (sOriginalType.equals("35")) {// h
                                                        mapadd.put("TYPE", "H");
                                                    }
                                                    aryNVRPlayBackDataList.add(mapadd);
                                                    isRecording = false;
                                                }
                                                sOriginalType = sType;
                                                if ((sOriginalType.equals("31") || sOriginalType.equals("35")) && !isRecording) {
                                                    sStartMinute = j < 10 ? "0" + j : String.valueOf(j);
                                                    isRecording = true;
                                                }
                                            } else {
                                                // A letter outside H, R, M, B and A leaves
                                                // sRecordCode empty, so nothing opens or closes
                                                // while sOriginalType still tracks each minute.
                                                String sRecordCode = "";
                                                if (strRecordType.equals("H")) {
                                                    sRecordCode = "35";
                                                } else if (strRecordType.equals("R")) {
                                                    sRecordCode = "31";
                                                } else if (strRecordType.equals("M")) {
                                                    sRecordCode = "33";
                                                } else if (strRecordType.equals("B")) {
                                                    sRecordCode = "34";
                                                } else if (strRecordType.equals("A")) {
                                                    sRecordCode = "32";
                                                }
                                                if (!sRecordCode.equals("")) {
                                                    if (!sOriginalType.equals("") && !sOriginalType.equals(sType) && isRecording) {
                                                        HashMap<String, Object> mapadd = new HashMap<String, Object>();
                                                        mapadd.put("START", sHourPrefix + sStartMinute + ":00");
                                                        mapadd.put("END", sHourPrefix
                                                                + (j - 1 < 10 ? "0" + (j - 1) : String.valueOf(j - 1)) + ":59");
                                                        mapadd.put("TYPE", strRecordType);
                                                        aryNVRPlayBackDataList.add(mapadd);
                                                        isRecording = false;
                                                    }
                                                    if (sType.equals(sRecordCode) && !isRecording) {
                                                        sStartMinute = j < 10 ? "0" + j : String.valueOf(j);
                                                        isRecording = true;
                                                    }
                                                }
                                                sOriginalType = sType;
                                            }
                                        }

                                        // With no run open at minute 59, the hour is finished and
                                        // its results are complete.
                                        if (!isRecording) {
                                            break retryLoop;
                                        }

                                        // a record still open at the end of the hour
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        // A run still open at the end of the hour is closed at the
                                        // window end, which is xx:59:59 or the requested end for
                                        // the last hour.
                                        String sStart = sHourPrefix + sStartMinute + ":00";
                                        // When the window end comes before the run start, the
                                        // attempt counts as failed. continue starts the next
                                        // attempt at once and skips the 600 ms pause.
                                        if (!compare(sEndGetRawSegments, sStart)) {
                                            continue retryLoop;
                                        }
                                        map.put("START", sStart);
                                        map.put("END", sEndGetRawSegments);
                                        String sTypeName = "";
                                        if (strRecordType.equals("AMRH")) {
                                            sTypeName = getRecordTypeName(sOriginalType);
                                        } else if (!strRecordType.equalsIgnoreCase("RH") && !strRecordType.equalsIgnoreCase("HR")) {
                                            if (strRecordType.equals("H") && sOriginalType.equals("35")) {
                                                sTypeName = "H";
                                            } else if (strRecordType.equals("R") && sOriginalType.equals("31")) {
                                                sTypeName = "R";
                                            } else if (strRecordType.equals("M") && sOriginalType.equals("33")) {
                                                sTypeName = "M";
                                            } else if (strRecordType.equals("B") && sOriginalType.equals("34")) {
                                                sTypeName = "B";
                                            } else if (strRecordType.equals("A") && sOriginalType.equals("32")) {
                                                sTypeName = "A";
                                            }
                                        } else {
                                            if (sOriginalType.equals("31")) {
                                                sTypeName = "R";
                                            } else if (sOriginalType.equals("35")) {
                                                sTypeName = "H";
                                            }
                                        }
                                        // A type that the mode does not accept produces no map,
                                        // for example a run of "33" in RH mode.
                                        if (sTypeName.equals("")) {
                                            break retryLoop;
                                        }
                                        map.put("TYPE", sTypeName);
                                        // Unlike closed runs in RH/HR and single-letter modes,
                                        // this open-at-end run goes into aryPlayBackDataList under
                                        // strDate's two-digit day, subject to the same start
                                        // filter.
                                        if (compare(strDate + "+" + strStartDateTime, sStart)) {
                                            addToPlayBackDataList(strDate.substring(8, 10), map);
                                        }
                                        break retryLoop;
                                    }
                                }
                            } else {
                                Log.i("TAG", "0291: connect Fail!");
                            }
                        } catch (Exception e) {
                            Log.e("TAG", "099:" + e.getMessage());
                        }

                        Log.i("TAG", "ABC002");
                        // The pause follows only attempts that neither broke nor continued, and it
                        // gives the recorder time before the next reconnect.
                        Thread.sleep(600);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (is != null) {
                    is.close();
                    is = null;
                }

                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
            } catch (Exception ee) {

            }
        }
    }

    /**
     * Queries the recorder's index for each hour window on port 19810 only. For each window it
     * sends a 32-byte header and then a 32-byte body carrying epoch-second bounds. The reply
     * supplies a count followed by that many 56-byte index records. The first and last accepted
     * records of each window become one summary map in ary3GNVRPlayBackDataList, and every
     * accepted record is kept raw in playBackDataList3GNVR. Each window allows 3 attempts with no
     * pause, and the connection is closed after the day key is filled.
     */
    private void WinNVR_socketConnect() {
        byte[] bReplyCode = new byte[4];
        byte[] bSegmentNumberCount = {0, 0, 0, -1};
        byte[] bLen = new byte[4];
        int port = Integer.valueOf(P_19810);
        int getDataCount = 0;

        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyy-MM-dd HH:mm:ss");
        boolean isFind = false,isCompleted=false;

        ary3GNVRPlayBackDataList = new ArrayList<HashMap<String, Object>>();
        playBackDataList3GNVR = new ArrayList<byte[]>();
        try {
            // Makes up to 10 handshake attempts 200 ms apart without checking isRunning. When all
            // fail the hour loop never runs, but the key fill and cleanup below still run.
            while (getDataCount < 10) {
                if (connectNew(strIPAddress, bSegmentNumberCount, port, "V100", true)) {
                    isFind = true;
                    break;
                }
                Thread.sleep(200);
                getDataCount++;
            }
            if (isFind) {
                Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));

                int hours = Integer.parseInt(strEndDateTime.substring(0, 2))
                        - Integer.parseInt(strStartDateTime.substring(0, 2)) + 1;
                int h = 0;
                while (h < hours && isRunning && !isCompleted) {
                    String ssStartDateTime = String.valueOf(Integer.parseInt(strStartDateTime.substring(0, 2)) + h);
                    if (ssStartDateTime.length() == 1) {
                        ssStartDateTime = "0" + ssStartDateTime;
                    }

                    String sStartGetRawSegments;
                    String sEndGetRawSegments;
                    // Only the first window starts at the exact requested time, strStartDateTime
                    // followed by ":00". Later windows start on the hour.
                    if (h == 0) {
                        sStartGetRawSegments = strDate + "+" + strStartDateTime + ":00";
                    } else {
                        sStartGetRawSegments = strDate + "+" + ssStartDateTime + ":00:00";
                    }
                    h++;
                    if (h == hours) {
                        sEndGetRawSegments = strDate + "+" + strEndDateTime + ":59";
                    } else {
                        sEndGetRawSegments = strDate + "+" + ssStartDateTime + ":59:59";
                    }

                    retryLoop:
                    for (int rCount = 0 ; rCount < 3 ; rCount++) {
                        if (!isRunning || isCompleted) {
                            break;
                        }
                        boolean isConnect = connectNew(strIPAddress, bSegmentNumberCount, port, "V100", false);
                        try {
                            if (isConnect && clientSocket.isConnected()) {
                                // This path sends the header and the body as separate writes. Byte
                                // 12 of the header is set to 64 here as well.
                                cmd = PB_GET_SEGMENTS("V100", QUERY_PB_GET_MAIN_INDEX_BY_TIME);
                                cmd[12] = (byte) 64;
                                os.write(cmd);
                                os.flush();

                                // ssTemp is the window start as Util.dateToTs returns it. An index
                                // record counts as the window's first only once its end time
                                // reaches this value.
                                int ssTemp = Util.dateToTs(sStartGetRawSegments);
                                Util.dateToTs(sEndGetRawSegments);

                                int channel = Integer.parseInt(strChannel);
                                cmd = PB_GET_MAIN_INDEX_FOR_WINNVR_BODY(bSegmentNumberCount, channel, sStartGetRawSegments, sEndGetRawSegments);
                                os.write(cmd);
                                os.flush();

                                byte[] bytemain = new byte[32];
                                len = 0;
                                len = readInputDataWithTimeoutPlayBack(is, bytemain, connectTimeOut);
                                if (len <= 0) {
                                    if (!isRunning) {
                                        break retryLoop;
                                    }
                                    if ((len = readInputDataWithTimeoutPlayBack(is, bytemain, connectTimeOut)) > 0) {
                                        Log.i("TAG_20250811", "0232");
                                        break retryLoop;
                                    }
                                    if (clientSocket.isClosed()) {
                                        Log.i("TAG_20250811", "clientSocket closed !!");
                                        break retryLoop;
                                    }
                                    Log.i("TAG", "Wait..., len:" + len);
                                }

                                if (len != 32) {
                                    Log.i("TAG", "029 Len:" + len);
                                } else {
                                    System.arraycopy(bytemain, 12, bReplyCode, 0, 4);
                                    System.arraycopy(bytemain, 28, bLen, 0, 4);
                                    if (Util.toInt2(bReplyCode) != REPLY_CODE_OK) {
                                        Log.i("TAG", "0282");
                                    } else {
                                        byte[] bVer = new byte[32];
                                        byte[] bCount = new byte[4];
                                        byte[] bI = new byte[56];
                                        byte[] bYear = new byte[4];
                                        byte[] bMonth = new byte[4];
                                        byte[] bDay = new byte[4];
                                        byte[] bS_I_Time = new byte[4];
                                        byte[] bE_I_Time = new byte[4];

                                        len = readInputDataWithTimeoutPlayBack(is, bVer, connectTimeOut);
                                        // The record count is read little-endian from the first 4
                                        // bytes of the 32-byte block that follows the reply
                                        // header.
                                        System.arraycopy(bVer, 0, bCount, 0, 4);
                                        int iCount = byteArrayToInt_little_endian(bCount);
                                        byte[] bFristITime = new byte[56];
                                        byte[] bLastITime = new byte[56];

                                        // Summary mode ends the whole scan at the first window
                                        // with records whose start string does not contain
                                        // selectDate. It adds one placeholder map with empty times
                                        // and does not read the records.
                                        if (iCount > 0 && isRecordSummary && sStartGetRawSegments.indexOf(selectDate) < 0) {
                                            isCompleted = true;
                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                            map.put("START", "");
                                            map.put("END", "");
                                            map.put("STIME", "");
                                            map.put("ETIME", "");
                                            map.put("S_MAIN_INDEX_T", "");
                                            map.put("E_MAIN_INDEX_T", "");
                                            map.put("TYPE", "R");
                                            map.put("ISSUMMARY", "Y");
                                            map.put("CHANNEL", strChannel);
                                            ary3GNVRPlayBackDataList.add(map);
                                            break retryLoop;
                                        }

                                        String sFristITime = "";
                                        String sLastITime = "";
                                        boolean isFirstITimeOK = false;
                                        // Reads iCount records of 56 bytes each. A short read
                                        // skips that record, and the loop still runs for the full
                                        // count unless isRunning is cleared.
                                        for (int c = 0; c < iCount; c++) {
                                            if (!isRunning) {
                                                break;
                                            }
                                            len = readInputDataWithTimeoutPlayBack(is, bI, connectTimeOut);
                                            if (len == 56) {
                                                System.arraycopy(bI, 0, bYear, 0, 4);
                                                System.arraycopy(bI, 4, bMonth, 0, 2);
                                                // Month and day are two-byte fields. Zeroing the
                                                // upper two bytes makes the little-endian read
                                                // return just those two bytes, so bytes {5, 0} give
                                                // 5.
                                                bMonth[2] = 0;
                                                bMonth[3] = 0;
                                                System.arraycopy(bI, 6, bDay, 0, 2);
                                                bDay[2] = 0;
                                                bDay[3] = 0;

                                                System.arraycopy(bI, 24, bS_I_Time, 0, 4);
                                                System.arraycopy(bI, 28, bE_I_Time, 0, 4);

                                                // A record is accepted only when its end time at
                                                // offset 28 and its day are both positive. The end
                                                // time is read as epoch seconds and formatted in the
                                                // device's default time zone.
                                                if ((byteArrayToInt_little_endian(bE_I_Time) > 0) && (byteArrayToInt_little_endian(bDay) > 0)) {
                                                    Date sto = new Date(1000L * byteArrayToInt_little_endian(bE_I_Time));

                                                    // The first accepted record whose end time reaches
                                                    // ssTemp fixes the window's start. Every accepted
                                                    // record after that moves the end forward.
                                                    if (!isFirstITimeOK && (byteArrayToInt_little_endian(bE_I_Time) >= ssTemp)) {
                                                        sFristITime = format.format(sto);
                                                        System.arraycopy(bI, 0, bFristITime, 0, 56);
                                                        isFirstITimeOK = true;
                                                    }

                                                    sLastITime = format.format(sto);
                                                    System.arraycopy(bI, 0, bLastITime, 0, 56);
                                                    // bI is reused for each record, so every accepted
                                                    // record is stored as a clone and is not overwritten
                                                    // by the next read.
                                                    playBackDataList3GNVR.add(bI.clone());
                                                }
                                            }
                                        }
                                        Log.i("TAG", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                        Log.i("TAG", "MAIN_INDEX_T sFristITime:" + sFristITime + ",sLastITime:" + sLastITime);
                                        // A window produces a map only when at least one record
                                        // reached ssTemp. START and END use "+" between date and
                                        // time, as the other routines do, while STIME and ETIME
                                        // keep the space.
                                        if (isFirstITimeOK) {
                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                            map.put("START", sFristITime.replace(" ", "+"));
                                            map.put("END", sLastITime.replace(" ", "+"));
                                            map.put("STIME", sFristITime);
                                            map.put("ETIME", sLastITime);
                                            map.put("S_MAIN_INDEX_T", bFristITime.clone());
                                            map.put("E_MAIN_INDEX_T", bLastITime.clone());
                                            map.put("TYPE", "R");
                                            map.put("ISSUMMARY", "N");
                                            map.put("CHANNEL", strChannel);

                                            ary3GNVRPlayBackDataList.add(map);
                                        }
                                        break retryLoop;
                                    }
                                }
                            } else {
                                Log.i("TAG", "0291: connect Fail!");
                            }
                        } catch (Exception e) {
                            Log.e("TAG", "099:" + e.getMessage());
                        }
                        Log.i("TAG", "ABC002");
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // The day key is filled only if it is still empty and at least one window produced a map.
        // A key already present from an earlier run is left unchanged.
        String iTemp = strDate.substring(8, 10);
        if (aryPlayBackDataList.get(iTemp) == null && ary3GNVRPlayBackDataList.size() > 0) {
            aryPlayBackDataList.put(iTemp, ary3GNVRPlayBackDataList);
        }
        try {
            if (os != null) {
                os.close();
                os = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }

            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (Exception ee) {

        }
        Log.i("TAG", "bSegmentNumberCount: END" + bytesToHexString(bSegmentNumberCount));
    }

    /**
     * 32-byte request header holding "STOR" at bytes 0 to 3 and the version at bytes 4 to 7. With
     * a four-character version, the query code from Util.toByteArray2 sits at bytes 8 to 11, and
     * callers set byte 12 themselves.
     */
    private byte[] PB_GET_SEGMENTS(String version, int queryType) {
        byte[] rtnValue = new byte[32];
        for (int i = 0; i < rtnValue.length; i++) {
            rtnValue[i] = 0;
        }
        System.arraycopy((STORAGE_QUERY_PACKET_TAG).getBytes(), 0, rtnValue, 0, (STORAGE_QUERY_PACKET_TAG).getBytes().length);
        System.arraycopy(version.getBytes(), 0, rtnValue, (STORAGE_QUERY_PACKET_TAG).getBytes().length, version.getBytes().length);
        System.arraycopy(Util.toByteArray2(queryType), 0, rtnValue,
                (STORAGE_QUERY_PACKET_TAG).getBytes().length + version.getBytes().length, 4);
        return rtnValue;
    }

    /**
     * 64-byte body. It holds the handshake value at 0, the channel at 4, the start text from
     * offset 8 and the end text from offset 28. A 19-character time such as "yyyy-MM-dd+HH:mm:ss"
     * fills 8 to 26 and 28 to 46.
     */
    private byte[] PB_GET_MAIN_INDEX_BODY(byte[] bSegmentNumberCount, int channel, String sStartTime, String sEndTime) {
        byte[] rtnValue = new byte[64];
        for (int i = 0; i < rtnValue.length; i++) {
            rtnValue[i] = 0;
        }
        System.arraycopy(bSegmentNumberCount, 0, rtnValue, 0, 4);
        System.arraycopy(Util.toByteArray2(channel), 0, rtnValue, 4, 4);
        System.arraycopy(sStartTime.getBytes(), 0, rtnValue, 8, sStartTime.length());
        System.arraycopy(sEndTime.getBytes(), 0, rtnValue, 28, sEndTime.length());
        return rtnValue;
    }

    /**
     * 32-byte body holding the handshake value at 0, the channel at 4, and the start and end times
     * as epoch seconds at 8 and 12. Both times are parsed in the device's default time zone. If
     * either fails to parse, both time fields stay zero.
     */
    private byte[] PB_GET_MAIN_INDEX_FOR_WINNVR_BODY(byte[] bSegmentNumberCount, int channel, String sStartTime, String sEndTime) {
        SimpleDateFormat format1x = new SimpleDateFormat();
        format1x.applyPattern("yyyy-MM-dd+HH:mm:ss");
        Date ss;
        Date ee;

        byte[] rtnValue = new byte[32];
        for (int i = 0; i < rtnValue.length; i++) {
            rtnValue[i] = 0;
        }
        System.arraycopy(bSegmentNumberCount, 0, rtnValue, 0, 4);
        System.arraycopy(Util.toByteArray2(channel), 0, rtnValue, 4, 4);
        try {
            ss = format1x.parse(sStartTime);
            ee = format1x.parse(sEndTime);

            // Milliseconds are divided by 1000 and cast to int, so the seconds are truncated
            // toward zero.
            int s1 = (int) (ss.getTime() / 1000L);
            int e1 = (int) (ee.getTime() / 1000L);

            Log.i("TAG", "ss.getTime():" + ss.getTime() + ",s1:" + s1);
            Log.i("TAG", "ee.getTime():" + ee.getTime() + ",e1:" + e1);

            System.arraycopy(Util.toByteArray2(s1), 0, rtnValue, 8, 4);
            System.arraycopy(Util.toByteArray2(e1), 0, rtnValue, 12, 4);
        } catch (Exception ee1) {

        }
        return rtnValue;
    }

    /**
     * 32-byte body holding the handshake value at 0, the channel at 4 and the value 1 at 8 through
     * Util.toByteArray2.
     */
    private byte[] SEND_GET_CHANNEL_START_END_T(byte[] bSegmentNumberCount, int channel) {
        byte[] rtnValue = new byte[32];
        for (int i = 0; i < rtnValue.length; i++) {
            rtnValue[i] = 0;
        }

        System.arraycopy(bSegmentNumberCount, 0, rtnValue, 0, 4);
        System.arraycopy(Util.toByteArray2(channel), 0, rtnValue, 4, 4);
        System.arraycopy(Util.toByteArray2(1), 0, rtnValue, 8, 4);
        return rtnValue;
    }

    /**
     * Fills data from is until it is full or until timeout milliseconds have passed since the call
     * began, and returns the number of bytes placed. Callers compare that count with the length
     * they expect, for example 32, to decide whether a reply arrived.
     */
    public int readInputDataWithTimeoutPlayBack(InputStream is, byte[] data,
                                                int timeout) {
        long t2 = System.currentTimeMillis();
        int readCount = 0;
        try {
            while (true) {
                if (System.currentTimeMillis() >= t2 + timeout) {
                    break;
                } else if (readCount >= data.length) {
                    break;
                } else {
                    // Each read asks for no more than available() reports, so it does not block.
                    // When nothing is available the loop keeps polling until the deadline.
                    int len = is.available();
                    readCount += is.read(data, readCount, Math.min(len,
                            data.length - readCount));
                }
            }
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
        return readCount;
    }

    // reads up to length bytes, growing the buffer only as data actually arrives
    private byte[] readBodyWithTimeout(InputStream is, int length, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        long t2 = System.currentTimeMillis();
        try {
            while (out.size() < length && System.currentTimeMillis() < t2 + timeout) {
                int n = is.read(chunk, 0, Math.min(Math.min(is.available(), chunk.length), length - out.size()));
                if (n < 0) {
                    break;
                }
                out.write(chunk, 0, n);
            }
        } catch (Exception e) {
            Log.e("TAG", "" + e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * The first byte is the lowest, so {0x10, 0x27, 0, 0} gives 10000 and a set top bit in byte 3
     * gives a negative number.
     */
    public int byteArrayToInt_little_endian(byte[] bArr) {
        return bArr[0] & 0xFF | ((bArr[1] & 0xFF) << 8) | ((bArr[2] & 0xFF) << 16) | ((bArr[3] & 0xFF) << 24);
    }

    /**
     * Pads to two lowercase digits, so 5 gives "05" and -1 gives "ff".
     */
    public String bytesToHexString(byte src) {
        StringBuilder stringBuilder = new StringBuilder("");
        int v = src & 0xFF;
        String hv = Integer.toHexString(v);
        if (hv.length() < 2) {
            stringBuilder.append(0);
        }
        stringBuilder.append(hv);
        return stringBuilder.toString();
    }

    /**
     * Returns null rather than "" for a null or empty array. Otherwise it joins the two-digit form
     * of each byte, so {0, -1} gives "00ff".
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns true when startDate is at or after endDate under the pattern "yyyy-MM-dd+HH:mm:ss".
     * Equal times give true, and a parse failure in either string gives false.
     */
    public boolean compare(String startDate, String endDate) {
        // 格式化时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        try {
            Date d1 = sdf.parse(startDate);
            Date d2 = sdf.parse(endDate);
            // 毫秒ms
            long result = d1.getTime() - d2.getTime();
            if (result >= 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only clears the flag. An open socket is not closed here, so a read already in progress runs
     * until its timeout ends.
     */
    public void stopSearch() {
        isRunning = false;
    }

    /**
     * Returns the shared map itself. On the WinNVR path this is how callers get results, because
     * run sends that path no handler message.
     */
    public HashMap<String, Object> getWinNVRDataList()
    {
        return aryPlayBackDataList;
    }

    /**
     * Read only while WinNVR_socketConnect parses replies, so it has an effect only if it is set
     * before start().
     */
    public void setIsRecordSummary(boolean _isRecordSummary) {
        isRecordSummary = _isRecordSummary;
    }

    /**
     * Compared by substring with each window's start string, so it needs the same text form as
     * strDate, for example "yyyy-MM-dd".
     */
    public void setSelectDate(String _selectDate) {
        selectDate = _selectDate;
    }

    /**
     * Big-endian counterpart of byteArrayToInt_little_endian, so {0, 0, 0x27, 0x10} gives 10000.
     */
    int bytesToInt(byte[] src) {
        int value;
        value = (int) ((src[0] & 0xFF) << 24 | (src[1] & 0xFF) << 16 | (src[2] & 0xFF) << 8 | (src[3] & 0xFF));
        return value;
    }

    private void P2PConnect() {

    }

}
