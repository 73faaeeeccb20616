package com.jalviria.fuhoviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.SurfaceView;

public class DeviceControlActivity extends Activity {
    public static Activity controlActivity;

    public void setDeviceData(String name, String type, String ip, String port, String acc, String pwd) { }
    public int getViewLayoutHeight() { return 0; }
    public int getViewLayoutWidth() { return 0; }
    public int getiChannelType() { return 0; }
    public int getScreenWidth() { return 0; }
    public boolean isChangeWindow() { return false; }
    public void stopVideo(boolean b) { }
    public void setlideToLR(boolean b) { }
    public void slideToRight() { }
    public void slideToLeft() { }
    public boolean isRunP2PRelayPB() { return false; }
    public int audioCH() { return 0; }
    public boolean isRunP2P_PB() { return false; }
    public int getCurrWindowType() { return 0; }
    public boolean isLiveVideo() { return false; }
    public void refreshImage(int idx, Bitmap bitmap) { }
    public boolean checkSingleVideoAndAndroid41() { return false; }
    public SurfaceView initSingleHWMediaDecoder(int idx) { return null; }
    public void setIsStopDoor_DN(boolean b) { }
    public void setIsStopDoor_UP(boolean b) { }
    public boolean getIsStopDoor_DN() { return false; }
    public boolean getIsStopDoor_UP() { return false; }
    public boolean getIsStopDoorAction() { return false; }
}
