package com.jalviria.fuhoviewer.util;

import android.util.Log;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Sends call audio data to the server as UDP packets: a threaded test sender and
 * two synchronous senders, along with the fields they share.
 */
public class fuho_p2p1 {
    /**
     * Maximum UDP packet size in bytes. sendCallData_old derives segment from it as 1358 - 3 =
     * 1355.
     */
    private static int P2P_UDP_PKT_SIZE    =  1358;

    DatagramSocket ds;
    boolean isStop;
    private String server_ip;
    private String server_port;

    short serial;
    long sec, usec;

    int data_len ;
    short segment;
    int hdr_len, pkt_len;
    byte[] s_head;

    int begin_seg;

    byte[] pkt;
    InetAddress call_loc;
    int callCH;

    private GetVideoThread gt;

    /**
     * Sends one audio buffer on a new thread, but only while gt exists and the call is both open
     * and playing. The buffer is copied first, so the caller may reuse tmpData once this returns.
     */
    public void sendCallDataTest(final byte[] tmpData) {
        if(gt != null) {
            if (gt.getIsOpenCall() && gt.getIsPlayCall()) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            byte[] callData = new byte[tmpData.length];
                            System.arraycopy(tmpData, 0, callData, 0, callData.length);

                            int len = callData.length;
                            data_len = len > segment?segment: len;

                            // Serial wraps to 0 after 0x7FFF, so it never goes negative. For
                            // example, 32767 is followed by 0.
                            if(serial < 0x7FFF){
                                serial ++;
                            }else{
                                serial = 0;
                            }
                            s_head[0] = (byte)(serial & 0x00FF);   // low byte first
                            s_head[1] = (byte)((serial >> 8) & 0x00FF);   // high byte second

                            // Header bytes 2 and 3 are written only for the first packet. Later
                            // packets reuse whatever s_head already holds. Byte 2 becomes 0xA0
                            // (0x80 | 0x20), and byte 3 holds the call channel.
                            if(begin_seg == 1){
                                call_loc = InetAddress.getByName(server_ip);
                                s_head[2] = (byte) 0x80;
                                s_head[2] |= (0x20);
                                s_head[3] = (byte) callCH;
                                begin_seg = 0;
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            long timeStamp = new Date().getTime();
                            // Splits the millisecond clock into whole seconds and the remaining
                            // microseconds. For example, 5123 ms gives sec 5 and usec 123000.
                            sec = (timeStamp/1000);
                            byte[] tmpSec = Util.longToBytes(sec);
                            usec = (timeStamp%1000)*1000;
                            byte[] tmp_usec = Util.longToBytes(usec);

                            // Takes elements 7 down to 4 of each converted array, reversing their
                            // order. Only four of the eight bytes of sec and usec are sent.
                            s_head[4] = tmpSec[7];
                            s_head[5] = tmpSec[6];
                            s_head[6] = tmpSec[5];
                            s_head[7] = tmpSec[4];
                            s_head[8] = tmp_usec[7];
                            s_head[9] = tmp_usec[6];
                            s_head[10] = tmp_usec[5];
                            s_head[11] = tmp_usec[4];

                            System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                            // pkt must hold s_head.length + callData.length bytes. Otherwise the
                            // copy throws, and the catch below drops this packet.
                            System.arraycopy(callData, 0, pkt, s_head.length,callData.length);

                            // Only the first hdr_len + data_len bytes of pkt go out, with data_len
                            // capped at segment.
                            pkt_len = hdr_len + data_len;
                            DatagramPacket dp = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));

                            // If the video thread has stopped or isStop is set, the packet is
                            // built but not sent.
                            if (gt.getIsRunning() && !isStop) {
                                ds.send(dp);
                            }
                        } catch (Exception e) {
                            Log.d("TAG", "stop callThread");
                        }
                    }
                }).start();
            }
        }
        Log.d("TAG", "stop callThread");
    }

    /**
     * Empty audio exits the loop at once and sends nothing.
     */
    public void sendCallData_old(byte[] audio){
        int data_remain ;
        int pkt_pos = 0;
        int len = audio.length;

        data_remain = len ;
        while (true) {
            try {
                if (data_remain == 0) {
                    break;
                }

                data_len = data_remain > segment?segment: data_remain;

                serial ++;
                s_head[0] = (byte)(serial & 0x00FF);   // low byte first
                s_head[1] = (byte)((serial >> 8) & 0x00FF);   // high byte second

                if(begin_seg == 1){
                    call_loc = InetAddress.getByName(server_ip);
                    s_head[2] = (byte) 0x80;
                    s_head[2] |= (0x20);
                    s_head[3] = (byte) 0x00;
                }
                // Cleared after every packet, so the host lookup and header bytes 2 and 3 happen
                // only once until begin_seg is set to 1 again.
                begin_seg = 0;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long timeStamp = new Date().getTime();
                sec = (timeStamp/1000);
                byte[] tmpSec = Util.longToBytes(sec);
                // Here usec is milliseconds × 100. For example, 123 ms gives 12300.
                usec = (timeStamp%1000)*100;
                byte[] tmp_usec = Util.longToBytes(usec);

                s_head[4] = tmpSec[7];
                s_head[5] = tmpSec[6];
                s_head[6] = tmpSec[5];
                s_head[7] = tmpSec[4];
                s_head[8] = tmp_usec[7];
                s_head[9] = tmp_usec[6];
                s_head[10] = tmp_usec[5];
                s_head[11] = tmp_usec[4];

                System.arraycopy(s_head, 0, pkt, pkt_pos, s_head.length);
                System.arraycopy(audio, 0, pkt, s_head.length,audio.length);

                pkt_len = hdr_len + data_len;
                DatagramPacket dp = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));

                if (gt.getIsRunning() && !isStop) {
                    ds.send(dp);
                }

                if (begin_seg == 1) {
                    begin_seg = 0;
                    hdr_len = 3;
                    segment = (short)(P2P_UDP_PKT_SIZE - 3);
                }
                data_remain -= data_len;
            }catch (Exception e){
                Log.d("TAG", "stop callThread");
            }

        }
        Log.d("TAG", "stop callThread");
    }

    public void creatCall(byte[] audio){
        int data_remain ;
        int pkt_pos = 0;
        int len = audio.length;

        data_remain = len ;
        while (true) {
            try {
                if (data_remain == 0) {
                    break;
                }

                data_len = data_remain > segment?segment: data_remain;

                serial ++;
                s_head[0] = (byte)(serial & 0x00FF);   // low byte first
                s_head[1] = (byte)((serial >> 8) & 0x00FF);   // high byte second

                if(begin_seg == 1){
                    call_loc = InetAddress.getByName(server_ip);
                    s_head[2] = (byte) 0x80;
                    s_head[2] |= (0x20);
                    s_head[3] = (byte) 0x00;
                }
                begin_seg = 0;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long timeStamp = new Date().getTime();
                sec = (timeStamp/1000);
                byte[] tmpSec = Util.longToBytes(sec);
                // usec is a per-packet counter here rather than being taken from the clock.
                usec += 1;
                byte[] tmp_usec = Util.longToBytes(usec);

                s_head[4] = tmpSec[7];
                s_head[5] = tmpSec[6];
                s_head[6] = tmpSec[5];
                s_head[7] = tmpSec[4];
                s_head[8] = tmp_usec[7];
                s_head[9] = tmp_usec[6];
                s_head[10] = tmp_usec[5];
                s_head[11] = tmp_usec[4];

                System.arraycopy(s_head, 0, pkt, pkt_pos, s_head.length);
                System.arraycopy(audio, 0, pkt, s_head.length,audio.length);

                pkt_len = hdr_len + data_len;
                DatagramPacket dp = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));

                if (gt.getIsRunning() && !isStop) {
                    ds.send(dp);
                }

                data_remain -= data_len;
            }catch (Exception e){
                Log.d("TAG", "stop callThread");
            }

        }
        Log.d("TAG", "stop callThread");
    }

}
