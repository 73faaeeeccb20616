/*
 * Shows text through one Toast held in a static field. The Toast is created on the first call with
 * that call's context, then re-texted and shown again on later calls.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Reuses a single Toast instance for all messages.
 */
public class ToastUtil {

    private static Toast toast;

    public static void showTest(Context context, String content) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        toast.setText(content);
        toast.show();
    }

}
