/*
 * Fetches one channel's recording list over HTTP on its own thread, splits each recording into
 * per-day pieces in local time, and hands the result to a Handler. run calls getRecList, calls it
 * a second time if nothing was grouped, then posts message what=11 carrying the grouped map.
 * getRecList only adds to the shared grouped field and never clears it. stopGetList can be called
 * from another thread, and the volatile isRunning flag lets the worker see it in its loops and
 * before posting.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

public class QueryCMS_Remote_RecList extends Thread{
    /**
     * deviceIP and devicePort are filled only when driverName is non-null and splits on ':' into
     * exactly two parts; otherwise they stay null.
     */
    String host,driverName,devicePwd,devicePort,deviceAcc,deviceIP;
    /**
     * The port used on host, fixed at 8080.
     */
    int port = 8080;
    int channel;
    volatile boolean isRunning = false;
    Handler hand;
    /**
     * Nesting is year "yyyy" → month "MM" → day "dd" → ArrayList of entry maps. The month level is
     * typed Map<String,Object>, so readers must cast each day value to the list type.
     */
    Map<String,Map<String, Map<String,Object>>> grouped = new HashMap<>();
    String TAG = "TAG_QueryCMS_Remote_RecList";

    public QueryCMS_Remote_RecList(String host,String driverName, String deviceAcc, String devicePwd,int channel ,Handler hand){
        this.host = host;
        this.driverName = driverName;
        this.deviceAcc = deviceAcc;
        this.devicePwd = devicePwd;
        this.channel = channel;
        this.hand = hand;

        if(driverName != null){
            // For example "a:9000" gives deviceIP "a" and devicePort "9000". A string with no
            // colon, or with more than one colon, leaves both fields null.
            String[] parts = driverName.split(":");
            if (parts.length == 2) {
                this.deviceIP = parts[0];
                this.devicePort = parts[1];
            }
        }
    }

    @Override
    public void run() {
        // Thread.run does nothing here because no Runnable was passed in; the work is the code
        // that follows.
        super.run();
        this.isRunning = true;

        getRecList();

        // A single retry with no delay. It covers every way the first attempt can leave nothing:
        // timeout, non-200 reply, parse error, or an empty list.
        if(this.grouped == null || this.grouped.size() == 0){
            getRecList();
            Log.d(TAG,"重抓 getRecList");
        }

        // Nothing is posted after stopGetList. m.obj is the same map instance that getRecList
        // filled, not a copy.
        if(this.isRunning){
            Message m = new Message();
            m.what = 11;
            m.obj = this.grouped;
            hand.sendMessage(m);
        }
    }

    private void getRecList(){
        StringBuilder res = new StringBuilder();
        HttpURLConnection conn = null;

        try {

             // Credentials are URL-encoded so characters like '&' or '=' cannot break the query
             // string. A null account or password throws here, and the outer catch swallows it.
             String acc = URLEncoder.encode(deviceAcc, "UTF-8");
             String pwd = URLEncoder.encode(devicePwd, "UTF-8");
             // The device's address, the credentials and the channel all travel as query
             // parameters to host:8080.
             String page = String.format("http://%s:%d/recordlist.cgi?ip=%s&port=%s&username=%s&password=%s&channel=%d", host, port, deviceIP, devicePort, acc, pwd, channel);

            // The encoded password is replaced before logging, so the log shows "password=***".
            Log.d(TAG,page.replace("password=" + pwd, "password=***"));
            conn = (HttpURLConnection) new URL(page).openConnection();
            conn.setRequestMethod("GET");
            // A connect that takes longer than 3 s, or a read that takes longer than 5 s, throws
            // and ends up in the catch below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);

            int responseCode = conn.getResponseCode();
            Log.d(TAG,"responseCode = "+responseCode);
            if (responseCode == 200) {
                // 讀取回應內容
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                // readLine strips line breaks, so the body is joined into one string; JSON does
                // not depend on them.
                while ((line = reader.readLine()) != null) {
                    res.append(line);
                }
                reader.close();
                conn.disconnect();
                if(this.isRunning){
                    String r = res.toString();
                    // Bodies of 20 characters or fewer are ignored. indexOf(...)>0 also rejects a
                    // body that starts with "recordlist", which a JSON object starting with '{'
                    // never does.
                    if(r.length() > 20){
                        if(r.indexOf("recordlist")>0){
                            // indexOf returns -1 when "]}" is absent, and -1+2 is 1, so the
                            // right>1 check means "found". Any text after the first "]}" is
                            // dropped before parsing.
                            int right = r.indexOf("]}")+2;
                            if(right > 1){
                                String json = r.substring(0,right);

                                Log.d(TAG,json);

                                JSONObject jsonObject = new JSONObject(json);

                                JSONArray recordlistArray = jsonObject.getJSONArray("recordlist");

                                // _s1 reads and writes UTC text without a zone suffix. _s2 writes
                                // local-zone text with '+' between date and time, the same form
                                // used in START and END.
                                SimpleDateFormat _s1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                _s1.setTimeZone(TimeZone.getTimeZone("UTC"));
                                SimpleDateFormat _s2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.US);
                                _s2.setTimeZone(TimeZone.getDefault());


                                for (int i = 0; i < recordlistArray.length(); i++) {
                                    JSONObject item = recordlistArray.getJSONObject(i);

                                    // 拿到 key
                                    String id = item.getString("id");
                                    // The trailing "Z" is removed because the _s1 pattern has no
                                    // zone field, so it would not parse it.
                                    String startUTC = item.getString("start").replace("Z","");
                                    String endUTC = item.getString("end").replace("Z","");

                                    String type = item.getString("type");

                                    // Step 1: 格式化為時間物件
                                    Date start0 = _s1.parse(startUTC);
                                    Date end0 = _s1.parse(endUTC);

                                    // Step 2: 格式化為字串
                                    String start1 = _s2.format(start0);
                                    String end1 = _s2.format(end0);

                                    // Step 3: 再轉回 Date 物件
                                    Date start = _s2.parse(start1);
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
                                        // The UTC copies use _s1, so they carry no "Z", unlike the
                                        // server's original values.
                                        dayEntry.put("START_UTC",_s1.format(fixedStart));
                                        dayEntry.put("END_UTC",_s1.format(fixedEnd));
                                        dayEntry.put("TYPE",type);
                                        dayEntry.put("CHANNEL",channel);

                                        // The year, month and day levels are created on first use.
                                        // An entry is always appended, so a repeated id gives a
                                        // duplicate entry.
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

                                        // Adding one DATE to a local midnight moves to the next
                                        // day's midnight, so the loop ends once current passes
                                        // endDay.
                                        current.add(Calendar.DATE, 1);
                                    }
                                }
                            }
                        }

                    }


                }
            } else {
                conn.disconnect();
            }
        } catch (Exception ee) {
            // 連線失敗或其他例外
            if (conn != null) {
                conn.disconnect();
            }
        }


    }

    /**
     * Only lowers the flag; a request already in progress is not interrupted and runs until its
     * timeouts.
     */
    public void stopGetList(){
        this.isRunning = false;
    }
}
