/*
 * Streams recorded video from a networked recorder and hands each frame to the app's decoders. The
 * constructor chooses hardware decoding (MediaDecoder) or software decoding (AV_CtrlList), and run
 * then enters runPlayback. runPlayback logs in over a socket with a service header and a session
 * item, waits for an OK header, and then reads 36-byte stream headers, each followed by a payload
 * of the size the header gives. The first key frame sets the frame size and configures the
 * decoder. Later frames are copied out and queued as "I" or "P". Any read failure or exception
 * closes the socket, waits 5 s and logs in again from the last played time, until isRunning is
 * cleared.
 */
package com.jalviria.fuhoviewer.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.jalviria.fuhoviewer.DeviceControlActivity;
import com.jalviria.fuhoviewer.util.cm_proto.TXService_AppSessionItem;
import com.jalviria.fuhoviewer.util.cm_proto.TXService_Head;
import com.jalviria.fuhoviewer.util.cm_proto.TXStream_Head;
import com.jalviria.fuhoviewer.util.cm_proto.cm_util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetCMPlaybackThread extends Thread {

    String host;
    int port;
    String Acc;
    String Pwd;
    int channel;
    Handler handler;
    String videoID;
    String startTime;
    String endTime;
    public AV_CtrlList av_CtrlList;

    int mViewIdx;
    /**
     * Port used for every connect and reconnect in runPlayback.
     */
    int httpPort = 8900;

    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    /**
     * Tested by both loops in runPlayback. It is volatile so that stopVideo or setRunning called
     * from another thread is seen at the next loop test. A read that is already blocked still
     * waits for the socket's 10 s timeout.
     */
    volatile boolean isRunning = false;

    private DeviceControlActivity m_Activity = null;

    /**
     * Set only in the constructor, when the activity reports a single-view hardware setup. It
     * selects the MediaDecoder path over the software AV_CtrlList path for the whole life of the
     * thread.
     */
    private boolean canHWDecode = false;
    private MediaDecoder mDecoder = null;// 使用硬解時的解碼器
    private boolean initAV = false;
    private boolean isAudio = false;

    private boolean IsDisplayProgressMessage = true;// IsDisplayProgressMessage = true---->顯示訊息
    private int DispNum = 0;

    /**
     * Only the software path reads this flag; the hardware path queues P frames whatever its
     * value.
     */
    boolean isDecoderP = true;//是否解碼的Frame 包含 P frame. True: 包含P,I frame
    private String orgPlayBack_StartTime = "";

    /**
     * currPlayDateTime is rewritten from each stream header's time. All three strings go to
     * AV_CtrlList with every frame, in the order current, end, start.
     */
    private String playBack_StartTime;
    private String playBack_EndTime = "";
    private String currPlayDateTime = "";

    private SurfaceView mSurfaceView = null;// 由 DeviceControlActivity 產生

    boolean isCreateDecoder = false;// 使用硬解時, 紀錄是否產生硬解物件
    boolean isone = false;// True: 影像解碼器已設定過一次
    boolean isSetWH = false;// 執行緒第一次啟動,是否設定 AV
    int HWDecoderInitDelayTime = 1700;// 使用硬解時, 初始化後的延遲時間 (ms)
    /**
     * Lets message 2 be sent once, on the first frame of the hardware path, and is then cleared
     * for good.
     */
    boolean clearBlackScreen = true;

    /**
     * runPlayback replaces this with a fresh Message before each send rather than reusing one that
     * is already queued.
     */
    Message msg = new Message();
    Map<String, Map<String, Map<String, Object>>> grouped = new HashMap<>();

    /**
     * Only stores settings and builds the decoder objects here. No network work happens until
     * start() runs the thread.
     */
    public GetCMPlaybackThread(DeviceControlActivity activity, String host, int port, String Acc, String Pwd, int channel,
                               Handler handler, String videoID, String startTime, String endTime, boolean IsDisplayProgressMessage, int DispNum,
                               boolean isAudio, int iViewIdx) {
        this.m_Activity = activity;
        this.host = host;
        this.port = port;
        this.Acc = Acc;
        this.Pwd = Pwd;
        this.channel = channel;
        this.handler = handler;
        this.videoID = videoID;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mViewIdx = iViewIdx;
        this.IsDisplayProgressMessage = IsDisplayProgressMessage;
        this.DispNum = DispNum;

        // A window type at or above WINDOWS_TYPE_INDEX_OFFSET_16 turns off P frames for software
        // decoding.
        int currwin = this.m_Activity.getCurrWindowType();
        if(currwin >= WindowPage.WINDOWS_TYPE_INDEX_OFFSET_16) {
            // 視窗類型 >= 1600 時, 只解碼 I frame
            isDecoderP = false;
        }

        this.playBack_StartTime = startTime;
        this.currPlayDateTime = startTime;
        this.playBack_EndTime = endTime;
        this.orgPlayBack_StartTime = startTime;

        // The hardware path needs the SurfaceView from the activity before the decoder can be
        // built on its holder.
        if (this.m_Activity.checkSingleVideoAndAndroid41()) {
            canHWDecode = true;// 用於確定可硬解
            this.mSurfaceView = this.m_Activity.initSingleHWMediaDecoder(mViewIdx);// 產生 SurfaceView 的 Component
            // Built with a size of 0×0. The real size is given later to createDecoder or
            // createDecoderH265 when the first key frame arrives.
            mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
        }

        // Must run after mDecoder is set, because initCtrlList picks the path from canHWDecode and
        // mDecoder.
        initCtrlList(mViewIdx);
    }

    /**
     * Creates av_CtrlList and starts it on one of two paths. The hardware path attaches mDecoder.
     * The software path sets the view index and the running flag only if initAV(false) succeeds.
     * Any exception is swallowed, so callers may be left with a partly set up av_CtrlList.
     */
    private void initCtrlList(int iViewIdx) {
        try {
            this.av_CtrlList = new AV_CtrlList(this.m_Activity);

            if(this.canHWDecode && this.mDecoder != null) {
                //mDecoder--->設定硬解
                av_CtrlList.setHWDecode(this.mDecoder);
                av_CtrlList.setM_running(true);
            } else {
                initAV = av_CtrlList.initAV(false);
                if (initAV) {
                    av_CtrlList.setmViewIdx(iViewIdx);
                    av_CtrlList.setM_running(true);
                }
            }
        } catch (Exception initEx) {
        }
    }

    /**
     * Sets isRunning to true before streaming. A stopVideo call made before start() is therefore
     * overwritten.
     */
    public void run() {
        super.run();
        this.isRunning = true;
        this.runPlayback();
    }

    /**
     * Only clears the flag; the loops in runPlayback notice it at their next test.
     */
    public void stopVideo() {
        this.isRunning = false;
    }

    /**
     * Runs the login and read loop described in the overview, then releases the hardware decoder
     * and closes the socket once the loop ends.
     */
    private void runPlayback() {

        byte[] head_buf = new byte[2048];
        int frame_size = 0;
        boolean isH265 = false;

        try {
            // Message 1 is sent before any network work, so the UI hears from the thread even if
            // the login never succeeds.
            msg = new Message();
            msg.what = 1;
            msg.obj = "1";
            handler.sendMessage(msg);

            // Both times are parsed up front. A malformed startTime or endTime throws to the outer
            // catch, and the thread ends without connecting. Only the start time is kept, as
            // milliseconds.
            final SimpleDateFormat br = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.US);
            br.setTimeZone(TimeZone.getDefault());
            long playbaclStartTimeMills = br.parse(startTime).getTime();// ms sec
            br.parse(endTime).getTime();// 檢查結束時間格式
            // For example, channel 37 gives groupSN 2 and device id "_33_48". Channels 128 and
            // above give groupSN 8 or more, match no case, and keep "_01_16".
            int groupSN = channel / 16;// 每 16 個通道一組

            String cHostDevid = "_01_16";
            switch (groupSN) {
                case 1:
                    cHostDevid = "_17_32";
                    break;
                case 2:
                    cHostDevid = "_33_48";
                    break;
                case 3:
                    cHostDevid = "_49_64";
                    break;
                case 4:
                    cHostDevid = "_65_80";
                    break;
                case 5:
                    cHostDevid = "_81_96";
                    break;
                case 6:
                    cHostDevid = "_97_112";
                    break;
                case 7:
                    cHostDevid = "_113_128";
                    break;
            }

            int width = 640;
            int height = 480;

            TXService_Head serviceHead = new TXService_Head();
            TXService_AppSessionItem sessionItem = new TXService_AppSessionItem();
            TXStream_Head stream_header = new TXStream_Head();
            // Frame buffer that is reused across frames. It starts at 256 KiB and only ever grows.
            byte[] frame_buff = new byte[262144];
            int frame_buff_size = 262144;


            while (isRunning) {
                try {
                    // A socket is opened only when none exists. CloseConnection sets it back to
                    // null, which makes the next pass of the loop log in again.
                    if (clientSocket == null) {
                        serviceHead.Tag = cm_util.TXSERVICE_TAG;
                        serviceHead.Version = cm_util.TXSERVICE_VERSION;
                        serviceHead.Type = cm_util.TXService_Type_AppLogin;
                        serviceHead.Size = TXService_AppSessionItem.SIZE;

                        // 重連時由最後播放的時間繼續
                        String stParam = getParam(playbaclStartTimeMills, groupSN);
                        // The session parameters are rebuilt on every login from
                        // playbaclStartTimeMills, which the stream loop keeps moving forward.
                        sessionItem.deviceid = cm_util.toFixedBytes(cHostDevid, sessionItem.deviceid.length);
                        sessionItem.param = cm_util.toFixedBytes(stParam, sessionItem.param.length);
                        sessionItem.channel = channel + 1;// 從1開始
                        sessionItem.direction = cm_util.TXStream_Direction_Download;
                        sessionItem.source = cm_util.TXStream_Source_Video;
                        Log.d("TAG_20250821", "stParam = " + stParam);

                        // Gives up on connecting after 3 s; the 10 s read timeout then bounds each
                        // blocking read on the stream.
                        clientSocket = new Socket();
                        clientSocket.connect(new InetSocketAddress(host, httpPort), 3000);
                        clientSocket.setSoTimeout(10000);
                        is = clientSocket.getInputStream();
                        os = clientSocket.getOutputStream();

                        // The service header must go first. Its Size field announces the session
                        // item that follows.
                        os.write(serviceHead.toBytes());
                        os.write(sessionItem.toBytes());
                        os.flush();
                    }

                    // The first reply must be a complete service header with the expected tag and
                    // version. Each of the three checks below closes the socket, waits 5 s and
                    // starts over.
                    if(!cm_util.readFully(is, head_buf, 0, TXService_Head.BYTE_SIZE)) {
                        // 無法讀到 16 byte TXService_Head, 就是連線發生問題或是其他斷線因素
                        Log.d("TAG_20250820", "NO TXService_Type_ServerOK 重連～～～,  Channel = " + channel);
                        CloseConnection();
                        Thread.sleep(5000L);
                        continue;
                    }
                    if(!serviceHead.fromBytes(head_buf)) {
                        // head_buf 的內容不正確
                        Log.d("TAG_20250820", "NO TXService_Type_ServerOK 重連～～～,  Channel = " + channel);
                        CloseConnection();
                        Thread.sleep(5000L);
                        continue;
                    }
                    if(serviceHead.Tag != cm_util.TXSERVICE_TAG || serviceHead.Version != cm_util.TXSERVICE_VERSION) {
                        Log.d("TAG_20250820", "NO TXService_Type_ServerOK 重連～～～,  Channel = " + channel);
                        CloseConnection();
                        Thread.sleep(5000L);
                        continue;
                    }
                    // Only a ServerOK reply starts streaming; any other type is handled by the
                    // reconnect branch at the end.
                    if(serviceHead.Type == cm_util.TXService_Type_ServerOK) {
                        while (isRunning) {
                            // Reads a fixed 36 bytes for each stream header. A short read leaves
                            // this inner loop so that the outer loop logs in again.
                            if(!cm_util.readFully(is, head_buf, 0, 36)) {
                                // 無法讀到 36 byte TXStream_Head, 就是連線發生問題或是其他斷線因素
                                Log.d("TAG_20250820", "NO get stream_header.BYTE_SIZE 重連～～～ = 36,  Channel = " + channel);
                                CloseConnection();
                                Thread.sleep(5000L);
                                break;
                            }
                            // Replaces stream_header with a new object parsed from the first bytes
                            // of head_buf.
                            stream_header = TXStream_Head.fromByteBuffer(ByteBuffer.wrap(head_buf));

                            // A header with the wrong tag or version is skipped. The next 36 bytes
                            // are then read as a header, with no search for the next valid one.
                            if(stream_header.tag == cm_util.TXSTREAM_TAG && stream_header.version == cm_util.TXSTREAM_VERSION) {
                                playbaclStartTimeMills = 1000L * stream_header.time; // Unix time (sec) 轉 ms
                                // Updated for every valid header, so a reconnect resumes at the
                                // time of the last header received.
                                currPlayDateTime = br.format(new Date(playbaclStartTimeMills));// ms sec
                                // The upper limit keeps frame_size + 1024 below int overflow when
                                // the buffer is grown.
                                if(stream_header.size < 0 || stream_header.size > Integer.MAX_VALUE - 1024) {
                                    // stream_header.size 不正確
                                    Log.d("TAG_20250820", "stream_header.size 不正確 重連～～～ = " + stream_header.size +",  Channel = " + channel);
                                    CloseConnection();
                                    Thread.sleep(5000L);
                                    break;
                                }
                                frame_size = (int)stream_header.size;

                                // For example, a 300000-byte frame replaces the 262144-byte buffer
                                // with one of 301024 bytes, and later frames reuse it.
                                if(frame_size > frame_buff_size) {
                                    frame_buff_size = frame_size + 1024;
                                    frame_buff = new byte[frame_buff_size];
                                }

                                // The whole payload must arrive. A short read is treated like a
                                // dropped link.
                                if(cm_util.readFully(is, frame_buff, 0, frame_size)) {
                                    String[] dateTimes = {currPlayDateTime, playBack_EndTime, playBack_StartTime};

                                    // Payloads from other sources are read and dropped, which
                                    // keeps the stream aligned on the next header.
                                    if(stream_header.s_source == cm_util.TXStream_Source_Video || stream_header.s_source == cm_util.TXStream_Source_HTTPVideo) {
                                        // 0x56 marks a video payload and 0x41 an audio payload.
                                        if(stream_header.firstTag == 0x56) {
                                            // 是影像 , v_frametype
                                            if(!isH265) {
                                                // Once an H.265 frame type is seen, isH265 stays
                                                // true for the life of the thread.
                                                if(stream_header.v_config.v_frametype == cm_util.TXVideo_H265_FULLIVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H265_PVOP) {
                                                    isH265 = true;
                                                    Log.d("TAG_20250819", "is H265 ~~~~~");
                                                }
                                            }

                                            byte v_fps = stream_header.v_config.v_framerate;
                                            int v_brate = (int)stream_header.v_config.v_bitrate;
                                            byte v_rolution = stream_header.v_config.v_resolution;
                                            // Configuration is attempted only on key frame types
                                            // and only until it succeeds. P frames that arrive
                                            // before that point are read and dropped.
                                            if(!this.isone) {
                                                // 只有第一次設定
                                                if (stream_header.v_config.v_frametype == cm_util.TXVideo_H264_FULLIVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H264_IVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H265_FULLIVOP) {
                                                    if (!this.isSetWH) {
                                                        // width,height---先依 v_resolution, 再以 SPS 修正
                                                        switch (v_rolution) {
                                                            // The resolution code gives a first size; for
                                                            // example, 0x05 gives 1280×720. Unknown codes keep
                                                            // the previous size, which starts at 640×480.
                                                            case 0x01:
                                                                width = 176;
                                                                height = 144;
                                                                break;
                                                            case 0x02:
                                                                width = 352;
                                                                height = 288;
                                                                break;
                                                            case 0x03:
                                                                width = 720;
                                                                height = 288;
                                                                break;
                                                            case 0x04:
                                                                width = 720;
                                                                height = 576;
                                                                break;
                                                            case 0x05:
                                                                width = 1280;
                                                                height = 720;
                                                                break;
                                                            case 0x06:
                                                                width = 1920;
                                                                height = 1080;
                                                                break;
                                                            case 0x07:
                                                                width = 704;
                                                                height = 120;
                                                                break;
                                                            case 0x08:
                                                                width = 176;
                                                                height = 120;
                                                                break;
                                                            case 0x20:
                                                                width = 320;
                                                                height = 240;
                                                                break;
                                                            case 0x21:
                                                                width = 640;
                                                                height = 480;
                                                                break;
                                                            case 0x22:
                                                                width = 1024;
                                                                height = 760;
                                                                break;
                                                            case 0x23:
                                                                width = 1280;
                                                                height = 1024;
                                                                break;
                                                            case 0x24:
                                                                width = 1600;
                                                                height = 1200;
                                                                break;
                                                            case 0x25:
                                                                width = 2560;
                                                                height = 1920;
                                                                break;
                                                            default:
                                                                // 沿用上一次的解析度
                                                                break;
                                                        }
                                                        Log.d("TAG_20250819", "Channel = " + channel + ",  framerate = " + v_fps + ",  bitrate = " + v_brate);
                                                        Log.d("TAG_20250819", "Channel = " + channel + ",  resolution = " + (int)v_rolution + ", w = "+ width + ",  h = " + height);
                                                        ByteBuffer nal = null;
                                                        NALUnit nu = null;
                                                        SeqParameterSet sps = null;
                                                        // Only the first NAL unit of the first key frame is
                                                        // inspected. If that unit is not an SPS, the size
                                                        // from the resolution code stands.
                                                        ByteBuffer se = ByteBuffer.wrap(frame_buff);//抓取第一幀分析解析度
                                                        nal = H264Utils.nextNALUnit(se);
                                                        if (!isH265 && nal != null) {
                                                            nu = NALUnit.read(nal);
                                                            // NAL unit type 7 is the sequence parameter set,
                                                            // which holds the picture size in macroblocks.
                                                            if (nu.type.getValue() == 7) {
                                                                //當前為 SPS
                                                                sps = SeqParameterSet.read(nal);
                                                                // Each macroblock is 16 pixels, and + binds tighter
                                                                // than <<, so both lines compute (n + 1) × 16. For
                                                                // example, width minus1 = 119 gives 1920, and height
                                                                // minus1 = 67 gives 1088.
                                                                width = ((sps.pic_width_in_mbs_minus1 + 1) << 4);
                                                                height = sps.pic_height_in_map_units_minus1 + 1 << 4;
                                                                Log.i("TAG", "WW:" + width + ",HH:" + height);
                                                                // A zero size leaves the inner read loop with the
                                                                // socket still open. The outer loop then reads the
                                                                // next service header from the same stream.
                                                                if (width == 0 || height == 0)
                                                                    break;// 回到外層迴圈
                                                            }
                                                        }

                                                        // The hardware decoder is created with the codec
                                                        // detected so far. H.265 streams never go through
                                                        // SPS parsing, so they use the size from the
                                                        // resolution code.
                                                        if(this.canHWDecode) {
                                                            //硬解
                                                            if(isH265)
                                                                isCreateDecoder = mDecoder.createDecoderH265(width,height);
                                                            else
                                                                isCreateDecoder = mDecoder.createDecoder(width,height);

                                                            // Success marks the thread as configured and passes
                                                            // the frame rate and handler to AV_CtrlList before
                                                            // any frame is queued.
                                                            if (isCreateDecoder) {
                                                                this.isone = true;
                                                                this.isSetWH = true;

                                                                if(this.av_CtrlList!=null) {
                                                                    this.av_CtrlList.setFramerate(v_fps);
                                                                    this.av_CtrlList.setHandler(this.handler);
                                                                    this.av_CtrlList.setCMDevice();
                                                                }

                                                                // Pauses 1700 ms after creating the decoder before
                                                                // the first frame is queued.
                                                                Thread.sleep(HWDecoderInitDelayTime);
                                                            } else {
                                                                // On failure isSetWH stays false, so the next key
                                                                // frame tries again.
                                                                this.isone = false;
                                                            }

                                                        } else {
                                                            //軟解
                                                            if(width > 0 && height > 0) {
                                                                // The software path is configured only for a
                                                                // positive size. It never sets isone, so later key
                                                                // frames reach this block but stop at the isSetWH
                                                                // check.
                                                                if(this.av_CtrlList!=null) {
                                                                    this.av_CtrlList.setAvCodecContextWH(width, height);
                                                                    this.av_CtrlList.setFramerate(v_fps);
                                                                    this.av_CtrlList.setHandler(this.handler);
                                                                    this.av_CtrlList.setCMDevice();
                                                                }
                                                                this.isSetWH = true;//以第一次收到的解析度為基準
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                            // No frame reaches a decoder until configuration has
                                            // succeeded.
                                            if(this.isSetWH) {
                                                if(!this.canHWDecode) {
                                                    // Key frames always pass. P frames pass only when
                                                    // isDecoderP is true.
                                                    if (stream_header.v_config.v_frametype == cm_util.TXVideo_H264_FULLIVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H264_IVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H265_FULLIVOP || isDecoderP) {
                                                        if (this.av_CtrlList != null) {
                                                            // Copies out exactly frame_size bytes, because
                                                            // frame_buff is overwritten by the next read while
                                                            // the copy is still queued.
                                                            byte[] dbt = new byte[frame_size];
                                                            System.arraycopy(frame_buff, 0, dbt, 0, frame_size);

                                                            if (stream_header.v_config.v_frametype == cm_util.TXVideo_H264_FULLIVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H264_IVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H265_FULLIVOP ) {
                                                                // key frame
                                                                av_CtrlList.setFreamDate(dbt, frame_size, dateTimes,"I");
                                                            } else {
                                                                av_CtrlList.setFreamDate(dbt, frame_size, dateTimes,"P");
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // The hardware path queues every frame, key or not,
                                                    // through av_CtrlList.
                                                    byte[] dbt = new byte[frame_size];
                                                    System.arraycopy(frame_buff, 0, dbt, 0, frame_size);
                                                    if (stream_header.v_config.v_frametype == cm_util.TXVideo_H264_FULLIVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H264_IVOP || stream_header.v_config.v_frametype == cm_util.TXVideo_H265_FULLIVOP ) {
                                                        // key frame
                                                        av_CtrlList.setFreamDate(dbt, frame_size, dateTimes,"I");
                                                    } else {
                                                        av_CtrlList.setFreamDate(dbt, frame_size, dateTimes,"P");
                                                    }
                                                    // Message 2 follows the first hardware frame once,
                                                    // so the UI can drop its loading state.
                                                    if(clearBlackScreen) {
                                                        msg = new Message();
                                                        msg.what = 2;
                                                        handler.sendMessage(msg);//避免停留在 Loading...
                                                        clearBlackScreen = false;
                                                    }
                                                }
                                            }
                                        } else if (stream_header.firstTag == 0x41) {// 是聲音
                                            // Audio payloads are only logged; isAudio plays no
                                            // part in this loop.
                                            Log.d("TAG_20250819", "CM128 Audio,  Channel = " + channel);
                                        }
                                    }

                                } else {
                                    // 沒有取到 Frame
                                    Log.d("TAG_20250820", "NO get frame_size 重連～～～ = " + frame_size +",  Channel = " + channel);
                                    // A short payload read leaves the stream misaligned, so the
                                    // link is dropped and the login repeats.
                                    CloseConnection();
                                    Thread.sleep(5000L);
                                    break;
                                }

                            } else continue;

                        }
                    } else {
                        // Any reply type other than ServerOK is treated as a failed login.
                        Log.d("TAG_20250820", "NO TXService_Type_ServerOK 重連～～～,  Channel = " + channel);
                        CloseConnection();
                        Thread.sleep(5000L);
                    }
                } catch (Exception ee) {
                    // An exception from any step tears down the decoders and rebuilds the hardware
                    // one. It also resets the configuration flags on that path, so the next key
                    // frame sets the size again. On the software path, isSetWH keeps its value.
                    Log.d("TAG_20250820", "Exception ee " + ee.getMessage() +",  Channel = " + channel);

                    // 1.手動關閉 mDecoder
                    try {
                        if (mDecoder != null) {
                            // Released and set to null first, so the rebuild below never reuses a
                            // decoder that threw.
                            mDecoder.release();
                            mDecoder = null;
                        }
                        // 2.釋放 AV_CtrlList 的解碼器
                        if (av_CtrlList != null) {
                            av_CtrlList.releaseDecoder();
                        }
                        // 3.重新產生 硬解
                        if (canHWDecode) {
                            // These flags are cleared so the new MediaDecoder is configured by the
                            // next key frame.
                            isCreateDecoder = false;
                            isone = false;
                            isSetWH = false;
                            mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
                            av_CtrlList.setHWDecode(mDecoder);
                        }
                    } catch (Exception eDecoder) {
                        Log.d("TAG20250820", "eDecoder err " + eDecoder.getMessage() +",  Channel = " + channel);
                    }

                    //当异常之后，可以等待一定时间，然后再次尝试
                    CloseConnection();
                    // This sleep sits outside the inner try. An interrupt here reaches the outer
                    // catch and ends the thread.
                    Thread.sleep(5000L);
                }
            }
        } catch (Exception e) {
            // Reached by a bad time format or an interrupt during a sleep in the catch block
            // above; either one ends playback.
            Log.d("TAG_20250820", "Exception e" + e.getMessage() +",  Channel = " + channel);
            Log.d("TAG", "Exception");
        }

        //硬解需要主動關閉
        try {
            // The hardware decoder is released here because nothing else in this code releases it
            // when the thread ends.
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception er) {
            Log.d("TAG_20250820", "eDecoder err" + er.getMessage() +",  Channel = " + channel);
        }

        // Makes sure the socket is closed, whichever way the loop ended.
        CloseConnection();
    }

    /**
     * Closes the streams and the socket and sets each to null; the null socket tells runPlayback
     * to log in again. An exception part way through leaves the later fields set.
     */
    private void CloseConnection() {
        try {
            if (os != null) {
                os.close();
                os = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            // Closing only an open socket avoids a second close after the streams above have
            // already shut it.
            if (clientSocket != null) {
                if (!clientSocket.isClosed())
                    clientSocket.close();
                clientSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike stopVideo, this also passes the flag to av_CtrlList, so its decoding stops or resumes
     * along with the read loop.
     */
    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;

        try {
            if (av_CtrlList != null)
                av_CtrlList.setM_running(isRunning);
        } catch (Exception sx) {
        }
    }

    /**
     * 產生重播請求參數
     * @param start 開始時間 (ms)
     * @param groupSN 通道群組 (channel / 16)
     * @return String param
     */
    private String getParam(long start , int groupSN) {
        // Builds the session parameter from the start time in the device's default time zone and a
        // seconds counter taken from the current clock and groupSN. It returns "" if anything
        // throws.
        String s_param = "";
        try {
            // The format produces the 19-character date and time followed by the quoted literal
            // suffix.
            final SimpleDateFormat br = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss'Z_123_0'", Locale.US);
            br.setTimeZone(TimeZone.getDefault());
            String param_time = br.format(new Date(start));// ms sec
            // For example, with groupSN 2 and a current second count of 1712345780, localSec =
            // 1712345780 − 1712345680 = 100.
            long localSec = (System.currentTimeMillis() / 1000) - (groupSN + 1712345678L);// currTimeSec - (1712345678 + groupSN)
            // Keeps the 19-character time plus the first two suffix characters, "Z_", then appends
            // localSec and "_0". With localSec 100 the tail becomes "Z_100_0".
            s_param = param_time.substring(0, 21) + String.format("%d_0",localSec);
        } catch (Exception e){}

        return s_param;
    }

    /**
     * SocketRecvLine
     * @Return
     * < 0 : read error or link down.
     * 其他 : 該行長度.
     */
    private int SocketRecvLine(InputStream in, byte src[], int iBufferLen)
    {
        // Reads one line into src, one byte at a time. It returns the line's length with the LF
        // replaced by 0, or −1 on end of stream or any exception. For input "AB\r\n" it returns 2
        // with src holding 'A', 'B', 0.
        int iTmpCount = 0;
        int iBuff_Idx = 0;	// Index for One line

        // The whole buffer is zeroed first, so whatever follows the line is always 0.
        for(iTmpCount = 0; iTmpCount < iBufferLen; iTmpCount++)
            src[iTmpCount] = 0;

        try{
            while(iBuff_Idx < iBufferLen)
            {
                // Reading one byte at a time leaves no bytes of the next line buffered.
                if(in.read(src , iBuff_Idx , 1) <= 0)
                    return -1;

                // A CR does not advance iBuff_Idx, so the next byte overwrites it. CRs anywhere in
                // the line are therefore dropped.
                if(src[iBuff_Idx] == '\n')
                {
                    src[iBuff_Idx] = 0;
                    return (iBuff_Idx);
                }
                else if(src[iBuff_Idx] == 0x0d){
                    // 0x0D   << CR >>  13 , 略過
                    // 0x0A   << LF >>  10
                }
                else
                {
                    iBuff_Idx++;
                }
            }
        }catch (Exception ve){
            ve.printStackTrace();
            Log.e("TAG" , "SocketRecvLine:"+ve.getMessage());
            return -1;
        }
        // Reached only when iBufferLen bytes are read with no LF. In that case it returns
        // iBufferLen, and src has no 0 terminator.
        return (iBuff_Idx);
    }
}
