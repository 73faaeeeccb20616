/*
 * Streams talk-back audio and video to a relay server over TCP. The constructor sets up an FFmpeg
 * G.726 encoder for 8 kHz mono 16-bit PCM. start() asks fuho_p2p_fleetSrv for the relay host, port
 * and timestamp, and must succeed before any send, because sendVoice_ffmpeg returns early while
 * relayHost is empty. Each send opens the socket on first use, logs in with a 180-byte request and
 * waits for a 16-byte reply. Audio then goes out as encoded 160-byte packets and video as one
 * packet per buffer, each behind a 36-byte header from TXStream_Head. setStop closes the socket
 * and frees the encoder.
 */
package com.jalviria.fuhoviewer.util;

import android.util.Log;

import com.jalviria.fuhoviewer.util.cm_proto.cm_util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_ADPCM_G726;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_packet;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_frame;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EAGAIN;
import static org.bytedeco.ffmpeg.global.avutil.AVERROR_EOF;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_copy;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_unref;
import static org.bytedeco.ffmpeg.global.avutil.av_get_bytes_per_sample;

public class talkGK {
    /**
     * Carries PCM bytes left over from earlier encode calls. It is in write mode between calls,
     * and one call's leftover plus its new input must fit in its 16384 bytes.
     */
    private ByteBuffer pcmAccumulator = ByteBuffer.allocateDirect(16384);
    /**
     * Running sample count used as each encoded frame's pts. It grows by frame_size for every
     * frame sent to the encoder.
     */
    private long       frameCount     = 0;

    final int FIND_00dcH264_01dcH264 = 2;
    final int FIND_I_FRAME_LEN       = 3;
    final int FIND_P_FRAME_LEN       = 4;
    final int RECONNECT              = 100;
    final int FIND_FRAME_LEN         = 101;
    final int FIND_HEADER            = 201;
    final int FIND_DATA              = 202;

    int state           = FIND_00dcH264_01dcH264;

    final int TXSERVICE_DOUBLELARGE_TXTSIZ = 128;
    final int TXSERVICE_SMALL_TXTSIZ       = 32;
    final int TXSERVICE_LARGE_TXTSIZ       = 64;
    final String TXSERVICE_TAG             = "3GTX";
    final String TXSERVICE_VERSION         = "V100";
    final String TXSTREAM_TAG              = "3GTS";
    final String TXSTREAM_VERSION          = "V100";

    final String APP_PACKET_TAG             = "3GAP";
    final String APP_PACKET_VERSION         = "V104";
    final int    APP_SMALL_TXTSIZ           = 32;
    final int    APP_LARGE_TXTSIZ           = 64;

    final int    TXService_Type_Unknown     = 0;
    final int    TXService_Type_DevLogin    = 1;
    final int    TXService_Type_AppLogin    = 2;
    final int    TXVideo_H264_PVOP          = 3;

    final int    APP_Client_QueryServerMainInfo = 0x70;
    final int    APP_Client_QueryOnlineDeviceInfo = 0x82;
    final int    APP_Client_ControlDevice    = 0x86;
    final int    APP_Server_ReplyResult     = 0x8001;//32769

    final int    APP_Start_VideoStream      = 1;// Request
    final int    APP_Set_P_Action           = 22; // Request
    final int    APP_DevInfoInte            = 284;
    final int    APP_Client_QueryAllRecInfoEx = 0x53;//查询全部录像信息

    /**
     * Volatile so that setStop, called from another thread, ends start's retry loop and stops
     * further sends.
     */
    private volatile boolean   m_running        = true;
    private Socket             clientSocket     = null;
    private InputStream        is               = null;
    private OutputStream       os               = null;
    /**
     * Stays empty until start succeeds, and sendVoice_ffmpeg refuses to send while it is empty.
     */
    private String             relayHost        = "";
    private int                relayPort        = 8900;
    /**
     * Becomes true only after the 16-byte login reply has been read, and CloseConnection resets
     * it.
     */
    private boolean	           connect          = false;
    /**
     * Stream packet sequence number, incremented by TXStream_Head and reset to 0 on each new
     * connection.
     */
    private int                serialNo         = 0;
    /**
     * Holds encoded audio bytes not yet sent in a full 960-byte chunk. Only its first
     * pcm_ReceiveSize bytes are meaningful.
     */
    private byte[] pcmData=null;
    private int pcm_ReceiveSize=0;

