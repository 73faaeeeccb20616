/*
 * Queries an IP camera over a raw HTTP socket for the recordings between two local times and sends
 * them, grouped by key, to a Handler. run first sets the time-zone offset in minutes from the
 * device clock, then getRecordList builds the request, skips the response headers, reads the body
 * to EOF and parses its JSON "recordlist". SocketRecvLine handles line-by-line header reading and
 * toByteArray the body; both the body read and the record loop watch isStop, which stopSearch sets
 * from another thread. The result goes out as what 9, or what 20 if the search was stopped.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetIPCamRecordListThread extends Thread {
    /**
     * Shared by getRecordList and getTimeZone; each opens a new socket into it and nulls it after
     * an orderly close.
     */
    private Socket clientSocketQuery = null;
    private String playBack_EndTime = "";
    private String playBack_IPAddress = "";
    private String Stream_Port = "";
    private String Account = "";
    private String Password = "";
    private String channel = "0";
    private Handler handler = null;
    private HashMap<String, Object> aryPlayBackDataList = new HashMap<String, Object>();
    private String playBack_StartTime ;
    /**
     * Replaced in run by the device's raw offset in minutes before any conversion uses it.
     */
    private String timezone = "480";
    /**
     * Not volatile; it is written by stopSearch on another thread and polled while reading and
     * parsing.
     */
    private boolean isStop = false;
    public GetIPCamRecordListThread(String ip ,String socketPort,String account,String pwd,String startDate,String endDate,Handler handler,String channel){
        playBack_StartTime = startDate;
        playBack_EndTime = endDate;
        Log.i("TAG","playBack_StartTime :"+playBack_StartTime);
        Log.i("TAG","playBack_EndTime :"+playBack_EndTime);
        this.playBack_IPAddress = ip;
        this.Stream_Port = socketPort;
        this.Account = account;
        this.Password = pwd;
        this.handler = handler;
        this.channel = channel;
    }
    @Override
    public void run() {
        // Raw offset in milliseconds divided by 60000 gives minutes, e.g. UTC+5:30 gives 19800000
        // / 60000 = 330; daylight saving is not included in the raw offset.
        timezone = String.valueOf(TimeZone.getDefault().getRawOffset()/60000);
        getRecordList();
        // When stopped, only what 20 is sent, and any records gathered before the stop are
        // dropped.
        if(!isStop){
            Message msg =  new Message();
            msg.what = 9;
            msg.obj = aryPlayBackDataList;
            handler.sendMessage(msg);
        }else{
            Message msg = new Message();
            msg.what = 20;
            handler.sendMessage(msg);
        }

    }

    private void getRecordList() {
        // A 150 KB buffer reused for each header line; the body itself is read separately by
        // toByteArray.
        byte[] data = new byte[153600];
        InputStream input = null;
        OutputStream output = null;
        try {
            clientSocketQuery = new Socket();
            clientSocketQuery.connect(new InetSocketAddress(
                    playBack_IPAddress, Integer.valueOf(Stream_Port)), 3000);

            input = clientSocketQuery.getInputStream();
            output = clientSocketQuery.getOutputStream();
            String massage = Account + ":" + Password;
            // HTTP Basic credentials: "account:password" Base64-encoded without line breaks.
            String base64_un_pw = new String(
                    android.util.Base64.encode(massage.getBytes(),
                            android.util.Base64.NO_WRAP));
            // Both local times are converted with the current offset before being sent; maxcount
            // is fixed at "99999".
            output.write(InitRequest(playBack_IPAddress, base64_un_pw,  Util.dateMinUTCDate(playBack_StartTime,timezone),Util.dateMinUTCDate(playBack_EndTime,timezone) ,"99999" , channel));
            // The first line read is the status line and the second the first header; the loop
            // below consumes the remaining headers until SocketRecvLine returns 0 for the blank
            // separator line.
            int len = SocketRecvLine(input, data, data.length);
            if (len > 0) {
                int linelen = SocketRecvLine(input, data, data.length);
                if (linelen > 0 ) {
                     // Any further header lines up to the blank line are skipped.
                     while (SocketRecvLine(input, data, data.length) > 0) {
                     }
                     Thread.sleep(500);
                     // The request asks for Connection: close, so the body ends when the camera
                     // closes the socket and read returns -1.
                     byte[] liveData = toByteArray(input);
                     int data_len = liveData.length;
                     byte[] send_byte;
                     send_byte  = new byte[data_len];
                     System.arraycopy(liveData, 0, send_byte, 0, data_len);
                     if(data_len > 0){
                         // 解 json
                         String tempRecordList = Util.replaceBlank(new String(send_byte));
                         JSONArray recordlist = (new JSONObject(tempRecordList)).getJSONArray("recordlist");
                         for (int i = 0; i < recordlist.length(); i++) {
                             if(isStop){
                                 break;
                             }
                             JSONObject record = recordlist.getJSONObject(i);
                             ArrayList<HashMap<String, Object>> recordlist_sub = new ArrayList<>();
                             HashMap<String, Object> recordlist_sub_item = new HashMap<String, Object>();
                             String start = (String) record.get("start");
                             String end = (String) record.get("end");
                             // dateAddDate2 returns a pair: element 0 is the local time stored as
                             // START or END, and element 1 is the key records are grouped under.
                             String[] startDate = Util.dateAddDate2(start,timezone);
                             String[] endDate = Util.dateAddDate2(end,timezone);
                             // The UTC forms keep the camera's value with T turned into + and the
                             // trailing Z removed.
                             recordlist_sub_item.put("START_UTC", start.replaceAll("T", "+").replaceAll("Z",""));
                             recordlist_sub_item.put("END_UTC", end.replaceAll("T", "+").replaceAll("Z",""));
                             recordlist_sub_item.put("START", startDate[0]);
                             recordlist_sub_item.put("END", endDate[0]);
                             recordlist_sub_item.put("ID", (String) record.get("id"));
                             // Type codes map as "1" to "M", "2" and "4" to "A", and "0" or
                             // anything else to "0".
                             if(((String)record.get("type")).equals("0")){
                                 recordlist_sub_item.put("TYPE", "0");
                             }else if(((String)record.get("type")).equals("1")){
                                 recordlist_sub_item.put("TYPE", "M");
                             }else if(((String)record.get("type")).equals("2")){
                                 recordlist_sub_item.put("TYPE", "A");
                             }else if(((String)record.get("type")).equals("4")){
                                 recordlist_sub_item.put("TYPE", "A");
                             }else{
                                 recordlist_sub_item.put("TYPE", "0");
                             }
                             recordlist_sub_item.put("TIMEZONE", timezone);

                             // A new group is created only if neither key has one yet; it is
                             // stored under the start key when Util.compare holds for the start
                             // time against the requested start, else under the end key if that
                             // holds, and otherwise the record is not kept.
                             if(aryPlayBackDataList.get(startDate[1])==null && aryPlayBackDataList.get(endDate[1]) ==null){
                                 recordlist_sub.add(recordlist_sub_item);
                                 if(Util.compare(startDate[0], playBack_StartTime)){
                                     aryPlayBackDataList.put(startDate[1],recordlist_sub);
                                 }else if(Util.compare(endDate[0], playBack_StartTime)){
                                      aryPlayBackDataList.put(endDate[1],recordlist_sub);
                                 }
                             }else {
                                 // For an existing group, the entry is appended to the list under
                                 // the start key, or under the end key when only that one has a group.
                                 ArrayList<HashMap<String, Object>> recordlist_sub_temp = (ArrayList<HashMap<String, Object>>) aryPlayBackDataList.get(startDate[1]);
                                 if (recordlist_sub_temp == null) {
                                     recordlist_sub_temp = (ArrayList<HashMap<String, Object>>) aryPlayBackDataList.get(endDate[1]);
                                 }
                                 recordlist_sub_temp.add(recordlist_sub_item);
                             }
                         }
                     }
                }
            }
            // Streams are nulled after an orderly close so the finally block does not close them
            // again; on an exception, finally closes whatever is still open.
            input.close();
            input = null;
            output.close();
            output = null;
            clientSocketQuery.close();
            clientSocketQuery = null;
        } catch (Exception e) {
            Log.d("TAG", String.valueOf(e.getMessage()));
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (clientSocketQuery != null) {
                    clientSocketQuery.close();
                }
            } catch (Exception e2) {
            }
        }
    }
    /**
     * Fetches the camera's time-zone reply over the same socket field; it returns "0" when no line
     * is read or on any error, otherwise the whole text of one read of up to 8192 bytes after the
     * first two lines.
     */
    private String getTimeZone(){
        byte[] data = new byte[8192];
        InputStream input = null;
        OutputStream output = null;
        String rc = "0";
        try {
            clientSocketQuery = new Socket();
            clientSocketQuery.connect(new InetSocketAddress(
                    playBack_IPAddress, Integer.valueOf(Stream_Port)), 3000);
            input = clientSocketQuery.getInputStream();
            output = clientSocketQuery.getOutputStream();
            String massage = Account + ":" + Password;
            String base64_un_pw = new String(
                    android.util.Base64.encode(massage.getBytes(),
                            android.util.Base64.NO_WRAP));
            output.write(InitTimeZoneRequest(playBack_IPAddress, base64_un_pw));
            int len = SocketRecvLine(input, data, data.length);
            if (len > 0) {
                int linelen = SocketRecvLine(input, data, data.length);
                if (linelen > 0) {
                    Thread.sleep(500);
                    // A single read after a 500 ms pause; bytes that have not arrived yet are not
                    // included.
                    int data_len = input.read(data, 0, data.length);
                    byte[] send_byte;
                    send_byte = new byte[data_len];
                    System.arraycopy(data, 0, send_byte, 0, data_len);
                    if (data_len > 0) {
                        String tempRecordList = Util.replaceBlank(new String(send_byte));
                        Log.i("TAG","data23:"+tempRecordList);
                        rc = tempRecordList;
                    }
                }
            }
            input.close();
            input = null;
            output.close();
            output = null;
            clientSocketQuery.close();
            clientSocketQuery = null;
        } catch (Exception e) {
            Log.d("TAG", e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (clientSocketQuery != null) {
                    clientSocketQuery.close();
                }
            } catch (Exception e2) {
            }
        }
        return rc;
    }

    // Reads one line into buffer, skipping CR; returns its length or -1 on error
    private int SocketRecvLine(InputStream inputstream, byte[] buffer, int len) {
        for (int i = 0; i < len; i++)
            buffer[i] = 0;

        int i = 0;

        while (i < len) {
            try {
                // End of stream returns -1 even when part of a line was already read.
                if (0 >= inputstream.read(buffer, i, 1))
                    return -1;

                if (buffer[i] == 0x0A) {
                    buffer[i] = 0;
                    return i;
                } else if (buffer[i] != 0x0D) {
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        // Reached only when the buffer fills before a newline; the line's remainder stays in the
        // stream.
        return i;
    }

    @SuppressWarnings("unused")
    private byte[] InitRequest(String device, String auth, String startTime, String stopTime, String maxCount,String channel) {
        String request = "GET /recordlist.cgi?starttime=" + startTime
                + "&endtime=" + stopTime + "&channel="+channel+"&maxcount=" + maxCount + " HTTP/1.1\r\n";
        request += "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n";
        request += "User-Agent: VacronViewer for Android\r\n";
        request += "Authorization: Basic " + auth + "\r\n";
        request += "Host: " + device + "\r\n";
        request += "Connection: close\r\n\r\n";

        // The request is copied into a zero-filled 500-byte array and all 500 bytes are written,
        // so the zero bytes follow the blank line; a request longer than 500 bytes makes arraycopy
        // throw.
        byte[] rc = new byte[500];
        for (int i = 0; i < 500; i++)
            rc[i] = 0;

        System.arraycopy(request.getBytes(), 0, rc, 0, request.getBytes().length);
        return rc;
    }
    /**
     * Builds the same fixed 500-byte form as InitRequest, but asks the vb.htm page for the time
     * zone and keeps the connection alive.
     */
    private byte[] InitTimeZoneRequest(String device, String auth) {
        String request = "GET /vb.htm?timezone HTTP/1.1\r\n";
        request += "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n";
        request += "User-Agent: VacronViewer for Android\r\n";
        request += "Authorization: Basic " + auth + "\r\n";
        request += "Host: " + device + "\r\n";
        request += "Connection: Keep-Alive\r\n\r\n";

        byte[] rc = new byte[500];
        for(int i = 0; i < 500; i++)
            rc[i] = 0;

        System.arraycopy(request.getBytes(), 0, rc, 0, request.getBytes().length);
        return rc;
    }
    public void stopSearch(){
        isStop = true;
    }
    private byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024*4];
        int n = 0;
        // Reads 4 KB chunks until EOF; a stop exits early and returns only the bytes collected so
        // far.
        while (-1 != (n = input.read(buffer))) {
            if(isStop){
                break;
            }
            bout.write(buffer, 0, n);
        }
        byte[] temp = bout.toByteArray();

        return temp;
    }
}
