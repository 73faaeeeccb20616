package com.jalviria.fuhoviewer.util;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.jalviria.fuhoviewer.audio.G711UCodec;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class fuho_p2p1 {
    private String server_ip;
    private String tokenid;
    private String device_id;
    private String server_port;
    DatagramSocket ds;
    DatagramPacket dp_send_p2p1_3;
    DatagramPacket dp_send_p2p2;
    private GetVideoThread gt;
    private Handler handler;
    G711UCodec g711u;
    AudioTrack audio_track;
    int audio_track_size;
    int sampleRate; // 单位 hz
    DownLoad_P2P downLoad_P2P;
    private boolean[] isH265;
    // Per channel: true once an I frame has come in; all are cleared when a packet is lost.
    boolean[] isI;
    LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<>();
    boolean isLiveVideo;
    boolean isDownload;
    boolean isPushVideo;
    boolean isDownloadFinish;
    boolean isEBtn;
    boolean isStop;
    long lastTime;
    long currentTime;
    long aimsTime;
    boolean isGetP2P1_3;
    String[] PBTime_SE;
    String speedVideo;
    public HashMap<Integer, String[]> aryWH;

    private boolean haveIFrame;


    public String process_p2p3(boolean isM, String ip, String port) {
        haveIFrame = false;
        boolean isP2P = true;
        isStop = false;
        if (isH265!=null) Arrays.fill(isH265,false);
        if (isI!=null) Arrays.fill(isI,false);
        aryWH.clear();

        byte[] byte_recv_p2p1_2 = new byte[10240];
        ArrayList<byte[]> byte_recv = new ArrayList<byte[]>();

        int[] frameRateLimit = new int[64];


        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat formatter1 = new SimpleDateFormat();
        formatter1.applyPattern("yyyy-MM-dd+HH:mm:ss");
        SendP2PThread sendP2PThread = new SendP2PThread();
        String[] FileTime = new String[3];
        if (!isLiveVideo) {
            FileTime[0] = "0000-00-00+00:00:00";
            if (PBTime_SE != null) {
                FileTime[1] = PBTime_SE[1];
                FileTime[2] = PBTime_SE[0];
            } else {
                FileTime[1] = "0000-00-00+00:00:00";
                FileTime[2] = "0000-00-00+00:00:00";
            }
        }


        String report = "";

        long Nume = 0;
        int n = 0;
        long vlen = 0;
        String[] strWH;
        int rawLength = 0;

        int mdNum = 0;
        int mdNum1 = 0;
        int VideoI = 255;
        // 32 while audio packets are let through before any video frame has been taken
        int audioMark = 255;
        boolean isB_Frame = false;
        int firstI = 0;
        byte countCH = 0;


        String split = new String(Util.VCP_SPLIT_CHAR);
        String p2p3 = "M:p2p3" + split + "I:"
                + device_id + split + "K:"
                + tokenid + split + "V:"
                + ip + split + "F:1";
        p2p3 = "VCP" + split + "L:" + p2p3.length() + split + p2p3;

        String p2p2 = "M:p2p2" + split + "I:"
                + device_id + split + "K:"
                + tokenid;
        p2p2 = "VCP" + split + "L:" + p2p2.length() + split + p2p2;


        boolean isOut = true;

        int cpoutnum = 0;

        try {
            Log.i("TAG", "VCP 001 process_p2p3 server_ip: " + server_ip + ",port:" + server_port);
            byte[] byte_send_p2p = p2p3.getBytes();
            byte[] byte_send_p2p2 = p2p2.getBytes();
            InetAddress dst = InetAddress.getByName(server_ip);

            dp_send_p2p1_3 = new DatagramPacket(byte_send_p2p, byte_send_p2p.length, dst, Integer.valueOf(server_port));
            dp_send_p2p2 = new DatagramPacket(byte_send_p2p2, byte_send_p2p2.length, dst, Integer.valueOf(server_port));

            DatagramPacket dp_recv_p2p1_2 = new DatagramPacket(byte_recv_p2p1_2, 10240);

            if (gt.getIsMainStream()) {
                ds.setSoTimeout(10000);
                ds.setReceiveBufferSize(1024 * 1000);
            } else {
                ds.setSoTimeout(5000);
            }

            boolean[] isSetPlayTime_SE = new boolean[64];
            Arrays.fill(isSetPlayTime_SE, true);
            ds.send(dp_send_p2p1_3);

            long getLocalTime = new Date().getTime();
            lastTime = new Date().getTime();
            long getLocalTimeS = 0;

            isGetP2P1_3 = false;
            Log.d("TAG", "dp_send_p2p2_p2p3 ~~~~~ send ");


            sendP2PThread.start();

            boolean isFirstRun = true;

            while (gt.getIsRunning() && (cpoutnum < 1) && isP2P && !gt.getisChangeCH() && !isStop) {
                long nowTime = new Date().getTime();
                if (isGetP2P1_3 && nowTime > getLocalTime + 1000) {
                    if (isFirstRun) {
                        isFirstRun = false;
                        dp_send_p2p2 = new DatagramPacket(byte_send_p2p2, byte_send_p2p2.length, dst, Integer.valueOf(server_port));
                    }
                    ds.send(dp_send_p2p2);
                    getLocalTime = nowTime;
                }

                if (!isGetP2P1_3) {
                    if (nowTime > getLocalTime + 3000) {
                        ds.send(dp_send_p2p1_3);
                        getLocalTime = nowTime;
                    }
                }
                try {
                    ds.receive(dp_recv_p2p1_2);
                    byte[] rawdata = dp_recv_p2p1_2.getData();
                    rawLength = dp_recv_p2p1_2.getLength();
                    byte[] rawHDR = new byte[12];
                    byte[] vcpHDR = new byte[3];
                    byte[] udpHDR = new byte[5];
                    byte[] tmpI = new byte[4];

                    System.arraycopy(rawdata, 0, rawHDR, 0, rawHDR.length);
                    System.arraycopy(rawdata, 0, vcpHDR, 0, vcpHDR.length);
                    System.arraycopy(rawdata, 12, udpHDR, 0, udpHDR.length);
                    if (!new String(vcpHDR).equals("VCP")) {  // video/audio data

                        if (gt.getIsMainStream() && !isDownload) {///更换子码流作业
                            Date currentDate = new Date();
                            currentTime = currentDate.getTime();
                            if (currentTime > lastTime + aimsTime) {
                                gt.changSub_P2P();
                                currentDate = new Date();
                                lastTime = currentDate.getTime();
                            }
                        }
                        int Seq = (rawHDR[1] & 0xFF) << 8 | (rawHDR[0] & 0xFF);
                        if (n + 1 != Seq) {
                            // A lost packet spoils the frame being collected: wait for the next I frame on every channel.
                            VideoI = 255;
                            for (int ci = 0; ci < isI.length; ci++) {
                                isI[ci] = false;
                            }
                        }
                        byte rawCH;
                        if ((rawHDR[2] & 0x80) != 0) {
                            // First packet of a frame (12-byte header with channel and time):
                            // hand the collected frame on, then start a new one.
                            System.arraycopy(rawHDR, 4, tmpI, 0, tmpI.length);
                            long frameVlen = Util.byte4ToLong(tmpI);
                            rawCH = rawHDR[3];

                            if ((byte_recv.size() > 0) && countCH >= 0 && countCH < isI.length && isI[countCH] && countCH < gt.getDeviceCH()) {
                                byte[] data_l = new byte[mdNum];
                                int lstart = 0;
                                for (int j = 0; j < byte_recv.size(); j++) {
                                    byte[] t = byte_recv.get(j);
                                    System.arraycopy(t, 0, data_l, lstart, t.length);
                                    lstart += t.length;
                                }
                                String[] aryWH_local = aryWH.get((int) countCH);
                                if (aryWH_local != null && !gt.getisChangeCH() && isGetP2P1_3 && (isB_Frame || isM)) {
                                    if (!isLiveVideo && gt.getIsRunning() && !isStop) {
                                        if (gt.HWDecoder && gt.getIsPlaymCH() != countCH) {
                                            // another channel is being played: drop this packet
                                            n = Seq;
                                            continue;
                                        }
                                        if ((handler != null) && (isOut)) {
                                            gt.setStopRelay();
                                            cpoutnum = 0;
                                            isOut = false;
                                            Log.i("TAG_RecombinantThread","stop realy ~~~~ p2p3 3");
                                        }
                                        if (!isEBtn) {
                                            Message message = new Message();
                                            message.what = 201;
                                            handler.sendMessage(message);
                                            isEBtn = true;
                                        }
                                        String speed = "P";
                                        if (isB_Frame) {
                                            speed = "I";
                                        }
                                        gt.UpdatFrame_DK_P2P(data_l, mdNum, isSetPlayTime_SE[countCH], isH265[countCH], aryWH_local, countCH, false, frameRateLimit[countCH], FileTime, speed);
                                        isSetPlayTime_SE[countCH] = false;
                                        FileTime[0] = Util.longToDate(vlen)[0];
                                        if (isI[countCH] && gt.getIsMainStream()) {
                                            lastTime = new Date().getTime();
                                        }
                                        if ((isPushVideo) && (firstI == 0) && (!isH265[countCH]) && gt.getIsRunning() && !isStop) {
                                            Message message = new Message();
                                            message.what = 3;
                                            handler.sendMessage(message);
                                            firstI = 1;
                                        }
                                        if (gt.getIsMainStream()) {
                                            Message message = new Message();
                                            if (Util.isPlayEnd(FileTime[0], PBTime_SE[1], false)) {
                                                Message endMessage = new Message();
                                                endMessage.what = 5;
                                            } else {
                                                message.what = 8;
                                                message.obj = FileTime;
                                                handler.sendMessage(message);
                                                if ((isPushVideo) && (firstI == 0) && (!isH265[countCH]) && gt.getIsRunning() && !isStop) {
                                                    message = new Message();
                                                    message.what = 3;
                                                    handler.sendMessage(message);
                                                    firstI = 1;
                                                }
                                            }
                                            // keep to the channel's frame rate
                                            if (getLocalTimeS > 0 && frameRateLimit[countCH] > 0) {
                                                if ((isLiveVideo) || (isDownload) || (isPushVideo) || speedVideo.equals("1")) {
                                                    Nume = Nume + Math.round(1000 / frameRateLimit[countCH]) - (new Date().getTime() - getLocalTimeS);
                                                    if (Nume > 0) {
                                                        long leftT = Nume;
                                                        Nume = 0;
                                                        Thread.sleep(leftT);
                                                    } else {
                                                        if (Nume < -1000) {
                                                            Nume = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            getLocalTimeS = new Date().getTime();
                                        }
                                    } else {
                                        if (isLiveVideo) {
                                            if ((handler != null) && (isOut)) {
                                                gt.setStopRelay();
                                                cpoutnum = 0;
                                                isOut = false;
                                                Log.i("TAG_RecombinantThread","stop realy ~~~~ p2p3 2");
                                                if (gt.HWDecoder) {
                                                    Message message = new Message();
                                                    message.what = 5;
                                                    handler.sendMessage(message);
                                                    Thread.sleep(100);
                                                }
                                            }
                                            if (!isEBtn) {
                                                Message message = new Message();
                                                message.what = 201;
                                                handler.sendMessage(message);
                                                isEBtn = true;
                                            }
                                        }
                                        gt.UpdatFrame_DK_P2P(data_l, mdNum, isSetPlayTime_SE[countCH], isH265[countCH], aryWH_local, countCH, false, 0, new String[3], "");
                                        isSetPlayTime_SE[countCH] = false;
                                        if (isI[countCH] && gt.getIsMainStream()) {
                                            lastTime = new Date().getTime();
                                        }
                                    }
                                }
                            }
                            int oldVideoI = VideoI;
                            byte_recv.clear();
                            isB_Frame = false;
                            mdNum = 0;

                            VideoI = rawHDR[2] & 0x7F;
                            if (rawCH < 0 || rawCH >= 64) {
                                countCH = rawCH;
                                n = Seq;
                                vlen = frameVlen;
                                VideoI = 255;
                                continue;
                            }
                            if ((VideoI == 0x3) || (VideoI == 0x4)) {
                                if (!isH265[rawCH]) {
                                    gt.changeAV_265_P2P(rawCH);
                                    isH265[rawCH] = true;
                                }
                            }
                            if ((VideoI == 0x1) || (VideoI == 0x3)) {
                                isI[rawCH] = true;
                                isB_Frame = true;
                            } else if (oldVideoI == 255) {
                                // no frame taken yet: hold back all but audio until an I frame comes
                                if (VideoI == 32) {
                                    audioMark = 32;
                                }
                                VideoI = oldVideoI;
                            }
                            countCH = rawCH;
                            mdNum1 = 12;
                            vlen = frameVlen;
                        } else {
                            // following packet of a frame: 3-byte header
                            rawCH = -1;
                            mdNum1 = 3;
                        }

                        if (VideoI == 255 && audioMark != 32) {
                            n = Seq;
                            continue;
                        }
                        int dataLen = rawLength - mdNum1;
                        mdNum += dataLen;
                        if (VideoI == 1 || VideoI == 2 || VideoI == 3 || VideoI == 4) {
                            byte[] t = new byte[dataLen];
                            System.arraycopy(rawdata, mdNum1, t, 0, dataLen);
                            byte_recv.add(t);
                        } else if (VideoI == 32 || audioMark == 32) {
                            if (!isDownload) {
                                if ((speedVideo.equals("1") && gt.getAudioCH() == rawCH && gt.getIsOpenAudio() && gt.getIsPlayAudio())
                                        || (gt.getCallCH() == rawCH && gt.getIsOpenCall() && gt.getIsPlayCall())) {
                                    byte[] audioData = new byte[dataLen];
                                    System.arraycopy(rawdata, mdNum1, audioData, 0, dataLen);
                                    if (g711u == null) {
                                        g711u = new G711UCodec();
                                    }
                                    if (audio_track == null) {
                                        audio_track_size = AudioTrack.getMinBufferSize(sampleRate, 2, 2);
                                        audio_track = new AudioTrack(3, sampleRate, 2, 2, audio_track_size * 6, 1);
                                        audio_track.setStereoVolume(3.0F, 3.0F);
                                        audio_track.play();
                                    }
                                    if (g711u != null) {
                                        short[] pcm = new short[dataLen];
                                        g711u.decode(pcm, audioData, dataLen, 0);
                                        audio_track.write(pcm, 0, dataLen);
                                    }
                                } else if (!gt.getIsOpenAudio() && !gt.getIsOpenCall()) {
                                    closeAudio();
                                }
                                audioMark = 255;
                            }
                        }
                        n = Seq;

                    } else {
                        String p2p = new String(dp_recv_p2p1_2.getData(), 0, dp_recv_p2p1_2.getLength());

                        Log.i("TAG", "VCP Receive, length:" + p2p.length());
                        String[] tempstring = p2p.split(new String(Util.VCP_SPLIT_CHAR));

                        if (tempstring.length > 0) {
                            for (int j = 0; j < tempstring.length; j++) {
                                if (tempstring[j].startsWith("K:")) {
                                    String recv_tokenid = tempstring[j].substring(2, tempstring[j].length());//"K:xxxx"
                                    String strOut=recv_tokenid.trim();
                                    Log.i("TAG", "p2p3 tokenid received");
                                    if (strOut.equals(tokenid)) {
                                        Log.i("TAG", "p2p3 tokenid Match!!");
                                        isP2P = true;
                                    } else {
                                        Log.i("TAG", "p2p3 tokenid Not Match!!");
                                        report = "999";
                                        isP2P = false;
                                    }
                                } else if (tempstring[j].startsWith("V:")) {

                                    String p2pV = tempstring[j].substring(2, tempstring[j].length());
                                    String[] tempstring2 = p2pV.split(",");
                                    for (int i = 0; i < tempstring2.length; i++) {

                                        if (tempstring2[i].startsWith("R=")) {
                                            String mWH = tempstring2[i].substring(2, tempstring2[i].length());
                                            strWH = mWH.split("x");
                                            Log.d("TAG", "解析度：   " + strWH[0] + "   " + strWH[1]);
                                            aryWH.put(Integer.valueOf(tempstring2[0]), strWH);
                                        }

                                        if (tempstring2[i].startsWith("F=")) {
                                            String mWH = tempstring2[i].substring(2, tempstring2[i].length());
                                            int frameCH = Integer.valueOf(tempstring2[0]);
                                            if (frameCH >= 0 && frameCH < frameRateLimit.length) {
                                                frameRateLimit[frameCH] = Integer.valueOf(mWH);
                                            }
                                        }
                                    }
                                } else if (tempstring[j].startsWith("M:")) {

                                    String p2p4 = tempstring[j].substring(2, tempstring[j].length());
                                    if (p2p4.equals("p2p3")) {
                                        Log.d("TAG", "M：   p2p3 isGetP2P3 = true");
                                        isGetP2P1_3 = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // a receive time-out or a packet that could not be handled ends the loop
                    cpoutnum = cpoutnum + 1;
                    Log.i("TAG", "Time out," + (1 - cpoutnum) + " more tries...");
                    report = "999";
                    if (!isLiveVideo) {
                        if (!isDownload) {
                            new Message();
                            if (!FileTime[0].equals("0000-00-00+00:00:00")
                                    && Util.isPlayEnd(FileTime[0], PBTime_SE[1], true)) {
                                Message message = new Message();
                                message.what = 5;
                                handler.sendMessage(message);
                            }
                        } else if (Util.isPlayEnd(FileTime[0], PBTime_SE[1], true) && !isDownloadFinish) {
                            Message message = new Message();
                            message.what = 10;
                            handler.sendMessage(message);
                            int what = (isH265[countCH] ? !downLoad_P2P.stopDown()
                                    : !downLoad_P2P.stopDown()) ? 8 : 7;
                            Message message1 = new Message();
                            message1.what = what;
                            handler.sendMessage(message1);
                            isDownloadFinish = true;
                        }
                    }
                }
            }
            sendP2PThread.setCancel();
            dp_send_p2p1_3 = null;
            dp_send_p2p2 = null;
            closeAudio();
            basket.clear();
            return report;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return report;
    }


    class SendP2PThread extends Thread {

        Boolean iscancel = false;

        public void setCancel() {
            iscancel = true;
        }

        @Override
        public void run() {
            super.run();
            while (gt.getIsRunning() && iscancel == false) {
                try {
                    if (ds != null && dp_send_p2p2 != null) {
                        if (isGetP2P1_3 == false) {
                            ds.send(dp_send_p2p1_3);
                        } else {
                            ds.send(dp_send_p2p2);
                        }
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }
    }


}
