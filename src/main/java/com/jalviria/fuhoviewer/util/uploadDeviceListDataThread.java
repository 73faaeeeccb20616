package com.jalviria.fuhoviewer.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the saved device list (Util.getDeviceListData: one map per device) to the cloud server
 * under this phone's device ID, as a JSON array in the DEVICE_LIST field.
 */
public class uploadDeviceListDataThread extends Thread {
    private String deviceId;
    private ArrayList<HashMap<String, String>> deviceList;
    private String url;

    public uploadDeviceListDataThread(String deviceId, ArrayList<HashMap<String, String>> deviceList, String url) {
        this.deviceId = deviceId;
        this.deviceList = deviceList;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            JSONArray list = new JSONArray();
            for (HashMap<String, String> device : deviceList) {
                list.put(new JSONObject(device));
            }
            String rezult = new webConnect().doPost(url, "method=uploadDeviceList&DEVICE_ID=" + URLEncoder.encode(deviceId, "UTF-8")
                    + "&DEVICE_LIST=" + URLEncoder.encode(list.toString(), "UTF-8"), null, null, null);
            Log.d("TAG", "uploadDeviceListData: " + rezult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
