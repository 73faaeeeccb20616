package com.jalviria.fuhoviewer.util;

import android.content.Context;

public class SettingUtil {
    public static String[] getPushPBTime(Context context) {
        return new String[] { "-10", "10" };
    }

    public static void savePushPBTime(Context context, String before, String after) {
    }
}
