package com.jalviria.fuhoviewer.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.jalviria.fuhoviewer.DeviceControlActivity;

import java.util.Arrays;

/**
 * The first frame of a DK recorder's recording at an event, for the event list: the device's
 * playback of the window date..etime (GetVideoThread's playBack, fuho_p2p1's p2p3), whose first
 * I-frame is decoded and handed to the callback with the event's time stime.
 */
public class GetDKPlayBackThread implements Runnable {
    public interface FrameCallback {
        void onFrameReady(int idx, Bitmap frame, String eTime);
    }

    String ip;
    String port;
    int ch;
    String date;
    String etime;
    String stime;
    int idx;
    FrameCallback callback;
    volatile boolean isRunning = true;
    volatile GetVideoThread gt = null;

    /** ch is 0-based; date, etime and stime are "yyyy-MM-dd+HH:mm:ss". */
    public GetDKPlayBackThread(String ip, String port, String acc, String pwd, String ch, String date, String etime, String stime, int idx, FrameCallback callback) {
        this.ip = ip;
        this.port = port;
        this.ch = Integer.parseInt(ch);
        this.date = date;
        this.etime = etime;
        this.stime = stime;
        this.idx = idx;
        this.callback = callback;
    }

    public void setRunning(boolean running) {
        isRunning = running;
        if (!running && gt != null)
            gt.stopRun();
    }

    @Override
    public void run() {
        // under the live view that opened the event list; the playback's progress messages go to a
        // handler that keeps none of them
        gt = new GetVideoThread((DeviceControlActivity) DeviceControlActivity.controlActivity, "", ip, port, false, false, ch + 1, ch, new AV_CtrlList[0], new Handler(Looper.getMainLooper())) {
            @Override
            synchronized void UpdatFrame_DK_P2P(byte[] data, int len, boolean isSetPlayTime, boolean isH265, String[] wh, byte ch, boolean b, int frameRate, String[] fileTime, String speed) {
                if (!getIsRunning() || !"I".equals(speed))
                    return;
                Bitmap bitmap = GetCMSLocalPlayBackThread.decode(Arrays.copyOf(data, len), isH265);
                if (bitmap != null && isRunning)
                    callback.onFrameReady(idx, bitmap, stime);
                stopRun();
            }
        }.playBack(new String[] { date, etime }, false);
        if (isRunning)
            gt.run();
    }
}
