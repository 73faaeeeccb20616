/*
 * Runs one device session over a shared UDP socket. It sends text VCP control messages (M:p2p1,
 * p2p2 or p2p3 with device id, token and options) and receives binary media packets: the first
 * packet of each frame has a 12-byte header, later ones a 3-byte header. process_p2p1 and
 * process_p2p3 rebuild frames as packets arrive, while process_p2p1_r and process_p2p3_r store
 * packets in treeMap by extended serial for a RecombinantThread to rebuild in order. Frames go to
 * gt.UpdatFrame_DK_P2P or DownLoad_P2P, and audio is decoded into an AudioTrack. sendCallData
 * sends talk audio and camera frames back, and SendP2PThread repeats the handshake every second.
 */
package com.jalviria.fuhoviewer.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.jalviria.fuhoviewer.audio.G711UCodec;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Each receive method blocks its caller until its loop ends. isStop, isH265, isI, aryWH, treeMap,
 * the audio track and the call-sending fields are instance state that the receive loops,
 * SendP2PThread, RecombinantThread and the call thread all read or write.
 */
public class fuho_p2p1 {
	private static final int TIMEOUT = 5000;
	private static final int TIMEOUT2 = 10000;
	private static final int AIMS_TIME_S = 10000;
	private static final int AIMS_TIME_M = 20000;
	/**
	 * Upper bound for every datagram sent here, header included; payload room per packet is this
	 * minus the current header length.
	 *
	 * Maximum UDP packet size in bytes. sendCallData_old derives segment from it as 1358 - 3 =
	 * 1355.
	 */
	private static int P2P_UDP_PKT_SIZE = 1358;

	/**
	 * server_ip and server_port start as the address given to the constructor. The p2p1 receive
	 * paths overwrite them with the source address of a p2p1, p2p2 or p2p3 reply, so later control
	 * messages and call packets go to that learned address.
	 */
	private String server_ip = "";
	private String server_port = "";
	private String device_id = "";
	/**
	 * Sent as the K: field of every request. A reply whose K: field differs ends the receive loop,
	 * and the method returns "999".
	 */
	private String tokenid = "";
	private GetVideoThread gt = null;
	/**
	 * The receive loops set this socket's timeout and buffer size, and the control senders,
	 * SendP2PThread and the call senders all write to it from their own threads.
	 */
	DatagramSocket ds = null;
	/**
	 * Set for a channel once a first packet of type 3 or 4 arrives, right after
	 * gt.changeAV_265_P2P is called for it. It picks the H.265 or H.264 path when recording and is
	 * passed with every delivered frame.
	 */
	private boolean[] isH265 = new boolean[64];
	/**
	 * Receives UI messages by numeric code. When the session is not live, the constructor replaces
	 * it with gt's download or playback handler.
	 */
	private Handler handler = null;
	/**
	 * 是否播放实时流
	 */
	boolean isLiveVideo = true;
	//是否推视频
	boolean isPushVideo = false;
	/**
	 * When true (and not live), frames are handed to downLoad_P2P instead of being shown, the
	 * sub-stream switch is not made, and time-outs past the end of the window finish the download.
	 */
	boolean isDownload = false;
	// Per channel: true once an I frame has come in; all are cleared when a packet is lost.
	boolean[] isI = new boolean[64];
	/**
	 * Candidate addresses, each a map with "Address" and "Port" keys. Until a peer address is
	 * learned, each once-a-second round sends one p2p1 request to every entry, naming that entry
	 * in C:.
	 */
	ArrayList<HashMap<String, String>> addrAry;
	/**
	 * Channel number mapped to {width, height} strings parsed from a V: field such as
	 * V:0,R=1280x720,F=25. No frame is delivered for a channel that has no entry here.
	 */
	public HashMap<Integer, String[]> aryWH;
	/**
	 * Playback window from gt: index 0 is the start and index 1 the end, both in the
	 * yyyy-MM-dd+HH:mm:ss form that sdf1 parses and Util.isPlayEnd compares against.
	 */
	String[] PBTime_SE;

	Thread callThread;
	/**
	 * Unbounded queue of outgoing call audio buffers. sendCallData fills it, the call thread
	 * drains it, and reSetCall and the end of every receive loop empty it.
	 */
	LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<byte[]>();
	
	private boolean haveIFrame = false;
	boolean bIsCreateFile = false; 
	FileOutputStream fos = null;
	FileOutputStream fos_Audio = null;
	String fileName = "";
	String audioFileName = "";

	int iVideoFrameRate = 25;
	GetDownloadSubThread subThread = null;
	long currDateTime = 0L;

	/**
	 * True while a call thread exists. sendCallData starts a new thread only when this is false,
	 * and the thread clears it when its loop ends.
	 */
	boolean isCallStart = false;
	
	/**
	 * Wakes once a second while gt runs and isStop is clear. It logs when more than 20 000 ms have
	 * passed since currDateTime; a currDateTime of 0 turns the check off.
	 */
	public class GetDownloadSubThread extends Thread {