    AVCodec     codec          = null;
    AVCodecContext c         = null;
    AVPacket avpkt        = null;
    AVFrame decoded_frame = null;

    private PointerPointer point2 = null;
    String            timestamp  = "";

    /**
     * The first five bytes of a video buffer are compared against this to choose the key-frame
     * flag in the stream header.
     */
    final byte[] H265_I_Header = {0x00 , 0x00 ,0x00 , 0x01 , 0x40 };

    private String             sVehicleID          = "";
    private String sServerAccount="";
    private String sServerPassword="";
    int channel=0;

    /**
     * Only stores the parameters and opens the encoder. Nothing touches the network until start
     * and a send call.
     */
    public talkGK(String sVehicleID_, String sServerAccount_, String sServerPassword_, int channel_){

        sVehicleID=sVehicleID_;
        sServerAccount= sServerAccount_;
        sServerPassword=sServerPassword_;
        channel=channel_;

        initAV();
    }

    //初始化PCM轉G726的編碼函示庫
    private void initAV()  {

        // Each failure below logs and returns early, leaving later fields null, so
        // ffmpegEncodeG726 then returns null and no audio is sent.
        codec = avcodec.avcodec_find_encoder(AV_CODEC_ID_ADPCM_G726);
        if (codec == null) {
            Log.e("TAG", "G726 encoder not found");
            return;
        }

        c = avcodec.avcodec_alloc_context3(codec);
        if (c == null) {
            Log.e("TAG", "avcodec_alloc_context3 failed");
            return;
        }

        c.codec_type(AVMEDIA_TYPE_AUDIO);

        c.sample_rate(8000);

        c.sample_fmt(AV_SAMPLE_FMT_S16);

        c.bit_rate(32000L);

        // Mono, which also means each PCM frame has a single data plane, written through data(0)
        // during encoding.
        av_channel_layout_default(c.ch_layout(), 1); // 1 for mono audio

        // Four bits per sample at 8000 samples per second gives the 32000 bit/s set above, so a
        // 160-sample frame encodes to 640 bits, or 80 bytes.
        c.bits_per_coded_sample(4);

        c.strict_std_compliance(-2);

        c.time_base().num(1);

        c.time_base().den(8000);

        // Sets the PCM chunk size the encoder consumes: 160 samples, or 20 ms at 8 kHz, is 320
        // bytes of 16-bit input per frame.
        c.frame_size(160);

        c.flags(c.flags() | 0x10000);

        if (avcodec_open2(c, codec, (AVDictionary) null) < 0) {
            Log.e("TAG", "avcodec_open2 failed");
            return;
        }

        // Allocated only after the codec opens, and reused for every frame until releaseAV_Audio
        // frees them.
        avpkt = av_packet_alloc();
        decoded_frame = av_frame_alloc();

        Log.i("TAG", "G726 encoder 6.1.1 init success");
        Log.i("TAG","Codec Frame Size: " +c.frame_size());
    }

    /**
     * Blocks the caller, retrying the relay lookup once per second, until it succeeds (true) or
     * setStop clears m_running (false). It returns false at once when the account or vehicle ID is
     * null or empty.
     */
    public boolean start(){
        if (sServerAccount == null || sServerAccount.equals("")) {
            return false;
        }
        if (sVehicleID == null || sVehicleID.equals("")) {
            return false;
        }

        String ip= Util.startRaceTask(sVehicleID,false);
        int udpPort = 24680;
        String realmUserName = "guest";
        String realmUserPwd = "guest";

        byte[] listType=new byte[]{0x01};
        fuho_p2p_fleetSrv c_FleetSrv = new fuho_p2p_fleetSrv(ip, String.valueOf(udpPort),
                realmUserName, realmUserPwd,sServerAccount,sServerPassword, true);
        boolean bInitConnect = false;

        while (m_running) {
            if (bInitConnect == false){
                // The relay host, port and timestamp are copied only when this lookup reports
                // success, and then the method returns immediately.
                bInitConnect = c_FleetSrv.runVDVR_GetRelaySrvAddr(sVehicleID, channel,
                        listType, new byte[]{0});
                if (bInitConnect == true){
                    c_FleetSrv.isGetRelayHost();
                    relayHost=c_FleetSrv.getrelayHost();     // Get Stream Server Domain Name
                    relayPort=c_FleetSrv.getrelayPort();     // Get RelaySrv Port
                    timestamp=c_FleetSrv.getTimestamp();     // Get Timestamp
                    return true;
                }
            }
            // An interrupted sleep is swallowed, so only m_running ends the loop.
            try{ Thread.sleep(1000); }
            catch (Exception ex) { }
        }

        return false;

    }

