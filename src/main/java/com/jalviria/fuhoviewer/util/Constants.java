/*
 * Holds app-wide constants: the push and P2P web endpoints, a Base64 authorization value,
 * connection and socket timeouts, a frame buffer cap, screen limits, stored file names and a path
 * splitter. The push endpoint can be replaced through a system property read when this class
 * loads.
 */
package com.jalviria.fuhoviewer.util;

import android.util.Base64;

import java.util.regex.Pattern;

public class Constants {

    // Server Url
    public static final String SERVER_URL = System.getProperty("fuho.url.cloudapi.vendor.example", "https://cloudapi.vendor.example/cloudWeb/pushAction.do");
    /**
     * Plain-HTTP URL whose host part comes from Util.host, built once when the class loads.
     */
    public static final String P2P_SERVER_URL = "http://" + Util.host("p2p01.vendor.example") + "/cloudWeb/p2pAction.do";

    // Api Authorization
    public static final String AdminBase64DecodedStr = new String(Base64.encode("admin:admin".getBytes(), Base64.NO_WRAP));

    // 连接服务器超时时间
    public static final int CONNECT_SERVER_TIMEOUT = 20000;

    // Default CX001 HTTP port
    public static final int DEFAULT_CX001_STREAM_PORT = 80;

    // Default Socket Timeout
    public static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;

    // Default Encode Frame Data Max Length
    public static final int ENCODE_FRAME_DATA_MAX_LENGTH = 512 * 1024;

    // Max screen size
    public static final int SCREEN_WIDTH_MAX = 480;
    public static final int SCREEN_HEIGHT_MAX = 640;

    // Stored file and key names
    public static final String ServiceCanRunningFileName = "ServiceCanRunningFlag";
    public static final String ServerVersionFileName = "ServerVersionNum";
    public static final String default_Folder_Name = "vacroncam";
    public static final String SSID_NAME = "SSID";

    /**
     * Compiled once for reuse; splitting "a/b/c" with it gives a, b and c.
     */
    public static final Pattern DIR_SEPORATOR = Pattern.compile("/");
}
