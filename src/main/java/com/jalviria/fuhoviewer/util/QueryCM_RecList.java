/*
 * Fetches a channel's recording list over a raw TCP socket to host:8900 on its own thread. It
 * sends a binary session header and a session item, reads JSON text until "]}", splits each
 * recording into per-day local-time pieces in grouped, and posts it with what=11. run makes a
 * second attempt when the first yields nothing. Each getRecList call ends with CloseConnection,
 * which nulls clientSocket, so the retry reconnects and sends the login again.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.fuhoviewer.util.cm_proto.TXService_AppSessionItem;
import com.jalviria.fuhoviewer.util.cm_proto.TXService_Head;
import com.jalviria.fuhoviewer.util.cm_proto.cm_util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryCM_RecList extends Thread{
    String host,Acc,Pwd,dID;
    /**
     * The socket connects to httpPort, fixed at 8900.
     */
    int port,channel,httpPort = 8900;
    /**
     * The socket and its two streams are kept in fields so CloseConnection can release them; a
     * null clientSocket means no open connection.
     */
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    boolean isRunning = false;
    Handler hand;
    Map<String,Map<String, Map<String,Object>>> grouped = new HashMap<>();

    public QueryCM_RecList(String host,int port,String Acc,String Pwd,int channel,Handler hand){
        this.host = host;
        this.port = port;
        this.Acc = Acc;
        this.Pwd = Pwd;
        this.channel = channel;
        this.hand = hand;
    }



    @Override
    public void run() {
        super.run();
        this.isRunning = true;
        getRecList();

        if(grouped == null || grouped.size() == 0){
            getRecList();
            Log.d("TAG_20250820","重抓 getRecList");
        }

        if(this.isRunning){
            Message m = new Message();
            m.what = 11;
            m.obj = this.grouped;
            hand.sendMessage(m);
        }
    }

    public void stopGetList(){
        this.isRunning = false;
    }

    private void getRecList(){
        TXService_Head vTXService_Head_;
        TXService_AppSessionItem vTXService_AppSessionItem_;

        vTXService_Head_ = new TXService_Head();
        vTXService_AppSessionItem_ = new TXService_AppSessionItem();

        // The header precedes the session item on the wire, and Size is the fixed byte size of
        // that item.
        vTXService_Head_.Tag = cm_util.TXSERVICE_TAG;
        vTXService_Head_.Version = cm_util.TXSERVICE_VERSION;
        vTXService_Head_.Type = cm_util.TXService_Type_AppLogin;
        vTXService_Head_.Size = TXService_AppSessionItem.SIZE;

        try {
            long currentTimeMillis = System.currentTimeMillis();
            // 取得目前的本地時間
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss'Z_123_0'", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            String dateTime = sdf.format(new Date(currentTimeMillis));

            // Whole seconds since the epoch, minus a fixed constant.
            long unixTime_10 = (System.currentTimeMillis() / 1000) - 1712345678;
            // substring(0,21) keeps the 19-character "yyyy/MM/dd HH:mm:ss" plus "Z_" from the
            // literal. It then appends the seconds value and "_9", for example
            // "...HH:mm:ssZ_12345_9".
            String param = dateTime.substring(0,21)  + String.format("%d_9",unixTime_10);
            String pfx = "_01_16";
            // Integer division picks a 16-channel bank. For example channel 20 gives 1, which maps
            // to "_17_32". Any result outside 0 to 7 keeps the default "_01_16".
            int rr = channel / 16;

            switch(rr){
                case 0:
                    pfx = "_01_16";
                    break;
                case 1:
                    pfx = "_17_32";
                    break;
                case 2:
                    pfx = "_33_48";
                    break;
                case 3:
                    pfx = "_49_64";
                    break;
                case 4:
                    pfx = "_65_80";
                    break;
                case 5:
                    pfx = "_81_96";
                    break;
                case 6:
                    pfx = "_97_112";
                    break;
                case 7:
                    pfx = "_113_128";
                    break;
            }

            // Both strings are written into byte fields sized to the item's existing arrays.
            vTXService_AppSessionItem_.deviceid = cm_util.toFixedBytes(pfx, vTXService_AppSessionItem_.deviceid.length);
            vTXService_AppSessionItem_.param = cm_util.toFixedBytes(param, vTXService_AppSessionItem_.param.length);
            // The value sent is channel + 1. The CHANNEL value stored in each entry keeps the
            // unmodified channel.
            vTXService_AppSessionItem_.channel = channel + 1;
            vTXService_AppSessionItem_.direction = cm_util.TXStream_Direction_Download;
            vTXService_AppSessionItem_.source = cm_util.TXStream_Source_RecList;

            // Because CloseConnection clears the socket after every attempt, each call opens a new
            // connection and writes the header before the item.
            if(clientSocket == null){
                clientSocket = new Socket();
                // 設定伺服器的 IP 位址和 Port
                SocketAddress serverAddress = new InetSocketAddress(host, httpPort);
                clientSocket.connect(serverAddress, 3000);
                // A read that waits more than 5 s throws SocketTimeoutException, which the catch
                // below swallows.
                clientSocket.setSoTimeout(5000);
                is = clientSocket.getInputStream();
                // OutputStream 發送資料
                os = clientSocket.getOutputStream();
                os.write(vTXService_Head_.toBytes());
                os.write(vTXService_AppSessionItem_.toBytes());
                os.flush();
            }

            boolean success = false;
            int count = 0;

            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            int bytesRead;
            StringBuilder jsonBuilder = new StringBuilder();
            char[] chunk = new char[1024];

            // Reads 1024-char chunks until "]}" appears, the stream ends, stopGetList is called,
            // or 100 chunks arrive without the marker. The whole buffer is rescanned after each
            // chunk.
            while ((bytesRead = br.read(chunk)) != -1 && this.isRunning && count < 100) {
                jsonBuilder.append(chunk, 0, bytesRead);
                // When "]}" is absent, indexOf gives -1 and right becomes 1, so right>1 means the
                // marker was found.
                int right = jsonBuilder.toString().indexOf("]}")+2;
                if(right > 1){
                    success = true;
                    break;
                }
                count++;
            }

            Log.d("TAG_20250819_",jsonBuilder.toString() + "  count =" + count);

            // Without the end marker, grouped is left unchanged.
            if(success){
                if(this.isRunning){
                    String r = jsonBuilder.toString();
                    if(r.length() > 20){
                        int right = r.indexOf("]}")+2;
                        if(right > 1){
                            // Anything after the first "]}" is discarded before parsing.
                            String json = r.substring(0,right);

                            Log.d("TAG_CM",json);

                            JSONObject jsonObject = new JSONObject(json);

                            JSONArray recordlistArray = jsonObject.getJSONArray("recordlist");

                            Log.d("TAG","");

                            // Same formats as in QueryCMS_Remote_RecList: _s1 is UTC without a
                            // zone suffix, and _s2 is local time with '+' between date and time.
                            SimpleDateFormat _s1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            _s1.setTimeZone(TimeZone.getTimeZone("UTC"));
                            SimpleDateFormat _s2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.US);
                            _s2.setTimeZone(TimeZone.getDefault());

                            for (int i = 0; i < recordlistArray.length(); i++) {
                                JSONObject item = recordlistArray.getJSONObject(i);

                                // 拿到 key
                                String id = item.getString("id");
                                // The "Z" is removed because the _s1 pattern cannot parse a zone
                                // letter.
                                String startUTC = item.getString("start").replace("Z","");
                                String endUTC = item.getString("end").replace("Z","");

                                // Step 1: 格式化為時間物件
                                Date start0 = _s1.parse(startUTC);
                                Date end0 = _s1.parse(endUTC);

                                // Step 2: 格式化為字串
                                String start1 = _s2.format(start0);
                                String end1 = _s2.format(end0);

                                // Step 3: 再轉回 Date 物件
                                Date start = _s2.parse(start1);
                                // Converting to local text and back ties start and end to the
                                // default zone, which the following Calendar instances also use.
                                Date end = _s2.parse(end1);

                                Calendar startCal = Calendar.getInstance();
                                startCal.setTime(start);

                                Calendar endCal = Calendar.getInstance();
                                endCal.setTime(end);

                                // 設定為 0 點
                                Calendar current = (Calendar) startCal.clone();
                                current.set(Calendar.HOUR_OF_DAY, 0);
                                current.set(Calendar.MINUTE, 0);
                                current.set(Calendar.SECOND, 0);
                                current.set(Calendar.MILLISECOND, 0);

                                Calendar endDay = (Calendar) endCal.clone();
                                endDay.set(Calendar.HOUR_OF_DAY, 0);
                                endDay.set(Calendar.MINUTE, 0);
                                endDay.set(Calendar.SECOND, 0);
                                endDay.set(Calendar.MILLISECOND, 0);

                                // 拆分天數
                                while (!current.after(endDay) && this.isRunning) {
                                    String year = String.format("%04d", current.get(Calendar.YEAR));
                                    String month = String.format("%02d", current.get(Calendar.MONTH)+1);
                                    String day = String.format("%02d", current.get(Calendar.DAY_OF_MONTH));


                                    Calendar dayStart = (Calendar) current.clone();
                                    Calendar dayEnd = (Calendar) current.clone();
                                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                                    dayEnd.set(Calendar.MINUTE, 59);
                                    dayEnd.set(Calendar.SECOND, 59);
                                    dayEnd.set(Calendar.MILLISECOND, 999);

                                    // 用此紀錄的開始、結束修正
                                    Date fixedStart = startCal.getTime().after(dayStart.getTime()) ? startCal.getTime() : dayStart.getTime();
                                    Date fixedEnd = endCal.getTime().before(dayEnd.getTime()) ? endCal.getTime() : dayEnd.getTime();

                                    Map<String, Object> dayEntry = new HashMap<>();
                                    dayEntry.put("ID",id);
                                    dayEntry.put("START",_s2.format(fixedStart));
                                    dayEntry.put("END",_s2.format(fixedEnd));
                                    dayEntry.put("START_UTC",_s1.format(fixedStart));
                                    dayEntry.put("END_UTC",_s1.format(fixedEnd));
                                    // TYPE is always "R"; the item's own type field is not read on
                                    // this path.
                                    dayEntry.put("TYPE","R");
                                    dayEntry.put("CHANNEL",channel);

                                    // The year, month and day levels are created on first use.
                                    // Entries are appended without a check, so a repeated id gives
                                    // duplicates.
                                    if (!grouped.containsKey(year)) {
                                        grouped.put(year, new HashMap<>());
                                    }
                                    Map<String, Map<String,Object>> yearMap = grouped.get(year);

                                    if (!yearMap.containsKey(month)) {
                                        yearMap.put(month, new HashMap<>());
                                    }
                                    Map<String, Object> monthMap = yearMap.get(month);
                                    if (!monthMap.containsKey(day)) {
                                        monthMap.put(day, new ArrayList<Map<String, Object>>());
                                    }

                                    ArrayList<Map<String, Object>> dayList = (ArrayList<Map<String, Object>>) monthMap.get(day);

                                    dayList.add(dayEntry);

                                    current.add(Calendar.DATE, 1);
                                }
                            }
                        }
                    }
                }

            }


            Log.d("TAG","");
        } catch (Exception e) {
            Log.d("TAG","");
        }

        CloseConnection();

    }


    /**
     * Closes output, then input, then the socket, and sets each to null so the next getRecList
     * connects again. Exceptions are printed, not rethrown.
     */
    private void CloseConnection() {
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
                if (!clientSocket.isClosed())
                    clientSocket.close();

                clientSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
