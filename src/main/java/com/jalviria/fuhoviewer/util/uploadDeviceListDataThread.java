package com.jalviria.fuhoviewer.util;

import java.util.ArrayList;
import java.util.HashMap;

public class uploadDeviceListDataThread extends Thread {
    public uploadDeviceListDataThread(String deviceId, ArrayList<HashMap<String, String>> deviceList, String url) {
    }
}
