package com.jalviria.fuhoviewer.util;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import com.jalviria.fuhoviewer.audio.G711UCodec;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

public class fuho_p2p1 {
	private static final int TIMEOUT = 5000;
	private static final int TIMEOUT2 = 10000;
	private static final int AIMS_TIME_S = 10000;
	private static final int AIMS_TIME_M = 20000;
	private static int P2P_UDP_PKT_SIZE = 1358;

	private String server_ip = "";
	private String server_port = "";
	private String device_id = "";
	private String tokenid = "";
	private GetVideoThread gt = null;
	DatagramSocket ds = null;
	private boolean[] isH265 = new boolean[64];
	private Handler handler = null;
	boolean isLiveVideo = true;
	boolean isPushVideo = false;
	boolean isDownload = false;
	boolean[] isI = new boolean[64];
	ArrayList<HashMap<String, String>> addrAry;
	public HashMap<Integer, String[]> aryWH;
	String[] PBTime_SE;

	Thread callThread;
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

	boolean isCallStart = false;
	
	/**
	 * Once per second while gt runs and stop is not set, checks how long ago currDateTime was set.
	 */
	public class GetDownloadSubThread extends Thread {

		@Override
		public void run() {
			// 判斷緒件執行狀態
			while (gt.getIsRunning() && !isStop) {
				try {

					// currDateTime of 0 means no time has been recorded yet, so nothing is
					// measured.
					if (currDateTime > 0) {
						long tempCurrDateTime = new Date().getTime();
						long a = (tempCurrDateTime - currDateTime);
						// 1000 * 20 = 20000 ms, so a gap of more than 20 seconds is logged.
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
		if (!isLiveVideo) {
			PBTime_SE = this.gt.getPBTime_SE();
			isPushVideo = this.gt.getIsPushVideo();
			isDownload = this.gt.getIsDownload();
			if (isDownload)
				handler = this.gt.getHandDownload();
			else
				handler = this.gt.getHandPB();
		} else if (isLiveVideo) {
			// Field initializers run before this body, so aimsTime starts at AIMS_TIME_S (10000)
			// and only live video raises it to AIMS_TIME_M (20000).
			aimsTime = AIMS_TIME_M;
		}

		if(this.gt != null){
			addrAry = this.gt.getAddressList();
		}

	}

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
	boolean isDownloadFinish = false;

	boolean isEBtn = false;
	G711UCodec g711u = null;
	AudioTrack audio_track = null;
	int audio_track_size = 0;
	int sampleRate = 8000;

	boolean isStop = false;

	long lastTime = 0L;
	long currentTime = 0L;
	long aimsTime = AIMS_TIME_S;

	DownLoad_P2P downLoad_P2P = null;
	/**
	 * These defaults stay in place when the first constructor is used; only the second one sets
	 * s_ip, s_port and localIndex.
	 */
	private String s_ip = "0.0.0.0";	
	private String s_port = "-1";	
	int localIndex = 0;
	boolean isrun = true;
	boolean isLinkOK = false;

	DatagramPacket dp_send_p2p1_3;
	InetAddress p2p1ReSetIP;
	int p2p1ReSetPort = 0;
	boolean isResetAddress = false;
	int callCH;

	short serial = 0;
	byte[] s_head = new byte[12];
	int begin_seg = 1, frag_no = 0, hdr_len = 12;
	int pkt_len, data_len;
	/**
	 * Payload room per UDP packet after the 12-byte header: 1358 - 12 = 1346 bytes.
	 */
	short segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
	int ret;
	long sec = 0, usec = 0;
	byte pkt[] = new byte[P2P_UDP_PKT_SIZE];

	InetAddress call_loc = null;
	/**
	 * Annex B start code followed by NAL header byte 0x40, whose type field (0x40 >> 1) is 32, the
	 * H.265 VPS.
	 */
	final byte[] H265_I_Header = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x40 };

	DatagramPacket dp_send_p2p2;
	boolean isSendP2p2 = false;

	int pcm_ReceiveSize = 0;
	byte[] pcmData = null;
	boolean isPlayTwoWayVideo = false;
	boolean isGetP2P1_3 = false;
	/**
	 * Synchronized wrapper because the map is shared between threads; iteration still needs a lock
	 * on the map.
	 */
	SortedMap<Long, Map<String, Object>> treeMap = Collections
			.synchronizedSortedMap(new TreeMap<Long, Map<String, Object>>());
	boolean isDecoderP_r = true;

	public void changeAudio(final String audio) {
		// Sends on its own thread because Android forbids network I/O on the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					byte rebuf[] = new byte[10240];
					String split = new String(Util.VCP_SPLIT_CHAR);
					String temp = "";
					temp = "M:p2p3" + split + "I:" + device_id + split + "K:"
							+ tokenid + split + "A:" + audio;

					// L: carries temp.length(), a character count of the body, not the byte count
					// from getBytes().
					String msg = "VCP" + split + "L:" + temp.length() + split
							+ temp;
					InetAddress targetAddress = InetAddress.getByName(server_ip);
					DatagramPacket dp_send = new DatagramPacket(
							msg.getBytes(), msg.getBytes().length,
							targetAddress, Integer.valueOf(server_port));
					DatagramPacket dp = new DatagramPacket(rebuf, rebuf.length);
					// The request is dropped without notice while the channel is changing, after
					// stop, or once gt has stopped running.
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
	public void changeSpeed(int iSpeed) {
		// speedVideo is stored before the thread starts, so it keeps the requested speed even if
		// the send is skipped or fails.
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
	 * Asks the server for speed F:0.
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
	 * Starts a new talk session on callCH: drops queued data and resets serial, fragment counters
	 * and buffers to their initial values.
	 */
	public void reSetCall(int callCH) {
		try {
			basket.clear();
		} catch (Exception e) {

		}
		this.callCH = callCH;
		serial = 0;
		// Fresh arrays, so nothing left over from the last session is sent.
		s_head = new byte[12];
		begin_seg = 1;
		frag_no = 0;
		hdr_len = 12;
		pkt_len = 0;
		data_len = 0;
		ret = 0;
		// Recomputed from the reset hdr_len, giving the same 1346-byte segment as at construction.
		segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
		sec = 0;
		usec = 0;
		pkt = new byte[P2P_UDP_PKT_SIZE];
		call_loc = null;
	}

}
