package com.jalviria.fuhoviewer.cloud_recode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.fuhoviewer.util.Constants;
import com.jalviria.fuhoviewer.util.Util;
import com.jalviria.fuhoviewer.util.webConnect;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cloud service calls. A device's cloud binding goes to the P2P cloud server
 * (Constants.P2P_SERVER_URL); the fleet account and its recordings to the fleet cloud server, as
 * GetPBMP4URLThread does. Replies are JSON with STATUS "000" on success.
 */
public class CloudUtil {
    private static String fleetUrl(String action) {
        return "http://" + Util.host("cloud-server.example") + "/cloud/" + action + ".action";
    }

    static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Posts the cloud data of a bound device (PROD_ID, ...) as a Map, or null when the server
     * does not give it.
     */
    public static void getDeviceData(String uid, String pwd, Handler handler, int what) {
        Map<String, Object> data = null;
        try {
            String rezult = new webConnect().doPost(Constants.P2P_SERVER_URL, "method=getDeviceData&UID=" + enc(uid)
                    + "&CLOUD_PWD=" + enc(pwd), null, null, null);
            JSONObject ret = new JSONObject(rezult);
            if (ret.getString("STATUS").equals("000")) {
                data = new HashMap<String, Object>();
                JSONObject obj = ret.getJSONObject("DATA");
                for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, obj.get(key));
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "getDeviceData: " + e.getMessage());
        }
        Message msg = new Message();
        msg.what = what;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * Binds a device to the cloud with its cloud password. Posts String[]{"Y", STATUS} when the
     * server answered ("000" bound, "023" wrong cloud password), {"N", ""} when it did not.
     */
    public static void bindingServer(String uid, String pwd, String name, String ch, Handler handler, int what, boolean isCloudRecode) {
        String[] rtn = {"N", ""};
        try {
            String rezult = new webConnect().doPost(Constants.P2P_SERVER_URL, "method=bindingDevice&UID=" + enc(uid)
                    + "&CLOUD_PWD=" + enc(pwd) + "&DEVICE_NAME=" + enc(name) + "&CHANNEL=" + enc(ch)
                    + "&CLOUD_RECODE=" + (isCloudRecode ? "Y" : "N"), null, null, null);
            rtn = new String[]{"Y", new JSONObject(rezult).getString("STATUS")};
        } catch (Exception e) {
            Log.e("TAG", "bindingServer: " + e.getMessage());
        }
        Message msg = new Message();
        msg.what = what;
        msg.obj = rtn;
        handler.sendMessage(msg);
    }

    /** "Y" when the fleet account signs in, "PWD_ERR" for a wrong password, else "N" ("" unreached). */
    public static String fleetLogin(String acc, String pwd) {
        try {
            String rezult = new webConnect().doPost(fleetUrl("FleetCloudLogin"), "acc=" + enc(acc) + "&pwd=" + enc(pwd), null, null, null);
            if (rezult == null || rezult.equals("")) {
                return "";
            }
            String status = new JSONObject(rezult).getString("STATUS");
            if (status.equals("000")) {
                return "Y";
            }
            return status.equals("023") ? "PWD_ERR" : "N";
        } catch (Exception e) {
            Log.e("TAG", "fleetLogin: " + e.getMessage());
            return "";
        }
    }

    /** Recordings between two "yyyyMMddHHmm" times: the server's JSON (DATA: TIME, EVENT_TYPE..., NAME[]). */
    public static String fleetPBQuery(String devId, String start, String end) {
        try {
            return new webConnect().doPost(fleetUrl("FleetPBQuery"), "deviceid=" + enc(devId) + "&stime=" + enc(start)
                    + "&etime=" + enc(end), null, null, null);
        } catch (Exception e) {
            return "";
        }
    }

    /** Hours of one day that hold recordings: the server's JSON (DATA: YEAR, MONTH, DAY, HOUR, DEVICE_ID). */
    public static String surPBQueryDay(String devId, String y, String m, String d) {
        try {
            return new webConnect().doPost(fleetUrl("SurPBQueryDay"), "deviceid=" + enc(devId) + "&year=" + enc(y)
                    + "&month=" + enc(m) + "&day=" + enc(d), null, null, null);
        } catch (Exception e) {
            return "";
        }
    }

    /** Days between two "yyyyMMdd" dates that hold recordings: the server's JSON (DATA: YEAR, MONTH, DAY, DEVICE_ID). */
    public static String surPBQueryDate(String devId, String start, String end) {
        try {
            return new webConnect().doPost(fleetUrl("SurPBQueryDate"), "deviceid=" + enc(devId) + "&sdate=" + enc(start)
                    + "&edate=" + enc(end), null, null, null);
        } catch (Exception e) {
            return "";
        }
    }

    /** Today minus daysBack days, as "yyyy-MM-dd". */
    public static String getOldDate(int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /** True when the "HH:mm:ss" time a is at or after b. */
    public static boolean compareTime(String a, String b) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.parse(a).getTime() >= df.parse(b).getTime();
        } catch (Exception e) {
            return false;
        }
    }
}
