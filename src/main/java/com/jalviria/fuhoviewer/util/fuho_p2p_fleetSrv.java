package com.jalviria.fuhoviewer.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Asks the P2P server about a device ID with "VCP" text datagrams, the shape of fuho_p2p0 and
 * fuho_p2p1: "VCP", "L:<body length>", then the body lines M: (method), I: (device ID), K: (token,
 * echoed in the reply), R: (realm user:password), A: (device account:password) and the method's
 * own lines. The reply carries E: (0, or the error 401, 403, 404) and the answer's lines.
 */
public class fuho_p2p_fleetSrv {

    private String server_ip;
    private String server_port;
    private String realm;
    private String account;
    private boolean isRelay = false;
    private GetDKP2PList owner = null;
    private final int TIMEOUT = 3000; // Timeout period (ms)

    private String relayHost = "";
    private int relayPort = 8900;
    private String timestamp = "";
    private int errType = 0;
    private volatile boolean isRunPTZ = true;

    public fuho_p2p_fleetSrv(String host, String port, String realmUser, String realmPwd, String acc, String pwd) {
        server_ip = host;
        server_port = port;
        realm = realmUser + ":" + realmPwd;
        account = acc + ":" + pwd;
    }

    /** isRelay asks for the relay server's address instead of the device's P2P node. */
    public fuho_p2p_fleetSrv(String host, String port, String realmUser, String realmPwd, String acc, String pwd, boolean isRelay) {
        this(host, port, realmUser, realmPwd, acc, pwd);
        this.isRelay = isRelay;
    }

    /** Requests stop being sent once the list thread is stopped. */
    public fuho_p2p_fleetSrv(String host, String port, String realmUser, String realmPwd, String acc, String pwd, GetDKP2PList list) {
        this(host, port, realmUser, realmPwd, acc, pwd);
        owner = list;
    }

    /**
     * Sends one request, up to three times while no reply comes within TIMEOUT, and returns the
     * reply's lines, or null. E: of the reply is kept for getErrType.
     */
    private String[] request(String method, String uid, String token, String lines) {
        String s = new String(Util.VCP_SPLIT_CHAR);
        String body = "M:" + method + s + "I:" + uid + s + "K:" + token + s + "R:" + realm + s + "A:" + account + lines;
        String resData = Util.VCP_TAG + s + "L:" + body.length() + s + body;
        byte[] bsRX = new byte[1024 * 10];
        DatagramSocket ds = null;
        errType = 0;
        try {
            ds = new DatagramSocket();
            ds.setSoTimeout(TIMEOUT);
            DatagramPacket dpSend = new DatagramPacket(resData.getBytes(), resData.getBytes().length,
                    InetAddress.getByName(server_ip), Integer.valueOf(server_port));
            DatagramPacket dpRx = new DatagramPacket(bsRX, bsRX.length);
            for (int tryTime = 0; tryTime < 3 && (owner == null || owner.isRunning()); tryTime++) {
                ds.send(dpSend);
                try {
                    ds.receive(dpRx);
                } catch (Exception e) {
                    Log.i("TAG", "fleetSrv " + method + " time out, " + (2 - tryTime) + " more tries...");
                    continue;
                }
                String[] reply = new String(dpRx.getData(), 0, dpRx.getLength()).split(s);
                String err = value(reply, "E:");
                errType = err.equals("") ? 0 : Integer.valueOf(err);
                return reply;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (ds != null)
                ds.close();
        }
        return null;
    }

    /** The first line's text after its key, or "". */
    private static String value(String[] lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key))
                return line.substring(key.length()).trim();
        }
        return "";
    }

    private static String newToken() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Asks where the device is reached: its P2P node, or the relay server when constructed with
     * isRelay. False when the server does not answer or answers an error (getErrType).
     */
    public boolean runVDVR_GetRelaySrvAddr(String uid, int ch, byte[] listType, byte[] param) {
        String s = new String(Util.VCP_SPLIT_CHAR);
        relayHost = "";
        String[] reply = request("relay", uid, newToken(), s + "C:" + ch + s + "Y:" + listType[0] + "," + param[0]
                + s + "G:" + (isRelay ? "1" : "0"));
        if (reply == null || errType != 0)
            return false;
        String address = value(reply, "H:");
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            relayHost = address.substring(0, colon);
            relayPort = Integer.valueOf(address.substring(colon + 1));
        }
        timestamp = value(reply, "S:");
        return true;
    }

    public boolean isGetRelayHost() {
        return !relayHost.equals("");
    }

    public String getrelayHost() {
        return relayHost;
    }

    public int getrelayPort() {
        return relayPort;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getErrType() {
        return errType;
    }

    /** The device's model ("t06", "t06b", "dk604es", "nk...") and the token its reply echoes; null without an answer. */
    public String[] getDeviceType(String uid, String token) {
        String[] reply = request("type", uid, token, "");
        if (reply == null || errType != 0)
            return null;
        return new String[]{value(reply, "D:"), value(reply, "K:")};
    }

    /**
     * Days from startDate ("yyyy-MM-dd+HH:mm:ss"), keyed by day of month: each a map whose
     * IS_SUMMARY is "Y" when the channel recorded on that day, else "N". Empty without an answer.
     */
    public HashMap<String, Object> runVDVR_GetP2P_Recoed_Summary(String uid, int ch, String startDate, int dayCount) {
        String s = new String(Util.VCP_SPLIT_CHAR);
        HashMap<String, Object> summary = new HashMap<String, Object>();
        String[] reply = request("summary", uid, newToken(), s + "C:" + ch + s + "S:" + startDate + s + "N:" + dayCount);
        if (reply == null || errType != 0)
            return summary;
        try {
            String days = value(reply, "D:");
            Calendar day = Calendar.getInstance();
            day.setTime(new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(startDate));
            for (int i = 0; i < days.length(); i++) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("IS_SUMMARY", String.valueOf(days.charAt(i)));
                summary.put(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), item);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return summary;
    }

    /**
     * One page of the channel's recordings between startDate and endDate that end after cursor:
     * "LIST" holds maps with START, END ("yyyy-MM-dd+HH:mm:ss") and RECODE_TYPE; "IS_REGET" is true
     * when more follow the page's last END.
     */
    public HashMap<String, Object> runVDVR_GetP2PPBList_new(String uid, int ch, String startDate, String endDate, String day, String cursor, boolean first) {
        String s = new String(Util.VCP_SPLIT_CHAR);
        HashMap<String, Object> result = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        result.put("LIST", list);
        result.put("IS_REGET", false);
        String[] reply = request("list", uid, newToken(), s + "C:" + ch + s + "S:" + startDate + s + "T:" + endDate + s + "P:" + cursor);
        if (reply == null || errType != 0)
            return result;
        for (String line : reply) {
            if (line.startsWith("R:")) {
                String[] record = line.substring(2).split(",");
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("START", record[0]);
                item.put("END", record[1]);
                if (record.length > 2)
                    item.put("RECODE_TYPE", record[2]);
                list.add(item);
            }
        }
        result.put("IS_REGET", value(reply, "G:").equals("1"));
        return result;
    }

    /** Sends the PTZ action every 200 ms until setisRunPTZ(false), then the stop action "0". */
    public void runPTZ(String uid, int ch, String action) {
        String s = new String(Util.VCP_SPLIT_CHAR);
        while (isRunPTZ) {
            request("ptz", uid, newToken(), s + "C:" + ch + s + "X:" + action);
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
        }
        request("ptz", uid, newToken(), s + "C:" + ch + s + "X:0");
    }

    public void setisRunPTZ(boolean run) {
        isRunPTZ = run;
    }
}
