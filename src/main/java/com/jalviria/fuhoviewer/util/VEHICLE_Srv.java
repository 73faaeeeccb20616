/*
 * Talks to a vehicle video server over TCP with a fixed-layout binary protocol. Each public
 * operation opens a socket and writes one request packet that starts with the tag and version
 * strings. It then reads a 124-byte reply head whose last four bytes are a little-endian record
 * count, and parses that many fixed-size records into strings and integers. The connection lives
 * in the shared fields clientSocket, is and os: an operation connects only while clientSocket is
 * null, and CloseConnection nulls it, so calls on one instance must not overlap. Results come back
 * as return values or through fields read by the getters.
 */
package com.jalviria.fuhoviewer.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VEHICLE_Srv {

	/**
	 * Device ID to a five-element GPS array, rebuilt by runVDVR_GetDeviceList when mFlag is true
	 * and emptied at the start of each data pass.
	 */
	private Map<String,String[]> vGpsMAp = null;
	private Map<String,String[]> vGetGPS = null;
	
	/*24字节包头*/
	final static String APP_PACKET_TAG = "3GAP"; /*3G 分享包标识*/
	/**
	 * The request builders in this class write the tag at offset 0 and a version at offset 4, so
	 * the first eight bytes of each request are these two strings.
	 */
	final static String APP_PACKET_VERSION = "V106"; /*当前包头版本号*/
	final static String APP_PACKET_VERSION1 = "V106"; /*当前包头版本号*/
	
	/*客户端发送数据包类型*/
	final static int APP_Client_QueryDeviceInfo = 0x81;   /*获取服务器终端设备信息*/
	final static int APP_Client_QueryOnlineDeviceInfo = 0x82;   /*获取服务器在线终端设备信息*/
	final static int APP_Client_QueryAllDeviceInfo = 0x83;   /*获取服务器所有终端设备信息*/
	final static int APP_Client_ControlDevice = 0x86;   /*遥控终端设备*/
	final static int APP_Client_QueryAllRecInfoEx = 0x53;   /*查询分享服录像ITEM*/
	final static int APP_Client_QueryServerMainInfo = 0x70; /*获取服务器信息*/
	/*服务器发送客户端数据包类型*/
	final static int APP_DevInfoInte = 0x011c;   /*分享服设备信息结构*/
	/**
	 * Compared with the little-endian packet type read after the 8-byte header in
	 * runVDVR_GetDeviceList and runVDVR_GetRelaySrvAddr; any other type makes them reconnect.
	 */
	final static int APP_Server_ReplyResult = 0x8001;   /*分享服服务器回复信息*/
	
	final static int APP_Start_VideoStream = 0x01;							//通知分享服开始发送视频数据
	
	/**
	 * Sizes the server-info request at 32 * 3 + 24 = 120 bytes and bounds the receiver-ID scan in
	 * Get3GNVRRecInfoItems at 64 bytes.
	 */
	final static int APP_SMALL_TXTSIZ = 32; /*小文本长度*/
	final static int APP_LARGE_TXTSIZ = 64; /*大文本长度*/
	
	/**
	 * Keeps the open-ended loops of runVDVR_GetDeviceList and runVDVR_GetRelaySrvAddr going, and
	 * also ends their wait loops.
	 */
	private boolean m_running=true;
	
	/**
	 * A null clientSocket means "not connected": every operation tests it to decide whether to
	 * connect and send its request, and CloseConnection resets it together with is and os.
	 */
	private Socket clientSocket=null;
	
	private InputStream is=null; 
	private OutputStream os=null;
	/**
	 * Result list read through getvDvrList. Each list-producing operation replaces it, so a getter
	 * call returns only the latest operation's entries.
	 */
	private ArrayList<Map<String,String>> vDvrList = null;
	/**
	 * Parser state: FIND_HEADER while scanning for the reply head, FIND_DATA once the head is
	 * consumed, RECONNECT after a short or unexpected read so the loop closes and either retries
	 * or gives up.
	 */
	int state = 0; 
	final  int FIND_HEADER=201;
	final  int RECONNECT=100;
	final  int FIND_DATA=202;
	/**
	 * Connection settings given to the constructors; VehicleID and Remote are overwritten for each
	 * record parsed by runVDVR_GetDeviceList.
	 */
	String ipaddress,port,account, password,sDevice_ID,VehicleID="",Remote="";
	/**
	 * In runVDVR_GetDeviceList, false means fetch the device list once and return, and true means
	 * keep reconnecting and refreshing GPS data; the two playback methods take a parameter of the
	 * same name that hides this field.
	 */
	boolean mFlag=false;
	String DeviceID="";
	/**
	 * Set to true when runVDVR_GetDeviceList or one of the three playback methods finishes,
	 * whether or not it succeeded; no method here sets it back to false.
	 */
	boolean bGetDeviceListEnd=false;
	/**
	 * Epoch milliseconds parsed from the constructor strings; they are divided by 1000 and cast to
	 * int before they go into a request.
	 */
	long iBeginTime,iEndTime;
	int iChannel=0;
	
	/**
	 * Stores the connection settings only and opens nothing; the time range and channel keep their
	 * default of 0.
	 */
	public VEHICLE_Srv(String Host,String Port,String Account, String Password,String sDevicdID) {
		ipaddress = Host; 
		port = Port; 
		account = Account;  
		password = Password;
		sDevice_ID = sDevicdID; 
	}
	
	/**
	 * A BeginTime that does not match yyyy-MM-dd HH:mm:ss is swallowed by the catch, leaving
	 * iBeginTime at 0; iEndTime is always 0 with this constructor.
	 */
	public VEHICLE_Srv(String Host,String Port,String Account, String Password,String BeginTime,int Channel,String DeviceID) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");
		ipaddress = Host; 
		port = Port; 
		account = Account;  
		password = Password;
		iChannel = Channel;
		sDevice_ID = DeviceID;
		try {
			iBeginTime = simpledateformat.parse(BeginTime).getTime();
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * An empty EndTime gives iEndTime = 0. Both parses share one try, so a bad BeginTime skips the
	 * EndTime parse and leaves both values at 0.
	 */
	public VEHICLE_Srv(String Host,String Port,String Account, String Password,String BeginTime,String EndTime,int Channel,String DeviceID) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");
		ipaddress = Host; 
		port = Port; 
		account = Account;  
		password = Password;
		iChannel = Channel;
		sDevice_ID = DeviceID;
		try {
			iBeginTime = simpledateformat.parse(BeginTime).getTime();
			if (EndTime.equals("")) {
				iEndTime = 0;
			}else{
				iEndTime = simpledateformat.parse(EndTime).getTime();
			}		
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Builds a 120-byte request: the tag at 0, the version at 4, then four-byte slots at 8
	 * (serial), 12 (type byte 0x88) and 16 (reply code), in each of which only the first byte is
	 * written. The user name goes at 20 in a 32-byte field, the password at 52 in a 64-byte field,
	 * and the query count at 116. The account must fit in 32 bytes and the password in 64; longer
	 * values run into the next field or past the buffer.
	 */
	private byte[] InitRequest_VDVR_getWNVRQueryUplinkAllDeviceInfo(String Account, String Password) {
		int j;	   
	    byte[] Buffer = new byte[120];
		for(j=0;j<Buffer.length;j++){ 
			Buffer[j]= (byte)(0x00);
		}
		System.arraycopy(APP_PACKET_TAG.getBytes(), 0,Buffer, 0, APP_PACKET_TAG.getBytes().length);
		j = APP_PACKET_TAG.getBytes().length;
		System.arraycopy(APP_PACKET_VERSION1.getBytes(), 0,Buffer, j, APP_PACKET_VERSION1.getBytes().length);
		j = j + APP_PACKET_VERSION1.getBytes().length;
		
		// Each ByteBuffer here yields a one-byte array, so only the first byte of each four-byte
		// slot is set and the other three keep the zeros written by the loop above.
		System.arraycopy(ByteBuffer.allocate(1).put((byte)0x01).array(), 0,Buffer, j, 1);//SerialNumber 
		j+=4;
		System.arraycopy(ByteBuffer.allocate(1).put((byte)0x88).array(), 0,Buffer, j, 1); 
		j+=4;
		System.arraycopy(ByteBuffer.allocate(1).put((byte)0x00).array(), 0,Buffer, j, 1);//ReplyCode
	    j+=4;	   
	    System.arraycopy(Account.getBytes(), 0,Buffer, j, Account.getBytes().length);//UserName
	    j+=32;
	    System.arraycopy(Password.getBytes(), 0,Buffer, j, Password.getBytes().length);//Password
	    j+=64;
	    System.arraycopy(ByteBuffer.allocate(1).put((byte)0x00).array(), 0,Buffer, j, 1);//QueryCount 
	    
	    return Buffer;
	}
	
	/**
	 * Connects to the configured host but always on port 23680, not this.port, and sends the
	 * CM_AppPacket query built with a client ID. It reads the reply head and that many 339-byte
	 * records, and always returns an empty string.
	 */
	public String APP_RecInfoItemEx() {		
		int j;		
		byte[] Buffer = new byte[339];
		byte[] Count = new byte[4];
		byte[] bVDVR_REPLY = new byte[124];
		ArrayList<Map<String,String>> vDvrList = new ArrayList<Map<String,String>>();
		Map<String,String> mDvrList=null;
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");  
		// At most two attempts. Setting i to 100 after a non-zero count makes the for test fail
		// once the closing call at the end of the iteration has run.
		for(int i=0;i<2;i++){
			try {
				// Every iteration ends in CloseConnection, so each attempt opens a fresh socket
				// and resends the request; a connect waits at most 3 s and each read at most 7 s.
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(7000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress, 23680);
					clientSocket.connect(sockaddr, 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					// Seconds since the epoch, cut to their last 8 digits: 1234567890 gives
					// "34567890", and the client ID becomes account + "-34567890".
					String sSerialNumber = String.valueOf(System.currentTimeMillis() / 1000);
			    	if(sSerialNumber.length()>8){
			    		sSerialNumber = sSerialNumber.substring(sSerialNumber.length() - 8);
			    	}
			    			    	
					String cid = this.account+"-"+sSerialNumber;
					byte[] req = InitRequest_VDVR_get3GInfoItemEx(account,password,cid );  
					os.write(req);os.flush();				
				}	
				// A single read can return fewer than 124 bytes. In that case the whole block is
				// skipped and the iteration just closes and moves to the next attempt without
				// sleeping.
				j=is.read(bVDVR_REPLY,0,124);
				Log.i("TAG", "APP_ReplyHead length:" + j);
				if (j  == 124 ){
					j = 0;
					// Bytes 120..123, the last four of the head, hold the record count: 03 00 00
					// 00 decodes to 3.
					for(int k=120;k<124;k++){ 
						Count[j] = bVDVR_REPLY[k];
						j++;
					}
					
					int iRecordCount = byteArrayToInt_little_endian(Count);
					Log.i("TAG", "runVDVR_APP_RecInfoItem 004 iRecordCount:" + iRecordCount);
					for (j=0;j<iRecordCount;j++){
						mDvrList = new HashMap<String, String>();
						is.read(Buffer,0,339);
					}					
			        if (iRecordCount > 0)
			        {
			            i = 100;
			        }
			        else
			        {
			           // The server answered but reported no records, so wait 500 ms before
			           // reconnecting.
			           Thread.sleep(500);
			        }
				}
			} catch (Exception ex) {
				// Connect or read timeouts land here: the connection is dropped and the next
				// attempt starts after a 1 s pause.
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			CloseConnection();
		}
		return "";
	}
	
	/**
	 * Fills a CM_AppPacket.QueryHead with the server-main-info packet type, serial 1, the
	 * credentials and the client ID; the byte layout is whatever QueryHead.toBytes produces. Three
	 * operations send this same request.
	 */
	private  byte[] InitRequest_VDVR_get3GInfoItemEx(String account, String password,String ClientID) {
		
		CM_AppPacket.QueryHead pkt = new CM_AppPacket.QueryHead();
	    pkt.Tag = CM_AppPacket.CM_APP_PACKET_TAG;
	    pkt.Version = CM_AppPacket.CM_APP_PACKET_VERSION;
	    pkt.SerialNumber = 1;
	    pkt.PacketType = APP_Client_QueryServerMainInfo;
	    pkt.PacketSize = APP_DevInfoInte;
	    pkt.UserName = account;
	    pkt.Password = password;
	    pkt.ClientId = ClientID;
	    pkt.QueryCount=0;
	    return pkt.toBytes();		
	}
	
	/**
	 * Same 120-byte layout as the uplink query above (tag, version, serial at 8, type at 12, reply
	 * code at 16, account at 20, password at 52, count at 116). It differs in using
	 * APP_PACKET_VERSION and in writing the packet type as four bytes through Util.toByteArray2.
	 */
	private  byte[] InitRequest_VDVR_APP_Client_QueryServerMainInfo(String account, String password) {
		 byte[] Buffer = new byte[APP_SMALL_TXTSIZ * 3 + 24];
			int j;
		    for(j=0;j<Buffer.length;j++){ 
		        Buffer[j]= (byte)(0x00);
		    }
		    System.arraycopy(APP_PACKET_TAG.getBytes(), 0,Buffer, 0, APP_PACKET_TAG.getBytes().length);
		      
		    j= APP_PACKET_TAG.getBytes().length;
		    System.arraycopy(APP_PACKET_VERSION.getBytes(),0,Buffer, j, APP_PACKET_VERSION.getBytes().length);
		      
		    j=j + APP_PACKET_VERSION.getBytes().length;
		    System.arraycopy(ByteBuffer.allocate(1).put((byte)0x01).array(), 0,Buffer, j, 1);//SerialNumber
		    j = j+4;
		    System.arraycopy(Util.toByteArray2(APP_Client_QueryServerMainInfo),0,Buffer, j, 4); 
		    j = j+4;
		    System.arraycopy(ByteBuffer.allocate(1).put((byte)0x00).array(), 0,Buffer, j, 1);//ReplyCode		
			j+=4;		    
		    System.arraycopy(account.getBytes(), 0,Buffer, j, account.getBytes().length);
		    j+=32;		  
		    System.arraycopy(password.getBytes(), 0,Buffer, j, password.getBytes().length);
		    j+=64;
		    
		    System.arraycopy(ByteBuffer.allocate(1).put((byte)0x00).array(), 0,Buffer, j, 1);//QueryCount		    
			
		    return Buffer;		
	}
	
	/**
	 * Asks for the record list and scans the 1056-byte records for the one whose receiver ID
	 * equals sDevice_ID. On a match it returns a map with deviceid, recindex (a little-endian int
	 * from bytes 4..7) and uplink. It returns null when no record matched or every attempt failed.
	 */
	public HashMap<String,String> Get3GNVRRecInfoItems() {		
		int j;
		byte[] Buffer = new byte[1056];
		byte[] Count = new byte[4];
		byte[] bVDVR_REPLY = new byte[124];
		HashMap<String,String> mDvrList=null;
		String ReceiverID="";
		String uplink="Y";
		
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");  
		for(int i=0;i<2;i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(7000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress.trim(), Integer.valueOf(this.port.trim()));
					clientSocket.connect(sockaddr, 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					String sSerialNumber = String.valueOf(System.currentTimeMillis() / 1000);
			    	if(sSerialNumber.length()>8){
			    		sSerialNumber = sSerialNumber.substring(sSerialNumber.length() - 8);
			    	}
			    			    	
					String cid = this.account+"-"+sSerialNumber;
					byte[] req = InitRequest_VDVR_get3GInfoItemEx(account,password,cid );  
					os.write(req);os.flush();
				}
				
				j=is.read(bVDVR_REPLY,0,124);
				Log.i("TAG", "APP_ReplyHead length:" + j);
				if (j  == 124){
					j = 0;
					for(int k=120;k<124;k++){ 
						Count[j] = bVDVR_REPLY[k];
						j++;
					}
					
					byte[] intBytes = new byte[4];
					int detain;
					int iRecordCount = byteArrayToInt_little_endian(Count);
					Log.i("TAG", "runVDVR_GetPlaybackItems 004 iRecordCount:" + iRecordCount);
					for (int r=0;r<iRecordCount;r++){
						j=0;
						// One read may deliver only part of a record, so reading continues at
						// offset j until all 1056 bytes are in Buffer.
						while (j< 1056) 
			            {                                
							j += is.read(Buffer, j, 1056 - j);
			            }
						if (j == 1056) {
						    intBytes[0] = Buffer[4];
						    intBytes[1] = Buffer[5];
						    intBytes[2] = Buffer[6];
						    intBytes[3] = Buffer[7];
						    detain = byteArrayToInt_little_endian(intBytes);
						  
						    ReceiverID = "";
							// Receiver ID is bytes 40..103. Zero bytes are skipped rather than
							// ending the text, and each non-zero byte is decoded on its own and
							// appended.
							for (int q = 0; q < APP_LARGE_TXTSIZ; q++)
							{
							       if (Buffer[40 + q] != 0x00)
							       {
							    	   byte[] bytereceiverid = new byte[1];
							    	   bytereceiverid[0] = Buffer[40 + q];
							    	   String sreceiverid = new String(bytereceiverid,"UTF-8");
							    	   ReceiverID = ReceiverID + sreceiverid;
							       }
							 }
							
							// Byte 105 equal to 1 gives "Y"; any other value gives "N".
							if (Buffer[105] == 0x01){
								uplink = "Y";
							}else{
								uplink = "N";
							}
							
							// The first match ends the record loop; records still unread stay on
							// the socket, which is closed right after.
							if (ReceiverID.equals(this.sDevice_ID)){
								mDvrList = new HashMap<String, String>();
								mDvrList.put("deviceid",ReceiverID);
								mDvrList.put("recindex",String.valueOf(detain));
								mDvrList.put("uplink",uplink);
								break;
							}
						 
						}else{
							ReceiverID = "";
						}
					}					
			        // Retrying stops as soon as the server reported any records, matched or not,
			        // so a reply without the wanted device ends with a null result.
			        if (iRecordCount > 0 || ReceiverID.equals(sDevice_ID))
			        {
			            i = 100;
			        }
			        else
			        {
			           Thread.sleep(500);
			        }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			CloseConnection();
		}
		return mDvrList;
	}
	
	/**
	 * Sends the 120-byte uplink query and turns each 980-byte record into a one-entry map from
	 * vehicle ID to device ID in vDvrList. Records with an empty vehicle ID are left out. At most
	 * three attempts; results are read through getvDvrList.
	 */
	public void VDVR_getWinNVRQueryUplinkAllDeviceInfo() {		
		int j;		
		byte[] Buffer = new byte[980];
		byte[] Count = new byte[4];
		byte[] bVDVR_REPLY = new byte[124];
		vDvrList = new ArrayList<Map<String,String>>();
		Map<String,String> mDvrList=null;
		
		for(int i=0;i<3;i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(7000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress.trim(), Integer.valueOf(this.port.trim()));
					clientSocket.connect(sockaddr, 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					byte[] req = InitRequest_VDVR_getWNVRQueryUplinkAllDeviceInfo(account,password);  
					os.write(req);os.flush();
				}
					
				j=is.read(bVDVR_REPLY,0,124);
				Log.i("TAG", "APP_ReplyHead length:" + j);
				// Bytes 120..123 of the head are the little-endian record count, as in the other
				// queries.
				if (j  == 124){
					j = 0;
					for(int k=120;k<124;k++){ 
						Count[j] = bVDVR_REPLY[k];
						j++;
					}
					int iRecordCount = byteArrayToInt_little_endian(Count);
					Log.i("TAG", "runVDVR_GetPlaybackItems 004 iRecordCount:" + iRecordCount);
					for (int r=0;r<iRecordCount;r++){
						j=0;
						while (j< 980) 
			            {                                
							j += is.read(Buffer, j, 980 - j);
			            }
						Log.i("TAG", bytesToHexString(Buffer));
						if (j == 980) {
						    byte[] bytedeviceid = new byte[64];
						    byte[] bytevehicleid = new byte[32];
							// Device ID is bytes 4..67 and vehicle ID bytes 68..99 of the record,
							// each ended by its first zero byte.
							for (int p = 0; p < 64; p++)
							{
								bytedeviceid[p] = Buffer[p+4];
							}
							// Counts bytes up to the first zero: 'A','B',0 gives length 2 and
							// "AB"; 64 non-zero bytes give the whole field.
							int len64=0;
							for(int l=0;l<64;l++){
								if (bytedeviceid[l]==0){						
									break;
								}else{
									len64++;
								}
							}							
							String deviceid = new String(bytedeviceid,0,len64,"UTF-8");
							
							for (int p = 0; p < 32; p++)
							{
								bytevehicleid[p] = Buffer[p+68];
							}
							int len32=0;
							for(int l=0;l<32;l++){
								if (bytevehicleid[l]==0){						
									break;
								}else{
									len32++;
								}
							}						
							
							String vehicleid = new String(bytevehicleid,0,len32,"UTF-8");
							Log.i("TAG", "Vehicleid:"+vehicleid + ",Deviceid:" + deviceid);
							// The vehicle ID becomes the map key and the device ID its value, so
							// callers look up a device by vehicle.
							if (!vehicleid.equals("")){
								mDvrList = new HashMap<String, String>();
								mDvrList.put(vehicleid,deviceid);
								vDvrList.add(mDvrList);
							}
						}
					}					
			        if (iRecordCount > 0)
			        {
			            i = 100;
			        }
			        else
			        {
			           Thread.sleep(500);
			        }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			CloseConnection();
		}
	}
	
	/**
	 * Runs the server-info query and parses 344-byte device records into vDvrList maps keyed
	 * DEVICEID, DEVICENAME, CH_COUNT, REC_INDEX and CH_NUMBER. Up to five attempts with a 5 s read
	 * timeout; it returns as soon as a reply carries records.
	 */
	public void InitRequest_VDVR_getWinNVRInfoItemEx() {		
		int j;		
		byte[] Buffer = new byte[344];
		byte[] Count = new byte[4];
		byte[] bVDVR_REPLY = new byte[124];
		vDvrList = new ArrayList<Map<String,String>>();
		Map<String,String> mDvrList=null;
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");
		for(int i=0;i<5;i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(5000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress.trim(), Integer.valueOf(this.port.trim()));
					clientSocket.connect(sockaddr, 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					String sSerialNumber = String.valueOf(System.currentTimeMillis() / 1000);
			    	if(sSerialNumber.length()>8){
			    		sSerialNumber = sSerialNumber.substring(sSerialNumber.length() - 8);
			    	}					    			    	
					String cid = this.account+"-"+sSerialNumber;
					byte[] req = InitRequest_VDVR_get3GInfoItemEx(account,password,cid );  
					os.write(req);os.flush();
				}
		
				j=is.read(bVDVR_REPLY,0,124);
				if (j  == 124){
					j = 0;
					for(int k=120;k<124;k++){ 
						Count[j] = bVDVR_REPLY[k];
						j++;
					}
					int iRecordCount = byteArrayToInt_little_endian(Count);
					Log.i("TAG", "runVDVR_GetPlaybackItems 004 iRecordCount:" + iRecordCount);
					for (int r=0;r<iRecordCount;r++){
						j=0;
						while (j< 344) 
			            {                                
							j += is.read(Buffer, j, 344 - j);
			            }						
						if (j == 344) {
						    byte[] bytereceiver = new byte[64];
						    byte[] bytedeviceid = new byte[64];
						    byte[] bytechcount = new byte[1];
						    byte[] bytedeviceType = new byte[32];
						    byte[] byteinputChannel = new byte[64];
						    byte[] bytereccoder = new byte[4];
						    byte[] byterecpriority = new byte[4];
						    byte[] bytereserved = new byte[32];
						    String vDeviceType ="";
						    
						    // Record layout: 0..63 receiver, 64..127 device ID, 128 channel count,
						    // 129..160 device type, 161..224 input channel, 301..304 coder ID,
						    // 305..308 channel number, 309..340 reserved text.
						    System.arraycopy(Buffer, 0,bytereceiver, 0, 64);
						    System.arraycopy(Buffer, 64,bytedeviceid, 0, 64);
						    System.arraycopy(Buffer, 128,bytechcount, 0, 1);
						    System.arraycopy(Buffer, 129,bytedeviceType, 0, 32);
						    System.arraycopy(Buffer, 161,byteinputChannel, 0, 64);						    
						    System.arraycopy(Buffer, 301,bytereccoder, 0, 4);
						    System.arraycopy(Buffer, 305,byterecpriority, 0, 4);
						    System.arraycopy(Buffer, 309,bytereserved, 0, 32);
						    
						    int len64=0;
							for(int l=0;l<64;l++){
								if (bytedeviceid[l]==0){						
									break;
								}else{
									len64++;
								}
							}							
							// This local DeviceID hides the field of the same name, so the field
							// keeps its value.
							String DeviceID = new String(bytedeviceid,0,len64,"UTF-8");
							
							len64=0;
							for(int l=0;l<32;l++){
								if (bytedeviceType[l]==0){						
									break;
								}else{
									len64++;
								}
							}
							String deviceType = new String(bytedeviceType,0,len64,"UTF-8");
							
							len64=0;
							for(int l=0;l<64;l++){
								if (byteinputChannel[l]==0){						
									break;
								}else{
									len64++;
								}
							}							
							String inputChannel = new String(byteinputChannel,0,len64,"UTF-8");
							
							len64=0;
							for(int l=0;l<32;l++){
								if (bytereserved[l]==0){						
									break;
								}else{
									len64++;
								}
							}
							String sReserved = new String(bytereserved,0,len64,"UTF-8");
							if (deviceType.equals("")){
								vDeviceType = "";
							}else{
								vDeviceType = deviceType;
							};
							// The net effect of these two branches is that DEVICENAME holds the
							// reserved text when it is non-empty and otherwise the device type.
							if (sReserved.equals("")){
								vDeviceType = deviceType;
							}else{
								vDeviceType = sReserved;
							}
							// The single byte is read unsigned, so 0xFF gives 255, not -1.
							int checount = unsignedToBytes(bytechcount[0]);
							// Unlike the counts, these two fields are big-endian: 00 00 00 03
							// gives 3, and REC_INDEX is stored one lower, as "2".
							int iCoderID = byteArrayToInt_big_endian(bytereccoder);
							int iChCount = byteArrayToInt_big_endian(byterecpriority);							
							mDvrList = new HashMap<String, String>();
							mDvrList.put("DEVICEID",DeviceID);
							mDvrList.put("DEVICENAME",vDeviceType);
							mDvrList.put("CH_COUNT",String.valueOf(checount));
							mDvrList.put("REC_INDEX",String.valueOf(iCoderID-1));
							mDvrList.put("CH_NUMBER",String.valueOf(iChCount));
							vDvrList.add(mDvrList);
						}
					}					
			        // Closing before the early return matters because this path skips the
			        // CloseConnection at the end of the loop body.
			        if (iRecordCount > 0)
			        {
			        	CloseConnection();
			        	return;
			        }
			        else
			        {
			           Thread.sleep(500);
			        }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			CloseConnection();
		}
		
	}
	
	/**
	 * Sends the hand-built server-info request and returns the port found at bytes 40..43 of the
	 * 308-byte reply body. When no body was parsed, it returns the initial 0x4D62. Up to five
	 * attempts; after all of them it returns whatever iPort holds.
	 */
	public int InitRequest_VDVR_APP_Client_QueryServerMainInfo() {	
		int iPort = 0x4D62;
		int j,iReplyCode = 0;		
		byte[] ReplyCode = new byte[4];
		byte[] RecordCount = new byte[4];
		// Sized 124 + 308 so the head and, afterwards, the body (read again from offset 0 over the
		// head) both fit.
		byte[] bVDVR_REPLY = new byte[124+308];
		
		for(int i=0;i<5;i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(5000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress.trim(), Integer.valueOf(this.port.trim()));
					clientSocket.connect(sockaddr, 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					byte[] req = InitRequest_VDVR_APP_Client_QueryServerMainInfo(account,password);  
					os.write(req);os.flush();
				}
					
				j=is.read(bVDVR_REPLY,0,124);
				if (j  == 124){
					// The reply code is at 116..119 and the record count at 120..123, both
					// little-endian; the body is read only when the code is 0.
					System.arraycopy(bVDVR_REPLY, 116,ReplyCode, 0, 4);
					System.arraycopy(bVDVR_REPLY, 120,RecordCount, 0, 4);
					int iRecordCount = byteArrayToInt_little_endian(RecordCount);
					iReplyCode = byteArrayToInt_little_endian(ReplyCode);
					Log.i("TAG", "APP_Client_QueryServerMainInfo 001 iRecordCount:" + iRecordCount + ",iReplyCode:" +iReplyCode);
					if (iReplyCode == 0){
						j=0;
						while (j< 308) 
			            {                                
							j += is.read(bVDVR_REPLY, j, 308 - j);
			            }
						if (j == 308){
							byte[] byteport = new byte[4];
							System.arraycopy(bVDVR_REPLY, 40,byteport, 0, 4);
							iPort = byteArrayToInt_little_endian(byteport);
							Log.i("TAG", "WinNVR Playback Port:"+iPort);
						}
					}
					
			        // A reply with code 0 but a zero count still updates iPort, and that value is
			        // returned if later attempts fail.
			        if (iRecordCount > 0)
			        {
			        	CloseConnection();
			        	return iPort;
			        }
			        else
			        {
			           Thread.sleep(500);
			        }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			CloseConnection();
		}
		return iPort;
	}

	/**
	 * Sends a playback search (PlaybackParam 1, all channels) for iChannel, sDevice_ID and the
	 * constructor's time range, then reads one 28-byte item per reported record. Returns JSON of
	 * the form {"count": "<n>", "items": [{"begintime","endtime","rectype"}...]}, with count taken
	 * from the last reply head read.
	 */
	public String runVDVR_GetPlaybackItems() {
		int j;
		int iRecordCount = 0;
		byte[] Count = new byte[4];
		byte[] bVDVR_REPLY = new byte[124];
		byte[] hhd = new byte[28];
		ArrayList<Map<String,String>> vItemList = new ArrayList<Map<String,String>>();
		Map<String,String> mDvrList=null;
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		
		for(int i=0;i<2;i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(7000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress, Integer.valueOf(this.port));
					clientSocket.connect(sockaddr, 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					// Millisecond times become int seconds here; iEndTime of 0 is sent as 0.
					byte[] req = InitRequest_VDVR_SearchPlaybackItem(iChannel,account,password,sDevice_ID, (int)(this.iBeginTime/1000),(int)(this.iEndTime/1000),1,true);  
					os.write(req);os.flush();
				}
				
				j=is.read(bVDVR_REPLY,0,124);
				Log.i("TAG", "APP_ReplyHead length:" + j);
				if (j  == 124){
					j = 0;
					for(int k=120;k<124;k++){ 
						Count[j] = bVDVR_REPLY[k];
						j++;
					}
					
					byte[] intBytes = new byte[4];
					iRecordCount = byteArrayToInt_little_endian(Count);
					for (int r=0;r<iRecordCount;r++){
						mDvrList = new HashMap<String, String>();
						// Reads the 28-byte item in pieces. If the stream ends first, the item is
						// skipped and the next loop turn tries to read the following one.
						int got = 0;
						while (got < 28) {
							int c = is.read(hhd, got, 28 - got);
							if (c < 0) {
								break;
							}
							got += c;
						}
						if (got != 28) {
							continue;
						}
						intBytes[0] = hhd[8];
						intBytes[1] = hhd[9];
						intBytes[2] = hhd[10];
						intBytes[3] = hhd[11];
						// Bytes 8..11 are start seconds. Multiplying by 1000L keeps the product in
						// long: any value above 2147483 seconds would overflow an int product.
						long begintime = byteArrayToInt_little_endian(intBytes) * 1000L;
						
						intBytes[0] = hhd[12];
						intBytes[1] = hhd[13];
						intBytes[2] = hhd[14];
						intBytes[3] = hhd[15];
						long endtime = byteArrayToInt_little_endian(intBytes) * 1000L;
						
						intBytes[0] = hhd[16];
						intBytes[1] = hhd[17];
						intBytes[2] = hhd[18];
						intBytes[3] = hhd[19];
						// Bytes 16..19 are the record type, stored as its decimal string.
						int irectype = byteArrayToInt_little_endian(intBytes);
						
						intBytes[0] = hhd[20];
						intBytes[1] = hhd[21];
						intBytes[2] = hhd[22];
						intBytes[3] = hhd[23];
						byteArrayToInt_little_endian(intBytes);
						
						// SimpleDateFormat formats in the default time zone, so the same seconds
						// value shows different wall-clock times on devices in different zones.
						mDvrList.put("begintime",sdf.format(begintime));
						mDvrList.put("endtime",sdf.format(endtime));
						mDvrList.put("rectype",String.valueOf(irectype));
						vItemList.add(mDvrList);
					}
					
			        if (iRecordCount > 0)
			        {
			            i = 100;
			        }
			        else
			        {
			           Thread.sleep(500);
			        }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			CloseConnection();
		}
		bGetDeviceListEnd=true;
		HashMap<String,Object> mResult = new HashMap<String,Object>();
		mResult.put("count",String.valueOf(iRecordCount));
		mResult.put("items",vItemList);
		return new JSONObject(mResult).toString();
	}
	
	/**
	 * Sends a search with PlaybackParam 2. The start time is 0 when the mFlag parameter is true
	 * and iBeginTime in seconds otherwise, with iEndTime as the end. It returns true once a reply
	 * head carries reply code 0, trying at most twice.
	 */
	public boolean runVDVR_SetPlaybackItem(boolean mFlag) {
		int j,iReplyCode = 0;		
		byte[] bVDVR_REPLY = new byte[124];
		byte[] bReplyCode = new byte[4];
		byte[] bReplyCount = new byte[4];
		byte[] bPacketType = new byte[4];		
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");
		boolean bRet=false;
		for (int i = 0; i < 2; i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(5000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress, Integer.valueOf(this.port));
					clientSocket.connect(sockaddr, 5000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();	
					
					int iBTime=0;
					if (mFlag) {
						iBTime=0;						
					}else{
						iBTime=(int)(this.iBeginTime/1000);
					}				
					byte[] req = InitRequest_VDVR_SearchPlaybackItem(iChannel,account,password,sDevice_ID, iBTime,(int)(this.iEndTime/1000),2,true);  
					os.write(req);os.flush();
				}				
				// A read shorter than the 124-byte head skips the checks, and the attempt ends
				// without a sleep.
				j=is.read(bVDVR_REPLY,0,bVDVR_REPLY.length);
				if (j  == bVDVR_REPLY.length){
					j = 0;
					// Bytes 12..15 are the packet type, logged only; success depends solely on the
					// reply code at 116..119.
					for(int k=12;k<16;k++){ 
						bPacketType[j] = bVDVR_REPLY[k];
						j++;
					}
					Log.i("TAG", "runVDVR_SetPlaybackItem PacketType:" + bytesToHexString(bPacketType));	
					
					j = 0;
					for(int k=116;k<120;k++){ 
						bReplyCode[j] = bVDVR_REPLY[k];
						j++;
					}					
					j = 0;
					for(int k=120;k<124;k++){ 
						bReplyCount[j] = bVDVR_REPLY[k];
						j++;
					}
					
					iReplyCode = byteArrayToInt_little_endian(bReplyCode);
					Log.i("TAG", "runVDVR_SetPlaybackItem iReplyCount:" +byteArrayToInt_little_endian(bReplyCount));
			        if (iReplyCode == 0) {
			        	Log.i("TAG","runVDVR_SetPlaybackItem playback APP_Reply_OK");
			        	i = 100;
			        	bRet=true;			        	
			        }else{
			        	Log.i("TAG","runVDVR_SetPlaybackItem playback APP_Reply Fail");	
			        	Thread.sleep(500);
			        }						
				}				
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(500);
				} catch (Exception e) {
				}				
			}
			CloseConnection();
		}
		bGetDeviceListEnd=true;
		return bRet;
	}
	
	/**
	 * Sends a PlaybackParam 3 request with both times 0. The mFlag parameter becomes isAllCh,
	 * which sets the video-type byte to 5 when true and 0 when false. It returns true on reply
	 * code 0, with at most two attempts.
	 */
	public boolean runVDVR_SetEnterPlaybackMode(boolean mFlag) {
		int j,iReplyCode = 0;		
		byte[] bVDVR_REPLY = new byte[124];
		byte[] bReplyCode = new byte[4];
		byte[] bReplyCount = new byte[4];
		byte[] bPacketType = new byte[4];
		SimpleDateFormat simpledateformat = new SimpleDateFormat();  
	    simpledateformat.applyPattern("yyyy-MM-dd HH:mm:ss");
		boolean bRet=false;
		for (int i = 0; i < 2; i++){
			try {
				if (clientSocket == null){
					state=FIND_HEADER;
					clientSocket = new Socket();
					clientSocket.setSoTimeout(5000);
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress, Integer.valueOf(this.port));
					clientSocket.connect(sockaddr, 5000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();				
					byte[] req = InitRequest_VDVR_SearchPlaybackItem(iChannel,account,password,sDevice_ID, 0, 0,3,mFlag);  
					os.write(req);os.flush();
				}
				
				j=is.read(bVDVR_REPLY,0,bVDVR_REPLY.length);
				if (j  == bVDVR_REPLY.length){
					j = 0;
					for(int k=12;k<16;k++){ 
						bPacketType[j] = bVDVR_REPLY[k];
						j++;
					}
					Log.i("TAG", "runVDVR_SetEnterPlaybackMode PacketType:" + bytesToHexString(bPacketType));	
					
					j = 0;
					for(int k=116;k<120;k++){ 
						bReplyCode[j] = bVDVR_REPLY[k];
						j++;
					}					
					j = 0;
					for(int k=120;k<124;k++){ 
						bReplyCount[j] = bVDVR_REPLY[k];
						j++;
					}
					
					iReplyCode = byteArrayToInt_little_endian(bReplyCode);
					Log.i("TAG", "runVDVR_SetEnterPlaybackMode iReplyCount:" +byteArrayToInt_little_endian(bReplyCount));
			        if (iReplyCode == 0) {
			        	Log.i("TAG","runVDVR_SetEnterPlaybackMode playback APP_Reply_OK");
			        	i = 100;
			        	bRet=true;
			        }else{
			        	Log.i("TAG","runVDVR_SetEnterPlaybackMode playback APP_Reply Fail");	
			        	Thread.sleep(500);
			        }						
				}				
			} catch (Exception ex) {
				ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(500);
				} catch (Exception e) {
				}				
			}
			CloseConnection();
		}
		bGetDeviceListEnd=true;
		return bRet;
	}
	
	/**
	 * Returns the field itself, which is null if no list-producing operation has run on this
	 * instance.
	 */
	public ArrayList<Map<String,String>> getvDvrList() {
		Log.i("TAG", "BB999:"+(vDvrList!=null?vDvrList.size():0));
		return vDvrList;
	}
	
	/**
	 * Builds a 500-byte request, of which only the first 120 bytes are set. The layout is tag,
	 * version, serial 1 at 8, type at 12 (online-only or all devices, chosen by mFlag),
	 * APP_DevInfoInte at 16, account at 20, password at 52 and client ID at 84 (32 bytes each),
	 * and a zero count at 116. The rest stays zero but is still sent.
	 */
	private static byte[] InitRequest_VDVR_GetDeviceList(String account, String password,String ClientID,boolean mFlag) {
	    int j;	   
	    byte[] Buffer = new byte[500];
	    for(j=0;j<Buffer.length;j++){ 
	        Buffer[j]= (byte)(0x00);
	    }
	    System.arraycopy(APP_PACKET_TAG.getBytes(), 0,Buffer, 0, APP_PACKET_TAG.getBytes().length);
	      
	    j= APP_PACKET_TAG.getBytes().length;
	    System.arraycopy(APP_PACKET_VERSION1.getBytes(),0,Buffer, j, APP_PACKET_VERSION1.getBytes().length);
	      
	    j=j + APP_PACKET_VERSION1.getBytes().length;
	    System.arraycopy(Util.toByteArray2(1),0,Buffer, j, 4); 
	    j = j+4;
	    
	    if (mFlag) {
	    	System.arraycopy(Util.toByteArray2(APP_Client_QueryOnlineDeviceInfo),0,Buffer, j, 4);  
		}else {
			System.arraycopy(Util.toByteArray2(APP_Client_QueryAllDeviceInfo),0,Buffer, j, 4);    
		}	    
	    
	    j = j+4;
	    System.arraycopy(Util.toByteArray2(APP_DevInfoInte),0,Buffer, j, 4); 
	    j = j+4;
	    System.arraycopy(account.getBytes(), 0,Buffer, j, account.getBytes().length);
	    j+=32;
	    
	    System.arraycopy(password.getBytes(), 0,Buffer, j, password.getBytes().length);
	    j+=32;		    
	    
	    System.arraycopy(ClientID.getBytes(), 0,Buffer, j, ClientID.getBytes().length);
	    j+=32;		    
	    
	    System.arraycopy(Util.toByteArray2(0),0,Buffer, j, 4);
	    return Buffer;
	}
	
	/**
	 * Builds the 208-byte playback request: tag 0, version 4, serial byte 1 at 8, command byte at
	 * 12, 0x58 at 16, account at 20 (32 bytes), password at 52 (64), bytes 1, 0x58 and 1 at 116,
	 * 120 and 124, device ID at 128 (64), start and end seconds at 192 and 196, zero at 200, and
	 * video type at 204. A PlaybackParam other than 1 to 3 leaves the command byte zero.
	 */
	public static byte[] InitRequest_VDVR_SearchPlaybackItem(int ch,String account, String password,String DeviceID,int SrtTime,int EndTime,int PlaybackParam,boolean isAllCh) {
        int j = 0;
		byte[] Buffer = new byte[208];
        for(j=0;j<Buffer.length;j++){ 
            Buffer[j]= (byte)(0x00);
        }
        System.arraycopy(APP_PACKET_TAG.getBytes(), 0,Buffer, 0, APP_PACKET_TAG.getBytes().length);
        j=APP_PACKET_TAG.getBytes().length;
        System.arraycopy(APP_PACKET_VERSION1.getBytes(),0,Buffer, j, APP_PACKET_VERSION1.getBytes().length);
               
        j=j+APP_PACKET_VERSION1.getBytes().length;                
        System.arraycopy(ByteBuffer.allocate(1).put((byte)0x01).array(), 0, Buffer, j, 1);  
        j=j+4;
        if (PlaybackParam == 1){
        	System.arraycopy(ByteBuffer.allocate(1).put((byte)0xD1).array(), 0, Buffer, j, 1);
        }else if (PlaybackParam == 2){
        	System.arraycopy(ByteBuffer.allocate(1).put((byte)0xD2).array(), 0, Buffer, j, 1);
        }else if (PlaybackParam == 3){
        	System.arraycopy(ByteBuffer.allocate(1).put((byte)0xD3).array(), 0, Buffer, j, 1);
        }            
        j=j+4;
        System.arraycopy(ByteBuffer.allocate(1).put((byte)0x58).array(), 0, Buffer, j, 1); 
        j=j+4;
            
        System.arraycopy(account.getBytes(), 0, Buffer, j, account.getBytes().length);
        j=j+32;
            
        System.arraycopy(password.getBytes(), 0, Buffer, j, password.getBytes().length);
        j=j+64;
		
        System.arraycopy(ByteBuffer.allocate(1).put((byte)0x01).array(), 0, Buffer, j, 1); 
        j=j+4;
            
        System.arraycopy(ByteBuffer.allocate(1).put((byte)0x58).array(), 0, Buffer, j, 1); 
        j=j+4;

        System.arraycopy(ByteBuffer.allocate(1).put((byte)0x01).array(), 0, Buffer, j, 1); 
        j=j+4;

        System.arraycopy(DeviceID.getBytes(), 0, Buffer, j, DeviceID.getBytes().length);
        j=j+64;

        // Times go little-endian: 0x01020304 is written as 04 03 02 01.
        System.arraycopy(intToFourByteLittleEndian(SrtTime), 0, Buffer, j, 4);
        j=j+4;

        System.arraycopy(intToFourByteLittleEndian(EndTime), 0, Buffer, j, 4);
        j=j+4;

        System.arraycopy(ByteBuffer.allocate(1).put((byte)0x00).array(), 0, Buffer, j, 1);
        j=j+4;

        //VideoType
        if (PlaybackParam == 3){
        	// Only the enter-playback command (PlaybackParam 3) sets a non-zero video type, 5 for
        	// all channels; the other commands send 0.
        	int v=0;
	    	if (isAllCh){
				v=5;
			}	    	
        	System.arraycopy(ByteBuffer.allocate(1).put((byte)v).array(), 0, Buffer, j, 1);
		}else{
			System.arraycopy(ByteBuffer.allocate(1).put((byte)0x00).array(), 0, Buffer, j, 1);
		}        
        
        return Buffer;
    }
	
	/**
	 * Requests the device list and parses it with a small state machine. With the mFlag field
	 * false, it fills vDvrList with vehicle-to-device maps and returns true, or returns false on
	 * any failure. With mFlag true, it parses GPS data into vGpsMAp and reconnects about every 3
	 * s; while mFlag stays true it returns only after m_running turns false.
	 */
	public boolean runVDVR_GetDeviceList(boolean bOnline) {
		// Deadline 15 s after the call starts. It bounds the waits below but is never renewed, so
		// in polling mode every later wait ends after one 100 ms pause.
		long iConTime = System.currentTimeMillis() + 15000;
		byte[] Header = new byte[8];
		byte[] bytechar = new byte[1];
		byte[] bytelen = new byte[16];
		byte[] bytedata = new byte[200];
		int j;
		int iDeviceCount = 0;
		vGpsMAp = new HashMap<String, String[]>();
		vGetGPS = new HashMap<String, String[]>();
		
		while (m_running) {
			try {
				if (clientSocket == null){
					vDvrList = new ArrayList<Map<String,String>>();
					state=FIND_HEADER;
					// No read timeout is set here, so reads block until data arrives or the peer
					// closes.
					clientSocket = new Socket();
					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress, Integer.valueOf(this.port));
					clientSocket.connect(sockaddr, 30000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					String sSerialNumber = String.valueOf(System.currentTimeMillis() / 1000);
			    	if(sSerialNumber.length()>8){
			    		sSerialNumber = sSerialNumber.substring(sSerialNumber.length() - 8);
			    	}
					String cid = this.account+"-"+sSerialNumber;
					Thread.sleep(200);
					byte[] req = InitRequest_VDVR_GetDeviceList(account,password,cid,bOnline);
					os.write(req);os.flush();
				}
				
				// Slides an 8-byte window one byte at a time until it equals a tag-plus-version
				// string, so leading bytes of any other kind are skipped.
				if (state == FIND_HEADER) {
					j = is.read(bytechar, 0, 1);
					if (j != 1) {
						if (j < 0) {
							state = RECONNECT;
						}
						continue;
					}
					for (int m = 0; m < 7; m++) {
						Header[m] = Header[m + 1];
					}
					Header[7] = bytechar[0];
					if (!Arrays.equals(Header, "3GAPV104".getBytes())
							&& !Arrays.equals(Header, "3GAPV105".getBytes())
							&& !Arrays.equals(Header, "3GAPV103".getBytes())) {
						continue;
					}
					// After the header come 4 serial bytes, the 4-byte packet type (which must be
					// the reply type), a 4-byte length (which must be at least 8), 100 skipped
					// bytes and the 4-byte device count: 124 bytes in all.
					if (is.read(bytedata, 0, 4) < 4) {
						state = RECONNECT;
						continue;
					}
					if (is.read(bytelen, 0, 4) < 4) {
						state = RECONNECT;
						continue;
					}
					if (toInt2(bytelen) != APP_Server_ReplyResult) {
						state = RECONNECT;
						continue;
					}
					if (is.read(bytelen, 0, 4) < 4) {
						state = RECONNECT;
						continue;
					}
					if (toInt2(bytelen) < 8) {
						state = RECONNECT;
						continue;
					}
					if (is.read(bytedata, 0, 100) < 100) {
						state = RECONNECT;
						continue;
					}
					if (is.read(bytelen, 0, 4) < 4) {
						state = RECONNECT;
						continue;
					}
					iDeviceCount = toInt2(bytelen);
					state = FIND_DATA;
					continue;
				}
				
				// RECONNECT ends up here. In list mode that means failure and return; in polling
				// mode the socket is dropped, and after 2940 ms the top of the loop reconnects and
				// resends.
				if (state != FIND_DATA) {
					try {
						if (!mFlag) {
							CloseConnection();
							bGetDeviceListEnd = true;
							return false;
						}
						CloseConnection();
						Thread.sleep(2940);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				
				vDvrList.clear();
				vGpsMAp.clear();
				// wait until the whole device list has arrived or the time is up
				int available = is.available();
				int iWait = 0;
				// Waits until the bytes available are a non-zero multiple of the device count (3
				// devices with 600 bytes stops it), for at most 20 × 100 ms or until the deadline.
				while (iDeviceCount > 0 && (available % iDeviceCount != 0 || available == 0)) {
					long now = System.currentTimeMillis();
					Thread.sleep(100);
					available = is.available();
					if (iWait++ >= 20 || !m_running || iConTime <= now) {
						break;
					}
				}
				
				for (int r = 0; r < iDeviceCount; r++) {
					DeviceID = "";
					VehicleID = "";
					Remote = "";
					if (is.available() < 4) {
						state = RECONNECT;
						break;
					}
					// The record length is little-endian and is treated as covering its own 4
					// bytes plus the two ID fields, 4 + 64 + 32 = 100, before anything else.
					is.read(bytelen, 0, 4);
					int iInfoLen = toInt2(bytelen);
					int iWaitInfo = 0;
					while (is.available() <= iInfoLen) {
						long now = System.currentTimeMillis();
						Thread.sleep(100);
						// The last record does not wait for its data beyond a single 100 ms pause.
						if (r + 1 == iDeviceCount) {
							break;
						}
						if (iWaitInfo++ >= 50 || !m_running || iConTime <= now) {
							break;
						}
					}
					
					// Zero-filling first guarantees a zero right after a 64- or 32-byte field, so
					// the scan below stops there even when the field has no zero of its own.
					Arrays.fill(bytedata, (byte)0);
					if (is.read(bytedata, 0, 64) < 64) {
						state = RECONNECT;
						break;
					}
					int len = 0;
					while (len < 200 && bytedata[len] != 0) {
						len++;
					}
					DeviceID = new String(bytedata, 0, len, "UTF-8");
					
					Arrays.fill(bytedata, (byte)0);
					if (is.read(bytedata, 0, 32) < 32) {
						state = RECONNECT;
						break;
					}
					len = 0;
					while (len < 200 && bytedata[len] != 0) {
						len++;
					}
					VehicleID = new String(bytedata, 0, len, "UTF-8");
					
					if (!mFlag) {
						// In list mode the rest of the record, iInfoLen - 100 bytes, is skipped; a
						// length under 100 gives a count of zero or less, and readDiscard skips
						// nothing.
						int iRest = iInfoLen - 100;
						if (!readDiscard(bytedata, iRest)) {
							state = RECONNECT;
							break;
						}
						Map<String,String> mDvrList = new HashMap<String, String>();
						mDvrList.put(VehicleID, DeviceID);
						vDvrList.add(mDvrList);
						continue;
					}
					
					// Polling mode skips 40 and 12 bytes, then reads a 128-byte comma-separated
					// GPS text, so 100 + 180 = 280 bytes of the record have been read.
					if (is.read(bytedata, 0, 40) < 40) {
						state = RECONNECT;
						break;
					}
					if (is.read(bytedata, 0, 12) < 12) {
						state = RECONNECT;
						break;
					}
					Arrays.fill(bytedata, (byte)0);
					j = is.read(bytedata, 0, 128);
					if (j < 128) {
						state = RECONNECT;
						break;
					}
					len = 0;
					while (len < 200 && bytedata[len] != 0) {
						len++;
					}
					// GPS sentence: latitude and longitude in ddmm.mmmm / dddmm.mmmm are turned into decimal degrees
					String[] sGps = new String(bytedata, 0, len, "UTF-8").split(",");
					// Fields 3..6 are latitude, N/S, longitude and E/W, and field 8 is kept as is.
					// For example, "4916.4500","S" gives -(49 + 16.45 / 60) = -49.274166..., and
					// "12311.1200","W" gives -123.185333.... A value whose dot is elsewhere stays
					// as the raw text, and unparsable digits throw into the outer catch.
					if (sGps.length > 8) {
						String[] gps = new String[5];
						gps[0] = sGps[3];
						gps[1] = sGps[5];
						gps[2] = sGps[8];
						gps[3] = sGps[4];
						gps[4] = sGps[6];
						if (gps[0].indexOf(".") == 4) {
							double lat = Double.parseDouble(gps[0].substring(0, 2)) + Double.parseDouble(gps[0].substring(2)) / 60.0;
							gps[0] = String.valueOf(gps[3].equals("S") ? lat * -1.0 : lat);
						}
						if (gps[1].indexOf(".") == 5) {
							double lon = Double.parseDouble(gps[1].substring(0, 3)) + Double.parseDouble(gps[1].substring(3)) / 60.0;
							gps[1] = String.valueOf(gps[4].equals("W") ? lon * -1.0 : lon);
						}
						vGpsMAp.put(DeviceID, gps);
					}
					if (j < 12) {
						state = RECONNECT;
						break;
					}
					// Skips whatever follows the 280 bytes read; a record shorter than 284 bytes
					// skips nothing.
					if (iInfoLen >= 284) {
						iInfoLen -= 280;
						if (!readDiscard(bytelen, iInfoLen)) {
							state = RECONNECT;
							break;
						}
					}
				}
				
				// In polling mode every completed pass is forced into RECONNECT, which produces
				// the close, sleep, reconnect cycle described above.
				if (mFlag || state == RECONNECT) {
					state = RECONNECT;
					continue;
				}
				bGetDeviceListEnd = true;
				CloseConnection();
				return true;
			} catch (Exception ex) {
				bGetDeviceListEnd = true;
				ex.printStackTrace();
				CloseConnection();
				if (!mFlag) {
					return false;
				}
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		bGetDeviceListEnd = true;
		CloseConnection();
		return false;
	}
	
	/**
	 * Reads and drops count bytes in chunks no bigger than buf, e.g. 180 bytes into a 16-byte buf
	 * takes eleven reads of 16 and one of 4. Any read returning fewer bytes than asked makes it
	 * return false, and a count of zero or less returns true at once.
	 */
	private boolean readDiscard(byte[] buf, int count) throws IOException {
		while (count > 0) {
			int n = Math.min(count, buf.length);
			if (is.read(buf, 0, n) < n) {
				return false;
			}
			count -= n;
		}
		return true;
	}
	
	/**
	 * Nulling clientSocket is what makes the next attempt in every operation reconnect and resend
	 * its request.
	 */
	private void CloseConnection() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocket != null) {
				if (!clientSocket.isClosed())
					clientSocket.close();
				clientSocket = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isGetDeviceListEnd() {
		return bGetDeviceListEnd;
	}
	
	/**
	 * Static, so every instance shares the last relay address; runVDVR_GetRelaySrvAddr resets both
	 * fields to "" and 8900 before it parses a new one.
	 */
	static String relayHost = "";
	static int relayPort = 8900;
	/**
	 * Builds a 500-byte control request: tag, version, serial 1 at 8, control type at 12, 0x54 at
	 * 16, account, password and session key at 20, 52 and 84 (32 bytes each), 1 at 116, command
	 * length 0x54 at 120, control type 1 at 124, device ID at 128 (64 bytes), then ch + 1 at 192
	 * and zeros at 196 and 200.
	 */
	private static byte[] InitRequest_VDVR_GetRelaySrvAddr(int ch,String account, String password,String DeviceID,String sessionkey) {
	    int j;	   
	    byte[] Buffer = new byte[500];
	    for(j=0;j<Buffer.length;j++){
	        Buffer[j]= (byte)(0x00);
	    }
	    
	    System.arraycopy(APP_PACKET_TAG.getBytes(), 0,Buffer, 0, APP_PACKET_TAG.getBytes().length);	      
	    j= APP_PACKET_TAG.getBytes().length;
	    
	    System.arraycopy(APP_PACKET_VERSION1.getBytes(),0,Buffer, j, APP_PACKET_VERSION1.getBytes().length);	      
	    j=j + APP_PACKET_VERSION1.getBytes().length;
	    
	    System.arraycopy(Util.toByteArray2(1),0,Buffer, j, 4); 
	    j = j+4;
    
	    System.arraycopy(Util.toByteArray2(APP_Client_ControlDevice),0,Buffer, j, 4);    
	    j = j+4;
 
	    System.arraycopy(Util.toByteArray2(0x54), 0,Buffer, j, 4);
	    j = j+4;
    
	    System.arraycopy(account.getBytes(), 0, Buffer, j, account.getBytes().length);
	    j=j+32;
	   
	    System.arraycopy(password.getBytes(), 0, Buffer, j, password.getBytes().length);
	    j=j+32;	
	    
	    System.arraycopy(sessionkey.getBytes(), 0, Buffer, j, sessionkey.getBytes().length);
	    j=j+32;	
	    
	    System.arraycopy(Util.toByteArray2(1),0,Buffer, j, 4); 
	    j = j+4;
    
	    //CmdBufLen
	    System.arraycopy(Util.toByteArray2(0x54), 0,Buffer, j, 4);
	    j = j+4;
	    
	    //ControlType
	    System.arraycopy(Util.toByteArray2(0x01), 0,Buffer, j, 4);
	    j = j+4;
	    
    
	    byte[] Content = DeviceID.getBytes();
	    System.arraycopy(Content, 0, Buffer, j, Content.length);
	    j = j+64;
    	
	    // The channel is sent one higher than given: ch 2 goes out as 3.
	    System.arraycopy(Util.toByteArray2(ch+1),0,Buffer, j, 4);	    	    
	    j = j+4;	    
	    System.arraycopy(Util.toByteArray2(0),0,Buffer, j, 4);	    	    
	    j = j+4;
	    System.arraycopy(Util.toByteArray2(0),0,Buffer, j, 4);
	    
	    return Buffer;	    
	}
	
	/**
	 * Asks the server for the relay address of DeviceID and channel ch. On success it stores the
	 * address in the static relayHost and relayPort and returns true. It connects with a 10 s
	 * timeout and reads with a 30 s timeout; it runs while m_running is true and otherwise returns
	 * false.
	 */
	public boolean runVDVR_GetRelaySrvAddr(String DeviceID,int ch) {
        int j,m,iReplyCode = 0,datalen=0,iConnectCount=0;
		byte[] bytem = new byte[4],intBytes = new byte[4];
		int[] m_ip = new int[4];
        byte[] Buffer = new byte[8];
        byte[] bytechar = new byte[1];
        byte[] bytelen = new byte[4];
        byte[] bytedata = new byte[200];
        
        reconnect:
        while(m_running) {
        	try {
 				if (clientSocket == null){
 					state=FIND_HEADER;
 					clientSocket = new Socket();
 					clientSocket.setSoTimeout(30000);
 					SocketAddress sockaddr = new InetSocketAddress(this.ipaddress, Integer.valueOf(this.port));
 					clientSocket.connect(sockaddr, 10000);
 					is = clientSocket.getInputStream();
 					os = clientSocket.getOutputStream();	
 					String serialid = String.valueOf(System.currentTimeMillis() / 1000);
 					if (serialid.length()>8){
 						serialid = serialid.substring(serialid.length() - 8);
 					}
	                String slvt = account+"-"+serialid;
 					byte[] req = InitRequest_VDVR_GetRelaySrvAddr(ch,account,password,DeviceID,slvt);
 					os.write(req);
 					// Counted after the request is written: the sixth connection still sends its
 					// request, then closes and returns false, so at most five replies are awaited.
 					if (++iConnectCount > 5) {
 						CloseConnection();
 						return false;
 					}
 				}
 		
				// The switch runs once per loop turn; every path either returns or continues, so
				// no case falls through to the next.
				switch (state) {
					case FIND_HEADER:
						j = is.read(bytechar, 0, bytechar.length);
						if (j != bytechar.length) {
							if (j < 0) {
								state = RECONNECT;
							}
							continue;
						}
						for (m = 0; m < 7; m++) {
							Buffer[m] = Buffer[m + 1];
						}
						Buffer[7] = bytechar[0];
						boolean APP_Reply = false;
						boolean SysV104 = false;
						boolean SysV105 = false;
	
						// Only V104 and V105 headers are accepted here, unlike the device-list
						// parser, which also accepts V103.
						if (Arrays.equals(Buffer,("3GAP" + "V104").getBytes())) {
							SysV104 = true;
							APP_Reply = true;
						}else if (Arrays.equals(Buffer,("3GAP" + "V105").getBytes())) {
							SysV105 = true;
							APP_Reply = true;
						}
						if (!APP_Reply && !SysV104 && !SysV105) {
							continue;
						}
						j = is.read(bytem, 0, bytem.length);
						if (j != bytem.length) {
							state = RECONNECT;
							continue;
						}
						
					    j = is.read(bytelen, 0, bytelen.length);
	                    if (j != bytelen.length)
	                    {
	                    	state = RECONNECT;
	                        continue;
	                    }
	                    iReplyCode = Util.toInt2(bytelen);
	                    if (iReplyCode != APP_Server_ReplyResult)
	                    {
	                    	state = RECONNECT;
	                        continue;
	                    }
	                    
	                    j = is.read(bytelen, 0, bytelen.length);
	                    if (j != bytelen.length)
	                    {
	                        state = RECONNECT;
	                        continue;
	                    }
	                    datalen = Util.toInt2(bytelen);
	                    if(datalen < 8) {
	                        state = RECONNECT;
	                        continue;
                    	}
                    
	                    // After the 8-byte header, 4 serial bytes, 4 type bytes and 4 length
	                    // bytes, 104 more bytes complete the 124-byte head.
	                    j = is.read(bytedata, 0, 104);
	                    if (j != 104) {
	                        state = RECONNECT;
	                        continue;
	                    }
	                    state = FIND_DATA;
						continue;
					case FIND_DATA:	
						relayHost="";
						relayPort=8900;
                        // datalen counts 8 bytes that are not skipped here; the 4 address bytes
                        // and 4 port bytes that follow those skipped bytes are read below.
                        if (!readDiscard(bytedata, datalen - 8)){
                            state = RECONNECT;
                            continue;
                        }
                        for (j = 0; j < 4; j++) {
                            if (is.read(bytechar, 0, bytechar.length) < 1) {
                                state = RECONNECT;
                                // The labeled continue restarts the outer while; a plain continue
                                // would only move the for loop to its next byte.
                                continue reconnect;
                            }
                            // Masking keeps each address byte unsigned: 0xC8 gives 200 rather than
                            // -56.
                            m_ip[j] = bytechar[0] & 0xff;
                        }
                        
                        relayHost = String.format("%d.%d.%d.%d",
                                m_ip[0], m_ip[1],
                                m_ip[2], m_ip[3]);
                        j = is.read(intBytes, 0, intBytes.length);
                        if (j  < 0){
                            state = RECONNECT;
                            continue;
                        }
                        relayPort = Util.toInt2(intBytes);
                        CloseConnection();
                        return true;
					// Reached in RECONNECT state: drop the socket and, after 200 ms, let the top
					// of the loop reconnect, which counts toward the five-attempt limit.
					default:
						CloseConnection();  
						try {                        	
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
				}
        	}catch (Exception ex) {
        		ex.printStackTrace();
				CloseConnection();
				try {                		
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
        CloseConnection();
        return false;
	}
	
	/**
	 * Static value, so it reflects the latest lookup made by any instance.
	 */
	public String getrelayHost() {
		return relayHost;
	}
	
	public int getrelayPort() {
		return relayPort;
	}
	
	/**
	 * Reads the first four bytes as a little-endian int, starting from byte 3 and shifting each
	 * byte in: 01 80 00 00 gives 0x8001. Any bytes after the fourth are ignored.
	 */
	public static int toInt2(byte[] res) {
		int targets = 0;
		for (int i = 3; i >= 0; i--) {
			targets <<= 8;
			targets |= (res[i] & 0x00ff);
		}
		return targets;
	}
	
	/**
	 * 0x8001 becomes 01 80 00 00; a negative number keeps its two's-complement bytes, so -1 gives
	 * FF FF FF FF.
	 */
	public static byte[] intToFourByteLittleEndian(int number){
		return new byte[] { (byte) (number&0xFF), (byte) ((number>>8)&0xFF),  (byte) ((number>>16)&0xFF),(byte) ((number>>24)&0xFF)};
	}
	
	/**
	 * Null or empty input returns null, not "". Each byte becomes two lowercase hex digits,
	 * zero-padded: {0x0A, 0xFF} gives "0aff".
	 */
	public String bytesToHexString(byte[] src){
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
	 * Most significant byte first: 00 00 01 02 gives 258.
	 */
	public int byteArrayToInt_big_endian(byte[] b) {
		  return   b[3] & 0xFF |
		            (b[2] & 0xFF) << 8 |
		            (b[1] & 0xFF) << 16 |
		            (b[0] & 0xFF) << 24;
		  }
	
	/**
	 * Least significant byte first: 02 01 00 00 gives 258. FF FF FF FF gives -1, so a count with
	 * its top bit set comes out negative and the record loops read nothing.
	 */
	public int byteArrayToInt_little_endian(byte[] b) {
	  return   b[0] & 0xFF |
	            (b[1] & 0xFF) << 8 |
	            (b[2] & 0xFF) << 16 |
	            (b[3] & 0xFF) << 24;
	  }
	
	 /**
	  * Widens a byte to an int from 0 to 255.
	  */
	 public int unsignedToBytes(byte b) {  
	      return b & 0xFF;  
	 }
}
