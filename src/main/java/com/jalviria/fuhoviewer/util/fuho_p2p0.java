/*
 * Registers a device with a server over UDP in a single request and reply. The constructor only
 * stores the server address, port text, device id, token, the caller's socket, the activity and a
 * handler. process_p2p0 builds a VCP message that carries the socket's own local IP and port,
 * sends it once, and blocks for up to three seconds waiting for one reply. It returns the reply as
 * text, or an empty string if anything fails. Because it sends and receives on the calling thread,
 * the call belongs off the Android main thread.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.jalviria.fuhoviewer.DeviceControlActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class fuho_p2p0 {

    private String server_ip;
    private String server_port;
    private String device_id;
    private String tokenid;
    DatagramSocket ds;
    private final int TIMEOUT = 3000; // Timeout period (ms)
    DeviceControlActivity m_MainActivity = null;
    Handler handler;

    public fuho_p2p0(String server_ip, String server_port, String device_id, String tokenid, DatagramSocket ds, DeviceControlActivity m_MainActivity, Handler handler) {
        this.server_ip = server_ip;
        this.server_port = server_port;
        this.device_id = device_id;
        this.tokenid = tokenid;
        this.ds = ds;
        this.m_MainActivity = m_MainActivity;
        this.handler=handler;

    }
    /**
     * All failures, including an unknown host, a port string that is not a number, or a timeout,
     * end in the empty string rather than an exception.
     */
    public String process_p2p0(){

        int tryTime = 0;
        byte[] bsRX = new byte[1024];
        String rtnStr = "";
        final String loc_ip = Util.getMyIp(tokenid, m_MainActivity, handler);

        if(Util.isShowLog) {
            if (m_MainActivity != null) {
                m_MainActivity.runOnUiThread(new Runnable() {//排到主线程消息队列进行处理
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(m_MainActivity, "p2p0 send LocalIP/Port:\n" + loc_ip + ":" + ds.getLocalPort() + "\nUID = " + device_id, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });

            }
        }

        String s = new String(Util.VCP_SPLIT_CHAR);

        String sendStr = "M:p2p0" + s + "I:" + device_id + s + "K:" + tokenid
                + s + "B:Android" + s + "D:" + loc_ip
                + ":" + ds.getLocalPort();

        // The L: field counts the characters of sendStr, which are counted before the "VCP" header
        // and the L: field itself are added.
        String resData = "VCP" + s + "L:" + sendStr.length()
                + s + sendStr;
        // The token is replaced with *** so that it does not appear in the log.
        Log.i("TAG", "VCP 002 process_p2p0 resData: "+resData.replace("K:" + tokenid, "K:***"));

        try {
            //服务器端或P2p端 的ip和端口 都正确吗？
            Log.i("TAG", "VCP 001 process_p2p0 server_ip: "+server_ip+",port:"+server_port);
            InetAddress addr = InetAddress.getByName(server_ip);

            DatagramPacket dpSend = new DatagramPacket(resData.getBytes(), resData.getBytes().length, addr, Integer.valueOf(server_port));
            DatagramPacket dpRx = new DatagramPacket(bsRX, bsRX.length);
            boolean receiveFlag = false;   //收到回复的标记
            // The timeout stays set on the shared socket after this method returns, so it also
            // applies to the caller's later receives.
            ds.setSoTimeout(TIMEOUT);   // Maximum receive blocking time (milliseconds)
            // Since tryTime starts at 0 and the test is tryTime < 1, this loop sends exactly one
            // packet and makes one receive attempt.
            while (!receiveFlag && tryTime < 1) {
                ds.send(dpSend);  // P2p部 发送用UDP端口 向服务器发送UID信息
                try {
                    // The socket accepts a packet from any sender; the sender's address is only
                    // logged, not compared with server_ip.
                    ds.receive(dpRx);
                    String pac_ip=dpRx.getAddress().getHostAddress();
                    Log.i("TAG", "003 process_p2p0 receive IP" +":"+ pac_ip+","+ dpRx.getPort());
                    receiveFlag = true;
                } catch (Exception e) { //如果没有连接设备
                    tryTime++;
                    Log.i("TAG", "Time out," + (1 - tryTime) + " more tries...");
                }
            }

            if (receiveFlag) {
                // Only the received length is decoded; with a 1024-byte buffer, any longer
                // datagram has already been cut to that size by the socket.
                rtnStr = new String(dpRx.getData(), 0, dpRx.getLength());
                Log.d("TAG", "rtnValue = " +rtnStr);
            } else {
                Log.i("TAG", "process_p2p0 No response -- give up.");
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return rtnStr;
    }



}
