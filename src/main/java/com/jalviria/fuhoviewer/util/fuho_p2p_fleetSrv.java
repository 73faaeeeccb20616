package com.jalviria.fuhoviewer.util;

import java.util.HashMap;

public class fuho_p2p_fleetSrv {
    public fuho_p2p_fleetSrv(String host, String port, String realmUser, String realmPwd, String acc, String pwd) {
    }

    public fuho_p2p_fleetSrv(String host, String port, String realmUser, String realmPwd, String acc, String pwd, boolean isP2P) {
    }

    public fuho_p2p_fleetSrv(String host, String port, String realmUser, String realmPwd, String acc, String pwd, GetDKP2PList list) {
    }

    public boolean runVDVR_GetRelaySrvAddr(String uid, int ch, byte[] listType, byte[] param) {
        return false;
    }

    public boolean isGetRelayHost() {
        return false;
    }

    public String getrelayHost() {
        return null;
    }

    public int getrelayPort() {
        return 0;
    }

    public String getTimestamp() {
        return null;
    }

    public int getErrType() {
        return 0;
    }

    public String[] getDeviceType(String uid, String token) {
        return null;
    }

    public HashMap<String, Object> runVDVR_GetP2P_Recoed_Summary(String uid, int ch, String startDate, int dayCount) {
        return new HashMap<String, Object>();
    }

    public HashMap<String, Object> runVDVR_GetP2PPBList_new(String uid, int ch, String startDate, String endDate, String day, String cursor, boolean first) {
        return new HashMap<String, Object>();
    }

    public void runPTZ(String uid, int ch, String action) {
    }

    public void setisRunPTZ(boolean run) {
    }
}
