package com.jalviria.fuhoviewer.util;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.LinkedBlockingQueue;

public class fuho_p2p1 {
    private Handler handler;
    private String server_port;
    private String server_ip;
    private String device_id;
    private String tokenid;
    private GetVideoThread gt;
    private String saveFileNameLead;
    long lastTime;
    long currentTime;
    long aimsTime;
    DownLoad_P2P downLoad_P2P;
    LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<>();
    InetAddress p2p1ReSetIP;
    int p2p1ReSetPort;
    boolean isStop;
    boolean isResetAddress;
    boolean isGetP2P1_3;
    String[] PBTime_SE;
    boolean isLiveVideo;
    boolean isDownloadFinish;
    boolean isDownload;
    public HashMap<Integer, String[]> aryWH;
    DatagramPacket dp_send_p2p1_3;
    DatagramPacket dp_send_p2p2;
    DatagramSocket ds;
    SortedMap<Long, Map<String, Object>> treeMap;
    ArrayList<HashMap<String, String>> addrAry;
    private boolean[] isH265;
    boolean isDecoderP_r;

    // Resends p2p1 until p2p2/p2p3 has been received, then p2p2, once a second.
    class SendP2PThread extends Thread {
        Boolean iscancel = false;

        public void setCancel() {
            iscancel = true;
        }

