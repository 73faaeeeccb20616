package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push-playback window in the private preferences file PUSH_PB_TIME: the seconds
 * before the event (stored negative) and after it.
 */
public class SettingUtil {
    public static final String PUSH_PB_TIME = "PUSH_PB_TIME";
    public static final String PUSH_PB_BEFORE = "PUSH_PB_BEFORE";
    public static final String PUSH_PB_AFTER = "PUSH_PB_AFTER";

    /**
     * Returns {before, after}. Until a window is saved it is -5 s to +25 s, the window Alarm_Popup
     * falls back to when the setting cannot be read.
     */
    public static String[] getPushPBTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PUSH_PB_TIME, Context.MODE_PRIVATE);
        return new String[] { settings.getString(PUSH_PB_BEFORE, "-5"), settings.getString(PUSH_PB_AFTER, "25") };
    }

    public static void savePushPBTime(Context context, String before, String after) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_PB_TIME, Context.MODE_PRIVATE).edit();
        editor.putString(PUSH_PB_BEFORE, before);
        editor.putString(PUSH_PB_AFTER, after);
        editor.apply();
    }
}
