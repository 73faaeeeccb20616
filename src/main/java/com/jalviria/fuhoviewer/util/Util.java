/*
 * Static helpers used across the viewer app. They cover HTTP calls to device web endpoints,
 * little-endian byte and hex packing for a binary keep-alive packet, and date string conversion
 * between a local "yyyy-MM-dd+HH:mm:ss" form and a "'T'…'Z'" form. They also keep alarm
 * bookkeeping in an SQLite store reached through DBService. A pushed alarm flows through
 * generateNotification, which stores and deduplicates it, throttles bursts, then posts a
 * notification and opens Alarm_Popup; popupAlarmListData and updateIsDisplayFieldAll later read
 * and mark those rows, and deleteAlarmData trims the table to its newest 100. Saved devices are
 * found by scanning the app's private files for names holding "Dev_" and "_IP". The class also
 * holds mutable static state shared by its callers, such as the current screen, frame queues, the
 * keep-alive transaction counter and the last alarm time.
 */
package com.jalviria.fuhoviewer.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.jalviria.fuhoviewer.Alarm_Popup;
import com.jalviria.fuhoviewer.DeviceControlActivity;
import com.jalviria.fuhoviewer.DeviceListActivity;
import com.jalviria.fuhoviewer.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	public static boolean isShowLog=false;

	/**
	 * The address a fixed host name of the code stands for: the system property
	 * "fuho.host." + name where it is set, else the name itself.
	 */
	public static String host(String name) {
		// The property lookup runs on every call, but the constants below call this only once,
		// while the class initializes.
		return System.getProperty("fuho.host." + name, name);
	}
	
	public static final String VCP_TAG = "VCP";
	public static final byte[] VCP_SPLIT_CHAR = { '\n' };
	
	/**
	 * Each server constant is fixed when Util is first loaded, so an overriding system property
	 * has to be set before then; later changes are not seen.
	 */
	public static final String fuho_P2P1_Server_IP = host("p2p1.example");
	public static final String fuho_P2P_Server_IP = host("p2p.example");
	public static final String fuho_P2P_Server_IP_IPCAM = host("ipcam.example");
	public static final String fuho_get_p2p_Server_IP1 = host("p2pbk1.example");
	public static final String fuho_get_p2p_Server_IP2 = host("p2pbk2.example");
	/**
	 * Port text shared by both locate servers queried in startRaceTask, overridable through the
	 * "fuho.port.160" property and kept as a string because it is concatenated into a URL.
	 */
	public static final String fuho_get_p2p_Server_Port = System.getProperty("fuho.port.160", "160");
	
	public static final String fuho_P2P_Server_User = "guest";
	public static final String fuho_P2P_Server_Passwd = "guest";
	public static final String fuho_P2P_Port_DK = "24680";

	public static final String DefaultAcc="admin";
	public static final String DefaultPwd="admin";
	public static final String DefaultPort_DK="80";
	public static final String DefaultCH_DK="16";
	public static final String DefaultCH_IPCam="1";
	
	public static final int QUeue_Count = 3;
	
	public static final int BigStreamLimit = 485;
	
	public static final String APP_NAME = "VacronDVR";
	public static final String VERSION_TYPE = "FVA";
	public static final String ServerVersionFileName = "ServerVersionNum";
	
	public static final String ACTIVITY_TYPE_LIST = "LIST";
	public static final String ACTIVITY_TYPE_ADD = "ADD";
	public static final String ACTIVITY_TYPE_CONTROL = "CONTROL";
	public static final String ACTIVITY_TYPE_SETTING = "SETTING";
	public static final String ACTIVITY_TYPE_QUERY = "QUERY";
	public static final String ACTIVITY_TYPE_SAVR = "SAVR";

	public static final String SNAPSHOTS_PATH = "/"+APP_NAME+"/snapshots";
	public static final String strDownloadFilePathVideo = "/"+Util.APP_NAME+"/videos";

	/**
	 * Endpoint handed to versionCheckThread and uploadDeviceListDataThread; like the hosts above
	 * it is read once at class load.
	 */
	public static final String SERVER_URL = System.getProperty("fuho.url.cloud.example", "https://cloud.example/cloudWeb/cloudAPIsAction.do");
	
	public static int  TEST_COUNT= 0;

	/**
	 * Counter shared by every call to InitRequestXM_KeepAlive: each packet carries the current
	 * value and then it is incremented, so packets are numbered 0, 1, 2 and on until int overflow
	 * wraps it negative.
	 */
	private static int  TransactionNo = 0;
	
	/**
	 * 1024*256 is 262,144; the P2P value below is 1,048,576.
	 */
	public static final int RELAY_VIDEO_BITRATE = 1024*256;
	public static final int P2P_VIDEO_BITRATE = 1024*1024;
	
	public static final int RELAY_STREAM_FPS = 10;
	
	public static final int P2P_STREAM_FPS = 15;
	
	public static int VGA_W = 640;
	
	/**
	 * Global screen state so that code outside activities can see which ACTIVITY_TYPE_* tag is in
	 * front; nothing in this class updates it.
	 */
	public static String CurrentActivityType = ACTIVITY_TYPE_LIST;
	public static Activity CurrentActivity = null;
	public static boolean IsShowBackForALIST = false;
	
	/**
	 * Epoch milliseconds of the last alarm that generateNotification let through; 0 means none
	 * yet, which lets the next alarm pass the 3 s throttle without a time check.
	 */
	private static long lastReceiveGCMTime = 0;
	public static KeyguardManager.KeyguardLock keyguardLock = null; 


	/**
	 * Bounded hand-off queues holding 10 and 3 frame buffers: put blocks and offer fails once
	 * full, which caps how many buffers can pile up between producer and consumer.
	 */
	public static ArrayBlockingQueue<byte[]> Camera_Encode_Queue = new ArrayBlockingQueue<byte[]>(10);
	public static ArrayBlockingQueue<byte[]> YUVQueue =  new ArrayBlockingQueue<byte[]>(3);
	
	public static boolean support_COLOR_FormatYUV420SemiPlanar = false;
	public static boolean support_COLOR_FormatYUV420Planar = false;
	
	public static boolean IS_IPAD = false;
	
	/**
	 * 權限拒絕或開啟推送
	 */
	public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;
	/**
	 * Request codes passed to permission requests and matched again in the result callback, so
	 * they only need to differ from each other.
	 */
	public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 102;
	public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE_SDK33 = 105;
	public static final int MY_PERMISSIONS_POST_NOTIFICATIONS = 104;

	/**
	 * Mode 0 is Context.MODE_PRIVATE, so the private file is replaced rather than appended to. Any
	 * I/O error is printed and swallowed, so the caller gets no sign of failure.
	 * ReadStringFromFile reads back at most 50 chars.
	 */
	public static void WriteStringToFile(String filename,String writestr,Context context){
	      try {
	    	  FileOutputStream stream = context.openFileOutput(filename, 0);
	    	  OutputStreamWriter out = new OutputStreamWriter(stream); 
	    	  out.write(writestr);
	    	  out.flush();
	    	  out.close();
	    	  stream.close();
	       }
	       catch (Exception e)
	       {
	            e.printStackTrace();
	       }
	}
	
	/**
	 * Turns each dotted version into one integer by weighting the first three parts by 10000, 100
	 * and 1, then returns "Y" when the app's number is not below the server's and "N" otherwise.
	 * Example: app "1.2.3" gives 10203 and server "1.10.0" gives 11000, so the result is "N".
	 * Parts from the fourth on are ignored.
	 */
	public static String versionCompare(String appVersionStr,String serverVersionStr)
	{ 
		String[] versions = serverVersionStr.split("\\."); 
		int iServerVersion = 0;
		String[] AppVersions = appVersionStr.split("\\.");
		int iAppVersion  = 0;
	    boolean bUpdate = false;
	    
	    if(versions.length >= 3)
	    {
	    	// Padding a one-digit part with a zero does not change its parsed value. The weighting
	    	// orders correctly only while the second and third parts stay under 100, since "1.100"
	    	// scores 20000, the same as "2.0". A non-numeric part such as "3-beta" throws
	    	// NumberFormatException out of the method.
	    	iServerVersion = Integer.parseInt((versions[0].trim().length()==1 ?"0"+versions[0].trim():versions[0].trim()))*10000 + 
	    			 Integer.parseInt((versions[1].trim().length()==1 ?"0"+versions[1].trim():versions[1].trim()))*100 + 
	    			 Integer.parseInt((versions[2].trim().length()==1 ?"0"+versions[2].trim():versions[2].trim()));
	    }
	    else if(versions.length == 2)
	    {
	    	iServerVersion = Integer.parseInt((versions[0].trim().length()==1 ?"0"+versions[0].trim():versions[0].trim()))*10000 + 
					 Integer.parseInt((versions[1].trim().length()==1 ?"0"+versions[1].trim():versions[1].trim()))*100 ;
	    }
	    else if(versions.length == 1)
	    {
	    	iServerVersion = Integer.parseInt((versions[0].trim().length()==1 ?"0"+versions[0].trim():versions[0].trim()))*10000;
	    }
	    
	    if(AppVersions.length >= 3)
	    {
	    	iAppVersion = Integer.parseInt((AppVersions[0].trim().length()==1 ?"0"+AppVersions[0].trim():AppVersions[0].trim()))*10000
			+ Integer.parseInt((AppVersions[1].trim().length()==1?"0"+AppVersions[1].trim():AppVersions[1].trim()))*100
			+ Integer.parseInt((AppVersions[2].trim().length()==1 ?"0"+AppVersions[2].trim():AppVersions[2].trim()));
	    }
	    else if(AppVersions.length == 2)
	    {
	    	iAppVersion = Integer.parseInt((AppVersions[0].trim().length()==1 ?"0"+AppVersions[0].trim():AppVersions[0].trim()))*10000
			+ Integer.parseInt((AppVersions[1].trim().length()==1?"0"+AppVersions[1].trim():AppVersions[1].trim()))*100;
	    }
	    else if (AppVersions.length == 1)
	    {
	    	iAppVersion = Integer.parseInt((AppVersions[0].trim().length()==1 ?"0"+AppVersions[0].trim():AppVersions[0].trim()))*10000;
	    }
	    
		Log.i("TAG", "iAppVersion:"+iAppVersion+",iServerVersion:"+iServerVersion);
	    // Equal versions give "Y"; only a strictly higher server number gives "N".
	    if(iAppVersion < iServerVersion)
		{
	    	bUpdate = false;
		}
		else
		{
			bUpdate = true;
		}
		
	   return (bUpdate ?"Y":"N");
	} 
	
	/**
	 * Posts the body "DeviceInfo" to the device's vb.htm with Basic credentials. The reply is kept
	 * only if "OK" appears anywhere in it; a failed request already comes back as "" from
	 * vacronCamHttpAction.
	 */
	public static String GetDeviceInfo_VB(String sIP,String sPort,String sAcc,String sPwd)
	{
		String ret="";
		try{
			String autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP)); 
			ret = Util.vacronCamHttpAction("http://"+sIP+":"+sPort+"/vb.htm" , autoStr , "DeviceInfo");
			
			Log.i("TAG", "info:"+ret);
			if(ret.indexOf("OK")>=0){}
			else ret="";
		}catch(Exception e){
			Log.i("TAG", "GetInfo_DeviceTyp err:");
		}
		return ret;
	}
	
	/**
	 * Same pattern against the /DeviceInfo path with an empty body; a reply counts only when it
	 * contains "model=", else "" is returned.
	 */
	public static String GetDeviceInfo(String sIP,String sPort,String sAcc,String sPwd)
	{
		String ret="";
		try{
			String autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP)); 
			ret = Util.vacronCamHttpAction("http://"+sIP+":"+sPort+"/DeviceInfo" , autoStr , "");
			
			Log.i("TAG", "info:"+ret);
			if(ret.indexOf("model=")>=0){}
			else ret="";
		}catch(Exception e){
			Log.i("TAG", "GetInfo_DeviceTyp err:");
		}
		return ret;
	}
	
	/**
	 * Credential-less variant built on vacronCamHttpAction_t06, so each response line comes back
	 * followed by "&".
	 */
	public static String GetDeviceInfo(String sIP,String sPort)
	{
		String ret="";
		try{
			ret = Util.vacronCamHttpAction_t06("http://"+sIP+":"+sPort+"/DeviceInfo" , "");
			
			Log.i("TAG", "info:"+ret);
			if(ret.indexOf("model=")>=0){}
			else ret="";
		}catch(Exception e){
			Log.i("TAG", "GetInfo_DeviceTyp err:");
		}
		return ret;
	}
	
	/**
	 * Sends the account and password twice: once embedded in the URL authority and once as a Basic
	 * Authorization header. Any non-empty reply is returned as is, and HTTP errors come back as
	 * "".
	 */
	public static String GeDevicAllCH(String sIP,String sPort,String sAcc,String sPwd)
	{
		String ret="";
		try{
			String autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP)); 
			ret = Util.vacronCamHttpAction("http://"+sAcc+":"+sPwd+"@"+sIP+":"+sPort+"/channel.cgi" , autoStr , "");
			
			Log.i("TAG", "info:"+ret);
			if(!ret.equals(""))
			{
			}
			else ret="";
		}catch(Exception e){
			Log.i("TAG", "GetInfo_DeviceTyp err:");
		}
		return ret;
	}
	
	/**
	 * POSTs postStr with a Basic Authorization header built by the caller (Base64 of
	 * "account:password", no wrapping) and 5 s connect and read timeouts. Only a 200 reply is
	 * read, and its lines are joined with no separator, so "OK A" and "OK B" become "OK AOK B";
	 * getT06IO relies on that. Any other status or exception returns "".
	 */
	public static String vacronCamHttpAction(String posturl, String autoStr, String postStr) {
		StringBuffer datas = new StringBuffer();
		BufferedReader br = null;
		DataOutputStream out = null;
		try {
			URL url = new URL(posturl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			conn.setRequestProperty("Authorization", "Basic " + autoStr);
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setDoOutput(true);
			// The body must be written before getResponseCode, because that call sends the request
			// and no more output can follow.
			out = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low 8 bits of each char, so the body should be plain
			// ASCII.
			out.writeBytes(postStr);
			out.flush();
			out.close();
			
			if (conn.getResponseCode() == 200) {
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				datas = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					datas.append(line);
				}
				br.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
				if (br != null)
					br.close();
			} catch (Exception ex) {
			}
		}
		return datas.toString();
	}
	
	/**
	 * Same POST as vacronCamHttpAction but without an Authorization header. Each reply line is
	 * followed by "&", so the lines "model=A" and "ver=1" return "model=A&ver=1&".
	 */
	public static String vacronCamHttpAction_t06(String posturl, String postStr) {
		StringBuffer datas = new StringBuffer();
		BufferedReader br = null;
		DataOutputStream out = null;
		try {
			URL url = new URL(posturl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setDoOutput(true);
			out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(postStr);
			out.flush();
			out.close();
			
			if (conn.getResponseCode() == 200) {
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				datas = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					datas.append(line+"&");
				}
				br.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
				if (br != null)
					br.close();
			} catch (Exception ex) {
			}
		}
		return datas.toString();
	}
	
	
	/**
	 * Parses hex pairs into bytes and stores them in reverse order, so "0A0B0C0D" becomes
	 * {0x0D,0x0C,0x0B,0x0A}, the little-endian layout of the number the text spells. The array
	 * holds chars/2 bytes, so an odd trailing char is dropped.
	 */
	public static byte[] hexToBytes2(String str) {
	    // 將每個字元轉換為16進位並組合成一個位元組
	    char[] chars = str.toCharArray();
	    byte[] bytes = new byte[chars.length / 2];
	    for (int i = 0; i < bytes.length; i++) {
	        int highNibble  = Character.digit((int)chars[i * 2], 16);
	        int lowNibble   = Character.digit((int)chars[i * 2 + 1], 16);
	        int value = highNibble << 4 | lowNibble;
	        if (value > 127) {
				value -= 256;
			}
	        bytes[bytes.length-1-i] = (byte)value;
	    }
	    return bytes;
	}

	/**
	 * Reads the first four bytes as a little-endian int with bytes[3] most significant, so
	 * {0x78,0x56,0x34,0x12} gives 0x12345678. It undoes toByteArray2, and an array shorter than 4
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static int toInt2(byte[] bytes) {
	    int ret = 0;
	    for (int i = 3; i >= 0; i--) {
	        ret <<= 8;
	        // The 0xFF mask stops a negative byte from sign-extending over the bits already
	        // shifted in.
	        ret |= bytes[i] & 0xFF;
	    }
	    return ret;
	}

	public static boolean haveInternet(Context context)
	{
		// Both connected and available are required, and no active network (null) also means
		// false.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		if(info == null || !info.isConnected() || !info.isAvailable())
		{
			return false;
		}
		return true;
	}

	/**
	 * Two upper-case hex digits per byte, high nibble first, in array order: {0x0A,(byte)0xFF}
	 * gives "0AFF". The & 0xFF keeps a negative byte from indexing the table with a negative
	 * value.
	 */
	public static String byteArrayToHexString(byte[] b){
		char hexDigit[] =  { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] out = new char[b.length*2];
        for (int j = 0; j < b.length; j++) {
                int v = b[j] & 0xFF;
                out[j * 2] = hexDigit[v >>> 4];
                out[j * 2 + 1] = hexDigit[v & 0x0F];
        }
        return new String(out);
	}
    
	/**
    *讀取資料
    *@param inputStream 欲讀取的串流
    *@param bytes 讀取到的byte
    *@param timeOutMillis 讀取等待的時間(毫秒)
    *@return 回傳讀取到的byte長度
    */
   public static int readInputDataWithTimeout(InputStream inputStream,byte[] bytes,int timeOutMillis)
   {
	   // Polls the stream every 100 ms, reading only what available() reports, until the buffer is
	   // full, the deadline passes or the stream ends. It returns the bytes read, or -1 when
	   // nothing arrived or an exception occurred. Example: timeoutMillis 1000, 10 bytes waiting
	   // and a 64-byte buffer return 10 after about one second of polling.
	   int bufferOffset = 0;
       long time = System.currentTimeMillis()+timeOutMillis;
       int time_out_tick = 0;
       try{
	       while ( System.currentTimeMillis() < time && bufferOffset < bytes.length)
	       {
	           // With nothing available the length is 0, and read with length 0 returns 0 at once,
	           // so an idle stream does not block past the deadline.
	           int readLength = java.lang.Math.min(inputStream.available(),bytes.length-bufferOffset);
	           int readResult = inputStream.read(bytes, bufferOffset, readLength);
	           // -1 means end of stream; the loop stops and keeps whatever has been read.
	           if (readResult == -1) break;
	           bufferOffset += readResult;
	           if(bufferOffset>0)//bytes is not empty
	           {
	        	   // Once data has started arriving, a deadline found already passed at this point
	        	   // is pushed out by 1 s, at most three times, giving a reply in progress up to 3
	        	   // s more.
	        	   if(System.currentTimeMillis()>=time && time_out_tick<3)//timeout run
	        	   {
	               		time+=1000;// add 1s
	               		time_out_tick++;
	        	   }
	           }
	           Thread.sleep(100);
	       }
		   // Zero bytes read is reported the same way as an error, as -1.
		   if(bufferOffset==0) bufferOffset=-1;
       }catch(Exception e){
    	   e.printStackTrace();
    	   Log.e("TAG", e.getMessage());
    	   bufferOffset = -1;
       }
       return  bufferOffset;
   }  
    
	/**
	 * Writes value little-endian: each pass takes the current top byte, stores it from index 3
	 * downward, then shifts left, so 0x12345678 becomes {0x78,0x56,0x34,0x12}.
	 */
	public static byte[] toByteArray2(int value){
		byte[]  result = new byte[4];
	    for (int i = 3; i >= 0; i--) {
	        result[i] = Integer.valueOf(value >>> 24).byteValue();
	        value <<= 8;
	    }
	    return result;	  
	}
	/**
	 * ByteBuffer writes big-endian by default, and copying its bytes in reverse gives a
	 * little-endian array: 1L becomes {1,0,0,0,0,0,0,0}. longToBytes2 produces the same output.
	 */
	public static byte[] longToBytes(long x) {
	   byte[] result = new byte[8];
	   ByteBuffer buffer = ByteBuffer.allocate(8); 
	   buffer.putLong(x);
	   int i = 0;
	   for (int j = 7; j >= 0; j--) {
	       result[j] = buffer.array()[i];
	       i++;
	   }
	   return result;
    }
	
	public static byte[] longToBytes2(long x) {
		   byte[] result = new byte[8];
		   ByteBuffer buffer = ByteBuffer.allocate(8); 
		   buffer.putLong(x);
		   int i = 0;
		   for (int j = 7; j >= 0; j--) {
		       result[j] = buffer.array()[i];
		       i++;
		   }
		   
		   return result;
	    }
	
	/**
	 * Builds a fixed 500-byte keep-alive packet. Byte 0 is 0xFF and byte 1 is 0x01; bytes 4-7 hold
	 * the session id, 8-11 the transaction number, 14-15 the value 1006 and 16-19 the JSON length,
	 * and the JSON text starts at byte 20. Every multi-byte field is little-endian and unused
	 * bytes stay zero.
	 */
	public static byte[] InitRequestXM_KeepAlive(String sID)
	{
		int size = 500;
        byte[] ret = new byte[size];
        for(int i=0;i<size;i++) ret[i] = (byte)0;

        //Function ID
        System.arraycopy(ByteBuffer.allocate(4).put((byte)(-1)).array(), 0, ret, 0, 1);		
        System.arraycopy(ByteBuffer.allocate(4).put((byte)1).array(), 0, ret, 1, 1);
        
        String devBuf="";
        // Any "0x" is stripped from the id and one is prefixed again, so "0x1A2B3C4D" and
        // "1A2B3C4D" produce the same JSON text.
        devBuf = String.format( "%s%s%s%s%s%s", "{"
        		, " \"Name\" : \"KeepAlive\","
        		, " \"SessionID\" : \"0x"
        		, sID.replace("0x", "")
        		, "\""
        		, "}");
        
        // hexToBytes2 reverses the pairs, so "0x1A2B3C4D" lands as 4D 3C 2B 1A. The id needs at
        // least 8 hex digits; fewer give an array under 4 bytes, and arraycopy then throws
        // IndexOutOfBoundsException.
        System.arraycopy(hexToBytes2(sID.replace("0x", "")), 0, ret, 4 , 4);
        
        //Transcation
        System.arraycopy(toByteArray2(TransactionNo), 0, ret, 8 , 4);
        // Incremented after the copy, so this packet carries the value from before the increment.
        TransactionNo++;
        
        //MagicID
        System.arraycopy(toByteArray2(1006), 0, ret, 14 , 2);

        //byteBuffer_Length
        System.arraycopy(toByteArray2(devBuf.getBytes().length), 0, ret, 16 , 4);

        //byteBuffer
        System.arraycopy(devBuf.getBytes(), 0, ret, 20 , devBuf.getBytes().length);

        return ret;
	}
	
	/**
	 * Gives the number of days to offer for a month. For the current month and year that is
	 * today's day of month; for any other month it is the month's full length, so a non-leap
	 * February outside the current month gives 28. month is 1-based, and unparsable input returns
	 * 31.
	 */
	public static int getDayForMonth(String month,String year)
	{
		int day = 31;

	    try{
	         Calendar calendar = Calendar.getInstance();
			 Calendar calendar2 = Calendar.getInstance();
			 // Calendar months are 0-based, hence month-1. Setting day 1 stops the calendar from
			 // rolling into the next month when today's day number is past the target month's end.
			 calendar2.set(Integer.parseInt(year), Integer.parseInt(month)-1, 1);
	         calendar2.getActualMaximum(Calendar.DATE);
	         
	         if((calendar.get(Calendar.MONTH) == Integer.parseInt(month)-1) && (calendar.get(Calendar.YEAR) == Integer.parseInt(year)))
	        	 day =  calendar.get(Calendar.DATE);
	 	     else
	 	    	 day =  calendar2.getActualMaximum(Calendar.DATE);
	    }
	    catch(Exception e)
	    {
	    	
	    }
		
		return day;
	}
	
	/**
	 * Shifts a "yyyy-MM-dd'T'HH:mm:ss'Z'" time by min minutes and returns it in
	 * "yyyy-MM-dd+HH:mm:ss" form, with its two-digit day of month in [1]. On any failure [0] keeps
	 * the input and [1] stays "-1", which marks the failure.
	 */
	public static String[] dateAddDate2(String sDate, String min){
		String[] ret = new String[2];
		ret[0] = sDate;
		ret[1] = "-1";
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// The 'Z' is a quoted literal and no zone is set, so the text is read in the device's
			// default zone, and the output uses the same zone. The UTC Calendar only does the
			// minute arithmetic. Example: a T10:00:00Z time with min "30" comes back as +10:30:00
			// on the same day.
			Date parse = sdf.parse(ret[0]);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTime(parse);
			cal.add(Calendar.MINUTE, Integer.valueOf(min));
			sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			SimpleDateFormat divdf = new SimpleDateFormat("dd");
			ret[0]=sdf.format(cal.getTime());
			ret[1]=divdf.format(cal.getTime());
		}catch(Exception ex){
			Log.e("TAG","dateAddDate err :"+ex.getMessage());
		}
	    return ret;
	}
	
	/**
	 * Same shift as dateAddDate2 without the day-of-month output, and sDate is returned unchanged
	 * on failure. Example: a T23:50:00Z time with min "15" comes back as +00:05:00 of the next
	 * day.
	 */
	public static String dateAddDate(String sDate, String min){
		String ret = sDate;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			Date parse = sdf.parse(sDate);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTime(parse);
			cal.add(Calendar.MINUTE, Integer.valueOf(min));
			sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			ret = sdf.format(cal.getTime());
		}catch(Exception ex){
			Log.e("TAG","dateAddDate err :"+ex.getMessage());
		}
	    return ret;
	}
	
	/**
	 * Reverse direction of dateAddDate: parses the "+" form, subtracts min minutes and writes the
	 * 'T'…'Z' form, with both formatters in the default zone. A non-numeric min throws inside the
	 * try, so sDate is returned unchanged.
	 */
	public static String dateMinUTCDate(String sDate, String min){
		String ret = sDate;
		try{
		    Log.d("TAG", "3 "+sDate);
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
		    Date parse = sdf.parse(sDate);
		    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		    cal.setTime(parse);
		    cal.add(Calendar.MINUTE, Integer.valueOf(min) * -1);
		    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    ret=sdf.format(cal.getTime());
		}catch(Exception ex){
			Log.e("TAG","dateToUTCDate err :"+ex.getMessage());
		}
	    return ret;
	}
	
	
	
	/**
	 * Unlike dateMinUTCDate this converts zones: the input is read as local time and written in
	 * UTC with a trailing Z. In a UTC+8 zone, a +08:00:00 time comes back as T00:00:00Z. It
	 * returns null, not the input, when parsing fails.
	 */
	public static String convertToISO8601(String yyyyMMddHHmmss) {
	    try {
	        Date date = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(yyyyMMddHHmmss);
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        return sdf.format(date);
	    } catch (ParseException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * Removes every CR and LF but keeps spaces and tabs; null becomes an empty string.
	 */
	public static String replaceBlank(String str) {
	    String dest = "";
	    if (str != null) {
	        Pattern p = Pattern.compile("\r|\n");
	        Matcher m = p.matcher(str);
	        dest = m.replaceAll("");
	    }
	    return dest;
	}
	
	/**
	 * Adds recordSecond seconds to a "+" form time, so +10:00:00 with 90 gives +10:01:30. It
	 * returns null when sDate does not parse.
	 */
	public static String getPlayEndDate(String sDate,int recordSecond){
		String ret = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date d = sdf.parse(sDate);
			// The product is computed in int before widening, so recordSecond must stay at or
			// below 2,147,483 to avoid overflow.
			long interval = 1000 * recordSecond;
			String endTime = sdf.format(interval + d.getTime());
			ret = endTime;
		}catch(Exception ex){
			Log.e("Tag","dateToUTCDate err :"+ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Mirror of getPlayEndDate that subtracts recordSecond seconds, with the same int range and
	 * null on failure.
	 */
	public static String getSrarchDate(String sDate,int recordSecond){
		String ret = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date d = sdf.parse(sDate);
			long interval = 1000 * recordSecond;
			String endTime = sdf.format(d.getTime()-interval);
			ret = endTime;
		}catch(Exception ex){
			Log.e("Tag","dateToUTCDate err :"+ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * 轉換UTC日期，轉換為一般日期格式
	 * 
	 * @param sDate
	 * @return
	 */
	public static String UTCdateToDate(String sDate) {
		// Reads a space-separated "yyyy-MM-dd HH:mm:ss" value as UTC and rewrites it in the device
		// zone with "+" between date and time, so at UTC+8 a 00:00:00 time becomes +08:00:00. The
		// input is returned unchanged on failure.
		String ret = sDate;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date parse = sdf.parse(sDate);
			sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			ret = sdf.format(parse);
		} catch (Exception ex) {
			Log.e("TAG", "dateToUTCDate err :" + ex.getMessage());
		}
		return ret;
	}
	
	public static String UTCdateToDate2(String sDate) {
		// Same UTC-to-local conversion, but the output keeps the space separator.
		String ret = sDate;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date parse = sdf.parse(sDate);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ret = sdf.format(parse);
		} catch (Exception ex) {
			Log.e("TAG", "dateToUTCDate err :" + ex.getMessage());
		}
		return ret;
	}

	/**
	 * True when d1 is at or after d2, both in "+" form; compare below is the strict version.
	 * Either string failing to parse gives false.
	 */
	public static boolean compare2(String d1, String d2) {

		boolean ret =false;
		try{
		     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
		     Date dt1 = sdf.parse(d1);
		     Date dt2 = sdf.parse(d2);
	   		long second = (dt1.getTime()-dt2.getTime() );
	    	if(second>=0){
	    		ret=true;
	    	}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}
	
	
	/**
	 * Strict after-test: equal times give false here but true in compare2.
	 */
	public static boolean compare(String d1, String d2) {

		boolean ret =false;
		try{
		     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
		     Date dt1 = sdf.parse(d1);
		     Date dt2 = sdf.parse(d2);
	   		long second = (dt1.getTime()-dt2.getTime() );
	    	if(second>0){
	    		ret=true;
	    	}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}
	
	/**
	 * Starts versionCheckThread only when getMyIp finds a usable address and the installed
	 * versionName is non-empty. Otherwise it posts what=1 to the handler at once, so the caller is
	 * answered without a network round trip. The Object[] order is the contract with the handler:
	 * update flag "Y", screen recording "", status "N", URL "N", version number "-1", version code
	 * null, server version "N".
	 */
	public static void versionCheckToServer(Context context,Handler handler){
		String MyCurrentServerVersionNum ="N";
		String MyCurrentServerUrl ="N";
		String versionUpdate ="Y";
		String updateStatus ="N";
		String updateVersionNum = "-1";
		String updateVersionCode = null; 
		String isScreenRecording = "";
		
		boolean isNetwork = true;
		try{
			String myIP = Util.getMyIp();
			// An empty or loopback address is treated as having no network.
			if(myIP.equals("") || myIP.equals("127.0.0.1"))
			{
				isNetwork = false;
			}
			
			String AppVersion = "";
			try {AppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;} catch (Exception e) {e.printStackTrace();}
			
			if(isNetwork && (AppVersion!=null && !AppVersion.equals("")))
			{
				new versionCheckThread(Util.SERVER_URL, handler, AppVersion, context).start();
			}
			else
			{
				Message msg = new Message();
				msg.what =1;
				Object[] obj = new Object[]{versionUpdate,
						isScreenRecording,
						updateStatus,
						MyCurrentServerUrl,
						updateVersionNum, 
						updateVersionCode,
						MyCurrentServerVersionNum,}; 
				msg.obj = obj;
				handler.sendMessage(msg);				
			}
		}
		catch(Exception e)
		{
			Message msg = new Message();
			msg.what = 1;
			Object[] obj = new Object[]{versionUpdate,
					isScreenRecording,
					updateStatus,
					MyCurrentServerUrl,
					updateVersionNum, 
					updateVersionCode,
					MyCurrentServerVersionNum,}; 
			msg.obj = obj;
			handler.sendMessage(msg);		
		}
	}
	

	/**
	 * read local file content 
	 * @param filename
	 * @param context
	 * @return
	 */

	public static String ReadStringFromFile(String filename,Context context){
		// Returns null when the file is absent or reading fails. It makes a single read of at most
		// 50 chars, so longer content is cut, and the length counts the non-NUL chars in the
		// buffer. That count equals the chars read as long as the text holds no NUL; a file
		// holding "Y" returns "Y".
		String res=null;
		try {
			char[] inputBuffer=new char[50];
			File file = new File(context.getFilesDir(), filename);
			if(!file.exists()) return null; 
			FileInputStream stream=context.openFileInput(filename);
			InputStreamReader in=new InputStreamReader(stream);
			in.read(inputBuffer);
			int length=0;
			for(int i=0;i<50;i++){
				if(inputBuffer[i]!='\0')
		        {
					length++;
				}
			}
			res=String.copyValueOf(inputBuffer, 0, length);
			in.close();
			stream.close();
		}
		catch (Exception e){
			e.printStackTrace();	
		}
		return res;
	}
	
	/**
	 * get device IP
	 * @return
	 */
	public static String getMyIp()
	{
		// Walks every interface and keeps the last non-loopback IPv4 address found, skipping
		// interfaces whose name starts with "swlan". It returns "" when none qualifies or
		// enumeration fails, and versionCheckToServer and sendDeviceDataToServer treat "" as no
		// network.
		String ip="";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				String networkName=networkInterface.getName();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address){
						// Later matches overwrite earlier ones, so with several interfaces up the
						// result depends on enumeration order.
						if(networkName!=null && !networkName.startsWith("swlan"))
						{
							ip = inetAddress.getHostAddress().toString();
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.e("TAG", "Err. 無法取得本機端 IP !!" + e.toString());
		} catch (Throwable e) {
		}
		return ip;
		
	}
	
	public static String getMyIp(String d_Host, Context context, Handler handler) {
		String ip = "0.0.0.0";
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		if (info == null || !info.isConnected())

		{

			return ip;

		}
		else{
           if(info.getType()==ConnectivityManager.TYPE_WIFI){
   			try {
   				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
   				WifiInfo wifiinfo = wifiManager.getConnectionInfo();
   				// WifiInfo reports the address as an int with the first octet in the low byte,
   				// which int2Sip undoes.
   				ip = int2Sip(wifiinfo.getIpAddress());        	
   				Log.e("TAG","本機端 WIFI IP !!");
   			} catch (Exception e) {
   				Log.e("TAG", "Err. 無法取得本機端 IP !!" + e.toString());
   			}
			}
           else if(info.getType()==ConnectivityManager.TYPE_MOBILE){
        		try {
        			for (Enumeration<NetworkInterface> en = NetworkInterface
        					.getNetworkInterfaces(); en.hasMoreElements();) {
        				NetworkInterface networkInterface = en.nextElement();
        				String networkName=networkInterface.getName();
        				for (Enumeration<InetAddress> enumIpAddr = networkInterface
        						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
        					InetAddress inetAddress = enumIpAddr.nextElement();
        					if (!inetAddress.isLoopbackAddress()
        							&& inetAddress instanceof Inet4Address){
        						if(networkName!=null && !networkName.startsWith("swlan"))
        						{
        							ip = inetAddress.getHostAddress().toString();
        							Log.e("TAG","本機端 MOBILE IP !!");
        						}
        					}
        				}
        			} 
        			
        		} catch (SocketException e) {
        			Log.e("TAG", "Err. 無法取得本機端 IP !!" + e.toString());
        		}        	  
           }
		}
		return ip;
		
	}
	
	public static String int2Sip(int ip) {
		StringBuilder str = new StringBuilder();
		str.append(ip & 0xFF).append(".");
		str.append((ip >> 8) & 0xFF).append(".");
		str.append((ip >> 16) & 0xFF).append(".");
		str.append((ip >> 24) & 0xFF);
		return str.toString();	
	}
	
	/**
	 * Epoch milliseconds of a local "+" form time, or -1 when it does not parse.
	 */
	public static long dateToLon(String sDate){
		long ret=-1;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date parse = sdf.parse(sDate);
			ret = parse.getTime();
		}catch(Exception ex){
			ret=-1;
		}
	    return ret;
	}
	
	/**
	 * Runs "ip route list table 0" and returns the third whitespace-separated token of the first
	 * output line, so "default via GW dev wlan0" gives "GW". No output or an IOException returns
	 * "error". A first line with fewer than three tokens throws ArrayIndexOutOfBoundsException to
	 * the caller.
	 */
	public static String getGateWay()
	{
		try{
			String sRet="";
			java.lang.Process process = Runtime.getRuntime().exec( "ip route list table 0" );
            BufferedReader stdError = new BufferedReader(new   InputStreamReader(process.getErrorStream()));
            BufferedReader stdInput = new BufferedReader(new   InputStreamReader(process.getInputStream()));
            try {
            sRet = stdInput.readLine();
            if (sRet == null) return "error";
            sRet = sRet.split("\\s+")[2];
            return sRet;
            } finally {
                stdError.close();
                stdInput.close();
                process.destroy();
            }
        }catch(IOException ioException)
        {
           ioException.printStackTrace();
     	}
		return "error";
	}


	 /**
	  * Takes the low 32 bits of ui and returns them little-endian, so 0x12345678 gives
	  * {0x78,0x56,0x34,0x12}; higher bits are dropped.
	  */
	 public static byte[] fromUnsignedInt(long ui)
     {
       try{
	
	  byte[] bb = new byte[8];
               ByteBuffer bbSet = ByteBuffer.wrap(bb);
               bbSet.putLong(ui);

       byte[] data = Arrays.copyOfRange(bb, 4, 8);


       return new byte[] { data[3], data[2], data[1], data[0] };
     }catch(Exception npe){
      return null;
     }
  }
	
	/**
	 * Big-endian counterpart: the low 32 bits in network order, so 0x12345678 gives
	 * {0x12,0x34,0x56,0x78}.
	 */
	public static byte[] fromUnsignedInt2(long ui)
     {
	
	  byte[] bb = new byte[4];
     ByteBuffer bbSet = ByteBuffer.wrap(bb);
     bbSet.putInt((int)ui);
     
     return bb;
  }
	 

	/*
	 * 讀取時間，並取得真正時間，與日子判斷
	 * sDate：傳入的日期，long
	 * return：String[0]為時間，String[1]為日期，但若為-1則錯誤
	 */
	 public static String[] longToDate(long sDate){
		// sDate is epoch seconds, and multiplying by 1000L keeps the product in long. [0] gets the
		// local "+" form and [1] the two-digit day of month, while {"","-1"} stays as the failure
		// marker.
		String[] ret = new String[]{"","-1"};
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date date =new Date(sDate*1000L);
			SimpleDateFormat divdf = new SimpleDateFormat("dd");
			ret[0] = sdf.format(date);	
			ret[1] = divdf.format(date);
		}catch(Exception ex){

		}
		
	    return ret;
	}
	 
	 /**
	  * Reads hex as a big-endian unsigned seconds count and formats it with longToDate. The eight
	  * padding zeros plus hexToBytes2's reversal produce a little-endian 8-byte array, which the
	  * LITTLE_ENDIAN read turns back into the number. So "00000100" is 256 seconds, and "80000000"
	  * stays positive at 2147483648.
	  */
	 public static String[] byteAryToDate(String hex){
		 try {
			 byte[] bytes =Util.hexToBytes2("00000000"+hex); // array of 8 bytes
			 ByteBuffer buffer = ByteBuffer.wrap(bytes);
			 buffer.order(ByteOrder.LITTLE_ENDIAN);
			 return longToDate(buffer.getLong());
		 }
		 catch (Exception e) {
			 return new String[]{"","-1"};
		 }
	 }
	 
	 /**
	  * Unsigned little-endian read of four bytes into a long. {(byte)0xFF,0,0,(byte)0x80} gives
	  * 0x800000FF = 2147483903 rather than a negative value, because the top byte is masked and
	  * shifted as a long. Fewer than four bytes return 0 through the catch.
	  */
	 public static long byte4ToLong(byte[] buf)
	 {
		 long result =0;
		 try {
			 int i0 = (buf[0] & 0xFF);

			 int i1 = (buf[1] & 0xFF) << 8;

			 int i2 = (buf[2] & 0xFF) << 16;

			 int i3 = buf[3];

			 result = ((long)(i3 & 0xFF)) << 24 | i2 | i1  | i0 ;
		 }
		 catch (Exception e) {
		   result =0;
		 }
		 return result;
	 }
      public static String toHex(byte b) {
           // >> binds tighter than &, so this is 0xf & (b >> 4); the masks make negative bytes
           // work, and (byte)0xAB gives "AB".
           return "" + ("0123456789ABCDEF".charAt(0xf&b>>4)) + ("0123456789ABCDEF".charAt(b&0xf));
      }
      
      /*
       * 讀取時間
       * sDate：傳入的日期，long
       * 轉換為yyyy-MM-dd+HH:mm:ss
       */
       public static String longToDate2(long sDate){
               // Epoch seconds to the local "+" form, or "" on failure.
               String ret = "";
               try{
                       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
                       Date date =new Date(sDate*1000L);
                       ret = sdf.format(date);
               }catch(Exception ex){}
           return ret;
       }
	 
	/*
	 * 時間大小比較
	 * sDate：目前時間，long
	 * before：比較時間
	 * return ture：已經超過播放時間 false：還可以播放
	 */
	public static boolean isPlayEnd(String sDate,String before,boolean isM){
		// True when sDate, plus one second if isM, has reached before; both are in local "+" form.
		// With sDate +10:00:59 and before +10:01:00 it is false without isM and true with it.
		// Unparsable input gives false, meaning playback has not ended.
		int m = 0;
		if(isM){
			m = 1000;
		}
		boolean ret = false;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date d = sdf.parse(sDate);
			Date d2 = sdf.parse(before);
			
			if((d.getTime() + m )>=d2.getTime() ){
				ret = true;
			}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}
	
	/**
	 * True when sDate is at least m milliseconds past before; with m 0 it matches compare2(sDate,
	 * before).
	 */
	public static boolean isPlayEnd2(String sDate,String before,int m){
		boolean ret = false;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date d = sdf.parse(sDate);
			Date d2 = sdf.parse(before);
			
			if(d.getTime()>=(d2.getTime()+m) ){
				ret = true;
			}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}
	
	

	/**
	 * True when sDate is no more than m milliseconds before 'before', or later. With m 2000,
	 * +10:00:58 against +10:01:00 is true.
	 */
	public static boolean isPlayEnd3(String sDate,String before,int m){
		boolean ret = false;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date d = sdf.parse(sDate);
			Date d2 = sdf.parse(before);
			
			if(d.getTime()>=(d2.getTime()-m) ){
				ret = true;
			}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}
	
	public static String getDeviceID_New(Context context){
		// Reads only the cached id from SQLite without querying the phone, so it is "" until
		// getDeviceID has stored one.
		String strIMEI = getSQLiteDeviceID(context);
		return strIMEI;
	}
    /**
     * Returns the imei column of the first row the query yields, or "" when the table is empty or
     * the query fails. getDeviceID can add rows repeatedly, and with no ordering requested this
     * returns whichever row the cursor gives first.
     */
    public static String getSQLiteDeviceID(Context context) {
    	String imei="";
		DBService db = null;
		Cursor cursor = null;
		try {
			db = new DBService(context);
			cursor = db.executeQuery(" select imei "+
									 " from imei_data ", new String[] { });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				imei = cursor.getString(cursor.getColumnIndex("imei"));
			}
			cursor.close();
		}
		catch(Exception ex){
			ex.getStackTrace();
			Log.e("TAG", "getSQLiteIMEI:"+ex.getMessage());
		}
		finally{
			if(cursor!=null)cursor.close();
			if(db!=null)db.close();
		}
		return imei;  	
  }
	    
	    /**
	     * Handles one pushed alarm. When Time and Address are given, it stores the alarm unless an
	     * identical one exists, applies a 3-second throttle and looks up the device name. A new
	     * alarm that passes the throttle is posted as a notification and also starts Alarm_Popup.
	     * Type "13" devices get a tap intent into DeviceControlActivity with a playback window;
	     * other types open DeviceListActivity.
	     */
	    public static void generateNotification(Context context,String Event_no,String Reason,String Channel,String Time,String Address,String Device_type,String Stream_Port,String Account,String Password,String DeviceID,String sUID,String location) {
	    	int icon = R.mipmap.ic_launcher;

		long millis =System.currentTimeMillis();
		
	    // The int cast keeps the low 32 bits of the clock. That gives each pending intent its own
	    // request code, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
	    int requestID = (int) System.currentTimeMillis();

		Log.i("FCM", "generateNotification Start~~");	
			java.text.SimpleDateFormat simple = new SimpleDateFormat();
			simple.applyPattern("yyyy-MM-dd HH:mm:ss");
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean isExist = false;
			boolean isAlarm = true;
			String sDeviceName = "";
			if(Time != null && !Time.equals("") && Address != null && !Address.equals("")){
				DBService db = null;
				Cursor cursor = null;
				try {
					db = new DBService(context);
					Log.i("FCM","Time:"+Time+",Address:"+Address);
					// Duplicates are matched on event time, channel, stream port, address and
					// device id; an alarm differing in any of these is stored as new.
					cursor = db.executeQuery(" select * from alarm_data "+
						    " where event_time= ? "+
							" and channel = ? "+
							" and stream_port = ? "+
							" and ip_address = ? "+
							" and device_id = ? ", new String[] {Time,Channel,Stream_Port,Address,DeviceID });
					if(cursor.getCount() == 0){
						db.executeUpdate(" insert into alarm_data(ip_address, event_time, device_type, channel, event_num, reason, stream_port, account, password, is_read, device_id, location) "+
							 " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{Address,Time,Device_type,Channel,Event_no,Reason,Stream_Port,Account,Password,'N',DeviceID,location});
					}
					else{
						isExist = true;
					}
					cursor.close();
					cursor = null;
					db.close();
					Date now = new Date();
					// Throttle: an alarm passes when more than 3000 ms have gone by since the last
					// one that passed, and only then is the reference time moved. Alarms at 0 s, 2
					// s and 4 s: the first passes, the second is dropped, and the third passes
					// since 4000 > 3000. Duplicates also run through this step and can move the
					// reference time.
					if(lastReceiveGCMTime==0){
						lastReceiveGCMTime = now.getTime();
						isAlarm = true;
					}
					else{
						long times = Math.abs(now.getTime() - lastReceiveGCMTime);
						if(times > (1000*3)){
							isAlarm = true;
							lastReceiveGCMTime = now.getTime();
						}
						else{
							isAlarm = false;
						}
					}
					Log.i("FCM","ADDRESS:"+Address+",Stream_Port:"+Stream_Port);
					sDeviceName = searchDeviceNameFromGCM(context,Address,Stream_Port);
				} catch (Exception e) {
					// An exception before the throttle step leaves isExist false and isAlarm true,
					// so the alarm is still notified, with an empty device name.
					Log.e("FCM","Util.generateNotification A001:"+e.getMessage());
					e.printStackTrace();
				}finally{
					if(cursor!=null)cursor.close();
					if(db!=null)db.close();
				}				
			}
			else{
				// With no time or address there is nothing to deduplicate or store, so the
				// throttle is skipped and the alarm is notified.
				isAlarm = true;
				Log.i("FCM","<<Data is NULL>>");
			}
			
			if(isExist == false && isAlarm){ 	
				Log.i("FCM","<<Notification>>");
			Notification.Builder builder = new Notification.Builder(context);
			// Creating the existing "alarm" channel again only refreshes its name, so repeating
			// this for each alarm adds no channels.
			if(Build.VERSION.SDK_INT >= 26) {
				mNotificationManager.createNotificationChannel(new NotificationChannel("alarm", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
				builder.setChannelId("alarm");
			}
			Intent intent;
			String contentTitle = context.getString(R.string.app_name);
			String eventTime = "";
			String timeZone = "";
			if(checkPushVideoPlayBack(Device_type,Event_no))
			{
				String startTime = "";
				String endTime = "";
				// A time of 20 or more chars is split after its 19-char "yyyy-MM-dd HH:mm:ss"
				// part, so a trailing "+08:00" becomes timeZone. Shorter times are taken whole and
				// assumed to be "+00:00".
				if(Time.length() >= 20)
				{
					eventTime = Time.substring(0, 19);
					timeZone = Time.substring(19 ,Time.length());
				}
				else
				{
					eventTime = Time;
					timeZone = "+00:00";
				}
				
				try {
					Date reviseDate = simple.parse(eventTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(reviseDate);
					// The playback window runs from 5 s before to 25 s after the event, so an
					// event at 10:00:00 gives 09:59:55 to 10:00:25.
					calendar.add(Calendar.SECOND, -5);
					Date reviseDate2 = calendar.getTime();
					startTime = new String(simple.format(reviseDate2));
				} catch (Exception e) {
					startTime = "";
					Log.e("FCM","01 generateNotification:"+e.getMessage());
				}
				
				// the end time is only computed when the start time succeeded
				if(!startTime.equals(""))
				{
				try {
					Date reviseDate = simple.parse(eventTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(reviseDate);
					calendar.add(Calendar.SECOND, 25);
					Date reviseDate2 = calendar.getTime();
					endTime = new String(simple.format(reviseDate2));
				} catch (Exception e) {
					endTime = "";
					Log.e("FCM","01 generateNotification:"+e.getMessage());
				}
				}

				intent = new Intent(context, DeviceControlActivity.class);
				
				intent.putExtra("ISPUSH", "Y");
				intent.putExtra("TIME",Time);
				intent.putExtra("StartDatTime",startTime);
				intent.putExtra("EndDatTime",endTime);
				intent.putExtra("IPAddress", Address);
				intent.putExtra("Stream_Port", Stream_Port);
				intent.putExtra("Account", Account);
				intent.putExtra("Password", Password);
				intent.putExtra("Channel", Channel);
				intent.putExtra("deviceName", "");
				intent.putExtra("deviceType", Device_type);
				intent.putExtra("eventTime", eventTime);
				intent.putExtra("timezone", timeZone);
				
				// A stream port of "0" marks a device reached by UID rather than IP, the same
				// value getDeviceListData writes for UID devices, so Address is passed as the UID.
				if(Stream_Port.equals("0"))
				{
					intent.putExtra("UID", Address);
					intent.putExtra("ISP2P", "Y");
				}
				else
				{
					intent.putExtra("UID", "");
					intent.putExtra("ISP2P", "N");
				}
			}
			else
			{
				intent = new Intent(context, DeviceListActivity.class);
				intent.putExtra("ISPUSH", "Y");
			}
						
			Log.e("TAG","push 1-1");
			// NEW_TASK is needed because the context need not be an activity. CLEAR_TOP with
			// SINGLE_TOP brings an existing instance of the target forward instead of stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = null;
			// From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
			// there; older versions take the update flag alone.
			if(Build.VERSION.SDK_INT >= 31) {
				Log.e("TAG","push 1");
			    contentIntent = PendingIntent.getActivity(context, requestID, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
			}
			else{
				contentIntent = PendingIntent.getActivity(context, requestID, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			}
			builder.setContentTitle(contentTitle);
			builder.setContentText(context.getResources().getString(R.string.host)+":"+sDeviceName+",CH "+Channel+","+Reason);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(icon);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
			// The notification id is the sum of the name's unsigned byte values plus Channel read
			// as hex. Name "AB" with channel "10" gives 65+66+16 = 147, so a later alarm for the
			// same device and channel replaces this notification. With no name the id is 0; with a
			// name, a non-hex Channel throws NumberFormatException before notify.
			int tempNo = 0;
			if(!sDeviceName.equals(""))
            {
                byte[] temp = sDeviceName.getBytes();
                for(int i = 0;i < temp.length;i++)
                {
                    tempNo += Integer.parseInt(toHex(temp[i]),16);
                }
                tempNo += Integer.parseInt(Channel,16);
            }
			mNotificationManager.notify(tempNo, notification);
			Intent i = new Intent(context, Alarm_Popup.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
			Log.i("FCM","Alarm_Popup00");
		}
			else{
				Log.i("FCM","<<No Notification>> isExist:"+isExist+",isAlarm:"+isAlarm);
			}
	    }
	 
	 
	 /**
	  * Finds a saved device by scanning private file names such as "Dev_Front_IP.dat", taking the
	  * text between index 4 and "_IP" ("Front") as the name. A device matches when its IP and Port
	  * files equal address and streamport, or its UID file equals address, and in both cases its
	  * PushCheck file holds "Y". The first match in listFiles order wins, and "" means none
	  * matched.
	  */
	 public static String searchDeviceNameFromGCM(Context context,String address,String streamport){
			String name = "";
			
			File file = null;
			File directory = context.getApplicationContext().getFilesDir();
			for(File file2 : directory.listFiles()) {				
			    if (file2.isFile()) {
			    	file = file2;
			    	String configName = file.getName();
			    	
			    	if(configName.contains("Dev_") && configName.contains("_IP"))
			    	{
			    		// Starting at index 4 relies on the file name beginning with "Dev_".
			    		String sDeviceName = configName.substring(4, configName.indexOf("_IP"));
				
						if((SettingsInfo.ReadStringFromFile("Dev_"+sDeviceName+"_IP.dat", context).equals(address) &&
							SettingsInfo.ReadStringFromFile("Dev_"+sDeviceName+"_Port.dat", context).equals(streamport) &&
							SettingsInfo.ReadStringFromFile("Dev_"+sDeviceName+"_PushCheck.dat", context).equals("Y")))
						{
							name = sDeviceName;
							break;
						}
						else if((SettingsInfo.ReadStringFromFile("Dev_"+sDeviceName+"_UID.dat", context)!=null && SettingsInfo.ReadStringFromFile("Dev_"+sDeviceName+"_UID.dat", context).equals(address) &&
								 SettingsInfo.ReadStringFromFile("Dev_"+sDeviceName+"_PushCheck.dat", context).equals("Y")))
						{
							name = sDeviceName;
							break;
						}
					}
			    	
			    }
			}
			
			return name;
		}
	 
	 /**
	  * Trims alarm_data to its newest 100 rows. With N rows and N > 100, it collects the N-100
	  * earliest by event_time and deletes each by address, time, type, channel and stream port.
	  * Each delete removes every row sharing those five values. With 100 rows or fewer nothing is
	  * touched.
	  */
	 public static void deleteAlarmData(Context context){
			DBService db = null;
			ArrayList<HashMap<String,String>> data=new ArrayList<HashMap<String,String>>();
			Cursor cursor=null;    
			try{
				db = new DBService(context);
				cursor = db.executeQuery(" select ip_address, event_time, device_type, channel, event_num, stream_port "+
											" from alarm_data "+
											" order by event_time ", new String[]{});
				
				if(cursor.getCount()>100){
					int deleteCount = cursor.getCount() - 100;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()&&deleteCount>0) {
						HashMap<String,String> map=new HashMap<String,String>();
						map.put("ip_address", cursor.getString(cursor.getColumnIndex("ip_address")));
						map.put("event_time", cursor.getString(cursor.getColumnIndex("event_time")));
						map.put("device_type", cursor.getString(cursor.getColumnIndex("device_type")));
						map.put("channel", cursor.getString(cursor.getColumnIndex("channel")));
						map.put("stream_port", cursor.getString(cursor.getColumnIndex("stream_port")));
						data.add(map);
						deleteCount--;
						cursor.moveToNext();
					}
					if(data.size()>0){
						String ip_address = "";
						String event_time = "";
						String device_type = "";
						String channel = "";
						String stream_port = "";
						
						for(int i=0; i<data.size(); i++){
							HashMap<String, String> map = data.get(i);
							ip_address = map.get("ip_address");
							event_time = map.get("event_time");
							device_type = map.get("device_type");
							channel = map.get("channel");
							stream_port = map.get("stream_port");
							db.executeUpdate(" delete from alarm_data "+
											 " where ip_address = ? "+
											 " and event_time =? "+
											 " and device_type = ? "+
											 " and channel = ? "+
											 " and stream_port = ? ", new String[]{ip_address,event_time,device_type,channel,stream_port});
						}
					}
				}
				cursor.close();
				db.close();
			} catch (Exception e) {
				Log.e("TAG","deleteAlarmData:"+e.getMessage());
			}finally{
				if(cursor!=null)cursor.close();
				if(db!=null)db.close();
			}
		}

	    public static java.util.ArrayList<HashMap<String, String>> popupAlarmListData(Context context, int max_size){
	    	// The two-argument form lists only alarms not yet marked as displayed.
	    	return popupAlarmListData(context,max_size,"N");
		}
	    
	    /**
	     * Returns alarms newest first as maps with upper-case keys, plus "eventTime" and
	     * "timezone" split as in generateNotification. With check_play "N" it takes rows whose
	     * is_display is 'N'; with "Y" it takes only the newest row, displayed or not. The max_size
	     * check runs after each add, so 0 or less still yields one row when any exist. On an error
	     * it returns the rows gathered so far.
	     */
	    public static java.util.ArrayList<HashMap<String, String>> popupAlarmListData(Context context, int max_size,String check_play){
	    	
	    	final String Title = "initAlarmListData";
	    	
			DBService db = null;
			java.util.ArrayList<HashMap<String, String>> returnData=new java.util.ArrayList<HashMap<String,String>>();
			Cursor cursor=null;
			
	    	try {
	    		db = new DBService(context);
	    		
	    		String Address = "";
				String Reason = "";
				String Time = "";
				String Channel = "";
				String Device_type = "";
				String Stream_Port = "";
				String Account = "";
				String Password = "";
				String sDeviceName = "";
				String Eventnum = "";
				String DeviceID = "";
				String location = "";
	    		
	    					String sql = " select ip_address, event_time, device_type, channel, event_num, reason, stream_port, account, password, device_id, location "+
														" from alarm_data "+
												        " where is_display = 'N' "+
												        " order by event_time desc";
					if(check_play.equals("Y"))
					{
						sql = " select ip_address, event_time, device_type, channel, event_num, reason, stream_port, account, password, device_id, location "+
								" from alarm_data "+
						        " order by event_time desc limit 1";
					}
	    	        cursor = db.executeQuery(sql, new String[]{});
	    	        sDeviceName = "";
	    	        if (cursor.getCount() > 0){
						cursor.moveToFirst();
						int count = 0;
						while (!cursor.isAfterLast()){
							Reason = cursor.getString(cursor.getColumnIndex("reason"));
							Channel = cursor.getString(cursor.getColumnIndex("channel"));
							Time = cursor.getString(cursor.getColumnIndex("event_time"));
							Address = cursor.getString(cursor.getColumnIndex("ip_address"));
							Device_type = cursor.getString(cursor.getColumnIndex("device_type"));
			            	Stream_Port = cursor.getString(cursor.getColumnIndex("stream_port"));
			            	Account = cursor.getString(cursor.getColumnIndex("account"));
			            	Password = cursor.getString(cursor.getColumnIndex("password"));
			            	sDeviceName = "";
			            	Eventnum = cursor.getString(cursor.getColumnIndex("event_num"));
			            	DeviceID = cursor.getString(cursor.getColumnIndex("device_id"));
			            	location = cursor.getString(cursor.getColumnIndex("location"));
			            	try{
				            	// A failed name lookup leaves the name empty instead of dropping
				            	// the row.
				            	sDeviceName = searchDeviceName(context,Address,Stream_Port);
			            	}catch(Exception e){}
			            	String event_date_ex = "";
			            	String timeZone = "";
			            	
			            	//so timezone
			            	if(Time.length() >= 20)
			            	{
			            		event_date_ex = Time.substring(0, 19);
			            		timeZone = Time.substring(19 ,Time.length());
			            	}
			            	else
			            	{
			            		event_date_ex = Time;
			            		timeZone = "+00:00";
			            	}
			            	
			            	HashMap<String, String> map = new HashMap<String, String>();
			            	map.put("ADDRESS", Address);
		  	      			map.put("REASON", Reason);
		  	      			map.put("CHANNEL", Channel);
			            	map.put("TIME", Time);
			            	map.put("DEVICE_TYPE", Device_type);
			            	map.put("STREAMPORT", Stream_Port);
			    			map.put("ACCOUNT", Account);
			    			map.put("PASSWORD", Password);
			    			map.put("NAME", sDeviceName);
			    			map.put("EVENTNUM", Eventnum);
			    			map.put("DEVICE_ID", DeviceID);
			    			map.put("LOCATION", location);
			    			map.put("eventTime", event_date_ex);
			    			map.put("timezone", timeZone);
			            	returnData.add(map);
	            			cursor.moveToNext();
	            			count++;
			            	if(count >= max_size){
			            		break;
			            	}
			            }
	    	        }
	    	        cursor.close();
	    	        db.close();   
	    	} catch (Exception e){
				Log.e("TAG", Title + " 01A:" + e.getMessage());
	 		}finally{
	 			if(cursor!=null)cursor.close();
	 			if(db!=null)db.close();
	 		}
	    	return returnData;
	    }
	 
	 /**
	  * Same file scan and match rule as searchDeviceNameFromGCM, but each device's values are read
	  * through SettingsInfo, with getGcm() required to be "Y".
	  */
	 public static String searchDeviceName(Context context,String address,String streamport){
			String name = "";
			
			SettingsInfo settingInfo;
			File file = null;
			File directory = context.getApplicationContext().getFilesDir();
			for(File file2 : directory.listFiles()) {				
			    if (file2.isFile()) {
			    	file = file2;
			    	String configName = file.getName();
			    	
			    	if(configName.contains("Dev_") && configName.contains("_IP"))
			    	{
			    		String sDeviceName = configName.substring(4, configName.indexOf("_IP"));
			    		settingInfo = new SettingsInfo(sDeviceName);
			    		
			    		if((settingInfo.getIP().equals(address) &&
			    			settingInfo.getPort().equals(streamport) &&
			    			settingInfo.getGcm().equals("Y")) || 
			    			(settingInfo.getUID() !=null && settingInfo.getUID().equals(address) &&
			    			settingInfo.getGcm().equals("Y")))
			    		{
			    			name = sDeviceName;
			    			break;
			    		}
					}
			    }
			}
			
			return name;
		}
	    
	 /**
	  * Marks each listed alarm as displayed, matching rows on TIME, ADDRESS, STREAMPORT and
	  * CHANNEL, the keys popupAlarmListData puts in its maps. Passing its result here keeps those
	  * rows out of the default query afterwards. One failing update ends the loop for the
	  * remaining entries.
	  */
	 public static void updateIsDisplayFieldAll(Context context, java.util.ArrayList<HashMap<String, String>> deviceList){
		 DBService db = new DBService(context);
		 try {
			 for(int i=0; i<deviceList.size(); i++){
				 HashMap<String, String> map = deviceList.get(i);
				 String time = map.get("TIME");
				 String ip = map.get("ADDRESS");
				 String channel = map.get("CHANNEL");
				 String stream_port = map.get("STREAMPORT");
				 
				 db.executeUpdate(" update alarm_data "+
						 		  " set is_display = 'Y' "+
						 		  " where event_time = ? "+
						 		  " and ip_address = ? "+
						 		  " and stream_port = ? "+
						 		  " and channel = ? ", new String[]{time,ip,stream_port,channel});
			 }
			db.close();
		 } catch (Exception e) {
			db.close(); 
		 }finally{
			if(db!=null)db.close();
		 }
	}
	 
	 public static void sendDeviceDataToServer(Context context){
			// Uploads the saved device list only when a cached device id exists and getMyIp
			// returns a non-loopback address; otherwise nothing is sent and nothing is reported.
			String myDeviceID = Util.getDeviceID_New(context);
			if(myDeviceID!=null && !myDeviceID.equals("")){
				String myIP = getMyIp();
				boolean isNetwork = true;
				if(myIP.equals("") || myIP.equals("127.0.0.1"))
				{
					isNetwork = false;
				}
				else{
					java.util.ArrayList<HashMap<String, String>> deviceList = getDeviceListData(context);
					new uploadDeviceListDataThread(myDeviceID, deviceList , Util.SERVER_URL).start();	
				}
			}
		}
	 
	 /**
	  * Builds one map per "Dev_…_IP" file from that device's SettingsInfo. An exception stops the
	  * scan but keeps the maps already added.
	  */
	 public static java.util.ArrayList<HashMap<String, String>> getDeviceListData(Context context){
	    	java.util.ArrayList<HashMap<String, String>> deviceList = new java.util.ArrayList<HashMap<String, String>>();
	    	SettingsInfo settingInfo;
	    	
	    	try{
		    	File file = null;
		    	File directory = context.getApplicationContext().getFilesDir();
				for(File file2 : directory.listFiles()) {				
				    if (file2.isFile()) {
				    	file = file2;
				    	String configName = file.getName();
				    	if(configName.contains("Dev_") && configName.contains("_IP"))
				    	{
					    	String sDeviceName = configName.substring(4, configName.indexOf("_IP"));
					    	settingInfo = new SettingsInfo(sDeviceName);
					    	
					    	HashMap<String, String> map = new HashMap<String, String>();
	
					    	map.put("DEVICE_TYPE", settingInfo.getType());
					    	map.put("DEVICE_NAME", settingInfo.getName());
					    	
					    	// A type "13" device in UID mode ("0") is sent by UID with connect
					    	// type "0" and stream port "0". Every other device goes by IP with
					    	// connect type "1", and its port becomes "-1" when none is stored.
					    	if(settingInfo.getType().equals(String.valueOf(13)) && settingInfo.getNVRUIDSelect()!= null
					    			&& settingInfo.getNVRUIDSelect().equals("0"))
					    	{
					    		map.put("DEVICE_ADDRESS", settingInfo.getUID());
					    		map.put("NVRCONNECTTYPE", "0");
					    		map.put("STREAM_PORT", "0");
					    	}
					    	else
					    	{
					    		map.put("DEVICE_ADDRESS", settingInfo.getIP());
						    	map.put("NVRCONNECTTYPE", "1");
						    	map.put("STREAM_PORT", (settingInfo.getPort()!=null && !settingInfo.getPort().equals("")  ?settingInfo.getPort():"-1"));
					    	}
			
					    	// Missing values are replaced so each of these fields is a string:
					    	// command port "-1", push flag "N", MAC "".
					    	map.put("COM_PORT", (settingInfo.getCmdPort()!=null && !settingInfo.getCmdPort().equals("") ?settingInfo.getCmdPort():"-1"));
					    	map.put("ACCOUNT", settingInfo.getUserAccount());
					    	map.put("PASSWORD", settingInfo.getUserPassword());
					    	map.put("CHANNEL", settingInfo.getSelectChannel());
					    	map.put("ENABLE", (settingInfo.getGcm()==null ?"N":settingInfo.getGcm()));
					    	map.put("MAC_ADDRESS", 	(settingInfo.getNVRMACAddress()!=null ?settingInfo.getNVRMACAddress():""));
					    	
					    	deviceList.add(map);
						}
				    }
				}
	    	}catch(Exception e){Log.e("TAG", "getDeviceListData:"+e.getMessage());}
	    	return deviceList;
	    }
		
		/**
		 * Without READ_PHONE_STATE it returns "" and stores nothing. With the permission it tries
		 * the telephony id and falls back to ANDROID_ID when that throws or is empty. Any
		 * non-empty result is cached through insertIMEIToSQLite, which adds a row on each
		 * successful call.
		 */
		public static String getDeviceID(Context context) {
			 String deviceid="";
			 TelephonyManager phone;
			 		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						try {
							deviceid = phone.getDeviceId();
						} catch (Exception e) {
						}
						
						if(deviceid==null || deviceid.equals("")){
							try {
								deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
							} catch (Exception e) {
							}
						}
						if(deviceid != null && !deviceid.equals("")){
							insertIMEIToSQLite(context, deviceid);
						}
			 		}
		     return deviceid;  	
		}
	    
	    
	    /**
		 * 將裝置唯一碼緩存到SQLite裡面
		 * @param context
		 * @param deviceid
		 */
		public static boolean insertIMEIToSQLite(Context context, String deviceid){
			// Returns true once the insert has run without throwing.
			boolean ret = false;
			DBService db = new DBService(context);
			try {
				db.executeUpdate(" insert into imei_data(imei) values(?)", new String[]{deviceid});
				db.close();
				ret = true;
			} catch (Exception e) {
				Log.e("TAG", "insertIMEIToSQLite:"+e.getMessage());
			}finally{
				db.close();
			}
			return ret;
		}
	    
	    //目前只有NVR
	    public static boolean checkPushVideoPlayBack(String deviceType,String eventNum)
	    {
	    	// Only device type "13" gets playback on tap; eventNum does not affect the result.
	    	if(deviceType.equals(String.valueOf(13)))
	    	{
	    		return true;
	    	}
	    	return false;
	    }
	    
	    public static boolean isServiceRunning(final String className, Context context) {
	        // Compares the fully qualified class names of services the system reports as running.
	        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

	        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
	            if (runningServiceInfo.service.getClassName().equals(className)) {
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    public static String getCurrentTime(){
	    	// Local time with slashes, "yyyy/MM/dd HH:mm:ss", unlike the "+" form used elsewhere
	    	// in this class.
	    	String ret=null;
	           Date date = new Date();  
	           SimpleDateFormat absolute = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
	           ret = absolute.format(date);
	        return ret;
	    }
	    
	    /**
	     * Lists alarms whose is_send_to_server is 'N', keyed for upload; nothing in this class
	     * sets that flag.
	     */
	    public static java.util.ArrayList<HashMap<String, String>> queryAlarmDataNotUpload(Context context){
			DBService db = null;
			java.util.ArrayList<HashMap<String, String>> deviceList = new java.util.ArrayList<HashMap<String, String>>();
			Cursor cursor = null;
			try {
				db = new DBService(context);
				cursor = db.executeQuery(" select ip_address, event_time, channel, stream_port "+
									 	 " from alarm_data "+
										 " where is_send_to_server = 'N' ", new String[]{});
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("DEVICE_ADDRESS",cursor.getString(cursor.getColumnIndex("ip_address")));
						map.put("EVENT_TIME",cursor.getString(cursor.getColumnIndex("event_time")));
						map.put("CHANNEL",cursor.getString(cursor.getColumnIndex("channel")));
						map.put("STREAM_PORT",cursor.getString(cursor.getColumnIndex("stream_port")));
		            	deviceList.add(map);
		            	cursor.moveToNext();
		            }
		        }
				cursor.close();
				db.close();
			} catch (Exception e) {
				Log.e("TAG", "queryAlarmDataNotUpload:"+e.getMessage());
			}finally{
				if(cursor!=null)cursor.close();
				if(db!=null)db.close();
			}
		return deviceList;
	  }
	    
	    public static boolean CheckActivityExist(Context context,final String packageName, final String className) {
	        // Builds an explicit intent and asks PackageManager whether anything resolves it.
	        final Intent intent = new Intent();
	        intent.setClassName(packageName, className);
	        if (intent.resolveActivity(context.getPackageManager()) == null)
	            return false;
	        return true;
	    }
	    
		public static void deleteDownloadTmpFile(Context context) {
			// Removes leftover .h264, .h265, .aac and .audio files from DCIM/VacronDVR/videos.
			// Before API 29 it lists the folder and deletes matching files directly, comparing
			// lower-cased names. From 29 on it issues one MediaStore delete filtered on the
			// relative path "DCIM/VacronDVR/videos/" and those suffixes, as direct paths to shared
			// storage are not writable there.
			if (Build.VERSION.SDK_INT < 29) {
				File DownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File newDownloadPath = new File(DownloadPath, Util.strDownloadFilePathVideo + "/");
				File[] videos = newDownloadPath.listFiles();

				if (videos != null) {
					for (File v : videos) {
						String name = v.getName().toLowerCase();

						if (name.endsWith(".h264") || name.endsWith(".h265") || name.endsWith(".aac") || name.endsWith(".audio")) {
							v.delete();
						}
					}
				}

				return;
			}

			ContentResolver contentResolver = context.getContentResolver();
			Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

			String selection =
					MediaStore.Files.FileColumns.RELATIVE_PATH + " = ? AND (" +
							MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR " +
							MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR " +
							MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? OR " +
							MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?)";

			String[] selectionArgs = new String[]{
					Environment.DIRECTORY_DCIM + Util.strDownloadFilePathVideo + "/",
					"%.h264",
					"%.h265",
					"%.aac",
					"%.audio"
			};

			try {
				contentResolver.delete(collection, selection, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	    /**
		 * 刪除緩存檔
		 */
		public static void deleteDownloadTmpFileOLD() {
			// Works on /VacronDVR/videos under the external storage root rather than under DCIM.
			// The filter checks each suffix by slicing from the end, so a name shorter than five
			// chars, such as ".aac", makes the first slice throw and the file is kept.
			File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/"+Util.APP_NAME+"/videos");
			FileFilter myfilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean ret = false;
					try {
						if(file.isFile()){
							String temp = file.getName();
							if (temp.substring(temp.length() - 5, temp.length()).equalsIgnoreCase(".h264")
									|| temp.substring(temp.length() - 6, temp.length()).equalsIgnoreCase(".audio")
									|| temp.substring(temp.length() - 4, temp.length()).equalsIgnoreCase(".aac")
									|| temp.substring(temp.length() - 5, temp.length()).equalsIgnoreCase(".h265")){
								ret = true;
							}
						}
					} catch (Exception e) {
						ret = false;
					}
					return ret;
				}
			};
			 

			File[] files = fileDir.listFiles(myfilter);

			if (files != null) {
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}

		}
	    
		//取得搜尋時間
		public static String getResetDate(String sDate , String sTodayDate, int type) {
			// Moves a search time: type 1 adds 30 minutes and any other type subtracts one minute.
			// If the result leaves sTodayDate ("yyyy-MM-dd"), type 1 is clamped to that day's
			// +23:59:59 and type 2 to +00:00:00; other types are not clamped. So +23:45:00 with
			// type 1 lands on the next day and returns sTodayDate+"+23:59:59". It returns null on
			// parse failure.
			String ret = null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
				Date d1 = sdf.parse(sDate);
				long interval = 1;
				long sTime = d1.getTime();
				if(type == 1)
				{
					interval = 30 * 60 *1000;
					sTime = sTime + interval;
				}
				else
				{
					interval = 60 * 1000 ;
					sTime = sTime - interval;
				}
				SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd");
				String datetime = sdfTime.format(sTime);
				if(type == 1 && !Util.compareIsEqual(datetime,sTodayDate))
				{
					ret = sTodayDate+"+23:59:59";
				}
				else if(type == 2 && !Util.compareIsEqual(datetime,sTodayDate))
				{
					ret = sTodayDate+"+00:00:00";
				}
				else
				{
					ret = sdf.format(sTime);
				}
			} catch (Exception ex) {
				Log.e("Tag", "dateToUTCDate err :" + ex.getMessage());
			}
			return ret;
		}
		
		public static boolean compareIsEqual(String d1, String d2) {
			// True when both strings name the same calendar day. parse reads only the leading
			// "yyyy-MM-dd" and ignores any trailing text.
			boolean ret = false;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date dt1 = sdf.parse(d1);
				Date dt2 = sdf.parse(d2);
				long second = (dt1.getTime() - dt2.getTime());
				if (second == 0) {
					ret = true;
				}
			}
			catch (Exception ex) {
				ret = false;
			}
			return ret;
		}
		
		public static boolean compareDate(String d1, String d2) {
			// Strict after-test for space-separated date-times, false on equal times or parse
			// failure.
			boolean ret = false;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt1 = sdf.parse(d1);
				Date dt2 = sdf.parse(d2);
				long second = (dt1.getTime() - dt2.getTime());
				if (second > 0) {
					ret = true;
				}
			}
			catch (Exception ex) {
				ret = false;
			}
			return ret;
		}
		
		public static boolean compareTime(String d1, String d2) {
			// Compares time of day only: both are parsed onto the same base day, so "23:00:00"
			// counts as after "01:00:00".
			boolean ret = false;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				Date dt1 = sdf.parse(d1);
				Date dt2 = sdf.parse(d2);
				long second = (dt1.getTime() - dt2.getTime());
				if (second > 0) {
					ret = true;
				}
			}
			catch (Exception ex) {
				ret = false;
			}
			return ret;
		}
		
		/**
		 * 取得RMPos
		 * 
		 * @return
		 */
		public static String getRM_POS_Action(int selectPos) {
			// Maps list positions 0-6 to the action codes S, F, U, N, L, R, B; any other position
			// gives "".
			String ret = "";
			if (selectPos == 0) {
				ret = "S";
			} else if (selectPos == 1) {
				ret = "F";
			} else if (selectPos == 2) {
				ret = "U";
			} else if (selectPos == 3) {
				ret = "N";
			} else if (selectPos == 4) {
				ret = "L";
			} else if (selectPos == 5) {
				ret = "R";
			} else if (selectPos == 6) {
				ret = "B";
			}
			return ret;
		}

		/**
		 * 取得RMAction對應的RMPos
		 * 
		 * @return
		 */
		public static int getRM_Action_POS(String action) {
			// Inverse of getRM_POS_Action; an unknown code gives 0, the same as "S".
			int ret = 0;
			if (action.equals("S")) {
				ret = 0;
			} else if (action.equals("F")) {
				ret = 1;
			} else if (action.equals("U")) {
				ret = 2;
			} else if (action.equals("N")) {
				ret = 3;
			} else if (action.equals("L")) {
				ret = 4;
			} else if (action.equals("R")) {
				ret = 5;
			} else if (action.equals("B")) {
				ret = 6;
			}
			return ret;
		}

		/**
		 * 取得動作名稱
		 * 
		 * @param action
		 * @return
		 */
		public static String getRM_Action_Name(String action, Context context) {
			// Localized label for an action code; an unknown code gives "".
			String ret = "";
			if (action.equals("S")) {
				ret = context.getResources().getString(R.string.RM_stop);
			} else if (action.equals("F")) {
				ret = context.getResources().getString(R.string.RM_far);
			} else if (action.equals("U")) {
				ret = context.getResources().getString(R.string.RM_up);
			} else if (action.equals("N")) {
				ret = context.getResources().getString(R.string.RM_near);
			} else if (action.equals("L")) {
				ret = context.getResources().getString(R.string.RM_left);
			} else if (action.equals("R")) {
				ret = context.getResources().getString(R.string.RM_right);
			} else if (action.equals("B")) {
				ret = context.getResources().getString(R.string.RM_bottom);
			}
			return ret;
		}
		
		/**
		 * 產生SHA-256碼
		 * @return 大寫十六進位字串
		 */
		public static String shaEncrypt(String inStr) {
		    // Upper-case hex SHA-256 of the string's bytes in the default charset; null only when
		    // SHA-256 is unavailable. getSHA256 gives the same digest in lower case when the
		    // default charset is UTF-8.
		    MessageDigest sha = null;
		    try {
		        sha = MessageDigest.getInstance("SHA-256");
		    } catch (NoSuchAlgorithmException e) {
		        return null;
		    }
		    sha.update(inStr.getBytes());
		    String result = bytes2Hex(sha.digest()).toUpperCase();
		    
		    return result;
		}
		
		public static String getSHA256(String user) 
		{
			String generatedPassword = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.reset();
				byte[] buffer = user.getBytes("utf8");
				md.update(buffer);
				byte[] digest = md.digest();

				// %064x restores the leading zeros BigInteger drops, so a digest starting with
				// 0x00 still yields 64 chars.
				generatedPassword= String.format("%064x", new BigInteger(1, digest));
			} catch (Exception e) {
				e.printStackTrace();
				generatedPassword=null;
			}
			return generatedPassword;
		}
		
		/**
		 * Lower-case hex with a 0 added before single-digit bytes, so each byte takes two chars:
		 * {0x05,(byte)0xA0} gives "05a0".
		 */
		public static String bytes2Hex(byte[] bts) {
		    String des = "";
		    String tmp = null;
		    for (int i = 0; i < bts.length; i++) {                
		        tmp = (Integer.toHexString(bts[i] & 0xFF));
		        if (tmp.length() == 1) {
		            des += "0";
		        }
		        des += tmp;
		    }
		    return des;
		}
		
		/**
		 * Reads relay relayno's state by posting "RelayNo=n&RelayAct". Reply lines such as "OK
		 * RelayNo" and "OK RelayAct=1" arrive joined as "OK RelayNoOK RelayAct=1". The 22-char
		 * prefix is cut off, and "1" maps to "Y"; anything else, including an unexpected reply,
		 * gives "N".
		 */
		public static String getT06IO(String sIP,String sPort,String sAcc,String sPwd,int relayno)
		{
			String ret="N";
			try{
				String autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP)); 
				String getdata = "RelayNo="+(relayno)+"&RelayAct";
				String RelayAct = Util.vacronCamHttpAction("http://"+sIP+":"+sPort+"/vb.htm" , autoStr , getdata);
				if(RelayAct.contains("OK RelayNoOK RelayAct="))
				{
					ret= (RelayAct.substring(22,RelayAct.length()).equals("1") ?"Y":"N");
				}

				Log.i("TAG", "info:"+RelayAct);
			}catch(Exception e){
				Log.i("TAG", "getT06IO err No ="+relayno);
			}
			return ret;
		}
		
		/**
		 * Switches relay relayno on ("1") or off ("0"). Success means only the exact joined reply
		 * "OK RelayNoOK RelayAct", so any extra text returns "N".
		 */
		public static String setT06IO(String sIP,String sPort,String sAcc,String sPwd,int relayno, boolean enable)
		{
			String ret="N";
			String setting = (enable ?"1":"0");
			try{
				String autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP)); 
				String getdata = "RelayNo="+(relayno)+"&RelayAct="+setting;
				String RelayAct = Util.vacronCamHttpAction("http://"+sIP+":"+sPort+"/vb.htm" , autoStr , getdata);
				if(RelayAct.equals("OK RelayNoOK RelayAct"))
				{
					ret ="Y";
				}
				else{
					Log.i("TAG", "info:"+RelayAct);
				}
			}catch(Exception e){
				Log.i("TAG", "getT06IO err No ="+relayno);
			}
			return ret;
		}	
		
		public static boolean isOpenPush(Context context) {
			// Checks only the app-level notification switch; a channel turned off on its own is
			// not seen here.
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
			boolean isEnable = notificationManagerCompat.areNotificationsEnabled();
			return isEnable;
		}
		
		/**
		 * GETs vb.cgi?systemInfo and returns true if "NK" or "nk" appears anywhere in the reply; a
		 * failed request yields "" and so false.
		 */
		public static boolean isNK_device(String sIP,String sPort,String sAcc,String sPwd)
		{
			try{
				String autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP)); 
				String ret = Util.vacronCamHttpActionGET("http://"+sIP+":"+sPort+"/vb.cgi" , autoStr , "systemInfo");
				Log.i("TAG", "info:"+ret);
				if(ret.indexOf("NK")>=0||ret.indexOf("nk")>=0){
					return true;
				}
			}catch(Exception e){
				Log.i("TAG", "GetInfo_DeviceTyp err:");
			}
			return false;
		}
		
	    /**
	     * GETs posturl + "?" + getdata with Basic auth, 5 s connect and read timeouts and an
	     * open-ended Range header. The body is read as UTF-8, with lines joined without
	     * separators. Only status 200 is read; any other status, including 206, or any exception
	     * returns "".
	     */
	    public static String vacronCamHttpActionGET(String posturl,String autoStr,String getdata)
	    {
	    	StringBuffer buffer=new StringBuffer();
	    	BufferedReader reader=null;
	    	try 
			{  
	    		String url_str = posturl+"?"+getdata;    		
	    		URL url=new URL(url_str);  
				HttpURLConnection conn=(HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");                           
				
				conn.setUseCaches(false);
				conn.setAllowUserInteraction(false);
				conn.setRequestProperty("Authorization", "Basic "+autoStr);
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				conn.setRequestProperty("Range", "bytes="+0+"-");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				conn.connect();
				
				if(conn.getResponseCode()==200) 
				{
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
					buffer = new StringBuffer();	
					
					String line;
					while((line=reader.readLine())!=null){	
						buffer.append(line);
					}
					reader.close();
				}
				Log.i("TAG20201007", buffer.toString());
			} 
			catch (Exception ex) 
			{  
				ex.printStackTrace();  
			} 
			finally
			{
				if (reader != null) 
				{  
					try {  
						reader.close();  
					} catch (Exception ex) {  
						ex.printStackTrace();  
					}  
				}  			
			}  
			return buffer.toString();
	    }
	    
	    public static boolean IsiPad(Context context){

	        // Reports a tablet when the configuration size class is large or above, or the screen
	        // diagonal from pixels and dpi reaches 7 inches. Example: 1080x1920 at 400 dpi gives
	        // sqrt(2.7²+4.8²) ≈ 5.5 in, so the result depends on the size class alone.
	        boolean tabletSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 
	            Configuration.SCREENLAYOUT_SIZE_LARGE;

	        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            double sizeInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));
	        return (tabletSize||sizeInches>=7.0);
	    }
	    
		public static void setButtonImgStyle(Context context, ImageButton imgbtn, int resourceId , int colorId) {

		    // Tints a drawable resource with a color resource through tintDrawable before setting
		    // it on the button; setImgStyle does the same for an ImageView.
		    Drawable drawable = ContextCompat.getDrawable(context,resourceId);
		    int color = ContextCompat.getColor(context, colorId);
		    drawable = tintDrawable(drawable, color);
		    imgbtn.setImageDrawable(drawable);
		}
		
		public static void setImgStyle(Context context, ImageView imgView, int resourceId , int colorId) {

			Drawable drawable = ContextCompat.getDrawable(context,resourceId);
			int color = ContextCompat.getColor(context, colorId);
			drawable = tintDrawable(drawable, color);
			imgView.setImageDrawable(drawable);
		}
		
		public static Drawable tintDrawable(Drawable drawable, int color) {
			// mutate gives this drawable its own state, so the tint does not spread to other views
			// that load the same resource.
			Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
			drawable = wrappedDrawable.mutate();
			DrawableCompat.setTint(drawable, color);
			return drawable;
		}
		
		public static String getServerIP(boolean isIPCam) {
			// Fallback used by startRaceTask when neither locate server answers in time.
			if(isIPCam)
			{
				return fuho_P2P_Server_IP_IPCAM;
			}
			else
			{
			    return fuho_P2P_Server_IP;
			}
		}

		/*
	 * 時間大小比較
	 * sDate：目前時間，long
	 * before：比較時間
	 * return ture：已經超過播放時間 false：還可以播放
	 */ 
	public static boolean isPlayEndTime(long sDate,String before){
		// sDate is epoch milliseconds and before is read as UTC. The result is true only when
		// sDate is strictly later; an unparsable before gives false.
		boolean ret = false;
		try{
			final String TIME_ZONE = "UTC"; 
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
			Date d = new Date(sDate);
			Date d2 = sdf.parse(before);
			if(d.getTime()>d2.getTime() ){
				ret = true;
			}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}
	
	public static boolean isPlayEndTime(String sDate,String before,boolean isM){
		// sDate is a decimal millisecond count held in a string, and a non-numeric value lands in
		// the catch and gives false. As in isPlayEnd, isM adds one second before the at-or-after
		// test.
		int m = 0;
		if(isM){
			m = 1000;
		}
		boolean ret = false;
		try{
			final String TIME_ZONE = "UTC"; 
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
			Date d = new Date();
			d.setTime(Long.valueOf(sDate));
			Date d2 = sdf.parse(before);
			if((d.getTime() + m )>=d2.getTime() ){
				ret = true;
			}
		}catch (Exception ex){
			ret =false;
		}
		return ret;
	}

	public static String ToUTCDate(String sDate){
		// Converts the local "+" form to the UTC 'T'…'Z' form like convertToISO8601, but returns
		// the input unchanged instead of null on failure.
		String ret = sDate;
		try{
			final String TIME_ZONE = "UTC"; 
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			Date d = sdf.parse(sDate);
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
			ret = sdf.format(d);
		}catch(Exception ex){}
		return ret;
	}

	public static long TimeConversion(String sDate,String tzStr){
		// Parses sDate in the offset given as "+hh:mm" and returns epoch seconds; "+08:00" becomes
		// the zone id "GMT+0800", so 08:00:00 there equals 00:00:00 UTC. TimeZone.getTimeZone
		// falls back to GMT for an id it cannot read, and a parse failure returns 0.
		long ret=0;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sTimezone = "GMT"+tzStr.replace(":", "");
			sdf.setTimeZone(TimeZone.getTimeZone(sTimezone));
			Date d_time = sdf.parse(sDate);
			ret=d_time.getTime()/1000;
		}catch(Exception ex){}
		return ret;
	}

	public static long TimeConversion(String sDate){
		// Same, but in the device's default zone; 0 on parse failure.
		long ret=0;
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d_time = df.parse(sDate);
			ret=d_time.getTime()/1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String GetDeviceStorageInfo(String sIP,String sPort,String sAcc,String sPwd)
	{
		// Posts "StorageInfo" to vb.htm and keeps the reply only when "OK" appears in it.
		String ret="";
		try{
			String autoStr="";
			autoStr = new String(Base64.encode((sAcc+":"+sPwd).getBytes(),Base64.NO_WRAP));
			ret = Util.vacronCamHttpAction("http://"+sIP+":"+sPort+"/vb.htm" , autoStr , "StorageInfo");
			Log.i("TAG", "info:"+ret);
			if(ret.indexOf("OK")>=0){}
			else ret="";
		}catch(Exception e){
			Log.i("TAG", "GetInfo_DeviceTyp err:");
		}
		return ret;
	}
	
	public static String GetDeviceHardDrive(String sIP,String sPort,String sAcc,String sPwd)
	{
		// Parses the text from the first '[' to the last ']' of the storage reply as a JSON array
		// and formats each element as "status / size TB" with size divided by 1024. Status "ok"
		// with size "2048" gives "ok / 2.00 TB". Each element overwrites the previous one, so the
		// last drive shows; with no array the result stays "--/--". The decimal separator follows
		// the default locale.
		String drive="--/--";
		String drive_info = Util.GetDeviceStorageInfo(sIP,sPort,sAcc,sPwd);
		
		try{
			int start = drive_info.indexOf('[');
			int end = drive_info.lastIndexOf(']')+1;
			if(start >= 0 && end > start)
			{
				String jsArray = drive_info.substring(start, end);
				JSONArray jsonArray = new JSONArray(jsArray);
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject jsonObject = jsonArray.getJSONObject(j);
					String _status = jsonObject.optString("status");
					String _size = jsonObject.optString("size");
					
					drive = String.format("%s / %.2f TB", _status, Double.valueOf(_size)/1024);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return drive;
	}
	
	public static int getDiffInDays(String startDate, String endDate)
	{
		// Inclusive day count between two "yyyy-MM-dd" dates: the same date gives 1, consecutive
		// days give 2, and an end one day before the start gives 0. A parse failure also returns
		// 0.
		int ret= 0;
		// 定義日期格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// 解析日期字串為 Date 物件
			Date sDate = sdf.parse(startDate);
			Date eDate = sdf.parse(endDate);

			// 計算日期差異
			long diffInMillies = eDate.getTime() - sDate.getTime();
			long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMillies);

			ret = (int) diffInDays+1;
			System.out.println("相差 " + ret + " 天");

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
    //轉換Second
    public static int dateToTs(String sDate){
            // Epoch seconds of a local "+" form time, narrowed to int; 0 when parsing fails.
            int ret=0;
            try{
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern("yyyy-MM-dd+HH:mm:ss");
                    Date d = sdf.parse(sDate);
                    ret = (int)(d.getTime()/1000);
            }catch(Exception ex){}
            return ret;
    }
	

	
	public static Uri getSaveURI(Context context, String SavePath) {
		// Creates a MediaStore entry under DCIM + SavePath and returns its URI for writing.
		// SNAPSHOTS_PATH goes to the image collection as PNG and any other path to video as MP4.
		// RELATIVE_PATH exists from API 29, and null is returned on failure.
		Uri ret=null;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM+SavePath);
			contentValues.put(MediaStore.Images.Media.MIME_TYPE, (SavePath.equals(Util.SNAPSHOTS_PATH)?"image/png" : "video/mp4") );
			ret = context.getContentResolver().insert((SavePath.equals(Util.SNAPSHOTS_PATH) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI), contentValues);
		}catch (Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String startRaceTask(final String deviceid, boolean isIPCam) {
		// Asks both locate servers in parallel for deviceid's P2P server and returns the first
		// non-empty answer. compareAndSet(null, ip) lets only the first responder store its value
		// and release the latch. The caller waits at most 2 s before falling back to
		// getServerIP(isIPCam); if both servers fail quickly, the latch is never released and the
		// full 2 s still passes. The worker threads are not stopped and can outlive this call.
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<String> P2P_Server = new AtomicReference<>();
		String default_P2P_Server = Util.getServerIP(isIPCam);
		
		// 訪問第一個 IP 查詢有沒有IP跳出
		new Thread(() -> {
			try {
				String ip = requestServer(Util.fuho_get_p2p_Server_IP1, Util.fuho_get_p2p_Server_Port, deviceid);
				if (ip != null && !ip.isEmpty()) {
					Log.d("TAG_20260316", "IP1 得到 IP = "+ip);
					if (P2P_Server.compareAndSet(null, ip)) {
						latch.countDown();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		
		// 訪問第二個 IP 查詢有沒有IP跳出
		new Thread(() -> {
			try {
				String ip = requestServer(Util.fuho_get_p2p_Server_IP2, Util.fuho_get_p2p_Server_Port, deviceid);
				if (ip != null && !ip.isEmpty()) {
					Log.d("TAG_20260316", "IP2 得到 IP = "+ip);
					if (P2P_Server.compareAndSet(null, ip)) {
						latch.countDown();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		
		// 超過 2 秒就不等了
		long timeout = 2000;
		try {
			boolean success = latch.await(timeout, TimeUnit.MILLISECONDS);
			if (!success) {
				Log.d("TAG_20260316", "超時");
				// Storing the default here also makes any later compareAndSet(null, …) fail, so a
				// slower answer cannot replace it.
				P2P_Server.set(default_P2P_Server);
			}
		} catch (InterruptedException e) {
			Log.d("TAG_20260316", "InterruptedException");
			P2P_Server.set(default_P2P_Server);
		}
		
		String p2p_Server = P2P_Server.get();
		if (p2p_Server == null || p2p_Server.equals("")) {
			Log.d("TAG_20260316", "P2PServer = "+p2p_Server);
			p2p_Server = default_P2P_Server;
		}
		
		return p2p_Server;
	}
	
	public static String requestServer(String priority_ip, String port, String deviceid) throws Exception {
		// GETs /api/locate?deviceid=… with 2 s connect and read timeouts and returns data.server
		// from the JSON reply, so {"data":{"server":"S"}} gives "S". Any failure, such as an error
		// status, bad JSON or a missing key, returns "", and the declared Exception is not thrown
		// from this body.
		String resultIP = "";
		try {
			String urlStr = "http://" + priority_ip + ":" + port + "/api/locate?deviceid=" + deviceid;
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(2000); // 2秒連線超時
			conn.setReadTimeout(2000);    // 2秒讀取超時
			conn.setRequestMethod("GET");

			InputStream os = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(os));
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				while ((line = br.readLine()) != null) sb.append(line);
			} finally {
				br.close();
				conn.disconnect();
			}

			JSONObject json = new JSONObject(sb.toString());
			resultIP = json.getJSONObject("data").getString("server");
			
			if(resultIP == null)
			{
				return "";
			}
		} catch (Exception ex) {
			return "";
		}

		return resultIP;
	}

	public static int toMinute(int h, int m)
	{
		// Minutes since midnight: 1 h 30 m gives 90.
		return h*60+m;
	}
	

}
