package com.jalviria.fuhoviewer.util;

import android.util.Log;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class fuho_p2p1 {

    /**
     * Upper bound for every datagram sent here, header included; payload room per packet is this
     * minus the current header length.
     */
    private static int P2P_UDP_PKT_SIZE = 1358;
    private String server_ip;
    private String server_port;
    private GetVideoThread gt;
    DatagramSocket ds;
    boolean isCallStart = false;
    boolean isPlayTwoWayVideo;
    boolean isStop;
    int callCH;
    LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<byte[]>();
    Thread callThread;
    InetAddress call_loc;
    final byte[] H265_I_Header;
    byte[] pkt;
    int pkt_len;
    byte[] s_head;
    boolean isSendP2p2;
    short segment;
    int data_len;
    int begin_seg;
    int hdr_len;
    short serial;
    long sec;
    long usec;
    int pcm_ReceiveSize;
    byte[] pcmData;

    /**
     * Queues outgoing call audio and starts the sending thread if it is not running yet. Data is
     * dropped silently unless gt exists and reports both an open and a playing call.
     */
    public void sendCallData(byte[] data, boolean isPlayTwoWayVideo) {

        // Queues outgoing call audio and starts the sending thread if it is not running yet

        if(gt != null  && gt.getIsOpenCall() && gt.getIsPlayCall()){

            try {

                basket.put(data);
                // The sending thread reads this field on every pass, so a later call can switch a
                // running call between audio-only and audio plus video.
                this.isPlayTwoWayVideo = isPlayTwoWayVideo;

                if(!isCallStart){
                    // Cleared before each new thread so the p2p2 announcement is sent once at the
                    // start of every sending session.
                    isSendP2p2 = false;
                    callThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Set inside the thread, not before start(); sendCallData keys off
                            // this flag to decide whether to start another thread.
                            isCallStart = true;
                            // basket.poll() does not wait, so with an empty queue this loop
                            // repeats without blocking until a condition turns false.
                            while(gt.getIsRunning() && gt.getIsOpenCall() && gt.getIsPlayCall()){

                                try {
                                    // Resolved again on every pass; if resolution fails, call_loc
                                    // keeps its previous value, which is null on the first pass.
                                    call_loc = InetAddress.getByName(server_ip);
                                } catch (Exception e) {
                                }

                                if (fuho_p2p1.this.isPlayTwoWayVideo) {

                                    // Dual transmission: send audio and video separately

                                    try {
                                        // The flag is set even when the send below is skipped
                                        // because isStop is set or gt stopped running, so no retry
                                        // follows.
                                        if(!isSendP2p2) {

                                            // Random key in the range 1..1000
                                            int p2p_hex_id = (int) (Math.random() * 1000) + 1;
                                            String split = new String(Util.VCP_SPLIT_CHAR);
                                            String p2p2 = "";

                                            // Format: M:p2p2[SEP]K:key[SEP]Z:[SEP]V:0,E=h265,R=720x480,F=15[SEP]A:0,E=g711u
                                            p2p2 += ("M:" + "p2p2");
                                            p2p2 += (split + "K:" + String.valueOf(p2p_hex_id));
                                            p2p2 += (split + "Z:");
                                            p2p2 += (split + "V:" + "0" + "," + "E=" + "h265" + "," + "R=" + "720x480" +","+ "F="+ String.valueOf(15));
                                            p2p2 += (split + "A:" + "0" + "," + "E=" + "g711u");

                                            // L carries the character count of the p2p2 body,
                                            // which equals its byte count only while the content
                                            // is single-byte text.
                                            String snd_str = "VCP" + split + "L:" + p2p2.length() + split + p2p2;
                                            DatagramPacket packet = new DatagramPacket(snd_str.getBytes(),
                                                    snd_str.getBytes().length, call_loc,
                                                    Integer.valueOf(server_port).intValue());
                                            if (gt.getIsRunning() && !isStop) {
                                                ds.send(packet);
                                                Log.d("DD","P2P Send p2p2:" + snd_str);
                                            }
                                            isSendP2p2 = true;
                                            Thread.sleep(10);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // Dual transmission: send audio separately

                                    byte[] data = basket.poll();
                                    // 320-byte frames are cut from leftover bytes plus new data; a
                                    // tail shorter than 320 is kept in pcmData for the next pass.
                                    // Example: 100 left plus 500 new gives 600, one frame is sent
                                    // and 280 are kept.
                                    if(null != data && data.length > 0) {
                                        byte[] pcmTempData = null;
                                        int size = pcm_ReceiveSize + data.length;
                                        pcmTempData = new byte[size];
                                        // pcmData is read only when pcm_ReceiveSize is positive,
                                        // so a stale buffer left behind when the size drops to 0
                                        // is never used.
                                        if(pcm_ReceiveSize > 0) {
                                            System.arraycopy(pcmData, 0, pcmTempData, 0, pcm_ReceiveSize);
                                        }
                                        System.arraycopy( data, 0, pcmTempData, pcm_ReceiveSize, data.length);
                                        begin_seg = 1;
                                        hdr_len = 12;
                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                        int iPos = 0;
                                        while(size >= 320){
                                            byte[] pcm_709u = new byte[320];
                                            System.arraycopy(pcmTempData, iPos, pcm_709u, 0, 320);
                                            try {
                                                data_len = 320;
                                                // The cap never applies to audio, since 320 is below
                                                // segment (1358 - 12 = 1346).
                                                if(data_len > segment)data_len = segment;
                                                // The serial wraps from 32767 to 0, so it stays
                                                // non-negative and fits the two header bytes, low
                                                // byte first. One counter is shared by audio and
                                                // video packets.
                                                if (serial < 32767)
                                                    serial++;
                                                else
                                                    serial = 0;
                                                s_head[0] = (byte) (serial & 0xFF);
                                                s_head[1] = (byte) (serial >> 8 & 0xFF);
                                                // -128 sets bit 0x80, which this code sets only on a
                                                // first segment; audio ORs in 0x20, giving 0xA0 in
                                                // every audio header.
                                                s_head[2] = -128;
                                                s_head[2] |= (byte) 0x20;
                                                s_head[3] = (byte) callCH;
                                                SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                long time = new Date().getTime();
                                                sec = time / 1000;
                                                byte[] sec_ = Util.longToBytes(sec);
                                                // Milliseconds become microseconds. Example: time
                                                // 1234567 ms gives sec 1234 and usec 567000.
                                                usec = (time % 1000) * 1000;
                                                byte[] usec_ = Util.longToBytes(usec);
                                                // Takes the last four bytes of Util.longToBytes in
                                                // reverse order, keeping only the low 32 bits of
                                                // each value.
                                                s_head[4] = sec_[7];
                                                s_head[5] = sec_[6];
                                                s_head[6] = sec_[5];
                                                s_head[7] = sec_[4];
                                                s_head[8] = usec_[7];
                                                s_head[9] = usec_[6];
                                                s_head[10] = usec_[5];
                                                s_head[11] = usec_[4];
                                                // An audio packet is 12 header bytes plus 320
                                                // samples, 332 bytes in all.
                                                pkt = new byte[s_head.length + pcm_709u.length];
                                                System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                                                System.arraycopy(pcm_709u, 0, pkt, s_head.length, pcm_709u.length);
                                                pkt_len = hdr_len + data_len;
                                                DatagramPacket packet = new DatagramPacket(
                                                        pkt, pkt_len,
                                                        call_loc, Integer.valueOf(server_port).intValue());
                                                if (gt.getIsRunning() && !isStop) {
                                                    ds.send(packet);
                                                }
                                            }
                                            catch (Exception e) {
                                            }
                                            size -= 320;
                                            iPos += 320;
                                        }

                                        if(size > 0) {
                                            pcmData = new byte[size];
                                            System.arraycopy(pcmTempData, iPos, pcmData, 0, size);
                                        }
                                        // Must stay in step with pcmData; if the size were left
                                        // unreset, old bytes would be copied again.
                                        pcm_ReceiveSize = size;
                                    }


                                    // Dual transmission: send up to three encoded video frames

                                    int pktCnt = 0;
                                    while (pktCnt < 3) {
                                        // At least one frame is always left in
                                        // Util.Camera_Encode_Queue; at most three frames are sent
                                        // per pass.
                                        if (Util.Camera_Encode_Queue.size() <= 1) {
                                            break;
                                        }
                                        try {
                                            byte[] temp = Util.Camera_Encode_Queue.poll();

                                            if(null != temp && temp.length > 0) {
                                                int p2p_len = temp.length;
                                                begin_seg = 1;
                                                hdr_len = 12;
                                                segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                                int nalu = 0;
                                                sec = 0;
                                                usec = 0;
                                                boolean isKeyFrame = false;
                                                // The first five bytes are compared with
                                                // H265_I_Header. A frame shorter than five bytes
                                                // throws, which is caught below and ends this pass's
                                                // video loop.
                                                byte[] t_temp = new byte[5];
                                                for (int i = 0; i < t_temp.length; i++) {
                                                    t_temp[i] = temp[i];
                                                }
                                                if (Arrays.equals(H265_I_Header, t_temp) || Arrays.equals(
                                                        H265_I_Header, t_temp)) {
                                                    isKeyFrame = true;
                                                }
                                                // A frame is split so no datagram exceeds 1358
                                                // bytes. The first segment has a 12-byte header and
                                                // up to 1346 payload bytes; later ones have a 3-byte
                                                // header and up to 1355. Example: a 3000-byte frame
                                                // is sent as 1346, 1355 and 299.
                                                while (p2p_len > 0) {
                                                    int dl = p2p_len;
                                                    if (p2p_len > segment) {
                                                        dl = segment;
                                                    }
                                                    if (serial < 32767)
                                                        serial++;
                                                    else
                                                        serial = 0;
                                                    s_head[0] = (byte) (serial & 0xFF);
                                                    s_head[1] = (byte) (serial >> 8 & 0xFF);
                                                    // 0x80 marks only the first segment of a frame; the
                                                    // low bits give 0x03 for key frames and 0x04 for
                                                    // other video.
                                                    if (begin_seg == 1) {
                                                        s_head[2] = -128;
                                                    }
                                                    else {
                                                        s_head[2] = 0;
                                                    }
                                                    if (isKeyFrame) {
                                                        s_head[2] |= (byte) 0x03;
                                                    }
                                                    else {
                                                        s_head[2] |= (byte) 0x04;
                                                    }
                                                    // Channel and timestamp go only into the first
                                                    // segment. Later segments copy just s_head[0..2]:
                                                    // serial and flags.
                                                    if (begin_seg == 1) {
                                                        s_head[3] = (byte) callCH;
                                                        SimpleDateFormat simpl = new SimpleDateFormat(
                                                                "yyyy-MM-dd HH:mm");
                                                        long time = new Date().getTime();
                                                        sec = time / 1000;
                                                        byte[] sec_ = Util.longToBytes(sec);
                                                        usec = (time % 1000) * 1000;
                                                        byte[] usec_ = Util.longToBytes(usec);
                                                        s_head[4] = sec_[7];
                                                        s_head[5] = sec_[6];
                                                        s_head[6] = sec_[5];
                                                        s_head[7] = sec_[4];
                                                        s_head[8] = usec_[7];
                                                        s_head[9] = usec_[6];
                                                        s_head[10] = usec_[5];
                                                        s_head[11] = usec_[4];
                                                        pkt_len = s_head.length + dl;
                                                        pkt = new byte[pkt_len];
                                                        System.arraycopy(s_head, 0, pkt, 0,
                                                                s_head.length);
                                                        System.arraycopy(temp, 0, pkt,
                                                                s_head.length, dl);
                                                        // Everything after the first segment uses the short
                                                        // header, so segment grows to 1355 for the rest of
                                                        // this frame.
                                                        begin_seg = 0;
                                                        hdr_len = 3;
                                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                                    }
                                                    else {
                                                        pkt_len = (hdr_len + dl);
                                                        pkt = new byte[pkt_len];

                                                        System.arraycopy(s_head, 0, pkt, 0,
                                                                hdr_len);
                                                        // nalu is the offset already sent. The first-segment
                                                        // branch copies from 0, which is the same because
                                                        // nalu is still 0 there.
                                                        System.arraycopy(temp, nalu,
                                                                pkt, hdr_len, dl);
                                                    }
                                                    DatagramPacket packet = new DatagramPacket(
                                                            pkt, pkt_len,
                                                            call_loc, Integer.valueOf(server_port).intValue());
                                                    if (gt.getIsRunning() && !isStop) {
                                                        // Every key-frame segment is delayed by 10 ms,
                                                        // spreading large frames over time instead of
                                                        // sending them back to back.
                                                        if(isKeyFrame) {
                                                            Thread.sleep(10);
                                                        }
                                                        ds.send(packet);

                                                    }
                                                    nalu += dl;
                                                    p2p_len -= dl;
                                                }
                                            }

                                        } catch (Exception e) {
                                            Log.e("DD", e.toString());
                                            // Any failure while sending a frame ends the video
                                            // step for this pass; remaining frames wait in the
                                            // queue.
                                            break;
                                        }
                                        pktCnt++;
                                    }
                                } else {

                                    // Single transmission: send audio only

                                    byte[] data = basket.poll();
                                    if(null != data && data.length > 0) {
                                        byte[] pcmTempData = null;
                                        int size = pcm_ReceiveSize + data.length;
                                        pcmTempData = new byte[size];
                                        if(pcm_ReceiveSize > 0) {
                                            System.arraycopy(pcmData, 0, pcmTempData, 0, pcm_ReceiveSize);
                                        }
                                        System.arraycopy( data, 0, pcmTempData, pcm_ReceiveSize, data.length);
                                        begin_seg = 1;
                                        hdr_len = 12;
                                        pkt = null;
                                        // Single mode fills one 1358-byte buffer again for every
                                        // packet; pkt_len limits the send to the first 332 bytes.
                                        pkt = new byte[P2P_UDP_PKT_SIZE];
                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                        int iPos = 0;
                                        while(size >= 320){
                                            byte[] pcm_709u = new byte[320];
                                            System.arraycopy(pcmTempData, iPos, pcm_709u, 0, 320);
                                            try {
                                                data_len = 320;
                                                if(data_len > segment)data_len = segment;
                                                if (serial < 32767)
                                                    serial++;
                                                else
                                                    serial = 0;
                                                s_head[0] = (byte) (serial & 0xFF);
                                                s_head[1] = (byte) (serial >> 8 & 0xFF);
                                                s_head[2] = -128;
                                                s_head[2] |= (byte) 0x20;
                                                s_head[3] = (byte) callCH;
                                                SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                long time = new Date().getTime();
                                                sec = time / 1000;
                                                byte[] sec_ = Util.longToBytes(sec);
                                                usec = (time % 1000) * 1000;
                                                byte[] usec_ = Util.longToBytes(usec);
                                                s_head[4] = sec_[7];
                                                s_head[5] = sec_[6];
                                                s_head[6] = sec_[5];
                                                s_head[7] = sec_[4];
                                                s_head[8] = usec_[7];
                                                s_head[9] = usec_[6];
                                                s_head[10] = usec_[5];
                                                s_head[11] = usec_[4];
                                                System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                                                System.arraycopy(pcm_709u, 0, pkt, s_head.length, pcm_709u.length);
                                                pkt_len = hdr_len + data_len;
                                                DatagramPacket packet = new DatagramPacket(
                                                        pkt, pkt_len,
                                                        call_loc,Integer.valueOf(server_port).intValue());
                                                if (gt.getIsRunning() && !isStop) {
                                                    ds.send(packet);
                                                    Log.d("DD","P2P Only Send Audio serial =" + serial + "," +pkt_len);
                                                }
                                            }
                                            catch (Exception e) {
                                            }
                                            size -= 320;
                                            iPos += 320;
                                        }

                                        if(size > 0) {
                                            pcmData = new byte[size];
                                            System.arraycopy(pcmTempData, iPos, pcmData, 0, size);
                                        }
                                        pcm_ReceiveSize = size;
                                    }
                                }
                            }
                            // Reset when the loop ends so the next sendCallData during an open
                            // call starts a fresh thread.
                            isCallStart = false;
                            Log.d("DD","isCallStart = false;");
                        }
                    });
                    callThread.start();
                }
            }catch (Exception e){

            }
        }
        Log.d("TAG", "stop callThread");
    }
}