    /**
     * m_running is cleared first so that new sends return at once. The socket is then closed and
     * the encoder freed, and a later encode returns null because c is null.
     */
    public void setStop() {
        m_running = false;
        CloseConnection();
        releaseAV_Audio();

    }

    /**
     * Each byte becomes two lowercase hex digits, so {0x0A, 0xFF} gives "0aff". A null array
     * throws inside the try, and the method then returns "".
     */
    public String getHexString(byte[] b) {
        String result = "";
        try {
            char[] lookup = new char[2 * b.length];
            int v;
            int idx=0;
            for (byte value : b) {
                v= (value & 0xFF);
                lookup[idx++] = Character.forDigit(v >>> 4, 16);
                lookup[idx++] = Character.forDigit(v & 0xF, 16);
            }
            result= new String(lookup);
        } catch (Exception e) {
            e.getMessage();
        }

        return result;
    }

    /**
     * Synchronized with releaseAV_Audio so the codec cannot be freed mid-encode. It returns the
     * concatenated encoded packets for every whole frame, possibly an empty array, and keeps the
     * remainder for the next call.
     */
    private synchronized byte[] ffmpegEncodeG726(byte[] pcm) {
        if (c == null || avpkt == null || decoded_frame == null || pcm == null) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // put throws BufferOverflowException if the leftover plus the new input exceed the
        // buffer's 16384 bytes.
        pcmAccumulator.put(pcm);

        int frameSize = c.frame_size();
        // 160 samples times 2 bytes for S16 gives 320 bytes per frame.
        int pcmBytes = frameSize * av_get_bytes_per_sample(c.sample_fmt());

        // Switches to read mode so the loop can take whole frames. For example, 1000 bytes yields
        // three 320-byte frames and leaves 40 bytes.
        pcmAccumulator.flip();

        while (pcmAccumulator.remaining() >= pcmBytes) {
            byte[] frameData = new byte[pcmBytes];
            pcmAccumulator.get(frameData);

            // The frame is reused, so its previous buffer is released before a new one is
            // allocated with the current parameters.
            av_frame_unref(decoded_frame);

            decoded_frame.nb_samples(frameSize);
            decoded_frame.format(c.sample_fmt());
            decoded_frame.sample_rate(c.sample_rate());

            av_channel_layout_copy(decoded_frame.ch_layout(), c.ch_layout());

            // Allocates the sample buffer from nb_samples, format and channel layout, so those
            // must be set before this call.
            int ret = av_frame_get_buffer(decoded_frame, 0);
            if (ret < 0) {

                break;
            }
            decoded_frame.data(0).put(frameData);
            decoded_frame.pts(frameCount);
            frameCount += frameSize;

            ret = avcodec_send_frame(c, decoded_frame);
            if (ret < 0) {
                Log.e("TAG", "avcodec_send_frame failed: " + ret);
                break;
            }

            // Drains every packet the encoder has ready, and stops when it needs more input
            // (EAGAIN) or is flushed (EOF).
            while (true) {
                ret = avcodec_receive_packet(c, avpkt);
                if (ret == AVERROR_EAGAIN() || ret == AVERROR_EOF()) {
                    break;
                }
                int packetSize = avpkt.size();
                byte[] encodedData = new byte[packetSize];
                avpkt.data().get(encodedData);

                bos.write(encodedData, 0, packetSize);
                av_packet_unref(avpkt);
            }
        }

        // Moves the unread tail, such as the 40 bytes above, to the front and returns the buffer
        // to write mode for the next put.
        pcmAccumulator.compact();

        return bos.toByteArray();
    }

    /**
     * Treats the buffer as PCM and sends it on the main stream.
     */
    public void sendVoice(byte[] buffer){
        sendVoice(buffer,true,false);//錄音輸出是PCM音頻，所以要編碼成G726才能傳給GK伺服器
    }

