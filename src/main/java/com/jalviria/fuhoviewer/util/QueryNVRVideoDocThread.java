/*
 * Queries a recorder over TCP for which half-hour slots of each day hold recordings, and posts the
 * result to an Android Handler from a background thread. run picks a connect routine.
 * socketConnect and WinNVR_socketConnect probe the stream port and port 19810 in turn through
 * connectNew and checkConnectionWork, then reconnect to the port that answered, send a 96-byte
 * record-hours request and decode the bitmap reply. Matching slots collect in aryPlayBackDataList,
 * keyed by two-digit day, and run sends that map as message 9. The socket and its streams sit in
 * shared fields that connectNew reopens and each routine closes at its end, while the volatile
 * isRunning lets another thread cut the loops short.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Meant to be started once. Request parameters and results share the same instance fields, and
 * aryPlayBackDataList is never cleared inside run, so slots from every connect attempt of one run
 * end up in the same map.
 */
public class QueryNVRVideoDocThread extends Thread {

	String strDate = "";
	/**
	 * Bounds of the requested range. Only compare reads them, with the pattern
	 * yyyy-MM-dd+HH:mm:ss. If they don't parse, compare returns false and every decoded slot is
	 * dropped.
	 */
	String strStartDateTime = "";
	String strEndDateTime = "";
	String strIPAddress = "";
	/**
	 * Parsed with Integer.valueOf before the try block of each connect routine. A non-numeric
	 * value therefore throws out of run, and no message is posted.
	 */
	String strStreamPort = "";
	/**
	 * Must hold a decimal integer. The connect routines parse it inside their try blocks, but run
	 * parses it again at the end with no catch.
	 */
	String strChannel = "";
	String strRecordType = "AMRH";
	String strAccount = "";
	String strPassword = "";
	/**
	 * Receives the single result message from run. It must be non-null whenever the thread
	 * finishes with isRunning still true.
	 */
	Handler Hand = null;
	String XM_SessionID = "";
	
	/**
	 * Connection state shared by connectNew, checkConnectionWork and the connect routines.
	 * connectNew closes and replaces all three on every call, so a stream reference held across a
	 * reconnect points to a closed stream.
	 */
	Socket clientSocket = null;
	InputStream is = null;
	OutputStream os = null;
	/**
	 * Scratch fields overwritten by each request build and each read. They hold no state between
	 * steps.
	 */
	byte[] cmd = null;
	int len = 0;

	/**
	 * Second port tried by the connect routines when the stream port does not answer the probe.
	 */
	final String P_19810 = "19810";
	/**
	 * PB_GET_SEGMENTS writes this tag into header bytes 0-3 and the chosen version string into
	 * bytes 4-7.
	 */
	final private String STORAGE_QUERY_PACKET_TAG = "STOR";
	final private String STORAGE_QUERY_PACKET_VERSION = "V100";
	final private String STORAGE_QUERY_PACKET_VERSION_PC200 = "VP10";
	final private String STORAGE_QUERY_PACKET_VERSION_NK700 = "VN10";
	/**
	 * Command codes that PB_GET_SEGMENTS places in header bytes 8-11. The record-hours path sends
	 * 3 to probe a port and 9 for the actual query.
	 */
	final private int QUERY_PB_GET_DISK_SIZE = 1;
	final private int QUERY_PB_ERASE_ALL = 2;
	final private int QUERY_PB_GET_SEGMENTS = 3;
	final private int QUERY_PB_GET_SEGMENT_START_END = 4;
	final private int QUERY_PB_GET_TIME2SERIAL_NEXT = 5;
	final private int QUERY_PB_GET_TIME2SERIAL_PREV = 6;
	final private int QUERY_PB_GET_MAIN_INDEX = 7;
	final private int QUERY_PB_GET_SUBINDEX_DATA = 8;
	final private int QUERY_PB_GET_RECORD_HOURS = 9;
	final private int QUERY_PB_GET_MAIN_INDEX_BY_TIME = 10;
	final private int QUERY_PB_GET_CHANNEL_START_END = 11;
	final private int QUERY_PB_A_GET_SEGMENT_START_END = 12;
	final private int QUERY_PB_A_GET_TIME2SERIAL_NEXT = 13;
	final private int QUERY_PB_A_GET_TIME2SERIAL_PREV = 14;
	final private int QUERY_PB_A_GET_MAIN_INDEX = 15;
	final private int QUERY_PB_A_GET_SUBINDEX_DATA = 16;
	final private int QUERY_PB_A_GET_RECORD_HOURS = 17;
	final private int QUERY_PB_A_GET_MAIN_INDEX_BY_TIME = 18;
	final private int QUERY_PB_A_GET_CHANNEL_START_END = 19;
	final private int QUERY_PB_CHECK_STORAGE_ON = 20;
	final private int QUERY_PB_GET_CHANNEL_SEGMENTS = 21;
	final private int QUERY_PB_A_GET_CHANNEL_SEGMENTS = 22;
	final private int QUERY_PB_GET_CHANNEL_SEGMENT_START_END = 23;
	final private int QUERY_PB_A_GET_CHANNEL_SEGMENT_START_END = 24;
	final private int QUERY_PB_GET_CHANNEL_SEGMENTS_DETAIL = 25;
	final private int QUERY_PB_A_GET_CHANNEL_SEGMENTS_DETAIL = 26;
	final private int QUERY_PB_GET_CHANNEL_SEGMENTS_RAW_DETAIL = 27;
	final private int QUERY_PB_A_GET_CHANNEL_SEGMENTS_RAW_DETAIL = 28;
	final private int QUERY_PB_GET_RAW_SEGMENTS = 29;
	final private int QUERY_PB_GET_RAW_RECORD_HOURS = 30;
	final private int QUERY_PB_A_GET_RAW_RECORD_HOURS = 31;
	final private int QUERY_SCH_GET_MAX_CONNECTION_LICENSED = 64;
	final private int QUERY_SCH_GET_MAX_CONNECTION_ENABLED = 65;
	final private int QUERY_SCH_SET_CHANNEL_DEVICE = 66;
	final private int QUERY_SCH_GET_CHANNEL_DEVICE = 67;
	final private int QUERY_SCH_SET_CHANNEL_AUDIO_DEVICE = 68;
	final private int QUERY_SCH_GET_CHANNEL_AUDIO_DEVICE = 69;
	final private int QUERY_SCH_SET_CHANNEL_GPS_DEVICE = 70;
	final private int QUERY_SCH_GET_CHANNEL_GPS_DEVICE = 71;
	final private int QUERY_SCH_SET_CHANNEL_SCHEDULE = 72;
	final private int QUERY_SCH_GET_CHANNEL_SCHEDULE = 73;
	final private int QUERY_SCH_SET_CHANNEL_EVENT = 74;
	final private int QUERY_GET_LAST_TIME = 125;
	/**
	 * Reply codes read from bytes 12-15 of a reply header. The parsing paths go on only when the
	 * value equals REPLY_CODE_OK.
	 */
	final private int REPLY_CODE_NULL = 0;
	final private int REPLY_CODE_OK = 1;
	final private int REPLY_CODE_FAIL = 2;
	final private int REPLY_CODE_STORAGE_BAD = 3;
	final private int REPLY_CODE_SYS_NOT_INIT = 4;

	final private int cmdPort = 19810;
	final private int cmdPortNew = 80;

	byte[] playBacktempData = null;

	String data = "";
	ArrayList<HashMap<String, String>> playbackdoc = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> playbackdoc2 = new ArrayList<HashMap<String, String>>();
	ArrayList<String> sortData = new ArrayList<String>();
	/**
	 * Replaced by a new Message in run just before sending, so this initial instance is never the
	 * one posted.
	 */
	Message msg = new Message();
	boolean bIsP2P = false;
	String sUID = "";
	/**
	 * Volatile so a write from stopSearch or setIsRunning on another thread is seen by the loops
	 * here without extra locking.
	 */
	volatile boolean isRunning = true;
	/**
	 * Overall deadline in milliseconds for each call to the two read helpers. It is separate from
	 * the 10-second socket read timeout set in connectNew.
	 */
	int connectTimeOut = 2000;

	/**
	 * When true, run falls back to trying further channels in the range FourWindwsStart to
	 * FourWindwsEnd if the first query returns no slots.
	 */
	boolean isFourWindws = false;
	int FourWindwsStart = 1;
	int FourWindwsEnd = 4;
	boolean isWinNVR = false;
	/**
	 * Result map from a two-digit day string such as "05" to an ArrayList of HashMap entries with
	 * START and END keys. Values are typed as Object, so readers must cast the lists back.
	 */
	HashMap<String, Object> aryPlayBackDataList = new HashMap<String, Object>();
	ArrayList<HashMap<String, Object>> aryNVRPlayBackDataList = new ArrayList<HashMap<String,Object>>();
	ArrayList<HashMap<String, Object>> ary3GNVRPlayBackDataList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<byte[]> playBackDataList3GNVR = new ArrayList<byte[]>();

