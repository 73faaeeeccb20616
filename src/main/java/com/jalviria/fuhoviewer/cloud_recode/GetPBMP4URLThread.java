/*
 * Runs in the background to find cloud playback URLs for selected recordings. run first cuts each
 * selected path down to its file name with "mp4" swapped for "h264". It then logs in with the
 * stored account and password. On a "000" status it asks the server about each file still lacking
 * a URL, in up to three passes, so a file that failed once is asked again. The first GPS data
 * returned and the per-index URLs go into rtnValue. rtnValue is always sent to the handler under
 * handlerWhat, with empty strings for anything not found.
 */
package com.jalviria.fuhoviewer.cloud_recode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.fuhoviewer.util.Util;
import com.jalviria.fuhoviewer.util.webConnect;

import java.util.HashMap;

import org.json.JSONObject;

public class GetPBMP4URLThread extends Thread {

    /**
     * The caller's array itself; run rewrites its entries in place.
     */
    private String srcFileName[] = null;
    /**
     * Eight slots matched to srcFileName by index; "" marks a file with no URL yet.
     */
    private String MP4FileName[] = new String[8];

    private Handler hand = null;
    private String GPS_Data = "";

    String acc, pwd;

    int handlerWhat = 0;

    HashMap rtnValue = new HashMap();

    public GetPBMP4URLThread(String SEL_FileName[], Handler hand, String acc, String pwd, int handlerWhat){

        this.srcFileName = SEL_FileName;
        this.hand = hand;

        this.acc = acc;
        this.pwd = pwd;

        this.handlerWhat = handlerWhat;
    }

    @Override
    public void run() {

        // keep only the file name and request the h264 source of each mp4
        for(int i=0; i<srcFileName.length; i++){
            if(srcFileName[i] !=null && !srcFileName[i].equals("")){
                String strArr[] = srcFileName[i].split("/");
                // A name without "/" is left as is, with no suffix swap; "rec/ch1_0001.mp4"
                // becomes "ch1_0001.h264".
                if(strArr.length >1 ){
                    srcFileName[i] = strArr[strArr.length - 1].replaceAll("mp4", "h264");
                }
            }
        }

        //set init value
        for(int i=0; i<MP4FileName.length; i++){
            MP4FileName[i] = "";
        }

        try {
            //=== send HTTP request to Fleet Cloud Server to get URL of vedio data
            String webRezult = null;
            webRezult = new webConnect().doPost("http://" + Util.host("cloud-server.example") + "/cloud/FleetCloudLogin.action", "acc=" + CloudUtil.enc(acc) + "&pwd=" + CloudUtil.enc(pwd), null, null, null);
            if(webRezult!=null && !webRezult.equals("")){
                JSONObject Ret = new JSONObject(webRezult);
                String Status = Ret.getString("STATUS");
                if(Status.equals("000")){
                    Log.i("TAG", "Login Success~~");

                  // up to three passes over the files that still have no URL
                  for( int k=0; k<3; k++)
                      for(int i=0; i<srcFileName.length; i++){
                        // Only files whose slot is still "" are asked again, so a pass after every
                        // file has a URL sends no requests.
                        if(srcFileName[i] !=null && !srcFileName[i].equals("") && MP4FileName[i].equals("")){

                                webRezult = new webConnect().doPost("http://" + Util.host("cloud-server.example") + "/cloud/getVTPBCloudMP4GPS.action", "filename=" + srcFileName[i], null, null, null);
                                if (webRezult != null && !webRezult.equals("")) {
                                    JSONObject Ret_data = new JSONObject(webRezult);
                                    String Status_MP4GPS = Ret_data.getString("STATUS");
                                    if (Status_MP4GPS.equals("000")) {
                                        if (GPS_Data.equals("")) {
                                            GPS_Data = Ret_data.getString("GPSDATA");
                                        }

                                        // Guards getString, which throws on a missing key; that
                                        // exception would reach the outer catch and end every
                                        // remaining pass.
                                        if (webRezult.indexOf("URL") >= 0) {
                                            MP4FileName[i] = Ret_data.getString("URL");
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on every path, including a failed login or an exception, so the handler always
        // receives both keys.
        rtnValue.put("GPS_DATA", GPS_Data);
        rtnValue.put("MP4_URL", MP4FileName);

        Message msg =new Message();
        msg.what = handlerWhat;
        msg.obj=rtnValue;
        hand.sendMessage(msg);
    }


}
