package com.jalviria.fuhoviewer.face;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FaceUtil extends Thread {
    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type) {
    }

    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type, int idx) {
    }

    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type, FaceData data) {
    }

    public FaceUtil(Context context, String ip, int port, String acc, String pwd, String selCh, String type, String path, String action) {
    }

    public static List<String> getFaceFilesNames(Context context) {
        return new ArrayList<String>();
    }

    public static String getFaceDBPath(Context context) {
        return null;
    }

    public static void deleteFaceFilesDB(Context context, String fileName) {
    }

    public void cancelConnect() {
    }
}
