/*
 * Callback contract for face operations: progress percent, the result of saving a face record, the
 * fetched FaceData list, and log messages.
 */
package com.jalviria.fuhoviewer.face;

import java.util.ArrayList;

public abstract interface FaceUtilCallBack {
    public abstract void onProgressCallBack(int iPercent);
    public abstract void onSetFaceDataCallBack(String id, String msg);
    public abstract void onGetFaceDataCallBack(ArrayList<FaceData> alData);
    public abstract void onLogcatCallBack(int iWidth,String msg);
}
