package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

public class GetVideoThread extends Thread {
    public boolean HWDecoder = false;
    public Context m_MainActivity;

    boolean getIsRunning() { return false; }
    boolean getisChangeCH() { return false; }
    Handler getHand() { return null; }
    Handler getHandPB() { return null; }
    Handler getHandDownload() { return null; }
    boolean getIsLiveVideo() { return false; }
    boolean getIsPushVideo() { return false; }
    boolean getIsDownload() { return false; }
    String[] getPBTime_SE() { return null; }
    ArrayList<HashMap<String, String>> getAddressList() { return null; }
    boolean getIsOpenCall() { return false; }
    boolean getIsPlayCall() { return false; }
    boolean getIsOpenAudio() { return false; }
    boolean getIsPlayAudio() { return false; }
    int getAudioCH() { return 0; }
    int getCallCH() { return 0; }
    int getDeviceCH() { return 0; }
    int getIsPlaymCH() { return 0; }
    boolean getIsMainStream() { return false; }
    String getDevuceName() { return null; }
    void setShowLog(String log) { }
    void changSub_P2P() { }
    void setStopRelay() { }
    void changeAV_265_P2P(byte ch) { }
    void UpdatFrame_DK_P2P(byte[] data, int len, boolean isSetPlayTime, boolean isH265, String[] wh, byte ch, boolean b, int frameRate, String[] fileTime, String speed) { }
}
