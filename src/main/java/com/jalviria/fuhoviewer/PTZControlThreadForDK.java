/*
 * Sends one pan, tilt, zoom, focus, iris or preset command to a camera's /vb.cgi endpoint on a
 * background thread, using HTTP Basic authentication. The constructor builds every query string
 * and the auth text, then run() writes a raw HTTP GET over a socket. For commands other than
 * preset recall, and unless door mode is set, run() then waits 400 ms and sends the stop command,
 * so one call gives a short burst of motion. run1() does the same sequence through
 * vacronCamHttpActionGET. setDoorMode must be called before start() to take effect.
 */
package com.jalviria.fuhoviewer;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class PTZControlThreadForDK extends Thread
{
	DeviceControlActivity m_MainActivity = null;
	
	
	/**
	 * Full endpoint URL, read only by run1; run() builds its own request line from strParameter
	 * instead.
	 */
	String strURL = "";
	/**
	 * Query for the command itself; for preset recall it also carries ptzpreset.
	 */
	String strParameter = "";	
	/**
	 * Same channel with ipncptz=0, sent after a move to halt it.
	 */
	String strParameterStop = "";	
	/**
	 * Holds the Base64-encoded user:pass used in the Authorization header, despite the name.
	 */
	String base64DecodedStr ="";
	String strIP = "";
	String stPort = "";

	
	//퍼블릭 성명		
	public static final int NVR_PTZCONTROL_LEFT			= 1; // 좌
	public static final int NVR_PTZCONTROL_RIGHT		= 2; // 우
	public static final int NVR_PTZCONTROL_UP			= 3; // 상
	public static final int NVR_PTZCONTROL_DOWN			= 4; // 하	
	
	public static final int NVR_PTZCONTROL_IRIS_OPEN		= 5; // 밝게 
	public static final int NVR_PTZCONTROL_IRIS_CLOSE	= 6; // 어둡게 
	
	public static final int NVR_PTZCONTROL_ZOOM_IN			= 7; // 줌+
	public static final int NVR_PTZCONTROL_ZOOM_OUT		= 8; // 줌-
	public static final int NVR_PTZCONTROL_FOCUS_NEAR	= 9; // 포커스+
	public static final int NVR_PTZCONTROL_FOCUS_FAR	= 10; // 포커스-
	
	public static final int NVR_PTZCONTROL_LOCATE_PRESET	= 17; //Locate Preset
	public static final int NVR_PTZCONTROL_RIGHT_UP		= 23; // 우상
	public static final int NVR_PTZCONTROL_STOP			= 0; // 정지 

	public static final int NVR_PTZCONTROL_LEFT_UP		= 21; // 좌상
	public static final int NVR_PTZCONTROL_LEFT_DOWN	= 22; // 좌하

	public static final int NVR_PTZCONTROL_RIGHT_DOWN	= 24; // 우하

	public static final int NVR_PTZCONTROL_AUTO_FOCUS	= 46; // Auto Focus
	
	/**
	 * Command code from the constructor; it decides whether a stop request follows.
	 */
	int iCmd = 0; 
	
	
	//DooR Mode 는 한번의 동작으로 상태를 변경 시킴 
	//Door Mode Lock(stop) ->UnLock (다시 stop 명령할 필요 없음 유지됨)		
	int modeType = 0;
	/**
	 * Sets modeType to 1, so run() skips the follow-up stop and the door keeps its new state.
	 */
	public void setDoorMode()
	{
		modeType = 1;
	}
	
	
	/**
	 * Builds every request string up front so run() only does I/O. Example: Ch 2 and nCmd 3 give
	 * channel=2&ipncptz=3 and the stop string channel=2&ipncptz=0; lnPreset is used only when nCmd
	 * is 17.
	 */
	public PTZControlThreadForDK(DeviceControlActivity activity, int Ch, int nCmd, String IP, String Port, int lnPreset, String strUSER,String strPass)
	{
		m_MainActivity = activity;
		iCmd = nCmd;
		strURL = "http://" +IP +":" +Port+ "/vb.cgi";
		strParameter = "channel=" +Ch+ "&ipncptz=" +nCmd;	
		strParameterStop = "channel=" +Ch+ "&ipncptz=" +NVR_PTZCONTROL_STOP;	
		strIP = IP;
		stPort = Port;
		
		
		//basic Auth 추가 
		String strAuthTxt = "";
		strAuthTxt = strUSER + ":" +strPass; 
		// NO_WRAP keeps the encoded text on one line, since a line break inside it would end the
		// header early.
		byte[] aByte_arr = Base64.encode(strAuthTxt.getBytes(), Base64.NO_WRAP);
		base64DecodedStr = new String(aByte_arr);
		
		// Preset recall puts ptzpreset before the command code, e.g. preset 5 on channel 1 gives
		// channel=1&ptzpreset=5&ipncptz=17.
		if(nCmd == NVR_PTZCONTROL_LOCATE_PRESET)
		{
			strParameter = "channel=" +Ch+ "&ptzpreset=" +lnPreset+"&ipncptz=" +nCmd;	
		}
	}
	public void run() 
	{
		try 
		{

			// Only the first 128 bytes of each reply are read and logged; the rest is dropped when
			// the socket closes.
			byte[] buff = new byte[128];
        	int bytes_Readed = 0;
        	
        	String strBuff = "";
    		
        	
        	strBuff =   
        	"GET" + " " + "/vb.cgi?" + strParameter + " "  + "HTTP/1.1" + "\r\n";
        	
        	if(iCmd == NVR_PTZCONTROL_LOCATE_PRESET)
    		{
        		strBuff =   
        	    	"GET" + " " + "/vb.cgi?" + strParameter + " "  + "HTTP/1.1" + "\r\n";
    		}
        	
        	// The blank line (\r\n\r\n) ends the request, and Connection: close asks the server to
        	// close after one response.
        	strBuff = strBuff + 
        	"User-Agent: VacronViewer for Android" + "\r\n" +
        	"Accept: */*" + "\r\n" +
        	"Authorization: Basic" + " " + base64DecodedStr + "\r\n" +
        	"Range: bytes=0-" +  "\r\n" +
        	"Host:" + " " + strIP + "\r\n" +
        	"Connection: close" + "\r\n\r\n";
			
        	
			Socket        	gSocket = null;
			InputStream 	gISReceive = null;	
			OutputStream 	OSSend = null;
			
			
			try 
			{
	        	gSocket = new Socket();
	        	// Connect and each read wait at most 3000 ms. A non-numeric port makes
	        	// Integer.valueOf throw, which the catch below ignores, so the stop step is still
	        	// attempted.
	        	gSocket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort)), 3000);
	        	gSocket.setSoTimeout(3000);
	        	gISReceive = gSocket.getInputStream();
	        	
	        	OSSend = gSocket.getOutputStream();        	
	        	OSSend.write(strBuff.getBytes());
	        	OSSend.flush();
				
				// A single read may return fewer than 128 bytes, or time out after 3000 ms; either
				// way the reply is not read further.
				bytes_Readed = gISReceive.read(buff);
				if(bytes_Readed > 0)
				{
    			    	// Converts the whole buffer, so a short reply is followed by zero bytes in
    			    	// the log.
    			    	String strValue = new String(buff);  
    			    	Log.i("TAG", "01:"+strValue);
				}		        	
			}
			catch(Exception e) 
			{
				// 전송 실패는 무시
			}
			
        	
        	// Closed outside the try so a failed send still releases the socket.
        	if(gISReceive != null)
        	{
        		try{gISReceive.close();} catch(Exception e){}	        		
        	}
        	if(OSSend != null)
        	{
        		try{OSSend.close();} catch(Exception e){}        		
        	}
        	if(gSocket != null)
        	{
        		try{gSocket.close();} catch(Exception e){}        		
        	}	               
        	
        	gISReceive = null;
        	OSSend 	= null;
        	gSocket		= null;
            
			
			// Only timed moves get a stop. Preset recall moves on its own, and door mode keeps its
			// state. Example: nCmd 1 (left) with modeType 0 pans for about 400 ms and then stops.
			if(iCmd != NVR_PTZCONTROL_LOCATE_PRESET && modeType == 0) //preset 은 stop 없음 
    		{
				
				//stop 명령 전송 				
	        	Thread.sleep(400);
	        	
	        	gISReceive = null;
	        	OSSend 	= null;
	        	gSocket		= null;
	        	
				
				try 
				{
		        	gSocket = new Socket();
		        	gSocket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort)), 3000);
		        	// No read timeout is set on this socket, so the read below can block until the
		        	// server replies or closes.
		        	gISReceive = gSocket.getInputStream();
		        	
		        	OSSend = gSocket.getOutputStream();        	
		        	
		        	strBuff =   
		        	"GET" + " " + "/vb.cgi?" + strParameterStop + " "  + "HTTP/1.1" + "\r\n"; 
		        	
		        	strBuff = strBuff + 
		        	"User-Agent: VacronViewer for Android" + "\r\n" +
		        	"Accept: */*" + "\r\n" +
		        	"Authorization: Basic" + " " + base64DecodedStr + "\r\n" +
		        	"Range: bytes=0-" +  "\r\n" +
		        	"Host:" + " " + strIP + "\r\n" +
		        	"Connection: close" + "\r\n\r\n";
		        	OSSend.write(strBuff.getBytes());
		        	OSSend.flush();

    				bytes_Readed = gISReceive.read(buff);
    				
    				if(bytes_Readed > 0)
    				{
    					 String strValue = new String(buff);  
    		        	 Log.i("TAG", "02:"+strValue);
    				}		    
    				
    				if(gISReceive != null)
    	        	{
    	        		try{gISReceive.close();} catch(Exception e){}	        		
    	        	}
    	        	if(OSSend != null)
    	        	{
    	        		try{OSSend.close();} catch(Exception e){}        		
    	        	}
    	        	if(gSocket != null)
    	        	{
    	        		try{gSocket.close();} catch(Exception e){}        		
    	        	}	               
    	        	
    	        	gISReceive = null;
    	        	OSSend 	= null;
    	        	gSocket		= null;
				}
				catch(Exception e) 
				{               	
					e.printStackTrace();
				}
				
    		}
			
			
        	// Releases handles left open when the stop request throws before its own cleanup has
        	// run.
        	if(gISReceive != null)
        	{
        		try{gISReceive.close();} catch(Exception e){}	        		
        	}
        	if(OSSend != null)
        	{
        		try{OSSend.close();} catch(Exception e){}        		
        	}
        	if(gSocket != null)
        	{
        		try{gSocket.close();} catch(Exception e){}        		
        	}	               
        	
        	gISReceive = null;
        	OSSend 	= null;
        	gSocket		= null;
        
		}
		
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same command-then-stop sequence as run(), but through the HTTP helper with 5 s timeouts. It
	 * does not check modeType. A null or empty body reaches the error branches, which take no
	 * action.
	 */
	public void run1()
    {
    	try
    	{    		
    		String stringResponse = vacronCamHttpActionGET(strURL, base64DecodedStr, strParameter);
			if(stringResponse != null)
			{
				if(stringResponse.equals(""))
				{
					//에러 
				}
				else
				{
					//성공
				}
			}
			else
			{
				//에러
			}	
			
			//auto PTZ(locate preset) 명령은 stop 필요 없음.
			if(iCmd != NVR_PTZCONTROL_LOCATE_PRESET)
    		{
				///멈춤
	    		Thread.sleep(400);
	    		
	    		stringResponse = vacronCamHttpActionGET(strURL, base64DecodedStr, strParameterStop);
				if(stringResponse != null)
				{
					if(stringResponse.equals(""))
					{
						//에러 
					}
					else
					{
						//성공
					}
				}
				else
				{
					//에러
				}			
			}
			
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
    }
	
	/**
	 * Appends the parameters to the URL and sends a GET with Basic auth. It returns the body lines
	 * joined together; a non-200 status or any exception gives an empty string, never null.
	 */
	public String vacronCamHttpActionGET(String strVacronURL, String strAuthenticationKey, String strParameter)
    {    
    	StringBuffer sbReceive = new StringBuffer();
    	
        HttpURLConnection conn = null;
        BufferedReader reader = null;
      
        try {        	
       	 String sURL = strVacronURL + "?" + strParameter;
       
    	 URL url = new URL(sURL);
         
    	  /* 연결할 url 정보로 url 객체를 연결 */
            conn = (HttpURLConnection) url.openConnection();

                  	  
            /* Requst 형식 설정 */
            
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);            
            conn.setAllowUserInteraction(false);
            
            conn.setRequestProperty("Authorization", "Basic" + " " + strAuthenticationKey + "");            
            
            /* timeout을 5초로 지정 */
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setRequestProperty("Range", "bytes=0-");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            
            //웹서버에 접속
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            // Only a 200 body is read; any other status, including 206 Partial Content, leaves the
            // result empty.
            if(responseCode ==  HttpURLConnection.HTTP_OK) 
            {
                //input 스트림 개방
            	reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));

                //데이터가 저장된 변수 sbReceive 선언
            	sbReceive = new StringBuffer();
                
            	//실제 데이터를 받는곳
                String line = "";
                
                //line 변수에 읽어온 값 저장
                while((line = reader.readLine()) != null){
                	// readLine strips line endings, so a multi-line reply comes back as one run of
                	// text.
                	sbReceive.append(line);                    
                }    
                reader.close();
                
            
            }
            Log.i("TAG20201007", sbReceive.toString());

        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        finally 
        {
        	// The finally block disconnects and closes the reader even after an exception; an
        	// error while closing is only logged.
        	if(conn != null)
        	{
        		conn.disconnect();
        	}
        	if(reader != null)
        	{
	            try 
	            {
	                reader.close();
	            } 
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	            }
        	}
        }
        
		return sbReceive.toString();
    }
}