	/**
	 * Copies every parameter into the matching field. In four-window mode it then replaces the
	 * channel and record type, so the caller's strChannel and strRecordType have no effect in that
	 * mode.
	 */
	public QueryNVRVideoDocThread(String strDate, String strStartDateTime, String strEndDateTime, 
			String strIPAddress, String strStreamPort, String strChannel, String strRecordType, String strAccount, 
			String strPassword, Handler Hand, boolean bIsP2P, String sUID, 
			boolean isFourWindws, int FourWindwsStart, int FourWindwsEnd, boolean isWinNVR) {
		this.strDate = strDate;
		this.strStartDateTime = strStartDateTime;
		this.strEndDateTime = strEndDateTime;
		this.strIPAddress = strIPAddress;
		this.strStreamPort = strStreamPort;
		this.strChannel = strChannel;
		this.strRecordType = strRecordType;
		this.strAccount = strAccount;
		this.strPassword = strPassword;
		this.Hand = Hand;
		this.bIsP2P = bIsP2P;
		this.sUID = sUID;
		this.isFourWindws = isFourWindws;
		this.FourWindwsStart = FourWindwsStart;
		this.FourWindwsEnd = FourWindwsEnd;
		this.isWinNVR = isWinNVR;
		
		// Four-window mode starts one below FourWindwsStart. For example, FourWindwsStart 1 gives
		// strChannel "0", and run's fallback loop later tries 1, 2 and 3 when FourWindwsEnd is 4.
		if (isFourWindws) {
			this.strChannel = String.valueOf((FourWindwsStart - 1));
			this.strRecordType = "AMRH";
		}
		
		Log.i("TAG", "isFourWindws:" + this.isFourWindws + ",Channel:" + this.strChannel + ",strRecordType:" + this.strRecordType);
	}

	public void setIsRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/**
	 * Closes the input, then the output, then the socket, and nulls each one. A single try covers
	 * all three, so an exception from an earlier close skips the later ones, and the exception is
	 * discarded.
	 */
	public void closeConnect() {
		try {
			if (is != null) {
				is.close();
				is =null;
			}
			if (os != null) {
				os.close();
				os =null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket  = null;
			}
		} catch(Exception e) {}
	}

	@Override
	public void run() {
		// The WinNVR flag takes precedence over the P2P flag. Without either flag, the direct
		// socket route runs.
		if(isWinNVR)
			WinNVR_socketConnect();
		else if (bIsP2P == true)
			P2PConnect();
		else
			socketConnect();
		// The sweep runs only if the first query left the map empty. Each pass goes through
		// socketConnect or P2PConnect, never WinNVR_socketConnect, even when isWinNVR chose the
		// first route.
		if (isFourWindws && aryPlayBackDataList.size() == 0) {
			int channelId = FourWindwsStart;
			// Runs FourWindwsEnd minus FourWindwsStart times and skips the loop when that is zero
			// or less. With start 1 and end 4 it tries channels 1, 2 and 3, after the
			// constructor's channel 0.
			for (int i = 0; i < (FourWindwsEnd - FourWindwsStart); i++) {
				strChannel = String.valueOf(channelId);
				if (bIsP2P == true)
					P2PConnect();
				else
					socketConnect();

				// Stops at the first channel that produced any slot, so strChannel is left on that
				// channel.
				if (aryPlayBackDataList.size() > 0)
					break;
				channelId ++;
			}
		}

		// Records whichever channel the sweep ended on. If the sweep found nothing with start 1
		// and end 4, this is 3, the last channel tried. Integer.valueOf sits outside any try, so a
		// non-numeric strChannel ends the thread here before posting.
		fourWindowBaseChannel = Integer.valueOf(strChannel).intValue();
		Log.i("TAG", "fourWindow Base Channel:" + fourWindowBaseChannel);
		// Skipping the post after a stop means the Handler never sees a partial map from a
		// cancelled search. The map may still be empty when no slot matched.
		if (isRunning){
			msg = new Message();
			msg.what = 9; 
			msg.obj = aryPlayBackDataList;
			Hand.sendMessage(msg);
		}
	}
	
	/**
	 * Set only at the end of run from the final strChannel and otherwise just logged.
	 */
	private int fourWindowBaseChannel = 0;
	/**
	 * Opens a fresh connection and, if asked, proves that it answers a segments query. It returns
	 * true only when the connect succeeds and, with bCheckConnectionWork set, checkConnectionWork
	 * also succeeds. On a successful probe, bSegmentNumberCount is filled in place. Any exception,
	 * including a refused or timed-out connect, is printed and yields false.
	 */
	private boolean connectNew(String ip, byte[] bSegmentNumberCount, int port, String version, boolean bCheckConnectionWork) {
		boolean bRet =false;
		try {
            if(is!=null){
                is.close();
                is =null;
            }
            if(os!=null){
                os.close();
                os =null;
            }
			if(clientSocket!=null){
				clientSocket.close();
				clientSocket =null;
			}
			// A closed java.net.Socket cannot be connected again, so a new instance is built on
			// every call.
			clientSocket =new Socket();
			clientSocket.setKeepAlive(true);
			clientSocket.setTcpNoDelay(true);
			// Blocking reads time out after 10 s, and the connect attempt is capped at 3 s. The
			// read helpers poll available() with their own 2 s deadline, so they do not rely on
			// this timeout.
			clientSocket.setSoTimeout(10000);
			clientSocket.connect(new InetSocketAddress(ip, port), 3000);
			Log.i("TAG", "port 02:" + clientSocket.getPort());
			// Only after a successful connect are the stream fields replaced, so is and os stay
			// null when the connect throws.
			if (clientSocket.isConnected()){
				is =clientSocket.getInputStream();
				os =clientSocket.getOutputStream();
				bRet = true;
				// Without the probe, as used for the real query, the method reports success as
				// soon as the socket connects.
				if (bCheckConnectionWork) {
					bRet = checkConnectionWork(version, bSegmentNumberCount);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			
		}
		return bRet;
	}
	
	private String getHexString(byte[] data) {
		try {
			char[] hexes  ="0123456789abcdef".toCharArray();
		    char[] chars  =new char[2 * data.length];
		    int i  =0;
		    for (byte b  :data) {
		        chars[i++]  =hexes[(b & 0xF0) >>> 4];
		        chars[i++]  =hexes[b & 0x0F];
		    }
		    return new String(chars);

		}catch (Exception e) {
			e.getMessage();
			return "";
		}
	}
	
	/**
	 * Sends a 32-byte segments header and expects two 32-byte replies: a header whose bytes 12-15
	 * hold REPLY_CODE_OK, then a block whose first four bytes are copied into the caller's
	 * bSegmentNumberCount. It returns false on a short read, a different reply code or an
	 * exception, and in those cases bSegmentNumberCount is left as it was.
	 */
	private boolean checkConnectionWork(String version, byte[] bSegmentNumberCount) {
		boolean bIsOK =false;
		byte[] bHeader =new byte[32];
		byte[] bReplyCode =new byte[4];
		byte[] bLength =new byte[4];
		byte[] bSegmentNumber =new byte[4];

		try {
			cmd = PB_GET_SEGMENTS(version, QUERY_PB_GET_SEGMENTS);
			os.write(cmd);
			os.flush();
			// A count below 32 means the 2 s deadline passed before the full header arrived, which
			// is treated as a failed probe.
			len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);

			if(len == bHeader.length) {  // PB_REPLY_GET_SEGMENTS
				System.arraycopy(bHeader, 12, bReplyCode, 0, 4);
				if (Util.toInt2(bReplyCode) == REPLY_CODE_OK) {
					len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);
					if (len == bHeader.length) {
						// Writes into the caller's array, which is how the count reaches the
						// request body built later by the connect routines.
						System.arraycopy(bHeader, 0, bSegmentNumberCount, 0, 4);
						System.arraycopy(bHeader, 4, bLength, 0, 4);
						System.arraycopy(bHeader, 8, bSegmentNumber, 0, 4);
						bIsOK = true;
						Log.i("TAG", "REPLY_CODE_OK");
						bIsOK = true;
					} else
						Log.i("TAG", "0071");
				} else
					Log.i("TAG", "0072: bReplyCode <> REPLY_CODE_OK");
			} else
				Log.i("TAG", "9071: len not match rtnValue.length");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bIsOK;
	}

	/**
	 * Builds the 64-byte request body: bytes 0-3 hold the segment count returned by the probe,
	 * bytes 4-7 hold the channel as encoded by Util.toByteArray2, and the rest stay zero until the
	 * caller patches them.
	 */
	private byte[] PB_GET_SEGMENTS_RECORD_HOURS_BODY(byte[] bSegmentNumberCount, int nChannel) {
		byte[] tmpData =new byte[64];
		for (int i  =0;i < 64;i ++)
			tmpData[i]  =0;

		System.arraycopy(bSegmentNumberCount, 0, tmpData, 0, 4);
		System.arraycopy(Util.toByteArray2(nChannel), 0, tmpData, 4, 4);

		return tmpData;
	}

	/**
	 * Direct-socket record-hours query for strChannel. It finds a working port, reconnects, sends
	 * header plus body, reads the reply and decodes it into aryPlayBackDataList. Every failure is
	 * logged or caught, and the socket is always closed at the end, whether or not an exception
	 * occurred.
	 */
	private void socketConnect() {
		byte[] bReplyCode = new byte[4];
		// Replaced in place by checkConnectionWork on the probe that succeeds. It is logged and
		// embedded in the request only after that.
		byte[] bSegmentNumberCount ={0,0,0,(byte)255};
		byte[] bLength =new byte[4];
		int startPort =Integer.valueOf(strStreamPort);
		int cmdPortValue =Integer.valueOf(this.P_19810);
		int selectPort =-1;

		aryNVRPlayBackDataList =new ArrayList<HashMap<String,Object>>();
		try {
			int errorCount = 0;
			int portIndex = 1;
			boolean bIsOK = false;
			// alternate between the stream port and the command port
			while (errorCount < 10 && isRunning) {
				if (portIndex == 1){
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, startPort, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						// Remembers which port answered so the query connection goes to the same
						// one.
						selectPort = startPort;
					} else {
						portIndex = 2;
						errorCount++;
						Thread.sleep(200);
					}
				} else {
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, cmdPortValue, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = cmdPortValue;
					} else {
						portIndex = 1;
						errorCount++;
						Thread.sleep(200);
					}
				}
				if (bIsOK)
					break;
			}
			
			// With no answering port, the method falls straight through to the close block,
			// leaving the map as it was.
			if (bIsOK) {
				Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));

