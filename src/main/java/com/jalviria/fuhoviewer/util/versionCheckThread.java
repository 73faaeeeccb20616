package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.os.Handler;

public class versionCheckThread extends Thread {
    public versionCheckThread(String url, Handler handler, String appVersion, Context context) {
    }
}