    /**
     * bA true means raw PCM that is encoded first. An encode result of null or empty sends
     * nothing. bA false passes the buffer straight on as a video frame, and bSub selects the sub
     * stream in the login request.
     */
    public void sendVoice(byte[] buffer, boolean bA,boolean bSub){

        if (bA==true){// audio PCM, Need Coding
            if (buffer != null && buffer.length > 0) {
                byte[] codeBuffer = ffmpegEncodeG726(buffer);
                if (codeBuffer != null && codeBuffer.length > 0) {
                    sendVoice_ffmpeg(codeBuffer, true, bSub);
                }
            }
        }else{// Video H264
            if (buffer != null && buffer.length > 0) {
                sendVoice_ffmpeg(buffer, false, bSub);
            }
        }
    }

    public boolean isConnect(){ return connect;}

    /**
     * Logs in lazily on the first send after start or after any failure. Each exception closes the
     * connection, so the next call reconnects with serialNo back at 0.
     */
    public void sendVoice_ffmpeg(byte[] buffer, boolean bA, boolean bSub){

        if (relayHost.equals("") || m_running == false) return;
        try {

            // Uses a 5-second connect timeout. The login request is written and exactly 16 reply
            // bytes are read, but their content is not checked.
            if (clientSocket==null){// 說話需與伺服器建立連線(因為是TCP)
                connect=false;
                serialNo = 0;
                clientSocket = new Socket();
                clientSocket.setSendBufferSize(5120);
                clientSocket.connect(new InetSocketAddress(relayHost, relayPort), 5000);
                is = clientSocket.getInputStream();
                os = clientSocket.getOutputStream();

                // Fallback when start supplied no timestamp: epoch seconds cut to their last 8
                // digits, so a 10-digit value keeps 8, then prefixed with the account and a
                // hyphen.
                if(timestamp==null || timestamp.equals("")) {
                    timestamp= String.valueOf((System.currentTimeMillis()/1000));
                    if(timestamp.length()>8) {
                        timestamp = timestamp.substring(timestamp.length() - 8);
                    }
                    timestamp=sServerAccount + "-" + timestamp;
                }

                byte[] sdata = InitRequest_VDVR_Talk(sServerAccount, sServerPassword, sVehicleID, timestamp, bSub);
                os.write(sdata);
                Log.i("TAG","sendVoice_ffmpeg 001:"+sdata.length);
                byte[] resBytes=new byte[16];

                // If the reply cannot be read in full, the connection is closed and this call's
                // data is skipped rather than buffered, and the next call tries to log in again.
                if (cm_util.readFully(is, resBytes, 0, 16)){
                    connect=true;
                } else {
                    CloseConnection();
                }
            }

            if (connect==true && clientSocket != null) {
                if (bA==true ){// audio, G726 encoded
                    int iReceiveSize=buffer.length;

                    // Joins the saved leftover with the new bytes. For example, 400 saved plus 800
                    // new gives 1200, one 960-byte chunk is sent, and 240 are kept.
                    int iTotalSize=pcm_ReceiveSize+iReceiveSize;
                    byte [] newBuffer = new byte[iTotalSize];
                    if (pcm_ReceiveSize>0) {
                        System.arraycopy(pcmData, 0, newBuffer, 0, pcm_ReceiveSize);
                    }
                    System.arraycopy(buffer, 0, newBuffer, pcm_ReceiveSize, buffer.length);
                    int iOffset=0;

                    // When a chunk fails to send, the loop stops and that chunk stays in the
                    // remainder, to be sent after the next reconnect.
                    while (iTotalSize >= 960) {// 每960bytes傳送一次
                        byte [] tempBuffer = new byte[960];

                        System.arraycopy(newBuffer, iOffset, tempBuffer, 0, 960);
                        if (sendTalkToGK_160(tempBuffer) == true) {
                            iTotalSize -= 960;
                            iOffset+=960;
                        } else {
                            Log.i("TAG","sendVoice_ffmpeg A003-1 Break~~");
                            break;//傳送失敗
                        }
                    }
                    // At zero nothing is copied and pcmData is stale, which is harmless because
                    // pcm_ReceiveSize becomes 0 and only that many bytes are read.
                    if (iTotalSize > 0){
                        pcmData=new byte[iTotalSize];
                        System.arraycopy(newBuffer, iOffset, pcmData, 0, iTotalSize);
                    }
                    pcm_ReceiveSize=iTotalSize;
                } else {//video
                    sendVideoToGK(buffer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendVoice_ffmpeg A003 Fail 001:"+e.getMessage());
            CloseConnection();
        }
    }
    /**
     * Writes each short low byte first, so {0x0102} becomes {0x02, 0x01}.
     */
    private byte[] ShortToByte_ByteBuffer_Method(short[] input)
    {
        ByteBuffer bb = ByteBuffer.allocate(input.length * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.asShortBuffer().put(input);

        return bb.array();
    }

    //每次送 960bytes
    private boolean sendTalkToGK_960(byte[] buffer){
        boolean bRet = false;
        try {
            if (connect==true && clientSocket!=null && os != null) {
                // Builds one 1032-byte packet: the 36-byte header (with a content size of 996), a
                // 1 at offset 36, the first 480 input bytes at 40, then 16 zero bytes, and the
                // second half at 536.
                int iSubSize = 960/2;
                int iAddSize=72;
                byte [] newByte = new byte[iSubSize * 2 + iAddSize];

                for(int i=0;i<newByte.length;i++){
                    newByte[i]=0;
                }
                // Called before the copy below because it also advances serialNo, and its 36 bytes
                // fill the front of newByte.
                byte[] TXStreamHeader = TXStream_Head(true,false,newByte.length - 36);
                //Create new Byte
                System.arraycopy(TXStreamHeader,0,newByte,0,TXStreamHeader.length);
                newByte[36] = 1;
                // Add the two 480-byte halves to newByte
                System.arraycopy(buffer,0,newByte,36 + 4,iSubSize);
                System.arraycopy(buffer,iSubSize,newByte,36 + 4+iSubSize+16,iSubSize);

                os.write(newByte);
                os.flush();
                Log.i("TAG", "send Audio To GK Success," + newByte.length);
                bRet = true;
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendTalkToGK_960 009 B002~~");
            CloseConnection();

        }
        return bRet;
    }
    /**
     * Splits one 960-byte chunk into six 160-byte packets, each with its own header. That is 6 ×
     * 196 = 1176 bytes written, and serialNo advances six times.
     */
    private boolean sendTalkToGK_160(byte[] buffer){//每次送 960bytes, 分6包
        boolean bRet = false;
        try {
            if (connect==true && clientSocket!=null && os != null) {
                int iSubSize = 960/6;//160 Bytes
                for(int i=0;i<6;i++) {
                    // The content size is 160 here, the payload that follows. It is not the whole
                    // chunk.
                    byte[] TXStreamHeader = TXStream_Head(true,false,iSubSize);
                    byte[] iByte = new byte[TXStreamHeader.length + iSubSize];
                    System.arraycopy(TXStreamHeader, 0, iByte, 0, TXStreamHeader.length);
                    System.arraycopy(buffer, 160*i, iByte, TXStreamHeader.length, iSubSize);
                    os.write(iByte);
                    os.flush();
                    bRet = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendTalkToGK_960_160 009 B002~~");
            CloseConnection();
        }
        return bRet;
    }

    /**
     * Writes one header and then the whole buffer as one frame, flushed together. A buffer under
     * five bytes throws on the copy below, which closes the connection.
     */
    private boolean sendVideoToGK(byte[] buffer){
        boolean bRet=false;
        try {
            if (connect==true && clientSocket!=null && os != null){
                boolean bIFrame=false;

                byte[] comp1 = new byte[5];
                for (int i = 0; i < 5; i++) {
                    comp1[i] = buffer[i];
                }

                // Only an exact match of all five bytes marks a key frame, and any other start is
                // sent as a non-key frame.
                if (Arrays.equals(H265_I_Header, comp1)==true) {
                    bIFrame=true;
                }else if (Arrays.equals(H265_I_Header, comp1)==true)    {
                    bIFrame=true;
                }else{
                    bIFrame=false;
                }

                // The header is built before any write so its serial number and content size match
                // the body written right after it.
                byte[] TXStreamHeader = TXStream_Head(false,bIFrame,buffer.length);
                os.write(TXStreamHeader);
                os.write(buffer);
                os.flush();

                bRet=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendVideoToGK error~~" );
            CloseConnection();
        }

        return bRet;
    }
    /**
     * Fills a zero-padded 500-byte request. Bytes 0–7 hold the tag and version, and 8–19 hold
     * three little-endian ints (1, 0x86, 84). The vehicle ID, password and timestamp sit in
     * 32-byte slots at 20, 52 and 84, and three more ints (1, 84, 1) at 116. The account takes a
     * 64-byte slot at 128, and the mode plus one and two zeros sit at 192–203.
     */
    public byte[] InitRequest_VDVR_GetRelaySrvAddr(int iServVDVRMode, String sVehicleID, String sServerPassword, String sServerAccount, String sVDVRTimestamp){

        int bufferSize = 500;
        byte [] bytHead = new byte[bufferSize];// including head and content

        for (int i=0; i < bytHead.length; i++){ bytHead[i]=0; }

        //頭標籤
        System.arraycopy(APP_PACKET_TAG.getBytes() , 0 , bytHead,0 , APP_PACKET_TAG.getBytes().length);
        int iPos =  APP_PACKET_TAG.getBytes().length;
        //版本號碼
        System.arraycopy(APP_PACKET_VERSION.getBytes() , 0 , bytHead, iPos , APP_PACKET_VERSION.getBytes().length);
        iPos +=  APP_PACKET_VERSION.getBytes().length;
        //設備類型
        System.arraycopy(toByteArray2(1) , 0 , bytHead,
                iPos,
                4);//設備類型
        System.arraycopy(toByteArray2(APP_Client_ControlDevice) , 0 , bytHead,
                iPos+4,
                4);//事件類型
        System.arraycopy(toByteArray2(84) , 0 , bytHead,
                iPos+8,
                4);
        // Skips the three 4-byte ints just written, moving from 8 to 20.
        iPos += 12;
        //取得設備號碼
        System.arraycopy(sVehicleID.getBytes() , 0 , bytHead, iPos , sVehicleID.getBytes().length);
        // Strings are copied whole, so one longer than its slot runs into the next field.
        iPos += APP_SMALL_TXTSIZ;

        System.arraycopy(sServerPassword.getBytes() , 0 , bytHead, iPos , sServerPassword.getBytes().length);
        iPos += APP_SMALL_TXTSIZ;

        System.arraycopy(sVDVRTimestamp.getBytes() , 0 , bytHead, iPos , sVDVRTimestamp.getBytes().length);
        iPos += APP_SMALL_TXTSIZ;

        int[] ParamData = new int[3];
        ParamData[0] = 1;
        ParamData[1] = 84;
        ParamData[2] = 1;

        //DATA
        for (int i=0; i<ParamData.length; i++){
            System.arraycopy(toByteArray2(ParamData[i]) ,
                    0 ,
                    bytHead,
                    iPos +(4 * i),
                    4);
        }
        iPos += ParamData.length * 4;

        System.arraycopy(sServerAccount.getBytes() , 0 , bytHead, iPos , sServerAccount.getBytes().length);
        iPos += APP_LARGE_TXTSIZ;

        System.arraycopy(toByteArray2(iServVDVRMode + 1) , 0 , bytHead, iPos, 4);
        System.arraycopy(toByteArray2(0) , 0 , bytHead, iPos + 4, 4);
        System.arraycopy(toByteArray2(0) , 0 , bytHead, iPos + 8, 4);

        return bytHead;
    }
    // little-endian
    private byte[] toByteArray2(int value) {
        byte[] b = new byte[4];
        // Each pass stores the current top byte at a lower index and shifts the value left, so the
        // least significant byte lands at index 0. For example, 0x12345678 gives {0x78, 0x56,
        // 0x34, 0x12}.
        for (int i = b.length - 1; i >= 0; i--) {
            b[i] = Integer.valueOf(value >>> 24).byteValue();
            value <<= Byte.SIZE;
        }
        return b;
    }
    // reads the first 4 bytes as little-endian
    public int toInt2(byte[] b) {
        int value = 0;

        // Reads b[3] first so it ends up most significant, the inverse of toByteArray2. The array
        // needs at least four bytes.
        for (int i = 3; i >= 0; i--) {
            value <<= Byte.SIZE;
            value |= b[i] & 0xFF;
        }
        return value;
    }
    /**
     * Each close error is ignored and every reference is nulled, so calling it twice is harmless
     * and the next send opens a fresh socket.
     */
    private void CloseConnection(){//關閉連線
        if (is != null){
            try{ is.close(); }
            catch (Exception e){}
            is = null;
        }
        if (os != null){
            try{ os.close(); }
            catch (Exception e){}
            os = null;
        }
        if(clientSocket != null){
            try { clientSocket.close(); }
            catch (Exception e){}
            clientSocket = null;
        }
        connect =false;
        serialNo=0;
    }
    /**
     * Lays out 180 bytes. The tag is at 0, the version at 4, login type 2 at 8, and content length
     * 164 (180 minus 16 header bytes) at 12. The account, password and timestamp sit in 32-byte
     * slots at 16, 48 and 80, the vehicle ID in a 64-byte slot at 112, and three single bytes at
     * 176–178, with the last byte left zero.
     */
    private byte[] InitRequest_VDVR_Talk(String sServerAccount, String sServerPassword, String sVehicleID, String sVDVRTimestamp, boolean bSub){

        int bufferSize = 180;
        byte [] bytHead = new byte[bufferSize];// including head and content

        for (int i=0; i < bytHead.length; i++){ bytHead[i]=0; }

        //頭標籤
        System.arraycopy(TXSERVICE_TAG.getBytes() , 0 , bytHead,0 , TXSERVICE_TAG.getBytes().length);
        int iPos =  TXSERVICE_TAG.getBytes().length;
        //版本號碼
        System.arraycopy(TXSERVICE_VERSION.getBytes() , 0 , bytHead, iPos , TXSERVICE_VERSION.getBytes().length);
        iPos +=  TXSERVICE_VERSION.getBytes().length;
        //設備類型
        System.arraycopy(toByteArray2(TXService_Type_AppLogin) , 0 , bytHead,
                iPos,
                4);//設備類型
        System.arraycopy(toByteArray2(bufferSize - (TXSERVICE_TAG.getBytes().length + TXSERVICE_VERSION.getBytes().length + (4 * 2))) , 0 , bytHead,
                iPos+4,
                4);//4=設備類型,內容長度
        //取得帳號
        iPos += 8;

        System.arraycopy(sServerAccount.getBytes(), 0, bytHead, iPos, sServerAccount.getBytes().length);
        iPos += TXSERVICE_SMALL_TXTSIZ;
        //取得密碼
        System.arraycopy(sServerPassword.getBytes(), 0, bytHead, iPos, sServerPassword.getBytes().length);
        iPos += TXSERVICE_SMALL_TXTSIZ;
        //取得短時戳
        System.arraycopy(sVDVRTimestamp.getBytes(), 0, bytHead, iPos, sVDVRTimestamp.getBytes().length);
        iPos += TXSERVICE_SMALL_TXTSIZ;
        //取得設備號碼
        System.arraycopy(sVehicleID.getBytes() , 0 , bytHead, iPos , sVehicleID.getBytes().length);
        iPos += TXSERVICE_LARGE_TXTSIZ;
        int[] ParamData = new int[3];
        ParamData[0]=1;
        if (bSub==true){
            ParamData[1]=0x70;// sub stream
        }else{
            ParamData[1]=0x21;// main stream
        }
        ParamData[2] = 0;

        // Copies only one byte per value, which is the low byte because toByteArray2 puts it
        // first. Bytes 176, 177 and 178 become 1, 0x21 or 0x70, and 0.
        for (int i=0; i<ParamData.length; i++){
            System.arraycopy(toByteArray2(ParamData[i]) ,
                    0 ,
                    bytHead,
                    iPos +(1 * i), 1);
        }
        return bytHead;

    }

    // 36-byte stream header
    private byte[] TXStream_Head(boolean bAudio, boolean bKeyFrame, int iContentSize){
        // Layout: the tag at 0, the version at 4, then little-endian serial, UTC seconds and
        // content size at 8, 12 and 16. Bytes 20–25 hold type and format flags, and the video-only
        // fields run to 33. Audio leaves 26–35 zero.
        byte[] bytHead = new byte[36];
        for (int i=0; i < bytHead.length; i++){ bytHead[i]=0; }

        //序號
        if (serialNo >= 0x7FFFFFFF - 1000) serialNo = 0;
        // The serial wraps back before reaching the int maximum, so after a reset the next header
        // carries 1.
        serialNo++;
        int iPos=0;
        //頭標籤
        System.arraycopy(TXSTREAM_TAG.getBytes() , 0 , bytHead,iPos , TXSTREAM_TAG.getBytes().length);
        //版本號碼
        iPos =  TXSTREAM_TAG.getBytes().length;
        System.arraycopy(TXSTREAM_VERSION.getBytes() , 0 , bytHead, iPos , TXSTREAM_VERSION.getBytes().length);
        //Add Serial No, 4 Bytes
        iPos += TXSTREAM_VERSION.getBytes().length;

        System.arraycopy(toByteArray2( serialNo)
                ,
                0 ,
                bytHead,
                iPos , 4
        );

        //Add DataTimeUTC, 4 Bytes
        Date utcTime= new Date();
        // Rounds milliseconds to the nearest second, and the int cast keeps the low 32 bits.
        long llt=Math.round(utcTime.getTime() / 1000.0);
        System.arraycopy(toByteArray2((int)llt)
                ,
                0 ,
                bytHead,
                iPos + 4, 4
        );
        //Add Content(Body), 4 Bytes, iContentSize
        System.arraycopy(toByteArray2(iContentSize)
                ,
                0 ,
                bytHead,
                iPos + 8, 4
        );
        iPos += 12;
        // Byte 20 is always 1, and byte 21 is 2 for audio or 1 for video.
        System.arraycopy(new byte[]{(byte) (1)}, 0 ,bytHead,iPos,1);
        iPos +=1;
        if (bAudio==true){
            System.arraycopy(new byte[]{(byte) (2)}, 0 ,bytHead,iPos,1);
        }else{
            System.arraycopy(new byte[]{(byte) (1)}, 0 ,bytHead,iPos,1);
        }
        iPos += 1;
        System.arraycopy(new byte[]{(byte) (0)}, 0 ,bytHead,iPos,1);
        System.arraycopy(new byte[]{(byte) (0)}, 0 ,bytHead,iPos+1,1);
        //(Audio Type, Video Type)
        iPos +=2;
        // Byte 24 is 'A' or 'V'. Byte 25 is 3 for audio or 4 for video.
        if (bAudio==true){
            System.arraycopy(new byte[]{(byte) ('A')}, 0 ,bytHead,iPos,1);
            System.arraycopy(new byte[]{(byte) (3)}, 0 ,bytHead,iPos+1,1);
        }else{
            System.arraycopy(new byte[]{(byte) ('V')}, 0 ,bytHead,iPos,1);
            System.arraycopy(new byte[]{(byte) (4)}, 0 ,bytHead,iPos+1,1);
            // Index 3 of a big-endian putInt(10) is the low byte, so byte 26 becomes 10.
            System.arraycopy(new byte[]{(byte) (ByteBuffer.allocate(4).putInt(10).array()[3])}, 0 ,bytHead,iPos+2,1);
            System.arraycopy(new byte[]{(byte) (0)}, 0 ,bytHead,iPos+3,1);
            // Math.round on an int literal returns the int 256 unchanged, written little-endian
            // into bytes 28–31.
            System.arraycopy(toByteArray2(Math.round(256))
                    ,
                    0 ,
                    bytHead,
                    iPos + 4, 4
            );
            System.arraycopy(new byte[]{(byte) (0)}, 0 ,bytHead,iPos+8,1);
            // Byte 33 is 16 for a key frame and 18 otherwise, as chosen by sendVideoToGK's header
            // match.
            if (bKeyFrame==true){//Key Frame
                System.arraycopy(new byte[]{(byte) (16)}, 0, bytHead, iPos+9, 1);
            }else{
                System.arraycopy(new byte[]{(byte) (18)}, 0, bytHead, iPos+9, 1);
            }
        }

        return bytHead;
    }
    /**
     * Each resource is freed once and nulled, so a repeat call does nothing. Sharing a lock with
     * ffmpegEncodeG726 means a running encode finishes first.
     */
    private synchronized void releaseAV_Audio() {

        if (c != null) {
            avcodec_free_context(c);
            c = null;
        }
        if (avpkt != null) {
            av_packet_free(avpkt);
            avpkt = null;
        }
        if (decoded_frame != null) {
            av_frame_free(decoded_frame);
            decoded_frame = null;
        }
        // Nulling the accumulator leaves c as the null guard in ffmpegEncodeG726, which returns
        // before the accumulator is touched.
        if (pcmAccumulator != null) {
            pcmAccumulator.clear();
            pcmAccumulator = null;
        }
        Log.i("TAG", "G726 resources released successfully");
    }
}
