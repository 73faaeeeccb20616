package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalviria.fuhoviewer.DeviceControlActivity;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The live view's stream of one device: fuho_p2p0 then fuho_p2p1 to the device (by its address, or
 * through the P2P server for a device ID), each channel's frames handed to the AV_CtrlList of the
 * tile that shows it. Posts TIME_OUT to the handler when the device does not answer. After
 * playBack, it plays back (fuho_p2p1's p2p3) or downloads (p2p1) a window of recordings instead.
 */
public class GetVideoThread extends Thread {
    public static final int TIME_OUT = 101;
    public boolean HWDecoder = false;
    public Context m_MainActivity;
    public volatile fuho_p2p1 p2p1;
    /** The chosen channel's audio plays, and a call (talk) is open; fuho_p2p1 asks each as open and as playing. */
    volatile boolean isAudio = false, isCall = false;
    volatile int audioCH = 0, callCH = 0;
    private volatile boolean isRunning = true;
    private final String uid, port, name;
    private String token = String.valueOf(System.currentTimeMillis() / 1000);
    /** The playback window {start, end} ("yyyy-MM-dd+HH:mm:ss"), null for live; and whether it is downloaded. */
    private String[] pbTime;
    private boolean isDownload;
    private final boolean isP2P, isIPCam;
    private final int deviceCH, firstCH;
    private final AV_CtrlList[] avs;
    private final Handler hand;
    private final ArrayList<HashMap<String, String>> addressList = new ArrayList<HashMap<String, String>>();
    private DatagramSocket ds;

    /** avs[i] shows channel firstCH + i (0-based) of the deviceCH channels. */
    public GetVideoThread(DeviceControlActivity activity, String name, String uid, String port, boolean isP2P, boolean isIPCam,
                          int deviceCH, int firstCH, AV_CtrlList[] avs, Handler hand) {
        m_MainActivity = activity;
        this.name = name;
        this.uid = uid;
        this.port = port;
        this.isP2P = isP2P;
        this.isIPCam = isIPCam;
        this.deviceCH = deviceCH;
        this.firstCH = firstCH;
        this.avs = avs;
        this.hand = hand;
    }

    /** Plays back or downloads the window of channel firstCH: the token asks the device for it. */
    public GetVideoThread playBack(String[] pbTime, boolean isDownload) {
        this.pbTime = pbTime;
        this.isDownload = isDownload;
        token = "PB," + firstCH + "," + pbTime[0] + "," + pbTime[1];
        return this;
    }

    @Override
    public void run() {
        try {
            ds = new DatagramSocket();
            String host = isP2P ? Util.startRaceTask(uid, isIPCam) : uid;
            String ret = new fuho_p2p0(host, port, uid, token, ds, (DeviceControlActivity) m_MainActivity, hand).process_p2p0();
            // the reply names the device's addresses, "C:<ip>:<port>" each
            for (String line : ret.split("\n")) {
                int c = line.lastIndexOf(':');
                if (line.startsWith("C:") && c > 2) {
                    HashMap<String, String> address = new HashMap<String, String>();
                    address.put("Address", line.substring(2, c));
                    address.put("Port", line.substring(c + 1).trim());
                    addressList.add(address);
                }
            }
            if (!ret.equals("") && isRunning) {
                p2p1 = new fuho_p2p1(host, port, uid, token, this, ds);
                if (pbTime != null && !isDownload) {
                    p2p1.process_p2p3(true, host, port);
                } else {
                    // true: P frames are handed on too, not only I frames
                    p2p1.process_p2p1(true);
                }
            }
        } catch (Exception e) {
            Log.d("TAG", "GetVideoThread " + e);
        }
        // still wanted: the device did not answer, or stopped sending before the window's end
        if (isRunning && (p2p1 == null || !p2p1.isStop)) {
            hand.sendEmptyMessage(TIME_OUT);
        }
        stopRun();
    }

    /** Ends the stream: closes the socket and stops each tile's decoder. */
    public synchronized void stopRun() {
        isRunning = false;
        if (ds != null) {
            ds.close();
        }
        for (AV_CtrlList av : avs) {
            av.setM_running(false);
            av.setFreeAV();
        }
    }

    /** Plays the channel's audio, or stops it. */
    public void setAudio(boolean isOpen, int ch) {
        audioCH = ch;
        isAudio = isOpen;
    }

    /** Opens a call (talk) to the channel, or ends it. */
    public void setCall(boolean isOpen, int ch) {
        callCH = ch;
        isCall = isOpen;
    }

    boolean getIsRunning() { return isRunning; }
    /** A new page or split starts a new thread, so a running one never changes its channels. */
    boolean getisChangeCH() { return false; }
    Handler getHand() { return hand; }
    Handler getHandPB() { return hand; }
    Handler getHandDownload() { return hand; }
    boolean getIsLiveVideo() { return pbTime == null; }
    boolean getIsPushVideo() { return false; }
    boolean getIsDownload() { return isDownload; }
    String[] getPBTime_SE() { return pbTime; }
    ArrayList<HashMap<String, String>> getAddressList() { return addressList; }
    boolean getIsOpenCall() { return isCall; }
    boolean getIsPlayCall() { return isCall; }
    boolean getIsOpenAudio() { return isAudio; }
    boolean getIsPlayAudio() { return isAudio; }
    int getAudioCH() { return audioCH; }
    int getCallCH() { return callCH; }
    int getDeviceCH() { return deviceCH; }
    int getIsPlaymCH() { return firstCH; }
    /** The live view asks for the sub stream only. */
    boolean getIsMainStream() { return false; }
    String getDevuceName() { return name; }
    void setShowLog(String log) { Log.d("TAG", log); }
    /** Only asked for on the main stream, which is never asked for. */
    void changSub_P2P() { }
    /** No relay stream runs beside the P2P one here. */
    void setStopRelay() { }

    void changeAV_265_P2P(byte ch) {
        int v = ch - firstCH;
        if (v >= 0 && v < avs.length && avs[v].isM_running()) {
            avs[v].changeAV_265();
        }
    }

    /** The first frame of a tile opens its decoder at the size the device announced. */
    synchronized void UpdatFrame_DK_P2P(byte[] data, int len, boolean isSetPlayTime, boolean isH265, String[] wh, byte ch, boolean b, int frameRate, String[] fileTime, String speed) {
        int v = ch - firstCH;
        if (!isRunning || v < 0 || v >= avs.length) {
            return;
        }
        AV_CtrlList av = avs[v];
        if (!av.isM_running()) {
            if (!av.initAV(isH265)) {
                return;
            }
            av.setmViewIdx(v);
            av.setAvCodecContextWH(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
            av.setFramerate(frameRate);
            av.setHandler(hand);
            av.setM_running(true);
        }
        av.setFreamDate(data, len, fileTime, speed);
    }
}
