package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Asks the cloud server for the app's current version and posts what=1 with Object[7]
 * {versionUpdate, isScreenRecording, updateStatus, url, updateVersionNum, updateVersionCode,
 * serverVersionNum}, the shape Util.versionCheckToServer posts without a network. versionUpdate is
 * Util.versionCompare(app, server): "N" when the server's version is newer. The server's version
 * is stored as Util.ServerVersionFileName, which DeviceListActivity compares later.
 */
public class versionCheckThread extends Thread {
    private String url;
    private Handler handler;
    private String appVersion;
    private Context context;

    public versionCheckThread(String url, Handler handler, String appVersion, Context context) {
        this.url = url;
        this.handler = handler;
        this.appVersion = appVersion;
        this.context = context;
    }

    @Override
    public void run() {
        String versionUpdate = "Y";
        String serverVersionNum = "N";
        String updateVersionNum = "-1";
        try {
            String rezult = new webConnect().doPost(url, "method=versionCheck&OS_TYPE=Android&APP_VERSION="
                    + URLEncoder.encode(appVersion, "UTF-8"), null, null, null);
            if (rezult != null && !rezult.equals("")) {
                JSONObject ret = new JSONObject(rezult);
                if (ret.getString("STATUS").equals("000")) {
                    serverVersionNum = ret.getString("VERSION");
                    updateVersionNum = serverVersionNum;
                    Util.WriteStringToFile(Util.ServerVersionFileName, serverVersionNum, context);
                    versionUpdate = Util.versionCompare(appVersion, serverVersionNum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = new Object[]{versionUpdate, "", "N", "N", updateVersionNum, null, serverVersionNum};
        handler.sendMessage(msg);
    }
}
