package com.jalviria.fuhoviewer.util;

import android.graphics.Bitmap;

public class GetCMSLocalPlayBackThread implements Runnable {
    public interface FrameCallback {
        void onFrameReady(int idx, Bitmap frame);
    }

    public GetCMSLocalPlayBackThread(String ip, String port, String acc, String pwd, String ch, String date, String etime, int idx, FrameCallback callback) {
    }

    public void setRunning(boolean running) {
    }

    @Override
    public void run() {
    }
}
