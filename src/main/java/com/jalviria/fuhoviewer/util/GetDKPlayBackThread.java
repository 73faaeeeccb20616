package com.jalviria.fuhoviewer.util;

import android.graphics.Bitmap;

public class GetDKPlayBackThread implements Runnable {
    public interface FrameCallback {
        void onFrameReady(int idx, Bitmap frame, String eTime);
    }

    public GetDKPlayBackThread(String ip, String port, String acc, String pwd, String ch, String date, String etime, String stime, int idx, FrameCallback callback) {
    }

    public void setRunning(boolean running) {
    }

    @Override
    public void run() {
    }
}
