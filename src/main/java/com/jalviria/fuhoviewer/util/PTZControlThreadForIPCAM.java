/*
 * Sends one PTZ command to an IP camera as a raw HTTP/1.1 GET on its own thread. In mode 1 it
 * follows with a stop command. The caller builds it with the address, port string, credentials,
 * command code, preset and mode, then starts it. run builds both requests, opens a new socket for
 * each with a 3 s connect timeout, writes the request, logs the first chunk of the reply and
 * closes. The socket and streams are fields so the finally block can close whatever an exception
 * left open. Errors are only printed, and nothing is reported back to the Activity.
 */
package com.jalviria.fuhoviewer.util;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PTZControlThreadForIPCAM extends Thread{

	Activity m_MainActivity = null;

	public static final int CONTROL_MODE_1 = 1;		// 停止信号を送る
	/**
	 * Any mode other than CONTROL_MODE_1, including the default 0, sends no stop request.
	 */
	public static final int CONTROL_MODE_2 = 2;		// 停止信号を送らずに終了

	final int PTZ_STOP         =  0;//停止
	final int PTZ_LEFT         =  1;//左
	final int PTZ_RIGHT        =  2;//右
	final int PTZ_UP        =     3;//上
	final int PTZ_DOWN        =   4;//下
	final int PTZ_IRISDEC        =5;  //絞り-
	final int PTZ_IRISINC        =6;//絞り+
	final int PTZ_ZOOMDEC        =7;//ズーム-
	final int PTZ_ZOOMINC        =8;;//ズーム+
	final int PTZ_FOCUSDEC        =9;//フォ一カス-
	final int PTZ_FOCUSINC        =10;//フォーカス+
	
    final int PTZ_LEFT_UP   = 21;//左上
    final int PTZ_LEFT_DOWN    = 22;//左下
    final int PTZ_RIGHT_UP   = 23;//右上
    final int PTZ_RIGHT_DOWNP    = 24;//右下

	String strIPAddress;
	String strPort;
	String strAccount;
	String strPassword;

	int iIPncptz;
	int iPTZpreset;
	int controlMode = 0;

	String request = "";
	String requestStop;
	Socket clientSocket = null;
	InputStream is = null; 
	OutputStream os = null;

	public PTZControlThreadForIPCAM(Activity m_MainActivity,int iptz,String strIPAddr,String port,int preset,String account,String passWord,int mode) {
		this.m_MainActivity = m_MainActivity;
		strIPAddress = strIPAddr;
		strPort = port;
		strAccount = account;
		strPassword = passWord;
		
		// Sent as the ipncptz query value; the value 0x11 also sends the preset and never gets a
		// stop request.
		iIPncptz = iptz;
		iPTZpreset = preset;
		this.controlMode = mode;
	}

	public void run() {
		
		String accountpass = strAccount + ":" + strPassword;
		// This is the Basic auth token for "account:password". NO_WRAP keeps the Base64 output
		// free of line breaks, which would otherwise split the header line.
		String base64String = new String (Base64.encode(accountpass.getBytes(), Base64.NO_WRAP));
		
	    byte[] readBuffer = new byte[128];
	    
	    if(iIPncptz == 0x11){
	    	request = "GET /vb.htm?ptzpreset=" + iPTZpreset + "&ipncptz=" + iIPncptz + " HTTP/1.1\r\n";
	    }else{
	    	request = "GET /vb.htm?ipncptz=" + iIPncptz + " HTTP/1.1\r\n";
	    }
	    
	    // The stop request is the same command path with ipncptz=0, matching PTZ_STOP.
	    requestStop = "GET /vb.htm?ipncptz=" + 0 + " HTTP/1.1\r\n";
	    
		request = request + "User-Agent: VacronViewer for Android\r\n";
		request = request + "Accept: */*\r\n";
		request = request + "Authorization: Basic " + base64String + "\r\n";
		request = request + "Range: bytes=0-\r\n";
		request = request + "Host: " + strIPAddress + "\r\n";
		// The blank line after Connection: close ends the header block; the camera closes the
		// connection after replying.
		request = request + "Connection: close\r\n\r\n";
		
		requestStop = requestStop + "User-Agent: VacronViewer for Android\r\n";
		requestStop = requestStop + "Accept: */*\r\n";
		requestStop = requestStop + "Authorization: Basic " + base64String + "\r\n";
		requestStop = requestStop + "Range: bytes=0-\r\n";
		requestStop = requestStop + "Host: " + strIPAddress + "\r\n";
		requestStop = requestStop + "Connection: close\r\n\r\n";

		// 認証情報はログに出さない
		Log.d( "TAG", "request = " + request.replace(base64String, "***") );
	    
	    try
	    {
	    	clientSocket = new Socket();
	    	// A non-numeric port makes Integer.valueOf throw NumberFormatException, which the
	    	// catch below absorbs; 3000 is the connect timeout in ms, while reads have no timeout.
	    	clientSocket.connect(new InetSocketAddress(strIPAddress, Integer.valueOf(strPort).intValue()), 3000);

	    	is = clientSocket.getInputStream(); 
			os = clientSocket.getOutputStream();
			os.write(request.getBytes());
			os.flush();

			// A single read of up to 128 bytes, used only for logging; the rest of the reply is
			// ignored.
			if(is.read(readBuffer) > 0){
				Log.i("TAG", "01:"+ new String(readBuffer));
			}
			is.close();
			os.close();
			clientSocket.close();
			is = null;
			// The fields are nulled after closing so the finally block does not close them again.
			os = null;
			clientSocket = null;
			
			
			// 停止信号
			if (this.controlMode == CONTROL_MODE_1)
			{
				// Example: mode 1 with command 3 sends 3, waits 400 ms, then sends 0 on a fresh
				// connection; command 0x11 ends after the first request.
				if(iIPncptz != 0x11) {
					Thread.sleep(400);	// 0.4秒待つ
					
					clientSocket = new Socket();
					clientSocket.connect(new InetSocketAddress(strIPAddress, Integer.valueOf(strPort).intValue()), 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					os.write(requestStop.getBytes());
					os.flush();
					
					if (is.read(readBuffer) > 0) {
						Log.i("TAG", "02:" + new String(readBuffer));
					}
					is.close();
					os.close();
					clientSocket.close();
					is = null;
					os = null;
					clientSocket = null;
				}
			}
	    }catch(Exception e){ 
	        // If the first request fails, the stop request is never attempted.
	        e.printStackTrace();
	    }
	    finally
	    {
	    	// Cleans up only what an exception left open; close errors are ignored.
	    	try
	    	{
		    	if (is != null) 
		    	{
			      is.close(); 
			      is = null;
		    	}
		    	if (os != null) 
		    	{
			      os.close(); 
			      os = null;
		    	}
		    	if (clientSocket != null) 
		    	{
		    		clientSocket.close(); 
		    		clientSocket = null;
		    	}
		    }catch(Exception e){ 
	    	}
	    	
	    }
	}
}