		@Override
		public void run() {
			// 判斷緒件執行狀態
			while (gt.getIsRunning() && !isStop) {
				try {

					if (currDateTime > 0) {
						long tempCurrDateTime = new Date().getTime();
						long a = (tempCurrDateTime - currDateTime);
						if (a > 1000 * 20) {
							Log.i("TAG", "SubThread");
						}
					}

					sleep(1000);
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Binds the session to gt and its socket. It copies the live/playback mode, PBTime_SE and
	 * handler choice from gt and loads addrAry. gt must not be null, because it is dereferenced at
	 * once. Live sessions wait 20 000 ms (AIMS_TIME_M) before switching to the sub stream; other
	 * sessions keep 10 000 ms.
	 */
	public fuho_p2p1(String server_ip, String server_port, String device_id,
						String tokenid, GetVideoThread gt,
						DatagramSocket ds) {

		this.server_ip = server_ip;
		this.server_port = server_port;

		this.device_id = device_id;
		this.tokenid = tokenid;
		this.gt = gt;
		this.ds = ds;
		Arrays.fill(isH265, false);
		aryWH = new HashMap<Integer, String[]>();
		Arrays.fill(isI, false);

		handler = this.gt.getHand();
		isLiveVideo = this.gt.getIsLiveVideo();
		// For playback, the handler depends on the mode: gt.getHandDownload() for downloads,
		// otherwise gt.getHandPB(). Live sessions keep gt.getHand().
		if (!isLiveVideo) {
			PBTime_SE = this.gt.getPBTime_SE();
			isPushVideo = this.gt.getIsPushVideo();
			isDownload = this.gt.getIsDownload();
			if (isDownload)
				handler = this.gt.getHandDownload();
			else
				handler = this.gt.getHandPB();
		} else if (isLiveVideo) {
			aimsTime = AIMS_TIME_M;
		}

		if(this.gt != null){
			addrAry = this.gt.getAddressList();
		}

	}

	/**
	 * Does the same setup as the first constructor but also stores s_ip, s_port and localIndex. It
	 * does not load addrAry from gt.
	 */
	public fuho_p2p1(String server_ip, String server_port, String device_id,
						String tokenid, GetVideoThread gt,
						DatagramSocket ds, int localIndex, String s_ip, String s_port) {

		this.s_ip = s_ip;
		this.s_port = s_port;
		this.localIndex = localIndex;

		this.server_ip = server_ip;
		this.server_port = server_port;

		this.device_id = device_id;
		this.tokenid = tokenid;
		this.gt = gt;
		this.ds = ds;
		Arrays.fill(isH265, false);
		aryWH = new HashMap<Integer, String[]>();
		Arrays.fill(isI, false);

		handler = this.gt.getHand();
		isLiveVideo = this.gt.getIsLiveVideo();
		if (!isLiveVideo) {
			PBTime_SE = this.gt.getPBTime_SE();
			isPushVideo = this.gt.getIsPushVideo();
			isDownload = this.gt.getIsDownload();
			if (isDownload)
				handler = this.gt.getHandDownload();
			else
				handler = this.gt.getHandPB();
		} else if (isLiveVideo) {
			aimsTime = AIMS_TIME_M;
		}

	}

	boolean isDual = false;
	private String saveFileNameLead = "";
	//下载完成
	boolean isDownloadFinish = false;

	/**
	 * Set after message code 201 has been sent for the first delivered frame, so that code goes
	 * out at most once per instance.
	 */
	boolean isEBtn = false;
	/**
	 * The decoder and track are built on the first audio payload that is due to play and dropped
	 * again by closeAudio. The track is 8000 Hz, mono, 16-bit PCM, with six times the minimum
	 * buffer size.
	 */
	G711UCodec g711u = null;
	AudioTrack audio_track = null;
	int audio_track_size = 0;
	int sampleRate = 8000; // 单位 hz

	/**
	 * 停止
	 */
	boolean isStop = false;

	long lastTime = 0L;
	long currentTime = 0L;
	long aimsTime = AIMS_TIME_S;

	/**
	 * Created when a download starts; it stays null if setting up the download fails. The boolean
	 * from stopDown chooses message code 7 (true) or 8 (false).
	 */
	DownLoad_P2P downLoad_P2P = null;
	private String s_ip = "0.0.0.0";	
	private String s_port = "-1";	
	int localIndex = 0;
	boolean isrun = true;
	boolean isLinkOK = false;

	/**
	 * dp_send_p2p1_3 is the repeated handshake request (p2p1 or p2p3) and dp_send_p2p2 the
	 * follow-up. SendP2PThread sends one of them each second, and each receive method nulls both
	 * when its loop ends.
	 */
	DatagramPacket dp_send_p2p1_3;
	InetAddress p2p1ReSetIP;
	int p2p1ReSetPort = 0;
	/**
	 * Set once a reply's source address has replaced server_ip. From then on, each p2p1 round goes
	 * only to that address instead of to every addrAry entry.
	 */
	boolean isResetAddress = false;
	/**
	 * Channel byte written into byte 3 of each outgoing call header. It is set by reSetCall.
	 */
	int callCH;

	/**
	 * Send-side state shared by all call senders. serial is a 16-bit little-endian sequence;
	 * sendCallData and sendCallDataTest wrap it to 0 after 32767. s_head is the header being built
	 * and begin_seg marks the first packet of a frame. hdr_len is 12 for that first packet and 3
	 * for the rest, and segment is the payload room left: 1358 − 12 = 1346 or 1358 − 3 = 1355.
	 */
	short serial = 0;
	byte[] s_head = new byte[12];
	int begin_seg = 1, frag_no = 0, hdr_len = 12;
	int pkt_len, data_len;
	short segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
	int ret;
	long sec = 0, usec = 0;
	/**
	 * Outgoing datagram bytes. sendCallData replaces this array for each audio buffer or packet,
	 * so its length is not always P2P_UDP_PKT_SIZE.
	 */
	byte pkt[] = new byte[P2P_UDP_PKT_SIZE];

	/**
	 * Destination for call packets. The call thread resolves it from server_ip on each pass, so a
	 * learned peer address takes effect.
	 */
	InetAddress call_loc = null;
	/**
	 * The call thread sends a video buffer whose first five bytes equal these as type 3 (key
	 * frame); any other buffer goes as type 4.
	 */
	final byte[] H265_I_Header = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x40 };

	/**
	 * isSendP2p2 records that the current call thread has sent its p2p2 stream announcement. It is
	 * cleared whenever sendCallData starts a new thread.
	 */
	DatagramPacket dp_send_p2p2;
	boolean isSendP2p2 = false;

	/**
	 * Holds call audio left over after cutting 320-byte chunks, which is carried into the next
	 * buffer: pcmData holds the bytes and pcm_ReceiveSize their count.
	 */
	int pcm_ReceiveSize = 0;
	byte[] pcmData = null;
	/**
	 * Chooses the call thread's mode on each pass: true sends audio plus camera frames, false
	 * sends audio only. Each sendCallData call updates it.
	 */
	boolean isPlayTwoWayVideo = false;
	/**
	 * 是否获取到P2P2.0 3.0的画面， 1.0 是否播放画面
	 */
	boolean isGetP2P1_3 = false;
	/**
	 * Reorder buffer for the _r receive paths. Keys are packet serials extended past the 16-bit
	 * wrap. Each value holds "size" (the datagram length) and "data" (a copy of the whole receive
	 * buffer). The receive loop adds entries while RecombinantThread removes them from the head,
	 * which is why the map is synchronized.
	 */
	SortedMap<Long, Map<String, Object>> treeMap = Collections
			.synchronizedSortedMap(new TreeMap<Long, Map<String, Object>>());
	boolean isDecoderP_r = true;

	/**
	 * Sends one p2p3 request with A: set to the given value, on a new thread and to the current
	 * server_ip and port. Nothing is sent while gt is stopped or changing channel or isStop is
	 * set, and any failure is only logged.
	 */
	public void changeAudio(final String audio) {
		new Thread(new Runnable() {
			public void run() {
				try {
					byte rebuf[] = new byte[10240];
					String split = new String(Util.VCP_SPLIT_CHAR);
					String temp = "";
					temp = "M:p2p3" + split + "I:" + device_id + split + "K:"
							+ tokenid + split + "A:" + audio;

					// Every VCP message is framed as VCP, then L: with the body's length in
					// characters, then the body, all joined by Util.VCP_SPLIT_CHAR. The receivers
					// split replies on the same separator.
					String msg = "VCP" + split + "L:" + temp.length() + split
							+ temp;
					InetAddress targetAddress = InetAddress.getByName(server_ip);
					DatagramPacket dp_send = new DatagramPacket(
							msg.getBytes(), msg.getBytes().length,
							targetAddress, Integer.valueOf(server_port));
					DatagramPacket dp = new DatagramPacket(rebuf, rebuf.length);
					if (gt.getIsRunning()
							&& !gt.getisChangeCH() && !isStop) {
						ds.send(dp_send);
					}
				} catch (Exception e) {
					Log.d("TAG", "");
				}

			}

		}).start();

	}

	String speedVideo = "1";
	/**
	 * Stores the speed as text in speedVideo before sending, so the receive loops react at once.
	 * Only speed "1" lets monitored audio play and lets frame pacing run in plain playback.
	 * Example: changeSpeed(2) sends F:2, and channel audio stays silent until speed 1 is set
	 * again.
	 */
	public void changeSpeed(int iSpeed) {
		final String speed = speedVideo = String.valueOf(iSpeed);
		new Thread(new Runnable() {
			public void run() {
				try {
					Log.d("TAG", "changeSpeed iSpeed = " + speedVideo);
					byte rebuf[] = new byte[10240];
					String split = new String(Util.VCP_SPLIT_CHAR);
					String temp = "";
					temp = "M:p2p3" + split + "I:" + device_id + split + "K:"
							+ tokenid + split + "F:" + speed;

					String msg = "VCP" + split + "L:" + temp.length() + split
							+ temp;
					InetAddress targetAddress = InetAddress.getByName(server_ip);
					DatagramPacket dp_send = new DatagramPacket(
							msg.getBytes(), msg.getBytes().length,
							targetAddress, Integer.valueOf(server_port));
					DatagramPacket dp = new DatagramPacket(rebuf, rebuf.length);
					if (gt.getIsRunning()
							&& !gt.getisChangeCH() && !isStop) {
						ds.send(dp_send);
					}
				} catch (Exception e) {
					Log.d("TAG", "");
				}

			}

		}).start();

	}

	/**
	 * Sends F:0 without touching speedVideo, so local audio and pacing keep following the last
	 * speed set through changeSpeed(int).
	 */
	public void changeSpeed() {

		new Thread(new Runnable() {
			public void run() {
				try {
					byte rebuf[] = new byte[10240];
					String split = new String(Util.VCP_SPLIT_CHAR);
					String temp = "";
					temp = "M:p2p3" + split + "I:" + device_id + split + "K:"
							+ tokenid + split + "F:" + "0";

					String msg = "VCP" + split + "L:" + temp.length() + split
							+ temp;
					InetAddress targetAddress = InetAddress.getByName(server_ip);
					DatagramPacket dp_send = new DatagramPacket(
							msg.getBytes(), msg.getBytes().length,
							targetAddress, Integer.valueOf(server_port));
					DatagramPacket dp = new DatagramPacket(rebuf, rebuf.length);
					if (gt.getIsRunning()
							&& !gt.getisChangeCH() && !isStop) {
						ds.send(dp_send);
					}
				} catch (Exception e) {
					Log.d("TAG", "");
				}

			}

		}).start();

	}

	/**
	 * Prepares for a new call on callCH. It drops queued audio and restarts the serial, header and
	 * segment state, so the next packet is numbered 1 and begins with a full 12-byte header. It
	 * neither stops a running call thread nor clears leftover pcmData or pcm_ReceiveSize.
	 */
	public void reSetCall(int callCH) {
		try {
			basket.clear();
		} catch (Exception e) {

		}
		this.callCH = callCH;
		serial = 0;
		s_head = new byte[12];
		begin_seg = 1;
		frag_no = 0;
		hdr_len = 12;
		pkt_len = 0;
		data_len = 0;
		ret = 0;
		segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
		sec = 0;
		usec = 0;
		pkt = new byte[P2P_UDP_PKT_SIZE];
		call_loc = null;
	}

    /**
     * Acts only while gt has the call open and playing. The thread then loops while those stay
     * true and polls basket without waiting, so it keeps running until the call closes rather than
     * until the queue empties. The isPlayTwoWayVideo value from the latest call decides each
     * pass's mode.
     */
    public void sendCallData(byte[] data, boolean isPlayTwoWayVideo) {

        // Queues outgoing call audio and starts the sending thread if it is not running yet

        if(gt != null  && gt.getIsOpenCall() && gt.getIsPlayCall()){

            try {

                basket.put(data);
                this.isPlayTwoWayVideo = isPlayTwoWayVideo;

                // isCallStart is set here, before start(), so a second sendCallData arriving
                // before the thread runs does not start another thread.
                if(!isCallStart){
                    isSendP2p2 = false;
                    isCallStart = true;
                    callThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Also set before start(); sendCallData keys off
                            // this flag to decide whether to start another thread.
                            isCallStart = true;
                            while(gt.getIsRunning() && gt.getIsOpenCall() && gt.getIsPlayCall()){

                                try {
                                    // Resolved on every pass so a changed server_ip is picked up.
                                    // If resolution fails, the previous call_loc stays.
                                    call_loc = InetAddress.getByName(server_ip);
                                } catch (Exception e) {
                                }

                                if (fuho_p2p1.this.isPlayTwoWayVideo) {

                                    // Dual transmission: send audio and video separately

                                    try {
                                        // The announcement goes out once per call thread, followed
                                        // by a 10 ms pause before the first media packet. A send
                                        // failure still leaves isSendP2p2 unset and is only
                                        // printed.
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

                                            // Framed like every other VCP message: the L: value is
                                            // the character length of the p2p2 body built above.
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
                                    if(null != data && data.length > 0) {
                                        // Leftover bytes from the previous buffer come first, then
                                        // 320-byte chunks are cut. Example: 100 bytes left plus a
                                        // 500-byte buffer gives 600 bytes; one chunk goes out and
                                        // 280 bytes wait in pcmData.
                                        byte[] pcmTempData = null;
                                        int size = pcm_ReceiveSize + data.length;
                                        pcmTempData = new byte[size];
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
                                                if(data_len > segment)data_len = segment;
                                                // serial is shared with the video packets below, so
                                                // audio and video draw on one sequence. It wraps to
                                                // 0 after 32767.
                                                if (serial < 32767)
                                                    serial++;
                                                else
                                                    serial = 0;
                                                // Each audio chunk is a whole frame. Byte 2 is 0x80
                                                // (−128 as a signed byte) ORed with 0x20, meaning
                                                // first packet of type 32, and byte 3 is the call
                                                // channel. Bytes 4–7 carry the send time's seconds
                                                // and bytes 8–11 its microseconds, taken from bytes
                                                // 7 down to 4 of Util.longToBytes.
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
                                                // pkt is sized 12 + 320, and pkt_len is hdr_len +
                                                // data_len, the same 332 bytes, since 320 always
                                                // fits in segment here.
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

                                        // Keeps the tail for the next buffer. When size is 0,
                                        // pcm_ReceiveSize becomes 0 and the next pass does not
                                        // read pcmData.
                                        if(size > 0) {
                                            pcmData = new byte[size];
                                            System.arraycopy(pcmTempData, iPos, pcmData, 0, size);
                                        }
                                        pcm_ReceiveSize = size;
                                    }


                                    // Dual transmission: send up to three encoded video frames

                                    int pktCnt = 0;
                                    // Sends up to three camera frames per pass, and only while
                                    // more than one is queued, so at least one frame always stays
                                    // in Util.Camera_Encode_Queue.
                                    while (pktCnt < 3) {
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
                                                // The first five bytes decide key-frame status. A
                                                // frame shorter than five bytes throws here; the
                                                // catch logs it and ends this pass's video loop.
                                                byte[] t_temp = new byte[5];
                                                for (int i = 0; i < t_temp.length; i++) {
                                                    t_temp[i] = temp[i];
                                                }
                                                if (Arrays.equals(H265_I_Header, t_temp) || Arrays.equals(
                                                        H265_I_Header, t_temp)) {
                                                    isKeyFrame = true;
                                                }
                                                // Example: a 3000-byte frame leaves as three
                                                // datagrams of 12 + 1346, 3 + 1355 and 3 + 299
                                                // bytes, because hdr_len and segment switch to 3 and
                                                // 1355 after the first packet.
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
                                                    // Byte 2 carries 0x80 only on the frame's first
                                                    // packet, ORed with the type: 3 for a frame that
                                                    // starts with H265_I_Header, 4 otherwise.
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
                                                    // Only the first packet carries the channel and the
                                                    // send time; it then switches hdr_len and segment to
                                                    // continuation values for the rest of this frame.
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
                                                        // The first packet copies from offset 0 while nalu
                                                        // is still 0. Later packets copy from nalu, the
                                                        // count of bytes already sent.
                                                        System.arraycopy(temp, 0, pkt,
                                                                s_head.length, dl);
                                                        begin_seg = 0;
                                                        hdr_len = 3;
                                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                                    }
                                                    else {
                                                        // Continuation packets carry only the first three
                                                        // header bytes: the two serial bytes and the flags
                                                        // byte.
                                                        pkt_len = (hdr_len + dl);
                                                        pkt = new byte[pkt_len];

                                                        System.arraycopy(s_head, 0, pkt, 0,
                                                                hdr_len);
                                                        System.arraycopy(temp, nalu,
                                                                pkt, hdr_len, dl);
                                                    }
                                                    DatagramPacket packet = new DatagramPacket(
                                                            pkt, pkt_len,
                                                            call_loc, Integer.valueOf(server_port).intValue());
                                                    if (gt.getIsRunning() && !isStop) {
                                                        // Each packet of a key frame waits 10 ms before it
                                                        // is sent.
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
                                            break;
                                        }
                                        pktCnt++;
                                    }
                                } else {

                                    // Single transmission: send audio only

                                    byte[] data = basket.poll();
                                    // Audio-only mode handles the queue the same way as the audio
                                    // step of dual mode, but writes into one reused array of
                                    // P2P_UDP_PKT_SIZE bytes per buffer.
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
                            // Clearing the flag on exit lets the next sendCallData start a fresh
                            // thread once the call is open and playing again.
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

    /*
     * Sends call audio data to the server as UDP packets: a threaded test sender and
     * two synchronous senders, along with the fields they share.
     */

    public void sendCallDataTest(final byte[] tmpData) {
        // Sends one buffer as one datagram on its own thread, holding this instance's lock so
        // concurrent calls do not interleave header fields. Only the first call after reSetCall
        // (begin_seg 1) writes flags 0xA0 and the channel and resolves call_loc; later calls reuse
        // those header bytes. Data longer than pkt can hold after the 12-byte header makes the
        // copy throw, and the packet is dropped with a log line.
        if(gt != null) {
            if (gt.getIsOpenCall() && gt.getIsPlayCall()) {
                new Thread(new Runnable() {
                    public void run() {
                        synchronized (fuho_p2p1.this) {
                        try {
                            byte[] callData = new byte[tmpData.length];
                            System.arraycopy(tmpData, 0, callData, 0, callData.length);

                            int len = callData.length;
                            // pkt_len counts at most segment payload bytes. Example: a 320-byte
                            // buffer gives pkt_len 12 + 320 = 332.
                            data_len = len > segment?segment: len;

                            if(serial < 0x7FFF){
                                serial ++;
                            }else{
                                serial = 0;
                            }
                            s_head[0] = (byte)(serial & 0x00FF);   // low byte first
                            s_head[1] = (byte)((serial >> 8) & 0x00FF);   // high byte second

                            if(begin_seg == 1){
                                call_loc = InetAddress.getByName(server_ip);
                                s_head[2] = (byte) 0x80;
                                s_head[2] |= (0x20);
                                s_head[3] = (byte) callCH;
                                begin_seg = 0;
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            long timeStamp = new Date().getTime();
                            // Same time encoding as sendCallData: whole seconds in bytes 4–7 and
                            // (ms % 1000) × 1000 microseconds in bytes 8–11.
                            sec = (timeStamp/1000);
                            byte[] tmpSec = Util.longToBytes(sec);
                            usec = (timeStamp%1000)*1000;
                            byte[] tmp_usec = Util.longToBytes(usec);

                            s_head[4] = tmpSec[7];
                            s_head[5] = tmpSec[6];
                            s_head[6] = tmpSec[5];
                            s_head[7] = tmpSec[4];
                            s_head[8] = tmp_usec[7];
                            s_head[9] = tmp_usec[6];
                            s_head[10] = tmp_usec[5];
                            s_head[11] = tmp_usec[4];

                            System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                            System.arraycopy(callData, 0, pkt, s_head.length,callData.length);

                            pkt_len = hdr_len + data_len;
                            DatagramPacket dp = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));

                            if (gt.getIsRunning() && !isStop) {
                                ds.send(dp);
                            }
                        } catch (Exception e) {
                            Log.d("TAG", "stop callThread");
                        }
                        }
                    }
                }).start();
            }
        }
        Log.d("TAG", "stop callThread");
    }

    /**
     * Sends audio synchronously on the calling thread, cut into pieces of at most segment bytes,
     * each after hdr_len header bytes. Flags 0xA0 and channel 0 are written only on the first
     * piece after reSetCall, while begin_seg is 1. Here the microsecond field is (ms % 1000) ×
     * 100. An empty buffer sends nothing.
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
                begin_seg = 0;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long timeStamp = new Date().getTime();
                sec = (timeStamp/1000);
                byte[] tmpSec = Util.longToBytes(sec);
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
                System.arraycopy(audio, len - data_remain, pkt, s_head.length, data_len);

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
                // data_remain shrinks only after a send attempt returns normally, so an exception
                // inside the loop leads to the same slice being tried again.
                data_remain -= data_len;
            }catch (Exception e){
                Log.d("TAG", "stop callThread");
            }

        }
        Log.d("TAG", "stop callThread");
    }

    /**
     * Splits audio the same way as sendCallData_old, but the microsecond field is a counter that
     * rises by one per packet from whatever usec holds. Example: with segment 1346 and hdr_len 12,
     * 3000 bytes leave as 1346, 1346 and 308 payload bytes.
     */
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
                System.arraycopy(audio, len - data_remain, pkt, s_head.length, data_len);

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

    /**
     * Keep-alive sender. Once a second it sends dp_send_p2p1_3 until a reply sets isGetP2P1_3,
     * then dp_send_p2p2. It skips a round while ds or dp_send_p2p2 is null and stops after
     * setCancel or when gt stops. Each receive method starts one and cancels it when its loop
     * ends.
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
     * Runs a p2p1 session with reordering on the calling thread. Each media packet is stored in
     * treeMap under its extended serial, and one second after the first one a RecombinantThread is
     * started to rebuild and deliver frames. The loop ends on the first receive time-out or error,
     * a token mismatch, gt stopping or changing channel, or isStop. Returns "999" after a time-out
     * or mismatch, otherwise an empty string. The argument sets isDecoderP_r.
     */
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
        // For playback, playTime[0] starts as the all-zero placeholder, so end-of-play checks on a
        // time-out are skipped until a frame time has been written. Index 1 gets the window end
        // and index 2 the start.
        if (!isLiveVideo) {
            playTime[0] = "0000-00-00+00:00:00";
            if (null != PBTime_SE) {
                playTime[1] = PBTime_SE[1];
                playTime[2] = PBTime_SE[0];
            } else {
                playTime[1] = "0000-00-00+00:00:00";
                playTime[2] = "0000-00-00+00:00:00";
            }
            // For a download, the file name lead is gt's device name, an underscore and the start
            // time with '+' turned to '_' and ':' to '-'. stu is the parsed start and downTime the
            // window length in ms. A parse failure leaves downLoad_P2P null.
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
        // identifier asks for the stream with p2p1 and names in C: the address it is sent to.
        // identifier3 is the p2p2 follow-up that is sent once a p2p2 or p2p3 reply has arrived.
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
            // The main stream waits up to 10 s per receive with a larger socket buffer; the sub
            // stream waits 5 s. Because the loop allows one time-out, this is how long silence may
            // last before the session ends.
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
            // iTryTime < 1 means a single receive time-out or error ends the loop; any handled
            // packet resets it to 0.
            while (gt.getIsRunning() && iTryTime < 1 && tokenState && !gt.getisChangeCH() && !isStop) {
                long currentTimeMillis = new Date().getTime();
                // At most once a second, before a peer address is known, one p2p1 goes to each
                // addrAry entry naming that entry in C:; after that, it goes only to the learned
                // address. p2p2 is added once a p2p2 or p2p3 reply has been seen.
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
                    // The receive buffer is reused for every packet. Bytes 0–2 decide between a
                    // VCP text reply and a binary media packet, and bytes 0–11 are the media
                    // header.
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
                            // Field 0 is VCP and field 1 the L: length, so field 2 is the first
                            // body field. A reply with fewer than three fields throws here and is
                            // handled like a time-out. A p2p1 in that field means the peer
                            // answered directly, and its source address replaces server_ip and
                            // port for all later requests.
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
                                // Any other reply is scanned field by field: K: checks the token,
                                // V: records resolution and frame rate per channel, and M:p2p2 or
                                // M:p2p3 marks that the stream is being sent.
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
                                            // vs[0] is the channel, so V:1,R=640x360 stores
                                            // {"640","360"} under channel 1.
                                            if (j.startsWith("R=")) {
                                                String[] rs = vs[i].substring(2, vs[i].length()).split("x");
                                                Log.d("TAG","解析度：   "+rs[0]+"   "+rs[1]);
                                                aryWH.put(Integer.valueOf(vs[0]), rs);
                                            }
                                            if (vs[i].startsWith("F=")) {
                                                int channel = Integer.valueOf(vs[0]);
                                                // Frame rates for channels outside 0–63 are ignored,
                                                // keeping the index inside mFrameSp.
                                                if (channel >= 0 && channel < mFrameSp.length) {
                                                    mFrameSp[channel] = Integer.valueOf(vs[i].substring(2, vs[i].length()));
                                                }
                                            }
                                        }
                                    }
                                    if (receiveString[n].startsWith("M:")) {
                                        if (receiveString[n].substring(2, receiveString[n].length()).trim().equals("p2p2")
                                                || receiveString[n].substring(2, receiveString[n].length()).trim().equals("p2p3")) {
                                            // Switches SendP2PThread from p2p1 to p2p2 and is one
                                            // of the conditions RecombinantThread checks before
                                            // delivering frames.
                                            isGetP2P1_3 = true;
                                            // Learns the peer address from this reply only if no
                                            // earlier p2p1, p2p2 or p2p3 reply has set one.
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
                        // On the main stream, outside downloads, gt.changSub_P2P is called once
                        // lastTime is more than aimsTime old, and lastTime restarts so the next
                        // switch waits a full period.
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

                        // The entry keeps a copy of the whole receive buffer, because recBuff is
                        // overwritten by the next receive; "size" says how many of its bytes are
                        // valid.
                        byte[] audioData = new byte[recBuff1.length];
                        System.arraycopy(recBuff1, 0, audioData, 0, recBuff1.length);
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("size", length);
                        item.put("data", audioData);
                        // When the extended key comes within 100 of Long.MAX_VALUE, the buffer and
                        // the wrap offset start over.
                        if (currentPacketId + oldPacketIdHigh >= 9223372036854775707L) {
                            lastPacketId = 0;
                            treeMap.clear();
                            oldPacketIdHigh = 0;
                        }
                        // A serial of 0 after a key above 31767 is taken as a wrap, and later
                        // serials are offset by that key. Example: after a last key of 65535,
                        // serial 1 maps to 65536.
                        if (currentPacketId == 0x00&&lastPacketId>31767) {
                            oldPacketIdHigh = lastPacketId;
                        }
                        lastPacketId = currentPacketId + oldPacketIdHigh;
                        treeMap.put(lastPacketId, item);
                        // The reassembly thread starts once packets have been arriving for more
                        // than a second. The count stored by then becomes its backlog: it takes
                        // from the head only while treeMap holds more entries than that. Example:
                        // 50 packets in the first second keep it 50 packets behind.
                        if (new Date().getTime() > timeNowHigh + 1000 && Recombinant == null) {
                            int size = treeMap.size();
                            Recombinant = new RecombinantThread(size, mFrameSp, true);
                            // playTime is shared with the thread, which writes each delivered
                            // frame's time into playTime[0]; the time-out check below reads it.
                            Recombinant.playTime_r = playTime;
                            if (isDownload) {
                                Recombinant.setDownloadData(stu, downTime);
                            }
                            Recombinant.start();
                        }
                    }

                    // The try counter resets on every packet, whether a VCP reply or media.
                    iTryTime = 0;
                } catch (Exception e) {
                    state = "";
                    iTryTime++;
                    Log.i("TAG", "Time out," + (1 - iTryTime) + " more tries...");
                    state = "999";
                    // For playback, a time-out after the end of the window sends code 5. For a
                    // download, it sends code 10 once, then 7 if downLoad_P2P.stopDown returns
                    // true or 8 otherwise, and marks the download finished.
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

                    // The continue re-tests the loop condition, which now fails because iTryTime
                    // is 1.
                    continue;
                }

            }

            // Stops the keep-alive sender and the reassembly thread, waiting until that thread has
            // ended so it no longer reads treeMap, then drops the handshake packets and releases
            // audio.
            sendP2PThread.setCancel();
            if (Recombinant != null) {
                Recombinant.stopRun();
                Recombinant.join();
            }
            dp_send_p2p1_3 = null;
            dp_send_p2p2 = null;
            this.closeAudio();
            basket.clear();
            return state;
        } catch (Exception e) {
            sendP2PThread.setCancel();

            e.printStackTrace();
        }
        return state;
    }

    /**
     * Runs a p2p3 session with reordering. It sends M:p2p3 with md5 in V: and F:1, repeats that
     * every 3 s until a p2p3 reply arrives, then sends p2p2 every second. Media packets are keyed
     * into treeMap as in process_p2p1_r and drained by a RecombinantThread without download
     * recording. No peer address is learned here. Returns "999" after a token mismatch or a
     * time-out; a single time-out ends the loop.
     */
    public String process_p2p3_r(boolean isDecoderP_r, String md5, String authentication) {
        String privateKey = "";
        DatagramPacket dp_recei;
        this.isDecoderP_r = isDecoderP_r;
        this.haveIFrame = false;
        this.isStop = false;
        if (isH265 != null) {
            Arrays.fill(isH265, false); // 视频编码全部初始化
        }
        if (isI != null) {
            Arrays.fill(isI, false); // Iframe判断标志全部初始化
        }
        // Clears resolution and codec state so this session relearns them from its own V: replies
        // and frame types.
        aryWH.clear();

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
            String vcp_m_p2p3 = "VCP" + split + "L:" + p2p3Sq.length() + split + p2p3Sq;
            // ―― VCP ――
            String p2p2Sq = "M:p2p2" + split + "I:" + device_id + split + "K:" + tokenid;
            String vcp_m_p2p2 = "VCP" + split + "L:" + p2p2Sq.length() + split + p2p2Sq;

            Log.i("TAG", "VCP 001 process_p2p3 server_ip: " + server_ip + ",port:" + server_port);

            InetAddress ipAddr = InetAddress.getByName(server_ip);
            // A non-numeric server_port throws here; the outer catch then returns an empty result
            // without starting the keep-alive thread.
            int port = Integer.valueOf(server_port);

            dp_send_p2p1_3 = new DatagramPacket(vcp_m_p2p3.getBytes(), vcp_m_p2p3.getBytes().length, ipAddr, port);
            dp_send_p2p2 = new DatagramPacket(vcp_m_p2p2.getBytes(), vcp_m_p2p2.getBytes().length, ipAddr, port);
            dp_recei = new DatagramPacket(buf2, buf2.length);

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
            while (gt.getIsRunning() && intTmp < 1 && canStart && !gt.getisChangeCH() && !isStop) {
                long currentTime = new Date().getTime();
                // After the p2p3 reply, p2p2 is sent every second. count makes the p2p2 packet be
                // rebuilt from vcp_m_p2p2 only on the first of these sends.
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
                // Until the device answers with M:p2p3, the request is repeated here every 3 s,
                // alongside SendP2PThread's once-a-second send.
                if (!isGetP2P1_3 && currentTime > (sendTime + 3000)) {
                    ds.send(dp_send_p2p1_3);
                    sendTime = currentTime;
                }

                try {
                    ds.receive(dp_recei);   // TimeoutException

                    // 接收刷新计时
                    intTmp = 0;
                    byte[] buffer = dp_recei.getData();
                    // 获取接收包的长度
                    int len = dp_recei.getLength();

                    byte[] head = new byte[12];
                    byte[] vcpBuf = new byte[3];
                    System.arraycopy(buffer, 0, head, 0, 12);
                    System.arraycopy(buffer, 0, vcpBuf, 0, 3);
                    String vcs_d = new String(vcpBuf);
                    // Text replies never enter treeMap; the continue skips to the next receive.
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
                                                aryWH.put(Integer.valueOf(arryF[0]), wh);
                                            }
                                        }
                                        /** Frame Rate */
                                        if (arryF[j].startsWith("F=")) {
                                            int frameRate = Integer.valueOf(arryF[j].substring(2, arryF[j].length()));
                                            int channel = Integer.valueOf(arryF[0]);
                                            if (channel >= 0 && channel < blockListSum.length) {
                                                blockListSum[channel] = frameRate;
                                            }
                                        }
                                    }
                                }

                                // M:p2p3 switches both SendP2PThread and the resend logic above
                                // over to p2p2.
                                if (mesgArr[i].startsWith("M:")) {
                                    String msg_message = (mesgArr[i]).substring(2, mesgArr[i].length());
                                    if (msg_message.equals("p2p3")) {
                                        isGetP2P1_3 = true;
                                    }
                                }
                            }
                        }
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

                    byte[] videoArray = new byte[buffer.length];
                    System.arraycopy(buffer, 0, videoArray, 0, videoArray.length);

                    Map<String, Object> vi = new HashMap<String, Object>();
                    vi.put("size", len);
                    vi.put("data", videoArray);

                    // 序号将要溢出或首次收到1号帧时重新开始排序
                    if (frameSn + syncStamp >= 9223372036854775707L || (isFirstFrame && frameSn == 1)) {
                        // The first serial-1 packet also restarts the one-second timer, so the
                        // reassembly thread's backlog is counted from that point.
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
                    // Same one-second start rule as process_p2p1_r. blockListSum carries the
                    // per-channel frame rates from V: replies into the thread.
                    if (new Date().getTime() > initTimeStandard + 1000 && recombinantThread == null) {
                        Log.d("TAG_RecombinantThread", "treeMap.size() = " + treeMap.size() + "~~~~~~~~~~~~");
                        recombinantThread = new RecombinantThread(treeMap.size(), blockListSum, false);
                        recombinantThread.playTime_r = playTime;
                        recombinantThread.start();
                    }
                } catch (Exception e) {
                    // 接收超时或数据处理出错
                    intTmp++;
                    Log.i("TAG", "Time out," + (1 - intTmp) + " more tries...");
                    privateKey = "999";
                    // Live sessions skip the end-of-play and download checks; the continue then
                    // ends the loop because intTmp is now 1.
                    if (isLiveVideo) {
                        continue;
                    }

                    // A playback time-out after the window end sends code 5. A download time-out
                    // after the end sends 10, then 7 or 8 from stopDown, once.
                    if (!isDownload) {
                        Message msg_req_alm = new Message();
                        if (!playTime[0].equals("0000-00-00+00:00:00") && Util.isPlayEnd(playTime[0], this.PBTime_SE[1], true)) {
                            msg_req_alm.what = 5;
                            handler.sendMessage(msg_req_alm);
                        }
                    } else {// 下载结束检测
                        if (Util.isPlayEnd(playTime[0], this.PBTime_SE[1], true)) {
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

            // Stops the keep-alive sender and waits for the reassembly thread before the handshake
            // packets are dropped and audio is closed.
            sendP2PThread.setCancel();
            if (null != recombinantThread) {
                recombinantThread.stopRun();
                recombinantThread.join();
            }

            dp_send_p2p1_3 = null;
            dp_send_p2p2 = null;
            closeAudio();
            basket.clear();
        } catch (Exception e) {
            sendP2PThread.setCancel();
            e.printStackTrace();
        }
        return privateKey;
    }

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
                // Same resend schedule as process_p2p3_r: p3 every 3 s until the p2p3 reply, then
                // p2p2 every second, with the p2p2 packet rebuilt on the first of those sends.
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
                            // Bytes 4–7 of a first packet hold the frame time; it becomes vlen
                            // once the previous frame has been handed on.
                            long frameVlen = Util.byte4ToLong(tmpI);
                            rawCH = rawHDR[3];

                            deliverFrame:
                            if ((byte_recv.size() > 0) && countCH >= 0 && countCH < isI.length && isI[countCH] && countCH < gt.getDeviceCH()) {
                                // Joins the byte_recv pieces into one array of mdNum bytes in
                                // arrival order.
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
                                        // With a hardware decoder, frames from channels other than
                                        // the one gt is playing are dropped; the labelled break
                                        // skips straight to starting the new frame.
                                        if (gt.HWDecoder && gt.getIsPlaymCH() != countCH) {
                                            // another channel is being played: drop this frame
                                            n = Seq;
                                            break deliverFrame;
                                        }
                                        // The first delivered playback frame calls gt.setStopRelay
                                        // once; isOut keeps it to one call.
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
                                        // isSetPlayTime_SE marks the first frame per channel.
                                        // FileTime[0] is set afterwards, so each call sees the
                                        // time of the frame before and FileTime[0] ends up holding
                                        // the delivered frame's time.
                                        gt.UpdatFrame_DK_P2P(data_l, mdNum, isSetPlayTime_SE[countCH], isH265[countCH], aryWH_local, countCH, false, frameRateLimit[countCH], FileTime, speed);
                                        isSetPlayTime_SE[countCH] = false;
                                        FileTime[0] = Util.longToDate(vlen)[0];
                                        if (isI[countCH] && gt.getIsMainStream()) {
                                            lastTime = new Date().getTime();
                                        }
                                        // For a push session, code 3 goes out once, on the first
                                        // delivered frame that is not H.265.
                                        if ((isPushVideo) && (firstI == 0) && (!isH265[countCH]) && gt.getIsRunning() && !isStop) {
                                            Message message = new Message();
                                            message.what = 3;
                                            handler.sendMessage(message);
                                            firstI = 1;
                                        }
                                        // On the main stream, code 8 with FileTime reports the
                                        // position unless the window end has been reached; frame
                                        // pacing follows.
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
                                                    // Nume carries the timing debt between frames. At 25
                                                    // fps the target is 1000 / 25 = 40 ms, so if 15 ms
                                                    // have passed since the last frame the thread sleeps
                                                    // 25 ms. A lag of more than a second is dropped by
                                                    // resetting Nume.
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
                                        // In the live path, the first frame stops the relay once.
                                        // With a hardware decoder it also sends code 5 and pauses
                                        // 100 ms before the first delivery.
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
                            // oldVideoI keeps the previous type, so a non-I frame that follows a
                            // wait (255) keeps the wait going.
                            int oldVideoI = VideoI;
                            byte_recv.clear();
                            isB_Frame = false;
                            mdNum = 0;

                            // The low seven bits of byte 2 are the frame type; the 0x80 bit only
                            // marks a first packet.
                            VideoI = rawHDR[2] & 0x7F;
                            // A channel outside 0–63 drops the frame: VideoI 255 makes its
                            // continuation packets skip.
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
                            // Continuation packets carry a 3-byte header and no channel, so rawCH
                            // is −1 for them.
                            mdNum1 = 3;
                        }

                        if (VideoI == 255 && audioMark != 32) {
                            n = Seq;
                            continue;
                        }
                        // The payload is the datagram length minus the 12- or 3-byte header; mdNum
                        // adds it whether the payload is video or audio.
                        int dataLen = rawLength - mdNum1;
                        mdNum += dataLen;
                        if (VideoI == 1 || VideoI == 2 || VideoI == 3 || VideoI == 4) {
                            byte[] t = new byte[dataLen];
                            System.arraycopy(rawdata, mdNum1, t, 0, dataLen);
                            byte_recv.add(t);
                        } else if (VideoI == 32 || audioMark == 32) {
                            if (!isDownload) {
                                // Audio plays only if it is on gt's audio channel at speed "1"
                                // with audio open and playing, or on the call channel during an
                                // open call. When neither audio nor a call is open, the output is
                                // closed.
                                if ((speedVideo.equals("1") && gt.getAudioCH() == rawCH && gt.getIsOpenAudio() && gt.getIsPlayAudio())
                                        || (gt.getCallCH() == rawCH && gt.getIsOpenCall() && gt.getIsPlayCall())) {
                                    byte[] audioData = new byte[dataLen];
                                    System.arraycopy(rawdata, mdNum1, audioData, 0, dataLen);
                                    if (g711u == null) {
                                        g711u = new G711UCodec();
                                    }
                                    if (audio_track == null) {
                                        // The AudioTrack arguments are given as numbers: 2 for
                                        // mono and 16-bit PCM, 3 for the music stream and 1 for
                                        // streaming mode, the same values as the named constants
                                        // used in process_p2p1.
                                        audio_track_size = AudioTrack.getMinBufferSize(sampleRate, 2, 2);
                                        audio_track = new AudioTrack(3, sampleRate, 2, 2, audio_track_size * 6, 1);
                                        audio_track.setStereoVolume(3.0F, 3.0F);
                                        audio_track.play();
                                    }
                                    if (g711u != null) {
                                        // pcm holds one short per payload byte, and write() is
                                        // given that many samples.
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
                        // n is updated for every packet that reaches this point, video or audio,
                        // so the next serial check compares against it.
                        n = Seq;

                    } else {
                        // Text replies update the token state, per-channel resolution and frame
                        // rate, and the p2p3 acknowledgement; they never reach the frame logic.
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
                    // A playback time-out past the window end sends code 5 and sets isStop.
                    if (!isLiveVideo) {
                        if (!isDownload) {
                            new Message();
                            if (!FileTime[0].equals("0000-00-00+00:00:00")
                                    && Util.isPlayEnd(FileTime[0], PBTime_SE[1], true)) {
                                Message message = new Message();
                                message.what = 5;
                                handler.sendMessage(message);
                                isStop = true;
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
            // Cleanup on a normal loop exit; the outer catch only prints the exception and returns
            // the report.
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

	public String process_p2p1(boolean _isDownload) {

		isStop = false;
		byte[] recbuff = new byte[1024 * 10];
		String retStr = "";
		int recvresult = 0;
		ArrayList<byte[]> outStream = new ArrayList<byte[]>();
		
		DatagramPacket dp_recv;
		boolean iscontine = true;
		
		boolean[] isHaveFrame;
		int[] realFrameRate = new int[64] ;
		Date dateS, dateE = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
		// simpleDateFormat ends up with the yyyy-MM-dd+HH:mm:ss pattern; it parses PBTime_SE here
		// and the frame times later for download progress.
		simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern("yyyy-MM-dd+HH:mm:ss");
		String[] Time_S_E = new String[3] ;
		double totalSpeed = 0 ;
		SendP2PThread sendP2PThread = new SendP2PThread();
		String show_log = "";

		if(!isLiveVideo) {

			Time_S_E[0] = "0000-00-00+00:00:00";
			if(PBTime_SE!=null) {
				Time_S_E[1] = PBTime_SE[1];
				Time_S_E[2] = PBTime_SE[0];  
			}
			else {
				Time_S_E[1] = "0000-00-00+00:00:00";
				Time_S_E[2] = "0000-00-00+00:00:00";
			}
			
			
			// totalSpeed is the window length in ms, PBTime_SE[1] minus PBTime_SE[0]; a ten-minute
			// window gives 600000. dateE keeps the parsed start for the progress figure.
			if(isDownload) {
				try {
					saveFileNameLead = gt.getDevuceName() + "_" + PBTime_SE[0].replace("+", "_");
					saveFileNameLead = saveFileNameLead.replace(":", "-");
					
					dateS = (simpleDateFormat.parse(PBTime_SE[1]));
					dateE = (simpleDateFormat.parse(PBTime_SE[0]));
					long lTotalTime = (dateS.getTime() - dateE.getTime());
					totalSpeed = lTotalTime;
					try {
						downLoad_P2P = new DownLoad_P2P(this.saveFileNameLead ,  this.gt.m_MainActivity);
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}
			}
		}
		String str_send = "";
		String resData = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR) + "I:" + device_id+ new String(Util.VCP_SPLIT_CHAR) + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR) +  "C:" +server_ip + ":" + server_port;
		resData = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:" + resData.length() + new String(Util.VCP_SPLIT_CHAR) + resData ;
		
		String resDataP2P1_2 = "M:p2p2" + new String(Util.VCP_SPLIT_CHAR) + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR) + "K:" + tokenid;
		resDataP2P1_2 = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:" + resDataP2P1_2.length() + new String(Util.VCP_SPLIT_CHAR) + resDataP2P1_2;
		
		InetAddress serverAddress;
		
		try {



			Log.i("TAGVCP", "VCP 001 process_p2p1 server_ip: "+server_ip+",port:"+server_port+"  resData = "+ resData);
			serverAddress = InetAddress.getByName(server_ip);	

			dp_send_p2p1_3 = new DatagramPacket(resData.getBytes(),
					resData.getBytes().length, serverAddress,
					Integer.valueOf(server_port));
			
			dp_send_p2p2 = new DatagramPacket(resDataP2P1_2.getBytes(),
					resDataP2P1_2.getBytes().length, serverAddress,
					Integer.valueOf(server_port));
			
			dp_recv = new DatagramPacket(recbuff, 1024 * 10);




			Log.d("TAG", "M：  p2p1 run setSoTimeout 1  ip=" + serverAddress + " server_ip=" + server_ip+"get timeout= ");
			if(this.gt.getIsMainStream()){
				ds.setSoTimeout(10000);
				Log.d("TAG", "M：  p2p1 run setSoTimeout 2  ip=" + serverAddress + " server_ip=" + server_ip);
				ds.setReceiveBufferSize((1024000));
			}
			else {
				ds.setSoTimeout(5000);
			}
			Log.d("TAG", "M：  p2p1 run setSoTimeout 3  ip=" + serverAddress + " server_ip=" + server_ip);

			isHaveFrame = new boolean[64];
			Arrays.fill(isHaveFrame, true);
			isGetP2P1_3 = false;

			sendP2PThread.start();

			Log.d("TAG", "dp_send_p2p2_p2p1"+" ~~~~~ send ");

			byte ch = 0;
			int frameType = 0xFF, audioType = 0xFF, oldFrameType = 0, frame_no,
					iRetryTimes = 1, iOutLength = 0;
			boolean isSendP2P2 = false, isIFrame = false, isPushSent = false, stopRelayDone = false;
			long lastFrame = 0 ,nowFrame, timetick = 0, downloadPercent = 0, delayTime = 0, lastFrameTime = 0;

			// iRetryTimes starts at 1, so one time-out or failure inside the receive step ends the
			// loop.
			while(gt.getIsRunning() && iRetryTimes > 0 && iscontine && !gt.getisChangeCH() && !isStop) {

				nowFrame = new Date().getTime();
				// Once a second it probes every addrAry entry, or only the learned address once
				// known, and adds p2p2 after a p2p2 or p2p3 reply.
				if(nowFrame > lastFrame+1000) {


					if(isResetAddress) {
						ds.send(dp_send_p2p1_3);
					} else {
						show_log = "p2p1 send :\n";

						for(int i=0;i<addrAry.size();i++)
						{
							try
							{
								String resDataBody = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR) + "I:" + device_id+ new String(Util.VCP_SPLIT_CHAR) + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR) + "C:" + addrAry.get(i).get("Address") +":"+addrAry.get(i).get("Port");
								String resDataList = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:" + resDataBody.length() + new String(Util.VCP_SPLIT_CHAR) + resDataBody;
								DatagramPacket dp_list = new DatagramPacket(resDataList.getBytes(), resDataList.getBytes().length, InetAddress.getByName(addrAry.get(i).get("Address")), Integer.valueOf(addrAry.get(i).get("Port")));
								ds.send(dp_list);
								show_log += (i + 1) + " " + resDataBody + "\n\n";

                                Log.d("TAGVCP", "M：  p2p1 run p2p1" + "  ip=" + serverAddress + " List send =" + addrAry.get(i).get("Address") + "/" + addrAry.get(i).get("Port") + "   resDataList = " + resDataList);
							}
							catch(Exception e)
							{
                            }
						}



						// With Util.isShowLog on, a live session shows the probe list through
						// gt.setShowLog until the relay has been stopped.
						if(Util.isShowLog)
						{
							if(handler!=null&&!stopRelayDone)
							{
								if(isLiveVideo)
								{
									gt.setShowLog(show_log + "UID = " + device_id);
								}
							}
						}
	                }



					if(isSendP2P2)
					{
						ds.send(dp_send_p2p2);
					}
					lastFrame = nowFrame;
				}
				
				try {
					// Each received packet resets lastTime. Bytes 0–2 tell a VCP reply from media,
					// and bytes 0–11 form the media header.
					ds.receive(dp_recv);
					recbuff = dp_recv.getData();
					recvresult = dp_recv.getLength();  
					byte[] data_hdr = new byte[12];
					byte[] data_id = new byte[3];
					byte[] data_protocol_type = new byte[5];
					byte[] data_datalen = new byte[4];
					System.arraycopy(recbuff, 0, data_hdr, 0, data_hdr.length);
					System.arraycopy(recbuff, 0, data_id, 0, data_id.length);
					retStr = "";
					System.arraycopy(recbuff, 12, data_protocol_type, 0, data_protocol_type.length);
					lastTime = new Date().getTime();
					
					if(new String(data_id).equals("VCP"))
					{
						String recvStr = new String(dp_recv.getData() , 0 , dp_recv.getLength());
						
						Log.d("TAGVCP", "M：   VCP Receive"+ recvStr);
						String[] capRertData = recvStr.split(new String(Util.VCP_SPLIT_CHAR));

						if(capRertData.length > 0) {

							
							// Field 2 is the first body field. A p2p1 there means the peer
							// answered directly: its source address replaces server_ip and port,
							// and both handshake packets are rebuilt for it.
							if (capRertData[2].startsWith("M:") && capRertData[2].substring(2, capRertData[2].length()).trim().equals("p2p1")) {
								p2p1ReSetIP = dp_recv.getAddress();
								p2p1ReSetPort = dp_recv.getPort();
								if(p2p1ReSetIP!= null && p2p1ReSetPort > 0){
									server_ip = p2p1ReSetIP.getHostAddress();
									server_port = String.valueOf(p2p1ReSetPort);
									str_send = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR) + "I:" + device_id+ new String(Util.VCP_SPLIT_CHAR) + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR) + "C:" +server_ip + ":" + server_port;
									str_send = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:" + str_send.length() + new String(Util.VCP_SPLIT_CHAR) + str_send;
									Log.d("TAGVCP", "get P2P 1 M： p2p1 server_ip=" + server_ip  + "  port = " + server_port +"   resData = " + str_send);									

									dp_send_p2p1_3 =  new DatagramPacket(str_send.getBytes(), str_send.getBytes().length,
											p2p1ReSetIP, p2p1ReSetPort);
									dp_send_p2p2 = new DatagramPacket(resDataP2P1_2.getBytes(),
											resDataP2P1_2.getBytes().length, p2p1ReSetIP,
											p2p1ReSetPort);
									ds.send(dp_send_p2p1_3);
									
									isResetAddress = true;
									
									if(Util.isShowLog)
									{
										if(handler!=null&&!stopRelayDone)
										{
											if(isLiveVideo)
											{
												gt.setShowLog("p2p1 received :\n" + p2p1ReSetIP + ":"
														+ p2p1ReSetPort + "\nUID = " + device_id);
											}
										}
									}
								}
							}
							else
							{

								
								// K: checks the token; V: records resolution and frame rate for
								// the channel named first in the list, for example
								// V:0,R=1280x720,F=25.
								for (int i=0; i<capRertData.length; i++) {
									if (capRertData[i].startsWith("K:"))
									{	
										String reResponceUID = capRertData[i].substring(2, capRertData[i].length()).trim();

										Log.i("TAG","p2p1 tokenid:" + reResponceUID + "," + tokenid);
										if (reResponceUID.equals(tokenid)) {

											Log.i("TAG", "p2p1 tokenid Match!!");
											iscontine = true;
										} else {

											Log.i("TAG", "p2p1 tokenid Not Match!!");
											iscontine = false;
											retStr = "999";
										}
									}
									
									if (capRertData[i].startsWith("V:"))
									{
										String videoInfo = capRertData[i].substring(2, capRertData[i].length());
										String[] vi = videoInfo.split(",");
										for(int j=0;j<vi.length;j++)
										{
											if(vi[j].startsWith("R="))
											{
												String rrr = vi[j].substring(2, vi[j].length());
												String[] wh = rrr.split("x");
												if(wh.length > 1)
												{
													Log.d("TAG", "\u89e3\u6790\u5ea6\uff1a   "+wh[0]+"   "+wh[1]);
													aryWH.put(Integer.valueOf(vi[0]) , wh);
												}
											}
											
											if(vi[j].startsWith("F="))
											{
												String rrr = vi[j].substring(2, vi[j].length());
												int f = Integer.valueOf(rrr);
												int videoCh = Integer.valueOf(vi[0]);
												
												if(videoCh >= 0 && videoCh < realFrameRate.length)
												{
													realFrameRate[videoCh] = f;
												}
											}
										}
									}
									
									// A p2p2 or p2p3 reply switches the keep-alive to p2p2 and
									// learns the peer address if none was set.
									if (capRertData[i].startsWith("M:") ) { 
										boolean isPushPic = capRertData[i].substring(2, capRertData[i].length()).trim().equals("p2p2");
										if(!isPushPic) {
											isPushPic = capRertData[i].substring(2, capRertData[i].length()).trim().equals("p2p3");
										}
										if(isPushPic)
										{
											isGetP2P1_3 = true;
											if(!isResetAddress)
											{
												p2p1ReSetIP = dp_recv.getAddress();
												p2p1ReSetPort = dp_recv.getPort();
												if(p2p1ReSetIP != null && p2p1ReSetPort > 0)
												{
													Log.d("TAG", "M：   p2p2 isResetAddress  " + capRertData[i] + " ip ="+ serverAddress);
													server_ip = p2p1ReSetIP.getHostAddress();
													server_port = String.valueOf(p2p1ReSetPort);
													str_send = "M:p2p1" + new String(Util.VCP_SPLIT_CHAR) + "I:" + device_id + new String(Util.VCP_SPLIT_CHAR) + "K:" + tokenid + new String(Util.VCP_SPLIT_CHAR) + "C:" +server_ip + ":" + server_port;
													isSendP2P2 = true;
													str_send = "VCP" + new String(Util.VCP_SPLIT_CHAR) + "L:" + str_send.length() + new String(Util.VCP_SPLIT_CHAR) + str_send;

													Log.d("TAGVCP","get P2P2 M： p2p1 server_ip="+server_ip  +"  port = " + server_port+"   resData = " + str_send);
													dp_send_p2p1_3 = new DatagramPacket(str_send.getBytes(), str_send.getBytes().length,
															p2p1ReSetIP, p2p1ReSetPort);
													dp_send_p2p2 = new DatagramPacket(resDataP2P1_2.getBytes(),
															resDataP2P1_2.getBytes().length, p2p1ReSetIP,
															p2p1ReSetPort);
													ds.send(dp_send_p2p1_3);
													isResetAddress = true;
												}
											}
											
											if(Util.isShowLog)
											{
												if(handler!=null&&!stopRelayDone)
												{
													if(isLiveVideo)
													{
														gt.setShowLog("p2p2 received :\n" + p2p1ReSetIP + ":"
																+ p2p1ReSetPort + "\nUID = " + device_id);
													}
												}
											}
											isSendP2P2 = true;
										}
									}
								}
							}
						}
					}
					else
					{
						if(gt.getIsMainStream() && !isDownload)
						{
							currentTime = new Date().getTime();
							if(currentTime>lastTime + aimsTime)
							{
								gt.changSub_P2P();
								lastTime = new Date().getTime();
							}
						}

						// packet sequence number, low byte first
						frame_no = (data_hdr[1] & 0xff) << 8 | data_hdr[0] & 0xff;
						if(frame_no != oldFrameType + 1)
						{
							// a packet was lost: drop data until the next I frame
							for(int j = 0;j < isI.length;j++)
							{
								isI[j] = false;
							}
							frameType = 0xFF;
						}
						oldFrameType = frame_no;

						byte newCh;
						byte packetCh;
						int payloadOffset;
						// A first packet closes the frame collected so far; its bytes 4–7 are the
						// new frame's time.
						if((data_hdr[2] & 0x80) != 0)
						{
							// first packet of a new frame: hand over the frame collected so far
							System.arraycopy(data_hdr, 4, data_datalen, 0, 4);
							long frameTime = Util.byte4ToLong(data_datalen);
							newCh = data_hdr[3];
							if(outStream.size() > 0 && isI[ch] && ch < gt.getDeviceCH())
							{
								byte[] nalDate = new byte[iOutLength];
								int iPos = 0;
								for(int i = 0;i < outStream.size();i++)
								{
									byte[] ba = outStream.get(i);
									System.arraycopy(ba, 0, nalDate, iPos, ba.length);
									iPos += ba.length;
								}
								
								String[] wh = aryWH.get((int) ch);
								if(wh != null && (isIFrame || (_isDownload && !gt.getisChangeCH())))
								{
									if(!isLiveVideo && gt.getIsRunning() && !isStop)
									{
										if(isDownload)
										{
											Log.d("TAGTime", "isDownload");
											Time_S_E[0] = Util.longToDate(timetick)[0];
											// Progress is counted in whole percent of the window.
											// With totalSpeed 600000 and a frame 180000 ms after
											// the start, round is 30; if 25 was reported before,
											// code 3 carries "5" and downloadPercent becomes 30.
											long round = Math.round((simpleDateFormat.parse(Time_S_E[0]).getTime() - dateE.getTime()) / totalSpeed * 100.0);
											if(downloadPercent < round)
											{
												Message msg = new Message();
												msg.what = 3;
												msg.obj = String.valueOf(round - downloadPercent);
												handler.sendMessage(msg);
												downloadPercent = round;
											}
											
											if(isH265[ch])
											{
												if(downLoad_P2P != null)
												{
													if(!haveIFrame)
													{
														if(isI[ch] && wh != null)
														{
															try
															{
																if(Integer.valueOf(wh[0]) > 0 && Integer.valueOf(wh[1]) > 0)
																{
																	downLoad_P2P.initAV(true);
																	int width = Integer.valueOf(wh[0]);
																	int height = Integer.valueOf(wh[1]);
																	if(width > 0 && height > 0)
																	{
																		downLoad_P2P.setCH(ch);
																		if(downLoad_P2P.createRecorder(width, height, realFrameRate[ch], true))
																		{
																			downLoad_P2P.UpdateFrame(nalDate, iOutLength);
																			haveIFrame = true;
																		}
																	}
																}
															}
															catch(Exception e)
															{}
														}
													}
													else
													{
														downLoad_P2P.UpdateFrame(nalDate, iOutLength);
													}
												}
											}
											else
											{
												if(downLoad_P2P != null)
												{
													if(!haveIFrame)
													{
														if(isI[ch] && wh != null)
														{
															try
															{
																if(Integer.valueOf(wh[0]) > 0 && Integer.valueOf(wh[1]) > 0)
																{
																	downLoad_P2P.initAV(false);
																	int width = Integer.valueOf(wh[0]);
																	int height = Integer.valueOf(wh[1]);
																	// prefer the size given by the stream's SPS
																	ByteBuffer buffer = H264Utils.nextNALUnit(ByteBuffer.wrap(nalDate));
																	if(buffer != null && NALUnit.read(buffer).type.getValue() == 7)
																	{
																		SeqParameterSet set = SeqParameterSet.read(buffer);
																		// SPS sizes are counted in 16-pixel macroblocks:
																		// pic_width_in_mbs_minus1 = 79 gives (79 + 1) << 4 =
																		// 1280, and a height field of 44 gives 720.
																		width = (set.pic_width_in_mbs_minus1 + 1) << 4;
																		height = (set.pic_height_in_map_units_minus1 + 1) << 4;
																	}
																	if(width > 0 && height > 0)
																	{
																		downLoad_P2P.setCH(ch);
																		if(downLoad_P2P.createRecorder(width, height, realFrameRate[ch], false))
																		{
																			downLoad_P2P.UpdateFrame(nalDate, iOutLength);
																			haveIFrame = true;
																		}
																	}
																}
															}
															catch(Exception e)
															{}
														}
													}
													else
													{
														downLoad_P2P.UpdateFrame(nalDate, iOutLength);
													}
												}
											}
											
											// When a frame's time reaches the window end, the
											// download finishes at once: code 10, then 7 or 8 from
											// stopDown, without waiting for a time-out.
											if(Util.isPlayEnd(Time_S_E[0], PBTime_SE[1], false) && !isDownloadFinish)
											{
												Message msg = new Message();
												msg.what = 10;
												handler.sendMessage(msg);
												int what;
												if(isH265[ch])
												{
													if(downLoad_P2P.stopDown())
														what = 7;
													else
														what = 8;
												}
												else if(downLoad_P2P.stopDown())
													what = 7;
												else
													what = 8;
												Message msg1 = new Message();
												msg1.what = what;
												handler.sendMessage(msg1);
												isDownloadFinish = true;
											}
										}
										else
										{
											// Playback: the relay stops once and code 201 is sent
											// once; the frame then goes to gt tagged "I" or "P".
											if(handler != null && !stopRelayDone)
											{
												gt.setStopRelay();
												Log.i("TAG_RecombinantThread", "stop realy ~~~~ p2p1 2-2");
												stopRelayDone = true;
											}
											if(!isEBtn)
											{
												Message msg = new Message();
												msg.what = 201;
												handler.sendMessage(msg);
												isEBtn = true;
											}
											
											String frameTag = "P";
											if(isIFrame)
												frameTag = "I";
											gt.UpdatFrame_DK_P2P(nalDate, iOutLength, isHaveFrame[ch], isH265[ch], wh, ch, false, realFrameRate[ch], Time_S_E, frameTag);
											isHaveFrame[ch] = false;
											// Time_S_E[0] is set after delivery, so each
											// UpdatFrame_DK_P2P call sees the time of the frame
											// before.
											Time_S_E[0] = Util.longToDate(timetick)[0];
											if(isI[ch] && gt.getIsMainStream())
											{
												lastTime = new Date().getTime();
											}
											if(isPushVideo && !isPushSent && !isH265[ch] && gt.getIsRunning() && !isStop)
											{
												Message msg = new Message();
												msg.what = 3;
												handler.sendMessage(msg);
												isPushSent = true;
											}
											
											if(gt.getIsMainStream())
											{
												Message msg = new Message();
												if(Util.isPlayEnd(Time_S_E[0], PBTime_SE[1], false))
												{
													new Message().what = 5;
												}
												else
												{
													msg.what = 8;
													msg.obj = Time_S_E;
													handler.sendMessage(msg);
													if(isPushVideo && !isPushSent && !isH265[ch] && gt.getIsRunning() && !isStop)
													{
														Message msg1 = new Message();
														msg1.what = 3;
														handler.sendMessage(msg1);
														isPushSent = true;
													}
												}
												
												// keep playback at the stream's frame rate
												if(lastFrameTime > 0 && realFrameRate[ch] > 0 && (isPushVideo || speedVideo.equals("1")))
												{
													// Same pacing as process_p2p3, but only when pushing
													// or at speed "1". At 30 fps the target is 1000 / 30
													// = 33 ms, and a lag of more than a second is
													// dropped.
													delayTime = delayTime + Math.round(1000 / realFrameRate[ch]) - (new Date().getTime() - lastFrameTime);
													if(delayTime > 0)
													{
														Thread.sleep(delayTime);
														delayTime = 0;
													}
													else if(delayTime < -1000)
													{
														delayTime = 0;
													}
												}
												lastFrameTime = new Date().getTime();
											}
										}
									}
									else
									{
										if(handler != null && !stopRelayDone && isLiveVideo)
										{
											gt.setStopRelay();
											Log.i("TAG_RecombinantThread", "stop realy ~~~~ p2p1 2-2");
											stopRelayDone = true;
										}
										if(isLiveVideo && !isEBtn)
										{
											Message msg = new Message();
											msg.what = 201;
											handler.sendMessage(msg);
											isEBtn = true;
										}
										gt.UpdatFrame_DK_P2P(nalDate, iOutLength, isHaveFrame[ch], isH265[ch], wh, ch, false, 0, new String[3], "");
										isHaveFrame[ch] = false;
										if(isI[ch] && gt.getIsMainStream())
										{
											lastTime = new Date().getTime();
										}
									}
								}
							}
							outStream.clear();
							
							// The low seven bits give the type. An out-of-range channel sets
							// frameType to 0xFF, so the frame's later packets skip until the next
							// first packet.
							int type = data_hdr[2] & 0x7f;
							if(newCh < 0 || newCh >= 64 || newCh >= isH265.length || newCh >= isI.length)
							{
								ch = newCh;
								timetick = frameTime;
								iOutLength = 0;
								frameType = 0xFF;
								isIFrame = false;
								continue;
							}
							if((type == 3 || type == 4) && !isH265[newCh])
							{
								gt.changeAV_265_P2P(newCh);
								isH265[newCh] = true;
							}
							// Types 1 and 3 start or resume collection. Other types are taken only
							// while collection is running. Type 32 during the wait sets audioType
							// so that single audio packet passes.
							if(type == 1 || type == 3)
							{
								isI[newCh] = true;
								frameType = type;
								isIFrame = true;
							}
							else if(frameType != 0xFF)
							{
								frameType = type;
								isIFrame = false;
							}
							else if(type == 32)
							{
								isIFrame = false;
								audioType = 32;
							}
							else
							{
								isIFrame = false;
							}
							packetCh = newCh;
							timetick = frameTime;
							iOutLength = 0;
							payloadOffset = 12;
						}
						else
						{
							// A continuation packet stays on the current channel but sets packetCh
							// to 0, and packetCh is what the audio test below compares.
							newCh = ch;
							packetCh = 0;
							payloadOffset = 3;
						}
						
						if(frameType == 0xFF && audioType != 32)
						{
							ch = newCh;
							continue;
						}
						
						// A datagram shorter than its header is ignored but still moves ch on.
						int payloadLen = recvresult - payloadOffset;
						if(payloadLen < 0)
						{
							ch = newCh;
							continue;
						}
						iOutLength += payloadLen;
						if(frameType == 1 || frameType == 2 || frameType == 3 || frameType == 4)
						{
							// video payload is collected until the frame is complete
							byte[] tempArry = new byte[payloadLen];
							System.arraycopy(recbuff, payloadOffset, tempArry, 0, payloadLen);
							outStream.add(tempArry);
						}
						else if(frameType == 32 || audioType == 32)
						{
							// Outside downloads, audio is decoded and played if it is on gt's
							// audio channel at speed "1" or on the call channel. In a playback
							// download it is handed to downLoad_P2P.setAudioDate instead.
							if(!isDownload)
							{
								if((speedVideo.equals("1") && gt.getAudioCH() == packetCh && gt.getIsOpenAudio() && gt.getIsPlayAudio())
										|| (gt.getCallCH() == packetCh && gt.getIsOpenCall() && gt.getIsPlayCall()))
								{
									byte[] audioData = new byte[payloadLen];
									System.arraycopy(recbuff, payloadOffset, audioData, 0, payloadLen);
									if(g711u == null)
									{
										g711u = new G711UCodec();
									}
									if(audio_track == null)
									{
										audio_track_size = AudioTrack.getMinBufferSize(sampleRate,
												AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
												AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
												audio_track_size * 6, AudioTrack.MODE_STREAM);
										audio_track.setStereoVolume(3.0F, 3.0F);
										audio_track.play();
									}
									if(g711u != null)
									{
										short[] pcm = new short[payloadLen];
										g711u.decode(pcm, audioData, payloadLen, 0);
										audio_track.write(pcm, 0, payloadLen);
									}
								}
								else if(!gt.getIsOpenAudio() && !gt.getIsOpenCall())
								{
									closeAudio();
								}
								audioType = 0xFF;
							}
							else if(!isLiveVideo)
							{
								if(gt.getIsOpenAudio() && gt.getAudioCH() == packetCh && gt.getIsPlayAudio() && downLoad_P2P != null)
								{
									byte[] audioData = new byte[payloadLen];
									System.arraycopy(recbuff, payloadOffset, audioData, 0, payloadLen);
									downLoad_P2P.setAudioDate(audioData, payloadLen);
								}
								audioType = 0xFF;
							}
						}
						ch = newCh;
					}
				
				} catch (Exception e) {
					
					// A time-out or error in the receive step costs the only retry. For playback
					// past the window end it sends code 5; for a download past the end it sends
					// 10, then 7 or 8, once.
					iRetryTimes--;
					Log.i("TAG", "Time out," + iRetryTimes + " more tries...");
					retStr = "999";
					if(!isLiveVideo)
					{
						Message msg = new Message();
						if(!isDownload)
						{
							if(!Time_S_E[0].equals("0000-00-00+00:00:00"))
							{
								boolean isgone = Util.isPlayEnd(Time_S_E[0], PBTime_SE[1], true);
								if(isgone)
								{
									msg.what = 5;
									handler.sendMessage(msg);
								}
							}
						}
						else 
						{
							if(Util.isPlayEnd(Time_S_E[0], PBTime_SE[1], true) && !isDownloadFinish)
							{
								Message msg_notifi_35040 = new Message();
								msg_notifi_35040.what = 10;
								handler.sendMessage(msg_notifi_35040);

									if(isH265[ch])
									{
										if(downLoad_P2P.stopDown()) {
											msg_notifi_35040 = new Message();
											msg_notifi_35040.what = 7;
											handler.sendMessage(msg_notifi_35040);
										}
										else {
											msg_notifi_35040 = new Message();
											msg_notifi_35040.what = 8;
											handler.sendMessage(msg_notifi_35040);
										}
									}
									else 
									{
										if(downLoad_P2P.stopDown()) 
										{
											msg_notifi_35040 = new Message();
											msg_notifi_35040.what = 7;
											handler.sendMessage(msg_notifi_35040);
										}
										else 
										{
											msg_notifi_35040 = new Message();
											msg_notifi_35040.what = 8;
											handler.sendMessage(msg_notifi_35040);
									    }
										
									}
									
									isDownloadFinish = true;
							}
						}
					}
					
			    }
			}
			
			// Cleanup runs only after a normal loop exit; an exception before or in setup goes to
			// the outer catch and returns retStr.
			sendP2PThread.setCancel();
			
			dp_send_p2p1_3 = null;
			
			dp_send_p2p2 = null;


			closeAudio();
			basket.clear();
		} catch (Exception e) {
            e.printStackTrace();
		}
	
		return retStr;

	}
	
	/**
	 * Writes the first recvresult bytes of data to fos and flushes at once. It does nothing when
	 * fos is null, and a write error is only logged.
	 */
	private void wirteToFile(byte[] data, int recvresult) {
		try {
			if(fos!=null) {
				fos.write(data, 0, recvresult);
				fos.flush();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "wirteToFile:"+e.getMessage());
		}
	}
	
	/**
	 * Flushes, stops and releases the track, then drops the decoder, so the next playable audio
	 * packet builds both again. With nothing open it does nothing.
	 */
	public void closeAudio() {
		
		if(audio_track!=null)
		{
			try
			{
				audio_track.flush();
				audio_track.stop();
				audio_track.release();
				audio_track = null;
			}
			catch(Exception e)
			{
				
			}
		}
		
		if(g711u!=null) {
			g711u = null;
		}
	}

    /**
     * 重新组装线程
     *
     */
    class RecombinantThread extends Thread {
        final int UDP_CH_COUNT = 64;
        String TAG_RecombinantThread = "TAG_RecombinantThread";
        /**
         * Backlog kept in treeMap: entries are taken only while more than this many are stored.
         */
        int packet;
        /**
         * The owner's per-channel frame-rate array itself, so rates parsed after the thread starts
         * are seen here.
         */
        int[] framerate_r;
        /**
         * stopRun clears this from the receiving thread; volatile makes the loop see the change.
         */
        volatile boolean isRun = true;

        /**
         * Download window length in ms and start time, given through setDownloadData before start
         * and used for the progress percentage.
         */
        double lTotalDiff_r = 0;

        Date startDate_r =null;

        // Playback time array; the caller may hand in its own before start().
        String[] playTime_r = new String[3];

        boolean isP2P1;

        public RecombinantThread(int packet, int[] framerate_r, boolean isP2P1) {
            this.isP2P1 = isP2P1;
            this.packet = packet;
            this.framerate_r = framerate_r;


            Log.i("TAGSerial20230925_2", "treeMap.size():" + treeMap.size());
        }


        public void setDownloadData( Date startDate_r, double lTotalDiff_r){
            this.startDate_r = startDate_r;
            this.lTotalDiff_r = lTotalDiff_r;
        }

        public void stopRun(){
            this.isRun = false;
        }

        @Override
        public void run() {
            super.run();
            try {
                byte[] data20 = new byte[12];
                int serial_r = 0;
                int last_serial_r = 0;
                int videoPacketType = 0;
                int videoDataLen = 0;
                byte PackCh = 0;

                byte[] Temp4byte = new byte[4];
                byte[] videodata = null;

                boolean[] b_FirstFrame = new boolean[UDP_CH_COUNT];
                Arrays.fill(b_FirstFrame, true);
                long H_264_VIDEO_Time = 0;
                boolean isIPCframe = false;

                byte chflag = 0;
                ArrayList<byte[]> packetList = new ArrayList<byte[]>();

                SimpleDateFormat s = new SimpleDateFormat();
                SimpleDateFormat s2 = new SimpleDateFormat();
                s.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
                s2.applyPattern("yyyy-MM-dd+HH:mm:ss");
                // Time is the shared playTime_r array, so writes to Time[0] are visible to the
                // owner's time-out check.
                String[] Time = playTime_r;
                // For playback, the shared time array is reset before the first frame with the
                // same placeholders the owner uses.
                if (!isLiveVideo) {
                    Time[0] = "0000-00-00+00:00:00";

                    if (PBTime_SE == null) {
                        Time[1] = "0000-00-00+00:00:00";
                        Time[2] = "0000-00-00+00:00:00";
                    } else {
                        Time[1] = PBTime_SE[1];
                        Time[2] = PBTime_SE[0];
                    }
                }

                boolean isdata2play = false;

                int last_subType = 0xff;
                // 音频包标记，32 表示待处理的音频
                int audioFlag = 0xff;

                // isRelay keeps gt.setStopRelay to one call per thread.
                int isRelay = 0;

                long last = 0;
                long diffTime = 0;

                long progress = 0;
                while (gt.getIsRunning() && !isStop && treeMap != null && isRun) {

                    // While treeMap holds no more than packet entries, the loop goes round again
                    // at once, without sleeping.
                    if (treeMap.size() > packet) {

                        //取得第一个数据的KEY
                        long Array_first = treeMap.firstKey();
                        // Copies the head entry's map. The key stays in treeMap until the packet
                        // is handled, and each path that consumes it removes Array_first.
                        Map<String, Object> datamap2 = new HashMap<String, Object>(treeMap.get(Array_first));
                        byte[] data = (byte[]) datamap2.get("data");
                        int setpacsize = (int) datamap2.get("size");
                        System.arraycopy(data, 0, data20, 0, 12);
                        // The raw 16-bit serial is compared, not the extended key; last_serial_r
                        // starts at 0, so the first packet counts as a gap unless its serial is 1.
                        serial_r = ((data20[1] & 0xff) << 8) | (data20[0] & 0xff);
                        if (gt.getIsMainStream()) {
                            if (!isDownload) {
                                currentTime = new Date().getTime();
                                if (currentTime > lastTime + aimsTime) {
                                    gt.changSub_P2P();
                                    lastTime = new Date().getTime();
                                }
                            }
                        }

                        byte Natchannel = data20[3];
                        if (last_serial_r + 1 != serial_r) {
                            Log.i(TAG_RecombinantThread, "Loss serial_r = " + serial_r + "   last_serial_r = " + last_serial_r);
                            for (int i = 0; i < isI.length; i++) {
                                isI[i] = false;
                            }
                            last_subType = 0xff;
                        }
                        last_serial_r = serial_r;

                        // 包头后的数据偏移
                        int dataOffset;
                        // On a first packet of a sub-stream playback, the relay is stopped once
                        // before any frame is delivered.
                        if ((data20[2] & 0x80) != 0) {
                            if (!gt.getIsMainStream() && !isLiveVideo) {
                                if (handler != null && isRelay == 0) {
                                    gt.setStopRelay();
                                    Log.i(TAG_RecombinantThread, "stop realy ~~~~ R 1-1");
                                    isRelay = 1;
                                }
                            }

                            System.arraycopy(data20, 4, Temp4byte, 0, 4);
                            long packetTime = Util.byte4ToLong(Temp4byte);
                            PackCh = data20[3];

                            deliverFrame:
                            if (packetList.size() > 0 && isI[chflag] && chflag < gt.getDeviceCH()) {
                                videodata = new byte[videoDataLen];
                                int pos_now = 0;
                                for (int u = 0; u < packetList.size(); u++) {
                                    byte[] data_p = packetList.get(u);
                                    System.arraycopy(data_p, 0, videodata, pos_now, data_p.length);
                                    pos_now += data_p.length;
                                }

                                if (b_FirstFrame[chflag]) {
                                    Log.i(TAG_RecombinantThread, " P2P Frist UpdatFrame:" + videoDataLen + "," + videoDataLen + ", device_id:" + device_id + ", tokenid:" + tokenid + ", ch:" + chflag);
                                }

                                String[] padw = aryWH.get((int) chflag);

                                if (padw != null && !gt.getisChangeCH() && (isGetP2P1_3 || isP2P1) && (isIPCframe || isDecoderP_r)) {
                                    if (!isLiveVideo && gt.getIsRunning() && !isStop) {
                                        if (isP2P1 && isDownload) {
                                            // Time[0] takes the frame time and is parsed back.
                                            // With lTotalDiff_r 600000 and a frame 60000 ms in, e
                                            // is 10, and code 3 carries the gain since the last
                                            // report.
                                            Date date_r = s2.parse(Time[0] = Util.longToDate(H_264_VIDEO_Time)[0]);
                                            long e = Math.round((date_r.getTime() - startDate_r.getTime()) / lTotalDiff_r * 100);
                                            if (progress < e) {

                                                Message message = new Message();
                                                message.what = 3;
                                                message.obj = String.valueOf(e - progress);
                                                handler.sendMessage(message);
                                                progress = e;
                                            }

                                            if (isH265[chflag]) {
                                                if (downLoad_P2P != null) {
                                                    if (haveIFrame) {
                                                        downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                    } else if (isI[chflag] && padw != null) {
                                                        try {
                                                            if (Integer.valueOf(padw[0]) > 0 && Integer.valueOf(padw[1]) > 0) {
                                                                downLoad_P2P.initAV(true);
                                                                int w = Integer.valueOf(padw[0]);
                                                                int h = Integer.valueOf(padw[1]);
                                                                if (w > 0 && h > 0) {
                                                                    downLoad_P2P.setCH(chflag);
                                                                    if (downLoad_P2P.createRecorder(w, h, framerate_r[chflag], true)) {
                                                                        downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                                        haveIFrame = true;
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e1) {

                                                        }
                                                    }

                                                }

                                            } else if (downLoad_P2P != null) {
                                                if (haveIFrame) {
                                                    downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                } else if (isI[chflag] && padw != null) {
                                                    try {
                                                        if (Integer.valueOf(padw[0]) > 0 && Integer.valueOf(padw[1]) > 0) {
                                                            downLoad_P2P.initAV(false);
                                                            int w = Integer.valueOf(padw[0]);
                                                            int h = Integer.valueOf(padw[1]);
                                                            // For H.264, a leading SPS overrides the size from
                                                            // aryWH, in 16-pixel macroblock units.
                                                            ByteBuffer data_h = H264Utils.nextNALUnit(ByteBuffer.wrap(videodata));

                                                            // 从SPS取得实际宽高
                                                            if (data_h != null && NALUnit.read(data_h).type.getValue() == 7) {
                                                                SeqParameterSet sps = SeqParameterSet.read(data_h);
                                                                w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                                                h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                                            }

                                                            if (w > 0 && h > 0) {
                                                                downLoad_P2P.setCH(chflag);
                                                                if (downLoad_P2P.createRecorder(w, h, framerate_r[chflag], false)) {
                                                                    downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                                    haveIFrame = true;
                                                                }
                                                            }

                                                        }
                                                    } catch (Exception e1) {

                                                    }

                                                }
                                            }

                                            // Reaching the window end finishes the download here:
                                            // code 10, then 8 if stopDown returned false or 7 if
                                            // it returned true, once.
                                            if (Util.isPlayEnd(Time[0], PBTime_SE[1], false) && !isDownloadFinish) {
                                                Message message = new Message();
                                                message.what = 10;
                                                handler.sendMessage(message);
                                                boolean de = false;
                                                if (isH265[chflag]) {
                                                    de = !downLoad_P2P.stopDown();
                                                } else {
                                                    de = !downLoad_P2P.stopDown();
                                                }
                                                int sm = 0;
                                                if (de) {
                                                    sm = 8;
                                                } else {
                                                    sm = 7;
                                                }
                                                Message message1 = new Message();
                                                message1.what = sm;
                                                handler.sendMessage(message1);
                                                isDownloadFinish = true;
                                            }

                                        } else {
                                            // With a hardware decoder, only the channel gt is
                                            // playing is delivered; other channels' frames are
                                            // dropped through the labelled break.
                                            if (gt.HWDecoder && gt.getIsPlaymCH() != chflag) {
                                                break deliverFrame;
                                            }

                                            if (!isEBtn) {
                                                Message message = new Message();
                                                message.what = 201;
                                                handler.sendMessage(message);
                                                isEBtn = true;
                                            }

                                            String  TestErrorTimeString = isIPCframe?"I":"P";

                                            // b_FirstFrame marks each channel's first delivery.
                                            // Time[0] is updated afterwards, so the call sees the
                                            // previous frame's time.
                                            gt.UpdatFrame_DK_P2P(videodata, videoDataLen, b_FirstFrame[chflag], isH265[chflag], padw, chflag, false, framerate_r[chflag], Time,TestErrorTimeString);
                                            b_FirstFrame[chflag] = false;
                                            //设置时间
                                            Time[0] = Util.longToDate(H_264_VIDEO_Time)[0];

                                            if (isI[chflag] && gt.getIsMainStream()) {
                                                lastTime = new Date().getTime();
                                            }

                                            // For a push session, code 3 goes out once, on the
                                            // first delivered frame that is not H.265.
                                            if (isPushVideo && !isdata2play && !isH265[chflag]) {
                                                if (gt.getIsRunning() && !isStop) {
                                                    Message message = new Message();
                                                    message.what = 3;
                                                    handler.sendMessage(message);
                                                    isdata2play = true;
                                                }
                                            }
                                            if (gt.getIsMainStream()) {
                                                Message message = new Message();

                                                if (Util.isPlayEnd(Time[0], PBTime_SE[1], false)) {
                                                    Message message2 = new Message();
                                                    message2.what = 5;

                                                } else {
                                                    //获得时间进度
                                                    message.what = 8;
                                                    message.obj = Time;
                                                    handler.sendMessage(message);

                                                    if (isPushVideo && !isdata2play && !isH265[chflag]) {
                                                        if (gt.getIsRunning() && !isStop) {
                                                            Message message2 = new Message();
                                                            message2.what = 3;
                                                            handler.sendMessage(message2);
                                                            isdata2play = true;
                                                        }
                                                    }
                                                }

                                                // Same pacing as process_p2p3: at 25 fps each frame
                                                // aims to follow the previous one by 40 ms, sleeping
                                                // off any surplus and dropping lags of more than a
                                                // second.
                                                if (last > 0 && framerate_r[chflag] > 0) {
                                                    if (isLiveVideo || isDownload || isPushVideo || speedVideo.equals("1")) {
                                                        diffTime = diffTime + Math.round((1000 / framerate_r[chflag])) - (new Date().getTime() - last);
                                                        if (diffTime > 0) {
                                                            sleep(diffTime);
                                                            diffTime = 0;
                                                        } else if (diffTime < -1000) {
                                                            diffTime = 0;
                                                        }

                                                    }
                                                }
                                                last = new Date().getTime();
                                            }
                                        }
                                    }else {
                                        if(isLiveVideo){
                                            if (handler != null && isRelay == 0) {
                                                gt.setStopRelay();
                                                Log.i(TAG_RecombinantThread, "stop realy ~~~~ R 1-2");
                                                if(gt.HWDecoder){
                                                    // Code 5 and a 100 ms pause go out only on the p2p3
                                                    // reorder path with a hardware decoder, before the
                                                    // first live frame.
                                                    if(!isP2P1){
                                                        Message message = new Message();
                                                        message.what = 5;
                                                        handler.sendMessage(message);
                                                        sleep(100);
                                                    }
                                                }
                                                isRelay = 1;
                                            }
                                            if (!isEBtn) {
                                                Message message = new Message();
                                                message.what = 201;
                                                handler.sendMessage(message);
                                                isEBtn = true;
                                            }
                                        }

                                        gt.UpdatFrame_DK_P2P(videodata, videoDataLen, b_FirstFrame[chflag], isH265[chflag], padw, chflag, false, framerate_r[chflag], new String[3],"");
                                        b_FirstFrame[chflag] = false;

                                        if (isI[chflag] && gt.getIsMainStream()) {
                                            lastTime = new Date().getTime();
                                        }
                                    }
                                }
                            }
                            // Starts a new frame: collected data is dropped whether or not it was
                            // delivered.
                            videoDataLen = 0;
                            packetList.clear();

                            videoPacketType = data20[2] & 0x7f;

                            // A channel outside 0–63 removes the packet and sets last_subType to
                            // 0xff, so the frame's continuation packets skip.
                            if (PackCh < 0 || PackCh >= UDP_CH_COUNT) {
                                isIPCframe = false;
                                chflag = PackCh;
                                H_264_VIDEO_Time = packetTime;
                                last_subType = 0xff;
                                treeMap.remove(Array_first);
                                continue;
                            }

                            // 3、4 为H.265
                            if ((videoPacketType == 3 || videoPacketType == 4) && !isH265[PackCh]) {
                                // gt is told once per channel, on its first H.265 frame, before
                                // the codec flag is set.
                                gt.changeAV_265_P2P(PackCh);
                                isH265[PackCh] = true;
                            }

                            // 1、3 为I帧
                            if (videoPacketType == 1 || videoPacketType == 3) {
                                isI[PackCh] = true;
                                isIPCframe = true;

                            } else {
                                if (last_subType == 0xff) {
                                    if (videoPacketType == 32) {
                                        audioFlag = 32;
                                    }
                                    videoPacketType = last_subType;
                                }
                                isIPCframe = false;
                            }
                            chflag = PackCh;
                            H_264_VIDEO_Time = packetTime;
                            dataOffset = 12;

                        }else {
                            // 后续分包沿用上一个包的类型
                            videoPacketType = last_subType;
                            // Continuation packets have PackCh −1, so the channel tests below do
                            // not match them.
                            PackCh = -1;
                            dataOffset = 3;
                        }

                        if (videoPacketType != 0xff || audioFlag == 32) {
                            int payloadLen = setpacsize - dataOffset;
                            // A size shorter than the header, or longer than the stored buffer,
                            // removes the packet but keeps its type for the next one.
                            if (payloadLen < 0 || setpacsize > data.length) {
                                treeMap.remove(Array_first);
                                last_subType = videoPacketType;
                                continue;
                            }
                            videoDataLen += payloadLen;

                            if (videoPacketType != 1 && videoPacketType != 2 && videoPacketType != 3 && videoPacketType != 4) {
                                // Non-video payloads are played as audio outside downloads, the
                                // same way as in process_p2p3. In a p2p1 playback download they go
                                // to downLoad_P2P.setAudioDate instead, copied from offset
                                // hdr_len.
                                if ((videoPacketType != 32 && audioFlag != 32) || isDownload) {
                                    if (isP2P1 && (videoPacketType == 32 || audioFlag == 32) && !isLiveVideo && isDownload) {
                                        if (gt.getIsOpenAudio() && gt.getAudioCH() == PackCh && gt.getIsPlayAudio() && downLoad_P2P != null
                                                && hdr_len >= 0 && hdr_len <= data.length - payloadLen) {
                                            videodata = new byte[payloadLen];
                                            System.arraycopy(data, hdr_len, videodata, 0, payloadLen);
                                            downLoad_P2P.setAudioDate(videodata, payloadLen);
                                        }
                                        audioFlag = 0xff;
                                    }
                                } else {
                                    if ((speedVideo.equals("1") && videoThreadAudio(PackCh)) || (gt.getCallCH() == PackCh && gt.getIsOpenCall() && gt.getIsPlayCall())) {
                                        videodata = new byte[payloadLen];
                                        System.arraycopy(data, dataOffset, videodata, 0, payloadLen);
                                        if(g711u==null){
                                            g711u = new G711UCodec();
                                        }

                                        if(audio_track==null){
                                            audio_track_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                            audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 6, AudioTrack.MODE_STREAM);
                                            audio_track.setStereoVolume(3f, 3f); // 注意，这个音量调整是调整app应用的音量。
                                            audio_track.play();
                                        }

                                        if (g711u != null) {
                                            short[] g711Dcodelinear = new short[payloadLen];
                                            g711u.decode(g711Dcodelinear, videodata, payloadLen, 0x00);
                                            audio_track.write(g711Dcodelinear, 0, payloadLen);
                                        }

                                    } else if (!gt.getIsOpenAudio() && !gt.getIsOpenCall()) {
                                        closeAudio();
                                    }
                                    audioFlag = 0xff;
                                }
                            } else {
                                // Video payloads are kept until the next first packet closes the
                                // frame; videoDataLen sums their sizes.
                                videodata = new byte[payloadLen];
                                System.arraycopy(data, dataOffset, videodata, 0, payloadLen);
                                packetList.add(videodata);
                            }
                        }

                        // Removing the head and remembering its type completes one step; the next
                        // packet, if it is a continuation, inherits last_subType.
                        treeMap.remove(Array_first);
                        last_subType = videoPacketType;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG_RecombinantThread, "RecombinantThread err " + e.getMessage());
            }

            // Runs after a normal stop or an exception, so the shared buffer is always emptied
            // when the thread ends.
            if (treeMap != null) {
                treeMap.clear();
            }
            Log.i(TAG_RecombinantThread, "treeMap.clear()");

        }

        /**
         * True when ch is gt's audio channel and audio is both open and playing.
         */
        private boolean videoThreadAudio(byte ch) {
            return gt.getAudioCH() == ch && gt.getIsOpenAudio() && gt.getIsPlayAudio();
        }
    }
}
