package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Registers this phone's FCM token with the push server (Constants.SERVER_URL). Once the server
 * has taken it, FCMTokenIDSendFlag is "Y" and FCMTask does not send it again.
 */
public class ServerUtilities {
    public static void FCM_TokenID_To_Server(Context context, String token, String deviceId) {
        try {
            String rezult = new webConnect().doPost(Constants.SERVER_URL, "method=registerToken&OS_TYPE=Android&DEVICE_ID="
                    + URLEncoder.encode(deviceId, "UTF-8") + "&TOKEN_ID=" + URLEncoder.encode(token, "UTF-8"), null, null, null);
            if (rezult != null && !rezult.equals("") && new JSONObject(rezult).getString("STATUS").equals("000")) {
                SettingsInfo.WriteStringToFile("FCMTokenIDSendFlag.dat", "Y", context);
            } else {
                Log.d("FCM", "FCM_TokenID_To_Server failed: " + rezult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
