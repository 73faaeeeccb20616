package com.jalviria.fuhoviewer.cloud_recode;

import android.os.Handler;

public class CloudUtil {
    public static void getDeviceData(String uid, String pwd, Handler handler, int what) {
    }

    public static void bindingServer(String uid, String pwd, String name, String ch, Handler handler, int what, boolean isCloudRecode) {
    }

    public static String fleetLogin(String acc, String pwd) {
        return "";
    }

    public static String fleetPBQuery(String devId, String start, String end) {
        return "";
    }

    public static String surPBQueryDay(String devId, String y, String m, String d) {
        return "";
    }

    public static String surPBQueryDate(String devId, String start, String end) {
        return "";
    }

    public static String getOldDate(int daysBack) {
        return "";
    }

    public static boolean compareTime(String a, String b) {
        return false;
    }
}
