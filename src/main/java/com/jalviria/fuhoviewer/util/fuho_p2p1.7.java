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
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class fuho_p2p1 {

	private String server_ip, server_port, device_id, tokenid;
	private String saveFileNameLead;
	DatagramSocket ds;
	DatagramPacket dp_send_p2p1_3, dp_send_p2p2;
	FileOutputStream fos;
	private Handler handler;
	private GetVideoThread gt;
	public HashMap<Integer,String[]> aryWH;
	AudioTrack audio_track;
	int audio_track_size;
	G711UCodec g711u;
	private boolean haveIFrame;
	private boolean[] isH265;
	boolean isLiveVideo, isPushVideo, isStop ,isResetAddress, isDownload;
	boolean isDownloadFinish;
	boolean isGetP2P1_3;
	boolean isEBtn;
	
	InetAddress p2p1ReSetIP ;
	String[] PBTime_SE;
	String speedVideo;
	
	int p2p1ReSetPort ;
	boolean[] isI;
	long currentTime, aimsTime, lastTime, currDateTime;
	
	DownLoad_P2P downLoad_P2P;
	int sampleRate;
	ArrayList<HashMap<String, String>> addrAry ;
	
	LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<byte[]>();

	public class GetDownloadSubThread extends Thread {

		
		@Override
		public void run() {
			while(gt.getIsRunning() && !isStop)
			{
				try
				{
					boolean b = currDateTime > 0 ? (new Date().getTime()-currDateTime)>20000 : false;
					if(b)
					{
						Log.i("TAG","SubThread");
					}
					Thread.sleep(1000);
				}
				catch(Exception e)
				{}
			}
		}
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

			while(gt.getIsRunning() && iRetryTimes > 0 && iscontine && !gt.getisChangeCH() && !isStop) {

				nowFrame = new Date().getTime();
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
							newCh = ch;
							packetCh = 0;
							payloadOffset = 3;
						}
						
						if(frameType == 0xFF && audioType != 32)
						{
							ch = newCh;
							continue;
						}
						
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
	
	class SendP2PThread extends Thread {
		Boolean iscancel = false;
		
		
		public void setCancel() {
			iscancel = true;
		}

		@Override
		public void run() {
			super.run();
			while(gt.getIsRunning() && !iscancel) {
				try {
					if(ds!=null)
					{
						if(dp_send_p2p2!=null)
						{
							if(!isGetP2P1_3)
							{
								ds.send(dp_send_p2p1_3);
							}
							else 
							{
								ds.send(dp_send_p2p2);	
							}
							
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			
		}
		
	}


}