				// The probe's connection is dropped and a new one opened without probing, so the
				// query is the first request on its connection and the stream holds no leftover
				// bytes from the probe.
				if (connectNew(strIPAddress, bSegmentNumberCount, selectPort, STORAGE_QUERY_PACKET_VERSION, false)) {
					if (clientSocket.isConnected()) {
						// Request layout: bytes 0-31 are the header from PB_GET_SEGMENTS and bytes
						// 32-95 are the body from PB_GET_SEGMENTS_RECORD_HOURS_BODY.
						byte[] data = new byte[96];
						cmd = PB_GET_SEGMENTS(STORAGE_QUERY_PACKET_VERSION, QUERY_PB_GET_RECORD_HOURS);
						for (int k=0; k  <32; k++) 
							data[k] = cmd[k];
						// Sets the first byte of header bytes 12-15, which PB_GET_SEGMENTS leaves
						// zero because tag, version and command fill only bytes 0-11.
						data[12] = (byte)0x0040;
						// Integer.parseInt throws on a non-numeric channel. The outer catch then
						// ends the query, and the socket is still closed afterwards.
						cmd =PB_GET_SEGMENTS_RECORD_HOURS_BODY(bSegmentNumberCount, Integer.parseInt(strChannel));
						for (int k = 0; k  <64; k++) 
							data[k+32] = cmd[k];
						// Offset 80 is byte 48 of the body, one of the zero bytes left by
						// PB_GET_SEGMENTS_RECORD_HOURS_BODY.
						data[80] = 0x01;
						os.write(data);
						os.flush();

						byte[] bHeader =new byte[32];      // reply header

						len =0;
						len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);
						if (len == 32){
							// The reply header carries the reply code in bytes 12-15 and the body
							// length in bytes 28-31.
							System.arraycopy(bHeader, 12, bReplyCode, 0, 4);
							System.arraycopy(bHeader, 28, bLength, 0, 4);
							if (Util.toInt2(bReplyCode) == REPLY_CODE_OK) {
								int bodyLengh = Util.toInt2(bLength);
								// The body can come back shorter than announced if the 2 s
								// deadline passes. bodyLengh is reset to what actually arrived so
								// the decoding below never indexes past bData.
								byte[] bData = readBodyWithTimeout(is, bodyLengh, connectTimeOut);
								len = bData.length;
								bodyLengh = len;
								if (len > 0) {	//	PB_REPLY_GET_SEGMENTS_RECORD_HOURS body
									byte[] bDateCount =new byte[4];
									// The first four bytes are a count that is only tested for
									// being positive. The number of days actually decoded comes
									// from the body length.
									System.arraycopy(bData, 0, bDateCount, 0, 4);
									String sDate = "";
									if (Util.toInt2(bDateCount) >0){
										byte[] bYear =new byte[4];
										byte[] bMonth =new byte[2];
										byte[] bDay =new byte[2];
										byte[] bHour =new byte[1];
										// The starting date is ASCII text: four year digits at
										// bytes 12-15, two month digits at 17-18 and two day
										// digits at 20-21. For example, the bytes '0','3' give
										// month 3. Non-digit text makes Integer.valueOf throw into
										// the outer catch.
										System.arraycopy(bData, 12, bYear, 0, 4);
										System.arraycopy(bData, 17, bMonth, 0, 2);
										System.arraycopy(bData, 20, bDay, 0, 2);
										// Per-day bitmaps start right after the 32-byte body
										// preamble.
										int AccBodyOffset =32;
										int nYear = Integer.valueOf(new String(bYear, StandardCharsets.UTF_8));
										int nMonth = Integer.valueOf(new String(bMonth, StandardCharsets.UTF_8));
										int nDay = Integer.valueOf(new String(bDay, StandardCharsets.UTF_8));
										// Days per month, with index 0 unused so that nMonth can
										// index the array directly.
										int[] nMDay =new int[] {0,31,28,31,30,31,30,31,31,30,31,30,31};

										// Gregorian leap rule: years divisible by 4 are leap
										// years, except century years not divisible by 400.
										if((nYear % 4 ==0 && nYear % 100 !=0) || nYear % 400 ==0){
											nMDay[2] = 29;
										}else{
											nMDay[2] = 28;
										}

										// each day holds 6 bytes, one bit per half hour
										while (AccBodyOffset  <bodyLengh && isRunning) {
											// Byte i of a day covers hours 4i up to 4i+4. For
											// example, byte 2 spans 08:00 to 12:00.
											for (int i = 0; i  <6 && AccBodyOffset + i < bodyLengh && isRunning; i++) {
												System.arraycopy(bData, AccBodyOffset + i, bHour, 0, 1);
												// Masking gives the unsigned value, so a byte read
												// as -127 becomes 129.
												int nSetTime = bHour[0] & 0xff;
												int[] Arg = new int[8];
												// Splits the byte into bits with the most
												// significant first. For example, 129 (0x81) gives
												// Arg = {1,0,0,0,0,0,0,1}.
												for (int k = 0; k  != 8; k++) {
													int j = nSetTime % 2;
													Arg[7 - k] = j;
													nSetTime = nSetTime / 2;
												}
												// Walking j from 7 down to 0 goes from the least
												// significant bit to the most significant, which the
												// switch maps from the earliest to the latest half
												// hour. Slots of a day are therefore appended in
												// time order.
												for (int j = Arg.length - 1; j  >= 0; j--) {
													if (Arg[j] == 1) {
														String strStartTime = "";
														String strEndTime = "";
														// The slot starts 4i hours plus (7 - j) half hours
														// into the day. For i = 1 and j = 3 that is 4:00
														// plus 2:00, so 06:00-06:30 as listed below. Value
														// 0x81 in byte 0 yields 00:00-00:30 and 03:30-04:00.
														switch (i) {
														case 0:
															switch (j) {
															case 0:
																strStartTime = "03:30:00";
																strEndTime = "04:00:00";
																break;
															case 1:
																strStartTime = "03:00:00";
																strEndTime = "03:30:00";
																break;
															case 2:
																strStartTime = "02:30:00";
																strEndTime = "03:00:00";
																break;
															case 3:
																strStartTime = "02:00:00";
																strEndTime = "02:30:00";
																break;
															case 4:
																strStartTime = "01:30:00";
																strEndTime = "02:00:00";
																break;
															case 5:
																strStartTime = "01:00:00";
																strEndTime = "01:30:00";
																break;
															case 6:
																strStartTime = "00:30:00";
																strEndTime = "01:00:00";
																break;
															case 7:
																strStartTime = "00:00:00";
																strEndTime = "00:30:00";
																break;
															}
															break;
														case 1:
															switch (j) {
															case 0:
																strStartTime = "07:30:00";
																strEndTime = "08:00:00";
																break;
															case 1:
																strStartTime = "07:00:00";
																strEndTime = "07:30:00";
																break;
															case 2:
																strStartTime = "06:30:00";
																strEndTime = "07:00:00";
																break;
															case 3:
																strStartTime = "06:00:00";
																strEndTime = "06:30:00";
																break;
															case 4:
																strStartTime = "05:30:00";
																strEndTime = "06:00:00";
																break;
															case 5:
																strStartTime = "05:00:00";
																strEndTime = "05:30:00";
																break;
															case 6:
																strStartTime = "04:30:00";
																strEndTime = "05:00:00";
																break;
															case 7:
																strStartTime = "04:00:00";
																strEndTime = "04:30:00";
																break;
															}
															break;
														case 2:
															switch (j) {
															case 0:
																strStartTime = "11:30:00";
																strEndTime = "12:00:00";
																break;
															case 1:
																strStartTime = "11:00:00";
																strEndTime = "11:30:00";
																break;
															case 2:
																strStartTime = "10:30:00";
																strEndTime = "11:00:00";
																break;
															case 3:
																strStartTime = "10:00:00";
																strEndTime = "10:30:00";
																break;
															case 4:
																strStartTime = "09:30:00";
																strEndTime = "10:00:00";
																break;
															case 5:
																strStartTime = "09:00:00";
																strEndTime = "09:30:00";
																break;
															case 6:
																strStartTime = "08:30:00";
																strEndTime = "09:00:00";
																break;
															case 7:
																strStartTime = "08:00:00";
																strEndTime = "08:30:00";
																break;
															}
															break;
														case 3:
															switch (j) {
															case 0:
																strStartTime = "15:30:00";
																strEndTime = "16:00:00";
																break;
															case 1:
																strStartTime = "15:00:00";
																strEndTime = "15:30:00";
																break;
															case 2:
																strStartTime = "14:30:00";
																strEndTime = "15:00:00";
																break;
															case 3:
																strStartTime = "14:00:00";
																strEndTime = "14:30:00";
																break;
															case 4:
																strStartTime = "13:30:00";
																strEndTime = "14:00:00";
																break;
															case 5:
																strStartTime = "13:00:00";
																strEndTime = "13:30:00";
																break;
															case 6:
																strStartTime = "12:30:00";
																strEndTime = "13:00:00";
																break;
															case 7:
																strStartTime = "12:00:00";
																strEndTime = "12:30:00";
																break;
															}
															break;
														case 4:
															switch (j) {
															case 0:
																strStartTime = "19:30:00";
																strEndTime = "20:00:00";
																break;
															case 1:
																strStartTime = "19:00:00";
																strEndTime = "19:30:00";
																break;
															case 2:
																strStartTime = "18:30:00";
																strEndTime = "19:00:00";
																break;
															case 3:
																strStartTime = "18:00:00";
																strEndTime = "18:30:00";
																break;
															case 4:
																strStartTime = "17:30:00";
																strEndTime = "18:00:00";
																break;
															case 5:
																strStartTime = "17:00:00";
																strEndTime = "17:30:00";
																break;
															case 6:
																strStartTime = "16:30:00";
																strEndTime = "17:00:00";
																break;
															case 7:
																strStartTime = "16:00:00";
																strEndTime = "16:30:00";
																break;
															}
															break;
														case 5:
															switch (j) {
															case 0:
																strStartTime = "23:30:00";
																// The final slot of the day ends at 23:59:59 rather
																// than 24:00:00, so the value stays on the same
																// calendar day as its start.
																strEndTime = "23:59:59";
																break;
															case 1:
																strStartTime = "23:00:00";
																strEndTime = "23:30:00";
																break;
															case 2:
																strStartTime = "22:30:00";
																strEndTime = "23:00:00";
																break;
															case 3:
																strStartTime = "22:00:00";
																strEndTime = "22:30:00";
																break;
															case 4:
																strStartTime = "21:30:00";
																strEndTime = "22:00:00";
																break;
															case 5:
																strStartTime = "21:00:00";
																strEndTime = "21:30:00";
																break;
															case 6:
																strStartTime = "20:30:00";
																strEndTime = "21:00:00";
																break;
															case 7:
																strStartTime = "20:00:00";
																strEndTime = "20:30:00";
																break;
															}
															break;
														}
														String strStartDateTime = "";
														String strEndDateTime = "";
														// Zero-pads month and day by hand, giving the same
														// result as %02d. Month 3 and day 9 produce
														// "-03-09". The year is printed unpadded. The result
														// matches the yyyy-MM-dd+HH:mm:ss pattern that
														// compare parses.
														if (nMonth  <10 && nDay <10) {
															strStartDateTime = String.format("%d-0%d-0%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-0%d-0%d+%s", nYear,nMonth,nDay, strEndTime);
														} else if (nMonth  <10 && nDay >=10) {
															strStartDateTime = String.format("%d-0%d-%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-0%d-%d+%s", nYear,nMonth,nDay, strEndTime);
														} else if (nMonth >= 10 && nDay <10) {
															strStartDateTime = String.format("%d-%d-0%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-%d-0%d+%s", nYear,nMonth,nDay, strEndTime);
														} else {
															strStartDateTime = String.format("%d-%d-%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-%d-%d+%s", nYear,nMonth,nDay, strEndTime);
														}
														// The key holds only the day of the month. Days with
														// the same number in different months, such as the
														// 5th of two months, share the key "05" and their
														// slots land in one list.
														sDate = String.format("%02d", nDay);

														HashMap<String, String> tmpHashMap =new HashMap<String, String>();
														tmpHashMap.put("START", strStartDateTime);
														tmpHashMap.put("END", strEndDateTime);
														// The locals strStartDateTime and strEndDateTime
														// shadow the fields of the same name, so "this." is
														// what refers to the requested range. The slot is
														// kept only if its start is not before the requested
														// start and its end is not after the
														// requested end.
														if (compare(strStartDateTime, this.strStartDateTime) && compare(this.strEndDateTime, strEndDateTime)) {
															// The first matching slot of a day creates that
															// day's list, and later ones append to it. With the
															// bit order above, each list stays sorted by start
															// time.
															if (aryPlayBackDataList.get(sDate) == null)  {
																ArrayList<HashMap<String, String>> tmpArraryHashMap =new ArrayList<HashMap<String,String>>();
																
																tmpArraryHashMap.add(tmpHashMap);
																aryPlayBackDataList.put(sDate, tmpArraryHashMap);
															} else {
																ArrayList<HashMap<String, String>> tmpArraryHashMap =(ArrayList<HashMap<String, String>>)aryPlayBackDataList.get(sDate);
																tmpArraryHashMap.add(tmpHashMap);
															}
														}
													}
												}
											}

											// Moves to the next day for the next 6-byte record.
											// Day 31 of month 4 exceeds 30, so it becomes day 1 of
											// month 5.
											nDay++;
											if (nDay >nMDay[nMonth]) {
												nMonth ++;
												nDay =1;
											}

											// After month 12 comes month 1 of the next year, and
											// the February length is recomputed for that year
											// before its days are counted.
											if (nMonth >12) {
												nYear ++;
												if((nYear % 4 ==0 && nYear % 100 !=0) || nYear % 400 ==0){
													nMDay[2] = 29;
												}else{
													nMDay[2] = 28;
												}
												nMonth = 1;
												nDay = 1;
											}
											AccBodyOffset = AccBodyOffset + 6;
										}
										Log.i("TAG", "0280");
									} else
										Log.i("TAG", "0281");
								} else
									Log.i("TAG", "0282");
							} else
								Log.i("TAG", "029 Len:" + len);
						} else
							Log.i("TAG", "0291: connect Fail!");
					}
				}
			}

		} catch (Exception e) {
			// Parse, index and I/O failures all end here. Slots already added to the map are kept
			// and still posted by run.
			e.printStackTrace();
		}

		// Runs on every exit path of the method, so each query leaves no open socket behind for
		// the next call in run's channel sweep.
		try {
			if (os != null)  {
				os.close();
				os =null;
			}
			if (is != null) {	
				is.close();
				is  =null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket  =null;
			}
		} catch(Exception e) {
		}
	}

	private void socketConnect_old() {
		byte[] bReplyCode = new byte[4];
		byte[] bSegmentNumberCount ={0,0,0,(byte)255};
		byte[] bLength =new byte[4];
		int startPort =Integer.valueOf(strStreamPort);
		int cmdPortValue =Integer.valueOf(this.P_19810);
		int selectPort =-1;

		aryNVRPlayBackDataList =new ArrayList<HashMap<String,Object>>();
		try {
			int errorCount = 0;
			int portIndex = 1;
			boolean bIsOK = false;
			while (errorCount < 10) {
				if (portIndex == 1){
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, startPort, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = startPort;
					} else {
						portIndex = 2;
						errorCount++;
						Thread.sleep(200);
					}
				} else {
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, cmdPortValue, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = cmdPortValue;
					} else {
						portIndex = 1;
						errorCount++;
						Thread.sleep(200);
					}
				}
				if (bIsOK)
					break;
			}

			if (bIsOK) {
				Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));
				
				int nDateCount = Integer.parseInt(strEndDateTime.substring(0, 2)) - Integer.parseInt(strStartDateTime.substring(0, 2)) + 1;
				String strStartTime = "";
				String strEndTime = "";
				for (int i = 0; i < nDateCount; i++) {
					if (!isRunning) break;

					String strTmp = String.valueOf(Integer.parseInt(strStartDateTime.substring(0, 2)) + i);
					if (strTmp.length() == 1)
						strTmp = "0" + strTmp;
					strStartTime = strDate + "+" + strTmp + ":00:00";
					if (i + 1 == nDateCount)
						strEndTime = strDate +"+"+ strEndDateTime + ":59";
					else
						strEndTime = strDate +"+"+ strTmp + ":59:59";

					for (int j = 0; j < 20; j++) {
						if (!isRunning) break;

						boolean bConnected = connectNew(strIPAddress, bSegmentNumberCount, selectPort, STORAGE_QUERY_PACKET_VERSION, false);
						try {
							if (bConnected && clientSocket.isConnected()) {
								byte[] data = new byte[96];
								cmd = PB_GET_SEGMENTS(STORAGE_QUERY_PACKET_VERSION, QUERY_PB_GET_MAIN_INDEX_BY_TIME);
								for (int k=0; k  <32; k++) 
									data[k] = cmd[k];
								data[12] = (byte)0x0040;
								cmd =PB_GET_MAIN_INDEX_BODY(bSegmentNumberCount, Integer.parseInt(strChannel),strStartTime, strEndTime);
								for (int k = 0; k  <64; k++) 
									data[k+32] = cmd[k];
								data[80] = 0x01;
								os.write(data);
								os.flush();

								byte[] bHeader =new byte[32];      // reply header

								len =0;
								len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);
								if (len <= 0) {
									if (!isRunning || (len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut)) > 0)
										break;
									if (clientSocket.isClosed()) {
										Log.i("TAG", "clientSocket closed !!");
										break;
									}
									Log.i("TAG", "Wait..., len:" + len);
								}
								if (len == 32) {
									System.arraycopy(bHeader, 12, bReplyCode, 0, 4);
									System.arraycopy(bHeader, 28, bLength, 0, 4);
									if (Util.toInt2(bReplyCode) == REPLY_CODE_OK) {
										byte[] bIndexHeader =new byte[32];
										byte[] bMinuteType =new byte[68];
										len = readInputDataWithTimeoutPlayBack(is, bIndexHeader, connectTimeOut);
										len = readInputDataWithTimeoutPlayBack(is, bMinuteType, connectTimeOut);

										// one record type byte per minute: 30 none, 31 R, 32 A, 33 M, 34 B, 35 H
										String sStartMinute = "00";
										String sPrevType = "";
										boolean bInSegment = false;
										for (int m = 0; m < 60; m++) {
											String sType = bytesToHexString(bMinuteType[m]);
											String sMinute;
											if (m < 10)
												sMinute = "0" + String.valueOf(m);
											else
												sMinute = String.valueOf(m);
											String sLastMinute;
											if (m - 1 < 10)
												sLastMinute = "0" + String.valueOf(m - 1);
											else
												sLastMinute = String.valueOf(m - 1);

											if (strRecordType.equals("AMRH")) {
												if (!sPrevType.equals("") && !sPrevType.equals(sType) && bInSegment) {
													HashMap<String, Object> tmpHashMap =new HashMap<String, Object>();
													tmpHashMap.put("START", strStartTime.substring(0, 14) + sStartMinute + ":00");
													tmpHashMap.put("END", strStartTime.substring(0, 14) + sLastMinute + ":59");
													if (sPrevType.equals("31"))
														tmpHashMap.put("TYPE", "R");
													else if (sPrevType.equals("32"))
														tmpHashMap.put("TYPE", "A");
													else if (sPrevType.equals("33"))
														tmpHashMap.put("TYPE", "M");
													else if (sPrevType.equals("34"))
														tmpHashMap.put("TYPE", "B");
													else if (sPrevType.equals("35"))
														tmpHashMap.put("TYPE", "H");
													aryNVRPlayBackDataList.add(tmpHashMap);
													bInSegment = false;
												}
												if (!sType.equals("30") && !bInSegment) {
													sStartMinute = sMinute;
													bInSegment = true;
												}
											} else if (strRecordType.equalsIgnoreCase("RH") || strRecordType.equalsIgnoreCase("HR")) {
												if (!sPrevType.equals("") && !sPrevType.equals(sType) && bInSegment) {
													HashMap<String, Object> tmpHashMap =new HashMap<String, Object>();
													tmpHashMap.put("START", strStartTime.substring(0, 14) + sStartMinute + ":00");
													tmpHashMap.put("END", strStartTime.substring(0, 14) + sLastMinute + ":59");
													if (sPrevType.equals("31"))
														tmpHashMap.put("TYPE", "R");
													else if (sPrevType.equals("35"))
														tmpHashMap.put("TYPE", "H");
													aryNVRPlayBackDataList.add(tmpHashMap);
													bInSegment = false;
												}
												if ((sType.equals("31") || sType.equals("35")) && !bInSegment) {
													sStartMinute = sMinute;
													bInSegment = true;
												}
											} else {
												String sCode = null;
												if (strRecordType.equals("H"))
													sCode = "35";
												else if (strRecordType.equals("R"))
													sCode = "31";
												else if (strRecordType.equals("M"))
													sCode = "33";
												else if (strRecordType.equals("B"))
													sCode = "34";
												else if (strRecordType.equals("A"))
													sCode = "32";
												if (sCode != null) {
													if (!sPrevType.equals("") && !sPrevType.equals(sType) && bInSegment) {
														HashMap<String, Object> tmpHashMap =new HashMap<String, Object>();
														tmpHashMap.put("START", strStartTime.substring(0, 14) + sStartMinute + ":00");
														tmpHashMap.put("END", strStartTime.substring(0, 14) + sLastMinute + ":59");
														tmpHashMap.put("TYPE", strRecordType);
														aryNVRPlayBackDataList.add(tmpHashMap);
														bInSegment = false;
													}
													if (sType.equals(sCode) && !bInSegment) {
														sStartMinute = sMinute;
														bInSegment = true;
													}
												}
											}
											sPrevType = sType;
										}

										if (bInSegment) {
											HashMap<String, Object> tmpHashMap =new HashMap<String, Object>();
											tmpHashMap.put("START", strStartTime.substring(0, 14) + sStartMinute + ":00");
											tmpHashMap.put("END", strEndTime);
											String sTypeName = null;
											if (strRecordType.equals("AMRH")) {
												if (sPrevType.equals("31"))
													sTypeName = "R";
												else if (sPrevType.equals("32"))
													sTypeName = "A";
												else if (sPrevType.equals("33"))
													sTypeName = "M";
												else if (sPrevType.equals("34"))
													sTypeName = "B";
												else if (sPrevType.equals("35"))
													sTypeName = "H";
											} else if (!strRecordType.equalsIgnoreCase("RH") && !strRecordType.equalsIgnoreCase("HR")) {
												if (strRecordType.equals("H") && sPrevType.equals("35"))
													sTypeName = "H";
												else if (strRecordType.equals("R") && sPrevType.equals("31"))
													sTypeName = "R";
												else if (strRecordType.equals("M") && sPrevType.equals("33"))
													sTypeName = "M";
												else if (strRecordType.equals("B") && sPrevType.equals("34"))
													sTypeName = "B";
												else if (strRecordType.equals("A") && sPrevType.equals("32"))
													sTypeName = "A";
											} else if (sPrevType.equals("31")) {
												sTypeName = "R";
											} else if (sPrevType.equals("35")) {
												sTypeName = "H";
											}
											if (sTypeName != null) {
												tmpHashMap.put("TYPE", sTypeName);
												aryNVRPlayBackDataList.add(tmpHashMap);
											}
										}
										break;
									} else
										Log.i("TAG", "0282");
								} else
									Log.i("TAG", "029 Len:" + len);
							} else
								Log.i("TAG", "0291: connect Fail!");
						} catch (Exception e) {
							Log.e("TAG", "099:" + e.getMessage());
						}
						Log.i("TAG", "ABC002");
						Thread.sleep(600);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (os != null)  {
				os.close();
				os =null;
			}
			if (is != null) {	
				is.close();
				is  =null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket  =null;
			}
		} catch(Exception e) {
		}
	}
	
	private void WinNVR_socketConnect22() {
		byte[] bReplyCode = new byte[4];
		byte[] bSegmentNumberCount ={0,0,0,(byte)255};
		byte[] bLength =new byte[4];
		int startPort =Integer.valueOf(strStreamPort);
		int cmdPortValue =Integer.valueOf(this.P_19810);
		int selectPort =-1;
		SimpleDateFormat sdf =new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");

		ary3GNVRPlayBackDataList =new ArrayList<HashMap<String,Object>>();
		playBackDataList3GNVR =new ArrayList<byte[]>();
		try {
			int errorCount = 0;
			int portIndex = 1;
			boolean bIsOK = false;
			while (errorCount < 10) {
				if (portIndex == 1){
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, startPort, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = startPort;
					} else {
						portIndex = 2;
						errorCount++;
						Thread.sleep(200);
					}
				} else {
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, cmdPortValue, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = cmdPortValue;
					} else {
						portIndex = 1;
						errorCount++;
						Thread.sleep(200);
					}
				}
				if (bIsOK)
					break;
			}

			if (bIsOK) {
				Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));
				strEndDateTime = "11:52";
				strStartDateTime = "08:00";
				strDate = "2025-08-07";
				int nDateCount = Integer.parseInt(strEndDateTime.substring(0, 2)) - Integer.parseInt(strStartDateTime.substring(0, 2)) + 1;
				String strStartTime = "";
				String strEndTime = "";

				for (int i = 0; i < nDateCount; i++) {
					if (!isRunning) break;

					String strTmp = String.valueOf(Integer.parseInt(strStartDateTime.substring(0, 2)) + i);
					if (strTmp.length() == 1)
						strTmp = "0" + strTmp;
					if (i == 0)
						strStartTime = strDate + "+" + strStartDateTime + ":00";
					else
						strStartTime = strDate + "+" + strTmp + ":00:00";
					if (i + 1 == nDateCount)
						strEndTime = strDate +"+"+ strEndDateTime + ":59";
					else
						strEndTime = strDate +"+"+ strTmp + ":59:59";

					for (int j = 0; j < 3; j++) {
						if (!isRunning) break;

						boolean bConnected = connectNew(strIPAddress, bSegmentNumberCount, selectPort, STORAGE_QUERY_PACKET_VERSION, false);
						try {
							if (bConnected && clientSocket.isConnected()) {
								Log.i("TAG", "strStartDateTime:" + strStartTime+", strEndDateTime:" + strEndTime + ",strChannel:" + strChannel);
								cmd = PB_GET_SEGMENTS(STORAGE_QUERY_PACKET_VERSION, QUERY_PB_GET_MAIN_INDEX_BY_TIME);
								cmd[12] =(byte)0x0040;
								os.write(cmd);
								os.flush();
								cmd =PB_GET_MAIN_INDEX_FOR_WINNVR_BODY(bSegmentNumberCount, Integer.parseInt(strChannel),strStartTime, strEndTime);
								os.write(cmd);
								os.flush();

								byte[] bHeader =new byte[32];      // reply header
								len =0;
								len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);
								if (len <= 0) {
									if (!isRunning)
										break;
									if ((len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut)) > 0) {
										Log.i("TAG", "0232");
										break;
									}
									if (clientSocket.isClosed()) {
										Log.i("TAG", "clientSocket closed !!");
										break;
									}
									Log.i("TAG", "Wait..., len:" + len);
								}
								if (len == 32){
									System.arraycopy(bHeader, 12, bReplyCode, 0, 4);
									System.arraycopy(bHeader, 28, bLength, 0, 4);
									if (Util.toInt2(bReplyCode) == REPLY_CODE_OK) {
										byte[] tpSE_Index_t =new byte[24];
										byte[] tpEvent_t =new byte[4];
										byte[] tpChannel =new byte[4];
										byte[] tpEvent =new byte[4];
										byte[] tpStart_Time =new byte[4];
										byte[] tpEnd_Time =new byte[4];
										
										len = 0;
										len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);
										System.arraycopy(bHeader, 0, tpSE_Index_t, 0, 4);
										int SE_Index_t = byteArrayToInt_little_endian(tpSE_Index_t);
										int nCount = 0;
										int i2Event = 0;
										int startTime = 0;
										int endTime = 0;
										Date startDate = null;
										Date endDate = null;
										String firstTime = "";
										String lastTime = "";
										byte[] pTmpE_Index_t =new byte[56];
										byte[] sE_Index_t =new byte[56];
										byte[] eE_Index_t =new byte[56];
										
										for (int tmpNum = 0; tmpNum < SE_Index_t; tmpNum++) {
											len = readInputDataWithTimeoutPlayBack(is, pTmpE_Index_t, connectTimeOut);
											if (len == pTmpE_Index_t.length) {
												System.arraycopy(pTmpE_Index_t, 0, tpEvent_t, 0, 4);
												System.arraycopy(pTmpE_Index_t, 4, tpChannel, 0, 2);
												tpChannel[2] =0;
												tpChannel[3] =0;
												System.arraycopy(pTmpE_Index_t, 6, tpEvent, 0, 2);
												tpEvent[2] =0;
												tpEvent[3] =0;
												i2Event =  byteArrayToInt_little_endian(tpEvent);
												System.arraycopy(pTmpE_Index_t, 24, tpStart_Time, 0, 4);
												System.arraycopy(pTmpE_Index_t, 28, tpEnd_Time, 0, 4);
												endTime = byteArrayToInt_little_endian(tpEnd_Time);
												if (endTime > 0 && i2Event > 0) {
													startTime = byteArrayToInt_little_endian(tpStart_Time);
													startDate = new Date(((long)startTime * 1000L));
													endDate = new Date(((long)endTime * 1000L));
													if (nCount == 0) {
														firstTime = sdf.format(endDate);
														System.arraycopy(pTmpE_Index_t, 0, sE_Index_t, 0, 56);
														nCount = 1;
													}
													lastTime = sdf.format(endDate);
													System.arraycopy(pTmpE_Index_t, 0, eE_Index_t, 0, 56);
													playBackDataList3GNVR.add(pTmpE_Index_t.clone());
												}
											}
										}
										Log.i("TAG", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
										Log.i("TAG", "MAIN_INDEX_T sFristITime:" + firstTime + ",sLastITime:" + lastTime);
										if (nCount != 0) {
											HashMap<String, Object> tmpHashMap = new HashMap<String, Object>();
											tmpHashMap.put("STIME", firstTime);
											tmpHashMap.put("ETIME", lastTime);
											tmpHashMap.put("S_MAIN_INDEX_T", sE_Index_t.clone());
											tmpHashMap.put("E_MAIN_INDEX_T", eE_Index_t.clone());
											tmpHashMap.put("TYPE", "R");
											tmpHashMap.put("CHANNEL", strChannel);
											ary3GNVRPlayBackDataList.add(tmpHashMap);
										}
										break;
									} else
										Log.i("TAG", "0282");
								} else
									Log.i("TAG", "029 Len:" + len);
							} else {
								Log.i("TAG", "0291: connect Fail!");
							}
						} catch (Exception e) {
							Log.e("TAG", "099:" + e.getMessage());
						}
						Log.i("TAG", "ABC002");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (os != null)  {
				os.close();
				os =null;
			}
			if (is != null) {	
				is.close();
				is  =null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket  =null;
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Same probe, reconnect, request and decode sequence as socketConnect, with one difference:
	 * the request body always names channel 1, whatever strChannel holds. Results go into the same
	 * aryPlayBackDataList map, and the method closes the socket on every exit path.
	 */
	private void WinNVR_socketConnect() {
		byte[] bReplyCode = new byte[4];
		byte[] bSegmentNumberCount ={0,0,0,(byte)255};
		byte[] bLength =new byte[4];
		int startPort =Integer.valueOf(strStreamPort);
		int cmdPortValue =Integer.valueOf(this.P_19810);
		int selectPort =-1;

		aryNVRPlayBackDataList =new ArrayList<HashMap<String,Object>>();
		try {
			int errorCount = 0;
			int portIndex = 1;
			boolean bIsOK = false;
			// The same alternation as socketConnect: ten failed probes in total, 200 ms apart, or
			// a cleared isRunning, end the search for a port.
			while (errorCount < 10 && isRunning) {
				if (portIndex == 1){
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, startPort, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = startPort;
					} else {
						portIndex = 2;
						errorCount++;
						Thread.sleep(200);
					}
				} else {
					bIsOK = connectNew(strIPAddress, bSegmentNumberCount, cmdPortValue, STORAGE_QUERY_PACKET_VERSION, true); 
					if (bIsOK) {
						selectPort = cmdPortValue;
					} else {
						portIndex = 1;
						errorCount++;
						Thread.sleep(200);
					}
				}
				if (bIsOK)
					break;
			}
			
			if (bIsOK) {
				Log.i("TAG", "bSegmentNumberCount:" + bytesToHexString(bSegmentNumberCount));

				// A fresh connection without probing, so the query is the first request on it.
				if (connectNew(strIPAddress, bSegmentNumberCount, selectPort, STORAGE_QUERY_PACKET_VERSION, false)) {
					if (clientSocket.isConnected()) {
						// 32 header bytes followed by 64 body bytes, with byte 12 and byte 80
						// patched exactly as in socketConnect.
						byte[] data = new byte[96];
						cmd = PB_GET_SEGMENTS(STORAGE_QUERY_PACKET_VERSION, QUERY_PB_GET_RECORD_HOURS);
						for (int k=0; k  <32; k++) 
							data[k] = cmd[k];
						data[12] = (byte)0x0040;
						cmd =PB_GET_SEGMENTS_RECORD_HOURS_BODY(bSegmentNumberCount, 1);                 //	Channel 必設置成1
						for (int k = 0; k  <64; k++) 
							data[k+32] = cmd[k];
						data[80] = 0x01;
						os.write(data);
						os.flush();

						byte[] bHeader =new byte[32];      // reply header

						len =0;
						len = readInputDataWithTimeoutPlayBack(is, bHeader, connectTimeOut);
						if (len == 32){
							System.arraycopy(bHeader, 12, bReplyCode, 0, 4);
							System.arraycopy(bHeader, 28, bLength, 0, 4);
							if (Util.toInt2(bReplyCode) == REPLY_CODE_OK) {
								// The announced length is replaced by the count that actually
								// arrived within the 2 s deadline, which keeps every index below
								// inside bData.
								int bodyLengh = Util.toInt2(bLength);
								byte[] bData = readBodyWithTimeout(is, bodyLengh, connectTimeOut);
								len = bData.length;
								bodyLengh = len;
								if (len > 0) {	//	PB_REPLY_GET_SEGMENTS_RECORD_HOURS body
									byte[] bDateCount =new byte[4];
									System.arraycopy(bData, 0, bDateCount, 0, 4);
									String sDate = "";
									if (Util.toInt2(bDateCount) >0){
										byte[] bYear =new byte[4];
										byte[] bMonth =new byte[2];
										byte[] bDay =new byte[2];
										byte[] bHour =new byte[1];
										// The starting date is read from the same ASCII positions
										// as in socketConnect: year at 12-15, month at 17-18 and
										// day at 20-21.
										System.arraycopy(bData, 12, bYear, 0, 4);
										System.arraycopy(bData, 17, bMonth, 0, 2);
										System.arraycopy(bData, 20, bDay, 0, 2);
										int AccBodyOffset =32;
										int nYear = Integer.valueOf(new String(bYear, StandardCharsets.UTF_8));
										int nMonth = Integer.valueOf(new String(bMonth, StandardCharsets.UTF_8));
										int nDay = Integer.valueOf(new String(bDay, StandardCharsets.UTF_8));
										int[] nMDay =new int[] {0,31,28,31,30,31,30,31,31,30,31,30,31};

										if((nYear % 4 ==0 && nYear % 100 !=0) || nYear % 400 ==0){
											nMDay[2] = 29;
										}else{
											nMDay[2] = 28;
										}

										// each day holds 6 bytes, one bit per half hour
										while (AccBodyOffset  <bodyLengh && isRunning) {
											// Byte i of each 6-byte day record covers hours 4i to
											// 4i+4, and bit j of that byte maps to the half hour
											// starting (7 - j) x 30 minutes into the block.
											for (int i = 0; i  <6 && AccBodyOffset + i < bodyLengh && isRunning; i++) {
												System.arraycopy(bData, AccBodyOffset + i, bHour, 0, 1);
												int nSetTime = bHour[0] & 0xff;
												int[] Arg = new int[8];
												for (int k = 0; k  != 8; k++) {
													int j = nSetTime % 2;
													Arg[7 - k] = j;
													nSetTime = nSetTime / 2;
												}
												for (int j = Arg.length - 1; j  >= 0; j--) {
													if (Arg[j] == 1) {
														String strStartTime = "";
														String strEndTime = "";
														switch (i) {
														case 0:
															switch (j) {
															case 0:
																strStartTime = "03:30:00";
																strEndTime = "04:00:00";
																break;
															case 1:
																strStartTime = "03:00:00";
																strEndTime = "03:30:00";
																break;
															case 2:
																strStartTime = "02:30:00";
																strEndTime = "03:00:00";
																break;
															case 3:
																strStartTime = "02:00:00";
																strEndTime = "02:30:00";
																break;
															case 4:
																strStartTime = "01:30:00";
																strEndTime = "02:00:00";
																break;
															case 5:
																strStartTime = "01:00:00";
																strEndTime = "01:30:00";
																break;
															case 6:
																strStartTime = "00:30:00";
																strEndTime = "01:00:00";
																break;
															case 7:
																strStartTime = "00:00:00";
																strEndTime = "00:30:00";
																break;
															}
															break;
														case 1:
															switch (j) {
															case 0:
																strStartTime = "07:30:00";
																strEndTime = "08:00:00";
																break;
															case 1:
																strStartTime = "07:00:00";
																strEndTime = "07:30:00";
																break;
															case 2:
																strStartTime = "06:30:00";
																strEndTime = "07:00:00";
																break;
															case 3:
																strStartTime = "06:00:00";
																strEndTime = "06:30:00";
																break;
															case 4:
																strStartTime = "05:30:00";
																strEndTime = "06:00:00";
																break;
															case 5:
																strStartTime = "05:00:00";
																strEndTime = "05:30:00";
																break;
															case 6:
																strStartTime = "04:30:00";
																strEndTime = "05:00:00";
																break;
															case 7:
																strStartTime = "04:00:00";
																strEndTime = "04:30:00";
																break;
															}
															break;
														case 2:
															switch (j) {
															case 0:
																strStartTime = "11:30:00";
																strEndTime = "12:00:00";
																break;
															case 1:
																strStartTime = "11:00:00";
																strEndTime = "11:30:00";
																break;
															case 2:
																strStartTime = "10:30:00";
																strEndTime = "11:00:00";
																break;
															case 3:
																strStartTime = "10:00:00";
																strEndTime = "10:30:00";
																break;
															case 4:
																strStartTime = "09:30:00";
																strEndTime = "10:00:00";
																break;
															case 5:
																strStartTime = "09:00:00";
																strEndTime = "09:30:00";
																break;
															case 6:
																strStartTime = "08:30:00";
																strEndTime = "09:00:00";
																break;
															case 7:
																strStartTime = "08:00:00";
																strEndTime = "08:30:00";
																break;
															}
															break;
														case 3:
															switch (j) {
															case 0:
																strStartTime = "15:30:00";
																strEndTime = "16:00:00";
																break;
															case 1:
																strStartTime = "15:00:00";
																strEndTime = "15:30:00";
																break;
															case 2:
																strStartTime = "14:30:00";
																strEndTime = "15:00:00";
																break;
															case 3:
																strStartTime = "14:00:00";
																strEndTime = "14:30:00";
																break;
															case 4:
																strStartTime = "13:30:00";
																strEndTime = "14:00:00";
																break;
															case 5:
																strStartTime = "13:00:00";
																strEndTime = "13:30:00";
																break;
															case 6:
																strStartTime = "12:30:00";
																strEndTime = "13:00:00";
																break;
															case 7:
																strStartTime = "12:00:00";
																strEndTime = "12:30:00";
																break;
															}
															break;
														case 4:
															switch (j) {
															case 0:
																strStartTime = "19:30:00";
																strEndTime = "20:00:00";
																break;
															case 1:
																strStartTime = "19:00:00";
																strEndTime = "19:30:00";
																break;
															case 2:
																strStartTime = "18:30:00";
																strEndTime = "19:00:00";
																break;
															case 3:
																strStartTime = "18:00:00";
																strEndTime = "18:30:00";
																break;
															case 4:
																strStartTime = "17:30:00";
																strEndTime = "18:00:00";
																break;
															case 5:
																strStartTime = "17:00:00";
																strEndTime = "17:30:00";
																break;
															case 6:
																strStartTime = "16:30:00";
																strEndTime = "17:00:00";
																break;
															case 7:
																strStartTime = "16:00:00";
																strEndTime = "16:30:00";
																break;
															}
															break;
														case 5:
															switch (j) {
															case 0:
																strStartTime = "23:30:00";
																strEndTime = "23:59:59";
																break;
															case 1:
																strStartTime = "23:00:00";
																strEndTime = "23:30:00";
																break;
															case 2:
																strStartTime = "22:30:00";
																strEndTime = "23:00:00";
																break;
															case 3:
																strStartTime = "22:00:00";
																strEndTime = "22:30:00";
																break;
															case 4:
																strStartTime = "21:30:00";
																strEndTime = "22:00:00";
																break;
															case 5:
																strStartTime = "21:00:00";
																strEndTime = "21:30:00";
																break;
															case 6:
																strStartTime = "20:30:00";
																strEndTime = "21:00:00";
																break;
															case 7:
																strStartTime = "20:00:00";
																strEndTime = "20:30:00";
																break;
															}
															break;
														}
														String strStartDateTime = "";
														String strEndDateTime = "";
														// Builds zero-padded yyyy-MM-dd+HH:mm:ss strings so
														// that compare can parse them against the requested
														// bounds.
														if (nMonth  <10 && nDay <10) {
															strStartDateTime = String.format("%d-0%d-0%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-0%d-0%d+%s", nYear,nMonth,nDay, strEndTime);
														} else if (nMonth  <10 && nDay >=10) {
															strStartDateTime = String.format("%d-0%d-%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-0%d-%d+%s", nYear,nMonth,nDay, strEndTime);
														} else if (nMonth >= 10 && nDay <10) {
															strStartDateTime = String.format("%d-%d-0%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-%d-0%d+%s", nYear,nMonth,nDay, strEndTime);
														} else {
															strStartDateTime = String.format("%d-%d-%d+%s", nYear,nMonth,nDay, strStartTime);
															strEndDateTime = String.format("%d-%d-%d+%s", nYear,nMonth,nDay, strEndTime);
														}
														sDate = String.format("%02d", nDay);

														HashMap<String, String> tmpHashMap =new HashMap<String, String>();
														tmpHashMap.put("START", strStartDateTime);
														tmpHashMap.put("END", strEndDateTime);
														// The locals shadow the fields here as well. A slot
														// is kept only when it lies entirely inside the
														// requested range, and an unparsable bound rejects
														// every slot.
														if (compare(strStartDateTime, this.strStartDateTime) && compare(this.strEndDateTime, strEndDateTime)) {
															if (aryPlayBackDataList.get(sDate) == null)  {
																ArrayList<HashMap<String, String>> tmpArraryHashMap =new ArrayList<HashMap<String,String>>();
																
																tmpArraryHashMap.add(tmpHashMap);
																aryPlayBackDataList.put(sDate, tmpArraryHashMap);
															} else {
																ArrayList<HashMap<String, String>> tmpArraryHashMap =(ArrayList<HashMap<String, String>>)aryPlayBackDataList.get(sDate);
																tmpArraryHashMap.add(tmpHashMap);
															}
														}
													}
												}
											}

											// Advances the date with the same month and year
											// rollover rules as socketConnect before moving 6
											// bytes further.
											nDay++;
											if (nDay >nMDay[nMonth]) {
												nMonth ++;
												nDay =1;
											}

											if (nMonth >12) {
												nYear ++;
												if((nYear % 4 ==0 && nYear % 100 !=0) || nYear % 400 ==0){
													nMDay[2] = 29;
												}else{
													nMDay[2] = 28;
												}
												nMonth = 1;
												nDay = 1;
											}
											AccBodyOffset = AccBodyOffset + 6;
										}
										Log.i("TAG", "0280");
									} else
										Log.i("TAG", "0281");
								} else
									Log.i("TAG", "0282");
							} else
								Log.i("TAG", "029 Len:" + len);
						} else
							Log.i("TAG", "0291: connect Fail!");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (os != null)  {
				os.close();
				os =null;
			}
			if (is != null) {	
				is.close();
				is  =null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket  =null;
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Builds a 32-byte request header: bytes 0-3 hold the ASCII tag, the next bytes hold the
	 * version string, and the four bytes after that hold COMMAND as encoded by Util.toByteArray2.
	 * Everything else stays zero. With a 4-character version, the command lands in bytes 8-11 and
	 * bytes 12-31 are left for the caller to patch.
	 */
	private byte[] PB_GET_SEGMENTS(String strVersion,int COMMAND) {
		byte[] tmpData =new byte[32];
		for (int i  =0;i < 32;i ++)
			tmpData[i]  =0;

		System.arraycopy(STORAGE_QUERY_PACKET_TAG.getBytes(), 0, tmpData,0, STORAGE_QUERY_PACKET_TAG.getBytes().length);
		int AccBodyOffset = STORAGE_QUERY_PACKET_TAG.getBytes().length;
		System.arraycopy(strVersion.getBytes(), 0, tmpData, AccBodyOffset, strVersion.getBytes().length);
		AccBodyOffset = AccBodyOffset + strVersion.getBytes().length;
		System.arraycopy(Util.toByteArray2(COMMAND), 0, tmpData, AccBodyOffset, 4);

		return tmpData;
	}

	private byte[] PB_GET_MAIN_INDEX_BODY(byte[] bSegmentNumberCount, int nChannel, String strStartTime, String strEndTime) {
		byte[] tmpData =new byte[64];
		for (int i  =0;i < 64;i ++)
			tmpData[i]  =0;

		System.arraycopy(bSegmentNumberCount, 0, tmpData, 0, 4);
		System.arraycopy(Util.toByteArray2(nChannel), 0, tmpData, 4, 4);
		System.arraycopy(strStartTime.getBytes(), 0, tmpData, 8, strStartTime.length());
		System.arraycopy(strEndTime.getBytes(), 0, tmpData, 28, strEndTime.length());

		return tmpData;
	}
	
	private byte[] PB_GET_MAIN_INDEX_FOR_WINNVR_BODY(byte[] bSegmentNumberCount, int nChannel, String strStartTime, String strEndTime) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd+HH:mm:ss");
		byte[] tmpData =new byte[32];
		for (int i  =0;i < 32;i ++)
			tmpData[i]  =0;

		System.arraycopy(bSegmentNumberCount, 0, tmpData, 0, 4);
		System.arraycopy(Util.toByteArray2(nChannel), 0, tmpData, 4, 4);
		try {
			Date ss = sdf.parse(strStartTime);
			Date ee = sdf.parse(strEndTime);
			int s1 = (int) (ss.getTime()/1000);
			int e1 = (int) (ee.getTime()/1000);
			Log.i("TAG", "ss.getTime():" + ss.getTime() + ",s1:" + s1);
			Log.i("TAG", "ee.getTime():" + ee.getTime() + ",e1:" + e1);
			System.arraycopy(Util.toByteArray2(s1), 0, tmpData, 8, 4);
			System.arraycopy(Util.toByteArray2(e1), 0, tmpData, 12, 4);
		}catch (Exception e) {}

		return tmpData;
	}
	
	private byte[] SEND_GET_CHANNEL_START_END_T(byte[] bSegmentNumberCount, int nChannel) {
		byte[] tmpData =new byte[32];
		for (int i  =0;i < 32;i ++)
			tmpData[i]  =0;

		System.arraycopy(bSegmentNumberCount, 0, tmpData, 0, 4);
		System.arraycopy(Util.toByteArray2(nChannel), 0, tmpData, 4, 4);
		System.arraycopy(Util.toByteArray2(1), 0, tmpData, 8, 4);

		return tmpData;
	}

	/**
	 * Polls until data is full or timeout milliseconds pass, and returns how many bytes were
	 * stored. Each read asks for no more than available() reports, so a read of length zero
	 * returns at once and the loop keeps checking the clock rather than blocking. Callers compare
	 * the result with data.length to detect a short read. An exception is logged, and the count
	 * read so far is returned.
	 */
	public int readInputDataWithTimeoutPlayBack(InputStream in, byte[] data, int timeout) {
		long outTime = System.currentTimeMillis() + timeout;
		int loadLen = 0;
		try {
			while (System.currentTimeMillis() < outTime && loadLen < data.length) {
				loadLen += in.read(data, loadLen, Math.min(in.available(), data.length - loadLen));
			}
		} catch (Exception e) {
			Log.e("TAG", e.getMessage());
		}
		return loadLen;
	}

	/**
	 * Collects up to length bytes within one overall deadline of timeout milliseconds, reading in
	 * chunks of at most 4096. A body of 10000 bytes takes at least three reads. A length of zero
	 * or less returns an empty array without reading. The returned array can be shorter than
	 * length when time runs out or a read throws, so callers must use its actual size.
	 */
	private byte[] readBodyWithTimeout(InputStream in, int length, int timeout) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (length <= 0)
			return out.toByteArray();
		byte[] chunk = new byte[Math.min(length, 4096)];
		int remaining = length;
		long outTime = System.currentTimeMillis() + timeout;
		try {
			while (System.currentTimeMillis() < outTime && remaining > 0) {
				int n = in.read(chunk, 0, Math.min(in.available(), Math.min(chunk.length, remaining)));
				if (n > 0) {
					out.write(chunk, 0, n);
					remaining -= n;
				}
			}
		} catch (Exception e) {
			Log.e("TAG", "" + e.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * Treats b[0] as the lowest byte. For example, {0x01, 0x02, 0x00, 0x00} gives 513. The array
	 * must hold at least four bytes.
	 */
	public int byteArrayToInt_little_endian(byte[] b) {
		return   b[0] & 0xFF |  (b[1] & 0xFF) << 8 |  (b[2] & 0xFF) << 16 |  (b[3] & 0xFF) << 24;
	}

	/**
	 * Always returns two lowercase hex digits. For example, 0x0A gives "0a", and the byte -1 gives
	 * "ff" because of the mask.
	 */
	public String bytesToHexString(byte src) {
		StringBuilder stringBuilder = new StringBuilder("");
		int v = src & 0xFF;
		String hv = Integer.toHexString(v);
		if (hv.length() < 2) {
			stringBuilder.append(0);
		}
		stringBuilder.append(hv);
		return stringBuilder.toString();
	}

	/**
	 * Concatenates two hex digits per byte, so {0, 0, 0, (byte)255} gives "000000ff". Null or an
	 * empty array returns null rather than an empty string.
	 */
	public String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Returns true when sTime1 is at or after sTime2, with both parsed as yyyy-MM-dd+HH:mm:ss.
	 * Equal times count as true. On the same date, "+01:00:00" against "+00:30:00" is true and the
	 * reverse is false. A string that fails to parse makes the method return false, because the
	 * exception is swallowed.
	 */
	public boolean compare(String sTime1, String sTime2) {
		boolean bIsLater =false;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date dt1 = formatter.parse(sTime1);
			Date dt2 = formatter.parse(sTime2);
			if (dt1.getTime() - dt2.getTime() >= 0) {
				bIsLater = true;
			} else {
				bIsLater = false;
			}
		}catch(Exception e){}

		return bIsLater;
	}

	/**
	 * Clears the flag that the connect loops, the decode loops and run's final post all check. A
	 * connect or read already in progress still runs until its own timeout before the thread
	 * notices.
	 */
	public void stopSearch() {
		isRunning = false;
	}

	private void P2PConnect(){

	}
	
}
