/*
 * Fetches a device's event list in the background. run sends one GET to the device's event.cgi,
 * with the begin and end times in the query and Basic authorization built from the account and
 * password. httpAction reads the reply line by line, and analyzeEventData turns each line into a
 * map, keeping only events whose id is in selectTypes. The list goes to the handler as
 * HANDLER_TYPE_GET_EVENT_LIST and may be empty or partial after an error. It is not sent if
 * stopThread was called before the request finished.
 */
package com.jalviria.fuhoviewer.event;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class GetDeviceEventList_Thread extends Thread {

    static String logTag = "TAG_GET_EVENT";

    String dIP = "";// IP Address

    String dPort = "";//Web Port

    String dAcc = "";// Account

    String dPwd = "";// Password


    String beginTime = "";


    String endTime = "";

    Handler handler = null;
    /**
     * Volatile so a stopThread call from another thread is seen by run.
     */
    volatile boolean isRunning = true;

    ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
    /**
     * Event ids to keep; if null, every line is dropped, since analyzeEventData then returns an
     * empty map.
     */
    ArrayList<String> selectTypes;


    public GetDeviceEventList_Thread(String dIP, String dPort, String dAcc, String dPwd,String beginTime,String endTime, ArrayList<String> selectTypes,
                                     Handler handler){
        this.dIP = dIP;
        this.dPort = dPort;

        this.dAcc = dAcc;
        this.dPwd = dPwd;

        this.beginTime =beginTime;
        this.endTime = endTime;
        this.handler = handler;
        this.selectTypes = selectTypes;

    }

    public void stopThread(){
        isRunning = false;
    }

    @Override
    public void run() {
        super.run();

        String finalURL = String.format("begin=%s&end=%s", beginTime, endTime);
        String user_pwd = dAcc + ":" + dPwd;
        // NO_WRAP keeps the encoded credentials on one line, as a line break would end the header
        // value.
        String auth = new String(Base64.encode( user_pwd.getBytes(), Base64.NO_WRAP));

        eventList  = httpAction(String.format("http://%s:%s/event.cgi", dIP,dPort), auth, finalURL);

        // Checked only after the request returns, so stopThread does not shorten a slow request;
        // it only keeps the result from being sent.
        if(isRunning !=true) return;

        //Transfer data
        Message message = new Message();
        message.what = EventUtil.HANDLER_TYPE_GET_EVENT_LIST;
        message.obj = eventList;

        handler.sendMessage(message);
    }

    private  ArrayList<HashMap<String, String>> httpAction(String url_str, String auth, String body ) {
        ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();

        BufferedReader in = null;
        HttpURLConnection connection = null;
        String line = null;
        try
        {
            url_str = url_str + "?" + body;

            URL url = new URL(url_str);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(1000*10);

            connection.setRequestProperty("Range", "bytes=" + "0-");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.connect();

            // Only status 200 is read; any other code, including a 206 reply to the Range header,
            // gives an empty list.
            if( connection.getResponseCode() == 200) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while((line = in.readLine()) != null){
                    HashMap<String, String> analyzeHashMap = analyzeEventData(line);

                    // analyzeEventData returns either five keys or an empty map, so this drops
                    // lines that did not parse or did not match a selected type.
                    if(analyzeHashMap !=null && analyzeHashMap.size()>=4){
                        eventList.add(analyzeHashMap);
                    }

                }

                in.close();
            }

        }
        catch (Exception e)
        {
            // An error mid-read still returns the events added so far.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (Exception e)	{ }
            if (connection != null)
                connection.disconnect();
        }

        Log.d(logTag, "eventList size = " + eventList.size());
        return eventList;
    }



    // line format: "<date> <time> <number> <event id>[ <info>]_ch<channel>"
    private HashMap<String, String> analyzeEventData( String eventStr ) {
        HashMap<String, String> eventMap = new HashMap<String, String>();
        try {

            // The limit of 4 keeps any spaces after the third field inside EVENT_DESC.
            String[] strs = eventStr.split(" ",4);

            // Fewer than four fields means no map entries, so httpAction drops the line.
            if(strs.length < 4) {
                return eventMap;
            }

            String TIME = strs[0] + " " + strs[1];

            String NUMBER = strs[2];

            String EVENT_DESC = strs[3];
            String EVENT_ID = null;
            String EVENT_INFO = "";

            // For "<date> <time> 7 LPID ABC-123_ch2", EVENT_DESC is "LPID ABC-123_ch2", giving CH
            // "2", EVENT_ID "LPID" and EVENT_INFO "ABC-123"; lastIndexOf lets an earlier "_ch"
            // stay inside the info text.
            int strIndex = EVENT_DESC.lastIndexOf("_ch");
            String CH = "";

            if( strIndex != -1 ) {
                String eventTemp = EVENT_DESC.substring(0, strIndex);
                CH = EVENT_DESC.substring(strIndex+3);

                if( eventTemp.contains(" ")){
                    EVENT_INFO = eventTemp.substring(eventTemp.indexOf(" ")+1);
                }

                if( eventTemp.contains(" ")){
                    EVENT_ID = eventTemp.substring(0, eventTemp.indexOf(" "));
                }else{
                    EVENT_ID = eventTemp;
                }
            } else {
                // Without "_ch" the whole description, any info text included, is the id and CH
                // stays "", so such a line with info text matches no type.
                EVENT_ID = EVENT_DESC;
            }


            boolean haveMatchEventType = false;
            // Ids are compared exactly, case included, against each entry of selectTypes.
            for( int i=0; i<selectTypes.size(); i++) {
                if(EVENT_ID.equals(selectTypes.get(i))) {
                    haveMatchEventType = true;
                    break;
                }
            }

            if(!haveMatchEventType) {
                return eventMap;
            }


            eventMap.put("DATE_TIME", TIME);
            eventMap.put("NUMBER", NUMBER);
            eventMap.put("EVENT_ID", EVENT_ID);
            eventMap.put("EVENT_INFO", EVENT_INFO.trim());
            eventMap.put("EVENT_CH", CH);

            return eventMap;

        }catch (Exception e) {

        }

        return eventMap;
    }
}
