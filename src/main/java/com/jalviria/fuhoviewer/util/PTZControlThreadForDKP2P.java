/*
 * Sends one pan/tilt/zoom action from its own thread: the caller stores the target and
 * credentials, then starts the thread, whose run opens a fleet service and sends the action.
 */
package com.jalviria.fuhoviewer.util;

//=============== P/T/Z thread =========================

public class PTZControlThreadForDKP2P extends Thread {

    String dIP = "";

    String acc = ""; //account
    String pwd = ""; //password

    String action = "";
    int selectPTZCh = -1;
    String VehicleID = "";
    fuho_p2p_fleetSrv p2p_Srv;

    /**
     * This is declared void, so it is an ordinary method, not a constructor; call it before
     * start(), because run reads these fields.
     */
    public void PTZControlThreadForDKP2P(String VID, int PtzChannelID, String action, String acc, String pwd, String dIP) {
        this.acc = acc;
        this.pwd = pwd;
        this.action = action;
        this.selectPTZCh = PtzChannelID;
        this.VehicleID = VID;
        this.dIP = dIP;
    }


    @Override
    public void run(){
        p2p_Srv = new fuho_p2p_fleetSrv(Util.host("p2p.example"), Util.fuho_P2P_Port_DK, Util.fuho_P2P_Server_User, Util.fuho_P2P_Server_Passwd, acc, pwd);


        p2p_Srv.runPTZ(dIP, selectPTZCh, action);
    }

    public void stopPtz(){
        // p2p_Srv is assigned only inside run, so call this only after run has begun.
        p2p_Srv.setisRunPTZ(false);
    }

}
