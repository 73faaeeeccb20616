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
    DatagramPacket dp_send_p2p1_3;
    DatagramPacket dp_send_p2p2;
    LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<byte[]>();
    private String server_ip;
    private String server_port;
    private String device_id;
    private String tokenid;
    private GetVideoThread gt;
    DatagramSocket ds;
    private boolean[] isH265;
    boolean[] isI;
    private Handler handler;
    boolean isLiveVideo;
    boolean isDownload;
    private boolean haveIFrame;
    boolean isDownloadFinish;
    boolean isStop;
    long lastTime;
    long currentTime;
    long aimsTime;
    DownLoad_P2P downLoad_P2P;
    boolean isGetP2P1_3;
    SortedMap<Long, Map<String, Object>> treeMap;
    boolean isDecoderP_r;
    public HashMap<Integer, String[]> aryWH;
    String[] PBTime_SE;

    /**
     * Resends every second alongside the main loop: p2p1_3 until its reply arrives, then p2p2 as a
     * keepalive. It stops when canceled, when gt stops running, or once the packets are set to
     * null.
     */
    class SendP2PThread extends Thread {
        Boolean iscancel = false;

        public void setCancel() {
            iscancel = true;
        }

        @Override
        public void run() {
            super.run();
            // 发送P2P1_3直到 用户造成中断或者 维持心跳包的特殊包发回
            while (gt.getIsRunning() && !iscancel) {
                try {
                    // Both packets are created together and set to null together on shutdown, so
                    // checking dp_send_p2p2 also covers dp_send_p2p1_3.
                    if ((null != ds)
                            && (null != dp_send_p2p2)) {
                        if (!isGetP2P1_3) {
                            ds.send(dp_send_p2p1_3);
                        } else {
                            ds.send(dp_send_p2p2);
                        }
                    }
                    sleep(1000);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Runs one p2p3 session on ds: requests the stream, then reads frames into treeMap until a
     * timeout, a receive or parse error, a tokenid mismatch, a channel change or a stop. Returns
     * "999" if any of those failures or a mismatch occurred, otherwise "".
     */
    public String process_p2p3_r(boolean isDecoderP_r, String md5, String authentication) {
        String privateKey = "";
        DatagramPacket dp_recei;
        this.isDecoderP_r = isDecoderP_r;
        this.haveIFrame = false;
        this.isStop = false;
        // Per-channel codec and I-frame flags and resolutions are reset so a new session does not
        // inherit old stream state.
        if (isH265 != null) {
            Arrays.fill(isH265, false); // 视频编码全部初始化
        }
        if (isI != null) {
            Arrays.fill(isI, false); // Iframe判断标志全部初始化
        }
        aryWH.clear();

        // Datagrams larger than 10240 bytes are truncated to this size.
        byte[] buf2 = new byte[1024 * 10];
        ArrayList<String> listLength = new ArrayList<String>();
        // 各通道帧率
        int[] blockListSum = new int[64];
        String[] wh;
        SimpleDateFormat ft = new SimpleDateFormat();
        ft.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat ft2 = new SimpleDateFormat();
        ft2.applyPattern("yyyy-MM-dd+HH:mm:ss");
        int count = 0;
        SendP2PThread sendP2PThread = new SendP2PThread();
        boolean canStart = true;
        RecombinantThread recombinantThread = null;
        // 播放时间
        String[] playTime = new String[3];
        // For playback, playTime[1] takes the second entry of PBTime_SE and playTime[2] the first.
        if(!isLiveVideo) {
            playTime[0] = "0000-00-00+00:00:00";
            if (PBTime_SE != null) {
                playTime[1] = PBTime_SE[1];
                playTime[2] = PBTime_SE[0];
            } else {
                playTime[1] = "0000-00-00+00:00:00";
                playTime[2] = "0000-00-00+00:00:00";
            }
        }

        // 帧序号处理
        long initTimeStandard = 0;
        long syncStamp = 0;
        long preFrameNo = 0;
        boolean isFirstFrame = true;

        String split = new String(Util.VCP_SPLIT_CHAR);

        try {
            // ―― VCP ――
            String p2p3Sq = "M:p2p3" + split + "I:" + device_id + split + "K:" + tokenid + split + "V:" + md5 + split + "F:1";
            // L: counts the characters of the body. This matches the byte length only when the
            // body is single-byte text.
            String vcp_m_p2p3 = "VCP" + split + "L:" + p2p3Sq.length() + split + p2p3Sq;
            // ―― VCP ――
            String p2p2Sq = "M:p2p2" + split + "I:" + device_id + split + "K:" + tokenid;
            String vcp_m_p2p2 = "VCP" + split + "L:" + p2p2Sq.length() + split + p2p2Sq;

            Log.i("TAG", "VCP 001 process_p2p3 server_ip: " + server_ip + ",port:" + server_port);

            InetAddress ipAddr = InetAddress.getByName(server_ip);
            int port = Integer.valueOf(server_port);

            dp_send_p2p1_3 = new DatagramPacket(vcp_m_p2p3.getBytes(), vcp_m_p2p3.getBytes().length, ipAddr, port);
            dp_send_p2p2 = new DatagramPacket(vcp_m_p2p2.getBytes(), vcp_m_p2p2.getBytes().length, ipAddr, port);
            dp_recei = new DatagramPacket(buf2, buf2.length);

            // The main stream gets a longer wait and a receive buffer of 1,024,000 bytes.
            if (gt.getIsMainStream()) {
                ds.setSoTimeout(1000 * 10);
                ds.setReceiveBufferSize(1024 * 1000);
            } else {
                ds.setSoTimeout(1000 * 5);
            }

            boolean[] p2p3_checks = new boolean[64];
            Arrays.fill(p2p3_checks, true);

            ds.send(dp_send_p2p1_3);
            long sendTime = new Date().getTime();
            lastTime = new Date().getTime();
            isGetP2P1_3 = false;
            Log.d("TAG", "dp_send_p2p2_p2p3 ~~~~~ send ");
            sendP2PThread.start();

            int intTmp = 0;
            // Any caught exception raises intTmp to 1 and ends the loop, so a single receive
            // timeout closes the session.
            while (gt.getIsRunning() && intTmp < 1 && canStart && !gt.getisChangeCH() && !isStop) {
                long currentTime = new Date().getTime();
                // Before the reply, p2p1_3 is resent at most every 3 s. After it, p2p2 is sent
                // about every second.
                if (isGetP2P1_3 && currentTime > (sendTime + 1000)) {
                    if (count == 0) {
                        // 生成需要发送的p2p2包
                        dp_send_p2p2 = new DatagramPacket(vcp_m_p2p2.getBytes(), vcp_m_p2p2.getBytes().length, ipAddr, port);
                        count = 1;
                    }
                    // 发送生成的p2p2
                    ds.send(dp_send_p2p2);
                    sendTime = currentTime;
                }
                if (!isGetP2P1_3 && currentTime > (sendTime + 3000)) {
                    ds.send(dp_send_p2p1_3);
                    sendTime = currentTime;
                }

                try {
                    // Blocks for up to the socket timeout, 10 s on the main stream or 5 s
                    // otherwise. A timeout throws and is handled by the catch below.
                    ds.receive(dp_recei);   // TimeoutException

                    // 接收刷新计时
                    intTmp = 0;
                    byte[] buffer = dp_recei.getData();
                    // 获取接收包的长度
                    int len = dp_recei.getLength();

                    byte[] head = new byte[12];
                    byte[] vcpBuf = new byte[3];
                    // buffer is buf2, which is reused for every receive, so the header always
                    // comes from the current datagram's first 12 bytes.
                    System.arraycopy(buffer, 0, head, 0, 12);
                    System.arraycopy(buffer, 0, vcpBuf, 0, 3);
                    String vcs_d = new String(vcpBuf);
                    if (vcs_d.equals("VCP")) {
                        String mesg = new String(dp_recei.getData(), 0, dp_recei.getLength());
                        Log.i("TAG", "VCP Receive, length:" + mesg.length());

                        String[] mesgArr = mesg.split(new String(Util.VCP_SPLIT_CHAR));
                        int sun = mesgArr.length;
                        if (sun > 0) {
                            for (int i = 0; i < mesgArr.length; i++) {

                                if (mesgArr[i].startsWith("K:")) {
                                    String keyValue = (mesgArr[i]).substring(2, mesgArr[i].length()).trim();
                                    Log.i("TAG", "p2p3 tokenid received");
                                    // A mismatched tokenid sets canStart to false, which ends the
                                    // receive loop after this packet.
                                    if (keyValue.equals(tokenid)) {
                                        Log.i("TAG", "p2p3 tokenid Match!!");
                                        canStart = true;
                                    } else {
                                        Log.i("TAG", "p2p3 tokenid Not Match!!");
                                        privateKey = "999";
                                        canStart = false;
                                    }
                                }

                                if (mesgArr[i].startsWith("V:")) {
                                    String keyValue = (mesgArr[i]).substring(2, mesgArr[i].length());
                                    String[] arryF = keyValue.split(",");
                                    for (int j = 0; j < arryF.length; j++) {
                                        /** 分辨率 */
                                        if (arryF[j].startsWith("R=")) {
                                            wh = arryF[j].substring(2, arryF[j].length()).split("x");
                                            if (wh.length >= 2) {
                                                Log.d("TAG", "解析度：   " + wh[0] + "   " + wh[1]);
                                                // The first comma field is the channel, as in
                                                // "channel,R=WxH,F=n". A non-numeric channel throws
                                                // and is treated like a timeout.
                                                aryWH.put(Integer.valueOf(arryF[0]), wh);
                                            }
                                        }
                                        /** Frame Rate */
                                        if (arryF[j].startsWith("F=")) {
                                            int frameRate = Integer.valueOf(arryF[j].substring(2, arryF[j].length()));
                                            int channel = Integer.valueOf(arryF[0]);
                                            // Frame rates outside channels 0..63 are dropped, but
                                            // their resolution is still stored above.
                                            if (channel >= 0 && channel < blockListSum.length) {
                                                blockListSum[channel] = frameRate;
                                            }
                                        }
                                    }
                                }

                                if (mesgArr[i].startsWith("M:")) {
                                    String msg_message = (mesgArr[i]).substring(2, mesgArr[i].length());
                                    if (msg_message.equals("p2p3")) {
                                        isGetP2P1_3 = true;
                                    }
                                }
                            }
                        }
                        // VCP control packets are never treated as video frames.
                        continue;
                    }

                    // 一定时间后切换视频码流
                    if (gt.getIsMainStream() && !isDownload) {
                        this.currentTime = new Date().getTime();
                        if (this.currentTime > (lastTime + aimsTime)) {
                            gt.changSub_P2P();
                            lastTime = new Date().getTime();
                        }
                    }

                    // 开始计时
                    if (initTimeStandard == 0) {
                        initTimeStandard = new Date().getTime();
                    }

                    // 帧序号：头部前两个字节，低位在前
                    int frameSn = (head[0] & 0xFF) | ((head[1] & 0xFF) << 8);

                    // The whole 10 KB receive buffer is copied, not just len bytes, so readers
                    // must use "size" to find the frame end.
                    byte[] videoArray = new byte[buffer.length];
                    System.arraycopy(buffer, 0, videoArray, 0, videoArray.length);

                    Map<String, Object> vi = new HashMap<String, Object>();
                    vi.put("size", len);
                    vi.put("data", videoArray);

                    // 序号将要溢出或首次收到1号帧时重新开始排序
                    if (frameSn + syncStamp >= 9223372036854775707L || (isFirstFrame && frameSn == 1)) {
                        treeMap.clear();
                        initTimeStandard = new Date().getTime();
                        isFirstFrame = false;
                        syncStamp = 0;
                        preFrameNo = 0;
                    }
                    // 16位序号回绕后接着之前的序号累加
                    if (frameSn == 0 && preFrameNo > 31767L) {
                        syncStamp = preFrameNo;
                    }
                    preFrameNo = frameSn + syncStamp;

                    treeMap.put(preFrameNo, vi);
                    // The reorder thread starts once, after about one second of buffered frames,
                    // with the per-channel frame rates parsed from the V: fields.
                    if (new Date().getTime() > initTimeStandard + 1000 && recombinantThread == null) {
                        Log.d("TAG_RecombinantThread", "treeMap.size() = " + treeMap.size() + "~~~~~~~~~~~~");
                        recombinantThread = new RecombinantThread(treeMap.size(), blockListSum, false);
                        recombinantThread.start();
                    }
                } catch (Exception e) {
                    // 接收超时或数据处理出错
                    intTmp++;
                    Log.i("TAG", "Time out," + (1 - intTmp) + " more tries...");
                    // Any failure marks the session result as "999".
                    privateKey = "999";
                    if (isLiveVideo) {
                        continue;
                    }

                    if (!isDownload) {
                        Message msg_req_alm = new Message();
                        if (!playTime[0].equals("0000-00-00+00:00:00") && Util.isPlayEnd(playTime[0], this.PBTime_SE[1], true)) {
                            msg_req_alm.what = 5;
                            handler.sendMessage(msg_req_alm);
                        }
                    } else {// 下载结束检测
                        if (Util.isPlayEnd(playTime[0], this.PBTime_SE[1], true)) {
                            // isDownloadFinish makes the end-of-download messages go out only
                            // once: 10, then 7 or 8 depending on stopDown().
                            if (!isDownloadFinish) {
                                Message msg = new Message();
                                msg.what = 10;
                                this.handler.sendMessage(msg);
                                int type;

                                if (this.isH265[0]) {
                                    boolean fg_down_h265 = downLoad_P2P.stopDown();
                                    if (fg_down_h265) {
                                        type = 7;
                                    } else {
                                        type = 8;
                                    }
                                } else {
                                    boolean fg_down = downLoad_P2P.stopDown();
                                    if (fg_down) {
                                        type = 7;
                                    } else {
                                        type = 8;
                                    }
                                }

                                Message msg_req_alm4 = new Message();
                                msg_req_alm4.what = type;
                                this.handler.sendMessage(msg_req_alm4);
                                this.isDownloadFinish = true;
                            }
                        }
                    }
                }
            }

            // The sender is canceled first, then reordering is stopped, and the packets are set to
            // null so the sender sends nothing more.
            sendP2PThread.setCancel();
            if (null != recombinantThread) {
                recombinantThread.stopRun();
            }

            dp_send_p2p1_3 = null;
            dp_send_p2p2 = null;
            closeAudio();
            basket.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }
}
