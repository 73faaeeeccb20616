/*
 * Runs one playback search against a remote recorder on a background thread and reports the result
 * to a Handler. Depending on the constructor used, getList either fetches a recording summary
 * (retried up to three times) or pages through a playback list, collecting entries into dkP2PList.
 * The volatile m_running flag is shared by the worker and the UI: stopSearch clears it to end
 * loops early, and getList clears it on normal completion. run picks the message from that flag
 * after getList returns.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GetDKP2PList extends Thread {
    private Handler handler = null;
    String userIP;
    int mCH = 0;
    String userAccount;
    String userPassword;
    String searchSDate ;
    String searchyyyymm;
    /**
     * Set true by every constructor; cleared by stopSearch or at the end of a successful getList,
     * and read by run to choose which message to send.
     */
    private volatile boolean m_running = false;
    String searchDay = "0";
    ArrayList days;
    HashMap<String, Object> aryDataList = new HashMap<String, Object>();
    String startDate;
    String endDate;
    int dayCount = 0;
    boolean isRecoedSummary = false;
    HashMap<String, Object> aryRecoedSummary = new HashMap<String, Object>();
    ArrayList<HashMap<String, Object>> dkP2PList = new ArrayList<HashMap<String, Object>>();
    /**
     * Summary mode: isRecoedSummary is true, so getList only fetches the summary for dayCount days
     * from startDate.
     */
    public GetDKP2PList(String ip, int selectchannel, String accout, String pwd ,
                        Handler handler,String startDate ,int dayCount ) {
        this.handler = handler;
        userIP = ip;
        mCH = selectchannel;
        m_running = true;
        userAccount = accout;
        userPassword = pwd;
        this.startDate = startDate;
        this.dayCount = dayCount;
        isRecoedSummary = true;
    }
    /**
     * List mode: searchSDate starts equal to startDate and is moved forward page by page as
     * results arrive.
     */
    public GetDKP2PList(String ip, int selectchannel, String accout,
                        String pwd,Handler handler,String startDate, String endDate,String searchday) {
        this.handler = handler;
        userIP = ip;
        mCH = selectchannel;
        m_running = true;
        userAccount = accout;
        userPassword = pwd;
        this.startDate = startDate;
        this.endDate = endDate;
        isRecoedSummary = false;
        searchDay = searchday;
        searchSDate = startDate;

    }
    /**
     * Leaves isRecoedSummary false, so run takes the list path with startDate and endDate unset
     * and searchDay still "0".
     */
    public GetDKP2PList(String ip, int selectchannel, String accout,
                        String pwd,Handler handler,String yyyymm, ArrayList days) {
        this.handler = handler;
        userIP = ip;
        mCH = selectchannel;
        m_running = true;
        userAccount = accout;
        userPassword = pwd;
        this.searchyyyymm = yyyymm;
        this.days = days;

    }
    @Override
    public void run() {
        super.run();
        getList();
        // m_running is false here after a normal finish or a stopSearch, so the collected data is
        // sent (what 1 for summary, 2 for list); it is still true only if getList threw before
        // clearing it, and then what 20 is sent with no data.
        if(!m_running){
            Message msg = new Message();
            if(isRecoedSummary){
                msg.what = 1;
                msg.obj = aryRecoedSummary;
            }else{
                msg.what = 2;
                msg.obj = aryDataList;
            }

            handler.sendMessage(msg);
        }else{
            Message msg = new Message();
            msg.what = 20;
            handler.sendMessage(msg);
        }
    }
    public void stopSearch(){
        m_running = false;
    }
    public boolean isRunning(){
        boolean rc = false;
        rc = m_running;
        return rc;
    }
    private void getList() {
        try {
            String race_IP = Util.startRaceTask(userIP, false);
            // The server is reached through the address chosen by Util.startRaceTask, while userIP
            // is still passed on each request.
            fuho_p2p_fleetSrv fsrv = new fuho_p2p_fleetSrv(race_IP, Util.fuho_P2P_Port_DK, Util.fuho_P2P_Server_User, Util.fuho_P2P_Server_Passwd, userAccount, userPassword, this);
            if (isRecoedSummary) {
                //取得 錄影 Summary
                if(m_running){
                    aryRecoedSummary.clear();
                    // Up to three attempts, each followed by a 500 ms pause; the loop stops as
                    // soon as a non-empty summary comes back or the search is stopped.
                    for(int i = 0;i<3 && m_running;i++){
                        if(aryRecoedSummary.size()<=0){
                            aryRecoedSummary = fsrv.runVDVR_GetP2P_Recoed_Summary(userIP, mCH, startDate,dayCount);
                            Thread.sleep(500);
                        }
                        else{
                            break;
                        }
                    }

                }
            } else if (m_running) {
                // The first page is requested with the last argument true; later pages pass false
                // and start from the advanced searchSDate.
                HashMap<String, Object> aryP2PList = fsrv.runVDVR_GetP2PPBList_new(userIP, mCH,startDate, endDate,searchDay,searchSDate,true);
                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) aryP2PList.get("LIST");
                boolean isReget = (boolean) aryP2PList.get("IS_REGET");
                while (true){
                    if(m_running) {
                        try {
                            // A single returned entry that Util.compare matches against startDate
                            // is not collected; only its END becomes the next search start.
                            if (isReget && list.size() == 1 && Util.compare(startDate,(String) list.get(0).get("END"))) {
                                if(isReget)
                                    searchSDate = (String) list.get(0).get("END");
                            } else {
                                // Otherwise every entry is kept, and searchSDate ends up as the
                                // END of the last one, so the next page continues from there.
                                for (int i = 0; i < list.size(); i++) {
                                    dkP2PList.add((HashMap<String, Object>) list.get(i));
                                    searchSDate = (String) list.get(i).get("END");
                                }
                            }
                            if (isReget) {
                                aryP2PList = fsrv.runVDVR_GetP2PPBList_new(userIP, mCH, startDate, endDate, searchDay, searchSDate, false);
                                list = (ArrayList<HashMap<String, Object>>) aryP2PList.get("LIST");
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            // 發生錯誤時重新處理
                            list = new ArrayList<HashMap<String, Object>>();
                            // On any error the page is treated as empty and the loop retries after
                            // 500 ms; continue skips the IS_REGET refresh, so the previous flag
                            // decides whether another page is fetched.
                            Thread.sleep(500);
                            continue;
                        }
                        try {
                            isReget = (boolean) aryP2PList.get("IS_REGET");
                        } catch (Exception e) {
                        }
                    }else{
                        break;
                    }
                }

                if(dkP2PList != null && dkP2PList.size() > 0 ){
                    // The key is the day zero-padded to two digits, e.g. searchDay "7" gives "07";
                    // a non-numeric searchDay throws here, skipping the line that clears
                    // m_running.
                    aryDataList.put(String.format("%02d", Integer.valueOf(searchDay)), dkP2PList);
                }

            }
            // Reached only when nothing above threw; clearing the flag is what makes run send the
            // data message.
            m_running = false;
        } catch (Exception e) {
            Log.i("TAG", String.valueOf(e.getMessage()));
        }
    }
}