        @Override
        public void run() {
            super.run();
            while (gt.getIsRunning() && !iscancel) {
                try {
                    if (ds != null && dp_send_p2p2 != null) {
                        if (!isGetP2P1_3) {
                            ds.send(dp_send_p2p1_3);
                        } else {
                            ds.send(dp_send_p2p2);
                        }
                    }
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
        }
    }

    public String process_p2p1_r(boolean a) {
        this.isDecoderP_r = a;
        byte[] recBuff;
        recBuff = new byte[10240];
        ArrayList<byte[]> videoSource = new ArrayList<byte[]>();
        int[] mFrameSp = new int[64];
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat sdf1;
        sdf1 = new SimpleDateFormat();
        sdf1.applyPattern("yyyy-MM-dd+HH:mm:ss");
        Date stu = null;
        String[] playTime = new String[3];
        double downTime = 0;
        long oldPacketIdHigh = 0;
        isStop = false;
        SendP2PThread sendP2PThread = new SendP2PThread();
        if (!isLiveVideo) {
            playTime[0] = "0000-00-00+00:00:00";
            if (null != PBTime_SE) {
                playTime[1] = PBTime_SE[1];
                playTime[2] = PBTime_SE[0];
            } else {
                playTime[1] = "0000-00-00+00:00:00";
                playTime[2] = "0000-00-00+00:00:00";
            }
            if (isDownload) {
                try {
                    saveFileNameLead = gt.getDevuceName() + "_" + PBTime_SE[0].replace("+", "_");
                    saveFileNameLead = saveFileNameLead.replace(":", "-");

                    Date end = sdf1.parse(PBTime_SE[1]);

                    stu = sdf1.parse(PBTime_SE[0]);
                    downTime = end.getTime() - stu.getTime();
                    downLoad_P2P = new DownLoad_P2P(saveFileNameLead,gt.m_MainActivity);
                } catch (Exception e) {
                }
            }
        }
        String identifier;
        String resData;
        identifier = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR)
                + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR)
                + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR)
                + "C:" + server_ip + ":" + server_port;
        resData = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:"
                + identifier.length() + new String(Util.VCP_SPLIT_CHAR)
                + identifier;
        String identifier3;
        String resData3;
        identifier3 = "M:p2p2" + new String(Util.VCP_SPLIT_CHAR)
                + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR)
                + "K:" + tokenid;
        resData3 = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:"
                + identifier3.length() + new String(Util.VCP_SPLIT_CHAR)
                + identifier3;
        boolean isP2P2 = false;
        int iTryTime = 0;
        RecombinantThread Recombinant = null;
        byte[] recBuff1;
        String state = "";
        try {
            Log.i("TAGVCP", "VCP 001 process_p2p1 server_ip: " + server_ip + ",port:" + server_port);

            InetAddress ip = InetAddress.getByName(server_ip);
            dp_send_p2p1_3 = new DatagramPacket(resData.getBytes(),
                    resData.getBytes().length, ip,
                    Integer.valueOf(server_port));
            dp_send_p2p2 = new DatagramPacket(resData3.getBytes(),
                    resData3.getBytes().length, ip,
                    Integer.valueOf(server_port));
            DatagramPacket recPacket = new DatagramPacket(recBuff, recBuff.length);

            Log.d("TAG", "M：  p2p1 run setSoTimeout 1"
                    + "  ip="+ip +" server_ip="+server_ip+"get timeout= " );
            if(gt.getIsMainStream()){
                ds.setSoTimeout(10000);
                Log.d("TAG", "M：  p2p1 run setSoTimeout 2"
                        + "  ip="+ip +" server_ip="+server_ip);
                ds.setReceiveBufferSize(1024000);
            }else{
                ds.setSoTimeout(5000);
            }
            Log.d("TAG", "M：  p2p1 run setSoTimeout 3"
                    + "  ip="+ip +" server_ip="+server_ip);
            long timeP2P1Send = 0;
            boolean[] isDupChunk = new boolean[64];
            Arrays.fill(isDupChunk, true);
            isGetP2P1_3 = false;
            sendP2PThread.start();
            Log.d("TAG", "dp_send_p2p2_p2p1 ~~~~~ send ");
            boolean tokenState = true;
            long timeNowHigh = 0;
            Date d = null;
            long lastPacketId = 0;
            while (gt.getIsRunning() && iTryTime < 1 && tokenState && !gt.getisChangeCH() && !isStop) {
                long currentTimeMillis = new Date().getTime();
                if (currentTimeMillis > timeP2P1Send + 1000) {
                    if (isResetAddress) {
                        ds.send(dp_send_p2p1_3);
                    } else {
                        for (int i = 0; i < addrAry.size(); i++) {
                            // an address that cannot be reached is skipped
                            try {
                                String mm = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR)
                                        + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR)
                                        + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR)
                                        + "C:" + addrAry.get(i).get("Address") + ":" + addrAry.get(i).get("Port");
                                String resDataList = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:"
                                        + mm.length() + new String(Util.VCP_SPLIT_CHAR)
                                        + mm;
                                DatagramPacket dp_sendp2pn = new DatagramPacket(resDataList.getBytes(), resDataList.getBytes().length, InetAddress.getByName(addrAry.get(i).get("Address")), Integer.valueOf(addrAry.get(i).get("Port")));
                                ds.send(dp_sendp2pn);
                                Log.d("TAGVCP", "M：  p2p1 run p2p1"
                                        + "  ip="+ip +" dListsend="+addrAry.get(i).get("Address")+"/"+addrAry.get(i).get("Port"));
                            } catch (Exception e) {
                            }
                        }
                    }
                    timeP2P1Send = currentTimeMillis;
                    if (isP2P2)
                        ds.send(dp_send_p2p2);
                }
                try {
                    ds.receive(recPacket);
                    recBuff1 = recPacket.getData();
                    int length = recPacket.getLength();
                    byte[] header = new byte[12];
                    byte[] packetType = new byte[3];
                    byte[] msgType = new byte[5];
                    System.arraycopy(recBuff1, 0, header, 0, 12);
                    System.arraycopy(recBuff1, 0, packetType, 0, 3);
                    System.arraycopy(recBuff1, 12, msgType, 0, 5);
                    d = new Date();
                    lastTime = d.getTime();
                    if (new String(packetType).equals("VCP")) {
                        byte[] req = recPacket.getData();
                        int len = recPacket.getLength();
                        String resp = new String(req, 0, len);
                        Log.d("TAGVCP", "M：   VCP Receive");
                        String[] receiveString = resp.split(new String(Util.VCP_SPLIT_CHAR));
                        state = "";
                        if (receiveString.length > 0) {
                            if (receiveString[2].startsWith("M:")
                                    && receiveString[2].substring(2, receiveString[2].length()).trim().equals("p2p1")) {

                                p2p1ReSetIP = recPacket.getAddress();

                                p2p1ReSetPort = recPacket.getPort();
                                if (null != p2p1ReSetIP && p2p1ReSetPort > 0) {

                                    server_ip = p2p1ReSetIP.getHostAddress();
                                    server_port = String.valueOf(p2p1ReSetPort);
                                    String identifier2 = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR)
                                            + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR)
                                            + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR)
                                            + "C:" + server_ip + ":" + server_port;
                                    String resData2 = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:"
                                            + identifier2.length() + new String(Util.VCP_SPLIT_CHAR)
                                            + identifier2;

                                    Log.d("TAGVCP", "get P2P 1 M： p2p1 server_ip=" + server_ip + "  port = " + server_port);
                                    dp_send_p2p1_3 = new DatagramPacket(resData2.getBytes(), resData2.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);
                                    dp_send_p2p2 = new DatagramPacket(resData3.getBytes(), resData3.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);

                                    ds.send(dp_send_p2p1_3);
                                    isResetAddress = true;
                                }
                            } else {
                                for (int n = 0; n < receiveString.length; n++) {
                                    if (receiveString[n].startsWith("K:")) {//校验令牌
                                        String token = receiveString[n].substring(2, receiveString[n].length()).trim();
                                        Log.i("TAG", "p2p1 tokenid checked");
                                        if (token.equals(tokenid)) {
                                            tokenState = true;
                                            Log.i("TAG", "p2p1 tokenid Match!!");
                                        } else {
                                            Log.i("TAG", "p2p1 tokenid Not Match!!");
                                            tokenState = false;
                                            state = "999";
                                        }
                                    }
                                    if (receiveString[n].startsWith("V:")) {//视频
                                        String[] vs = receiveString[n].substring(2, receiveString[n].length()).split(",");
                                        for (int i = 0; i < vs.length; i++) {
                                            String j = vs[i];
                                            if (j.startsWith("R=")) {
                                                String[] rs = vs[i].substring(2, vs[i].length()).split("x");
                                                Log.d("TAG","解析度：   "+rs[0]+"   "+rs[1]);
                                                aryWH.put(Integer.valueOf(vs[0]), rs);
                                            }
                                            if (vs[i].startsWith("F=")) {
                                                int channel = Integer.valueOf(vs[0]);
                                                if (channel >= 0 && channel < mFrameSp.length) {
                                                    mFrameSp[channel] = Integer.valueOf(vs[i].substring(2, vs[i].length()));
                                                }
                                            }
                                        }
                                    }
                                    if (receiveString[n].startsWith("M:")) {
                                        if (receiveString[n].substring(2, receiveString[n].length()).trim().equals("p2p2")
                                                || receiveString[n].substring(2, receiveString[n].length()).trim().equals("p2p3")) {
                                            isGetP2P1_3 = true;
                                            if (!isResetAddress) {
                                                p2p1ReSetIP = recPacket.getAddress();
                                                p2p1ReSetPort = recPacket.getPort();

                                                if (null != p2p1ReSetIP && p2p1ReSetPort > 0) {
                                                    Log.d("TAG", "M：   p2p2 isResetAddress  " + receiveString[n] + " ip =" + ip);
                                                    server_ip = p2p1ReSetIP.getHostAddress();
                                                    server_port = String.valueOf(p2p1ReSetPort);
                                                    String identifier2 = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR)
                                                            + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR)
                                                            + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR)
                                                            + "C:" + server_ip + ":" + server_port;
                                                    String resData2 = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:"
                                                            + identifier2.length() + new String(Util.VCP_SPLIT_CHAR)
                                                            + identifier2;
                                                    Log.d("TAGVCP", "get P2P2 M： p2p1 server_ip=" + server_ip + "  port = " + server_port);
                                                    dp_send_p2p1_3 = new DatagramPacket(resData2.getBytes(), resData2.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);
                                                    dp_send_p2p2 = new DatagramPacket(resData3.getBytes(), resData3.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);
                                                    ds.send(dp_send_p2p1_3);
                                                    isResetAddress = true;
                                                }
                                            }
                                            if (Util.isShowLog) {
                                                if (null != handler && isLiveVideo) {
                                                    String mString = "p2p2 received :\n" + p2p1ReSetIP + ":" + p2p1ReSetPort + "\nUID = " + device_id;
                                                    gt.setShowLog(mString);
                                                }
                                            }
                                            isP2P2 = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (gt.getIsMainStream()) {
                            if (!isDownload) {
                                currentTime = new Date().getTime();
                                if (currentTime > lastTime + aimsTime) {
                                    gt.changSub_P2P();
                                    lastTime = new Date().getTime();
                                }
                            }
                        }
                        if (timeNowHigh == 0) {
                            timeNowHigh = new Date().getTime();
                        }
                        state = "";

                        // 16-bit little-endian sequence number; the offset keeps keys rising after it wraps
                        int currentPacketId = (header[1] & 0xFF) << 8 | header[0] & 0xFF;

                        byte[] audioData = new byte[recBuff1.length];
                        System.arraycopy(recBuff1, 0, audioData, 0, recBuff1.length);
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("size", length);
                        item.put("data", audioData);
                        if (currentPacketId + oldPacketIdHigh >= 9223372036854775707L) {
                            lastPacketId = 0;
                            treeMap.clear();
                            oldPacketIdHigh = 0;
                        }
                        if (currentPacketId == 0x00&&lastPacketId>31767) {
                            oldPacketIdHigh = lastPacketId;
                        }
                        lastPacketId = currentPacketId + oldPacketIdHigh;
                        treeMap.put(lastPacketId, item);
                        if (new Date().getTime() > timeNowHigh + 1000 && Recombinant == null) {
                            int size = treeMap.size();
                            Recombinant = new RecombinantThread(size, mFrameSp, true);
                            if (isDownload) {
                                Recombinant.setDownloadData(stu, downTime);
                            }
                            Recombinant.start();
                        }
                    }

                    iTryTime = 0;
                } catch (Exception e) {
                    state = "";
                    iTryTime++;
                    Log.i("TAG", "Time out," + (1 - iTryTime) + " more tries...");
                    state = "999";
                    if (!isLiveVideo) {

                        if (!isDownload) {
                            Message m = new Message();
                            if (!playTime[0].equals("0000-00-00+00:00:00")
                                    &&Util.isPlayEnd(playTime[0], PBTime_SE[1], true)) {
                                m.what = 5;
                                handler.sendMessage(m);
                            }

                        } else {
                            if (Util.isPlayEnd(playTime[0], PBTime_SE[1], true) && !isDownloadFinish) {
                                int fid = 0;
                                Message m = new Message();
                                m.what = 10;
                                handler.sendMessage(m);
                                if (!isH265[0]) {
                                    if (downLoad_P2P.stopDown()) {
                                        fid = 7;
                                    } else {
                                        fid = 8;
                                    }
                                } else {
                                    if (downLoad_P2P.stopDown()) {
                                        fid = 7;
                                    } else {
                                        fid = 8;
                                    }
                                }
                                m = new Message();
                                m.what = fid;
                                handler.sendMessage(m);
                                isDownloadFinish = true;
                            }
                        }
                    }

                    continue;
                }

            }

            sendP2PThread.setCancel();
            if (Recombinant != null)
                Recombinant.stopRun();
            dp_send_p2p1_3 = null;
            dp_send_p2p2 = null;
            this.closeAudio();
            basket.clear();
            return state;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return state;
    }

}
