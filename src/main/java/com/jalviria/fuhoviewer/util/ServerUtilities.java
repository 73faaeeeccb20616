package com.jalviria.fuhoviewer.util;

import android.content.Context;

public class ServerUtilities {
    public static void FCM_TokenID_To_Server(Context context, String token, String deviceId) {
    }
}
