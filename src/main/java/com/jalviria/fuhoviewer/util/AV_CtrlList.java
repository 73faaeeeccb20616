/*
 * Decodes one channel's H.264 or H.265 video with FFmpeg (through JavaCPP), or with a
 * MediaDecoder, plays its 16-bit PCM audio through an AudioTrack, and hands each decoded picture
 * to DeviceControlActivity.refreshImage for view mViewIdx. Producers call setFreamDate, which
 * queues an entry in basket; the first call starts a worker thread that polls basket while
 * m_running is true. Audio entries are written to the track, and video entries are decoded,
 * converted to a Bitmap, reported to the handler and paced by framerate. initAV must succeed and
 * setM_running(true) must be called before frames arrive; otherwise the worker exits at once. When
 * the loop ends, the worker releases the audio track, the VGA scaler, the packet and input buffer,
 * and then the decoder.
 */
package com.jalviria.fuhoviewer.util;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.fuhoviewer.DeviceControlActivity;
import com.jalviria.fuhoviewer.audio.G711UCodec;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

public class AV_CtrlList {

    /**
     * Reused for every software-decoded packet; it is freed and nulled only by releaseUpdateFrame
     * when the worker thread exits.
     */
    private AVPacket packetUpdateFrame = avcodec.av_packet_alloc();
    int mViewIdx;
    private final int dstWidth = 640;
    private final int dstHeight = 480;
    private AVFormatContext avFormatContext = null;
    /**
     * Decoder context created by initAV and freed by FreeAV; its width and height decide when
     * setupScaler rebuilds the RGB scaler.
     */
    private AVCodecContext c = null;

    /**
     * Receives each decoded YUV frame from avcodec_receive_frame.
     */
    private AVFrame picture = null;

    /**
     * RGB24 target frame allocated by setupScaler at outputWidth by outputHeight.
     */
    private AVFrame avPicture = null;
    private SwsContext img_convert_ctx = null;

    private AVCodec codec = null;
    /**
     * Stays -1 until set; during relay playback, audio plays only when it equals
     * m_MainActivity.audioCH().
     */
    int channel = -1;
    PointerPointer pic = null;
    PointerPointer apic = null;
    PointerPointer point2  = null;
    int HW_w = 0;

    int HW_h = 0;
    Bitmap m_Bitmap = null;
    DeviceControlActivity m_MainActivity = null;
    /**
     * Becomes true once the worker thread is launched; setFreeAV frees resources only while it is
     * false.
     */
    boolean isStart = false;
    G711UCodec g711u = null;
    nativefaadAudio aacd = null;
    /**
     * Each entry is a four-element list: payload (short[] for audio, byte[] for video), its
     * length, a String[] of times and a type string ("A", "I" or "P"); the queue is unbounded, so
     * put does not block.
     */
    LinkedBlockingQueue<ArrayList<Object> > basket = new LinkedBlockingQueue<ArrayList<Object> >();
    ArrayList<Object> getList = new ArrayList<Object>();
    /**
     * Frames per second used for pacing; a value of 0 or below skips both the handler messages and
     * the pacing sleep.
     */
    int framerate = 0;


    /**
     * Volatile because the worker thread reads it while other threads set it; the loop stops
     * polling once it is false.
     */
    private volatile boolean m_running;

    public boolean isM_running() {
        return m_running;
    }

    public void setM_running(boolean m_running) {
        this.m_running = m_running;
    }



    /**
     * Milliseconds still to sleep before the next frame; it is reset to 0 after every pacing step,
     * so a lag is not carried forward.
     */
    long tmpDelayTime = 0;
    /**
     * Wall-clock time at the end of the previous entry; while it is 0, pacing is skipped.
     */
    long frameUpdateLastTime = 0;
    private Handler handler = null;
    /**
     * Playback multiplier limited by setFramerateSpeed to 1, 2, 4 or 8.
     */
    int framerateSpeed = 1;
    boolean isSpeed = false;

    private AudioTrack m_out_trk = null;
    private boolean isAudio = false;
    /**
     * Used as the AudioTrack sample rate in Hz.
     */
    int bitrate = 8000;
    int m_out_buf_size = 0;
    int audioSpeed = 1;

    //for BytePointer reuse
    BytePointer bytePointer;
    /**
     * False until an "I" entry is seen; software decoding of recorded video waits for it, and
     * setFramerateSpeed clears it again.
     */
    boolean isGetIFrame = false;


    //  MediaCodec HW decoder
    private boolean canHWDecode = false;
    private MediaDecoder mDecoder = null;

    boolean isCMDevice = false;
    boolean isCMSDevice = false;

    /**
     * Contiguous 640x480 RGBA output used only by the VGA conversion path, together with the two
     * fields below.
     */
    private BytePointer vgaBuffer = null;
    private AVFrame rgbFrameVGA = null;
    private SwsContext swsCtxVGA = null;



    public AV_CtrlList(DeviceControlActivity m_Activity)
    {
        m_MainActivity = m_Activity;
    }

    public int getmViewIdx() {
        return mViewIdx;
    }

    public void setmViewIdx(int mViewIdx) {
        this.mViewIdx = mViewIdx;
    }

    public AVFormatContext getAvFormatContext() {
        return avFormatContext;
    }

    public void setAvFormatContext(AVFormatContext avFormatContext) {
        this.avFormatContext = avFormatContext;
    }

    public AVCodecContext getC() {
        return c;
    }

    public void setC(AVCodecContext c) {
        this.c = c;
    }

    public AVFrame getPicture() {
        return picture;
    }

    public void setPicture(AVFrame picture) {
        this.picture = picture;
    }

    public AVFrame getAvPicture() {
        return avPicture;
    }

    public void setAvPicture(AVFrame avPicture) {
        this.avPicture = avPicture;
    }

    public SwsContext getImg_convert_ctx() {
        return img_convert_ctx;
    }

    public void setImg_convert_ctx(SwsContext img_convert_ctx) {
        this.img_convert_ctx = img_convert_ctx;
    }

    public AVCodec getCodec() {
        return codec;
    }

    public void setCodec(AVCodec codec) {
        this.codec = codec;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public PointerPointer getPic() {
        return pic;
    }

    public void setPic(PointerPointer pic) {
        this.pic = pic;
    }

    public PointerPointer getApic() {
        return apic;
    }

    public void setApic(PointerPointer apic) {
        this.apic = apic;
    }

    public PointerPointer getPoint2() {
        return point2;
    }

    public void setPoint2(PointerPointer point2) {
        this.point2 = point2;
    }


    /**
     * Finds the HEVC or H.264 decoder, allocates and opens a context and allocates the decode
     * frame; it returns false as soon as a step fails and frees the context when opening or frame
     * allocation fails.
     */
    public boolean initAV(boolean isH265)
    {
        Log.d("TAG_20260106","AV_CtrlList isH265 "+isH265);
        codec = avcodec.avcodec_find_decoder(isH265 ? avcodec.AV_CODEC_ID_HEVC : avcodec.AV_CODEC_ID_H264);
        if (codec == null)
        {
            return false;
        }
        c = avcodec.avcodec_alloc_context3(codec);
        if (c == null)
        {
            return false;
        }
        if (avcodec.avcodec_open2(c, codec, (AVDictionary)null) < 0) {
            avcodec.avcodec_free_context(c);
            return false;
        }

        picture = avutil.av_frame_alloc();
        if (picture == null)
        {
            avcodec.avcodec_free_context(c);
            return false;
        }
        return true;
    }


    /**
     * Only frees before the worker has started; after that, the worker frees the same resources on
     * exit.
     */
    public void setFreeAV()
    {
        if(!isStart) {
            Log.d("TAG\u00a020200423","setFreeAV FreeAV");
            FreeAV();
        }
    }


    /**
     * Synchronized with UpdateFrame, so the decoder is not freed in the middle of a decode;
     * zeroing the output size makes the next decoded frame rebuild the scaler.
     */
    public synchronized void FreeAV()
    {
        if (c != null)
        {
            avcodec.avcodec_free_context(c);
            c = null;
        }

        if (picture != null)
        {
            avutil.av_frame_free(picture);
            picture = null;
        }



        if (avPicture != null)
        {
            avutil.av_frame_free(avPicture);
            avPicture = null;
        }

        if (img_convert_ctx != null)
        {
            swscale.sws_freeContext(img_convert_ctx);
            img_convert_ctx = null;
        }
        outputWidth = 0;
        outputHeight = 0;

        try {
            basket.clear();
        } catch (Exception e) {

        }
    }



    /**
     * Swaps in an HEVC decoder; any exception during the swap is reported as false.
     */
    public synchronized boolean changeAV_265()
    {
        try
        {
            FreeAV();
            return initAV(true);
        }
        catch (Exception localException)
        {
            return false;
        }
    }

    /**
     * Output size equals the decoded size, so the scaler only converts YUV420P to RGB24 without
     * resizing.
     */
    void setAvCodecContextWH(int w, int h) {
        HW_w = w;
        HW_h = h;
        c.width(w);
        c.height(h);

        outputWidth = c.width();
        outputHeight = c.height();
        setupScaler();
    }

    int outputWidth;
    int outputHeight;

    /**
     * Replaces the previous RGB frame and scaler; alignment 1 keeps RGB rows packed, e.g. 640
     * pixels wide gives 1920 bytes per row, which convertByteToColor relies on.
     */
    private void setupScaler() {
        if (avPicture != null) {
            avutil.av_frame_free(avPicture);
            avPicture = null;
        }
        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
            img_convert_ctx = null;
        }

        avPicture = avutil.av_frame_alloc();
        avPicture.format(avutil.AV_PIX_FMT_RGB24);
        avPicture.width(outputWidth);
        avPicture.height(outputHeight);

        // When the buffer cannot be allocated, the scaler stays null and convertFrameToRGBBitmap
        // returns null for later frames.
        if (avutil.av_frame_get_buffer(avPicture, 1) < 0) {
            return;
        }

        img_convert_ctx = swscale.sws_getContext(
                c.width(),
                c.height(),
                avutil.AV_PIX_FMT_YUV420P,
                outputWidth,
                outputHeight,
                avutil.AV_PIX_FMT_RGB24,
                swscale.SWS_FAST_BILINEAR,
                null,              // srcVec
                null,              // dstVec
                (double[]) null
        );
    }


    /**
     * Producer entry point: queues one entry and, on the first call, allocates a 256 KB input
     * buffer (software decoding only) and starts the worker thread.
     */
    public void setFreamDate(Object mData, int size, String[] timeArr, String frameType) {
        try {
            ArrayList<Object> newList = new ArrayList<Object>();
            newList.add(mData);
            newList.add(size);
            newList.add(timeArr);
            newList.add(frameType);
            basket.put(newList);
            if (!isStart) {
                if(bytePointer!=null){
                    bytePointer.close();
                }
                if (!canHWDecode) {
                    final int initCap = DEF_MALLOC_FRAME_SIZE; // 初始 256KB
                    try {
                        android.util.Log.e("TAG_SafeAlloc", "1 new BytePointer");
                        bytePointer = new BytePointer(initCap);
                    } catch (OutOfMemoryError oom) {
                        if(bytePointer!=null){
                            bytePointer.close();
                        }
                        android.util.Log.e("TAG_SafeAlloc", "1 BytePointer alloc failed", oom);
                        // The thread is not started here; the entry stays queued and the next call
                        // tries the allocation again.
                        return;
                    }

                }

                isStart = true;

                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Element 0 holds the previous video entry's time as the throttle
                        // reference; an empty string means there is no reference yet.
                        String[] lastFrameTime = new String[2];
                        lastFrameTime[0] = "";
                        boolean isUpdate = true;
                        while (m_running) {
                            try {
                                // poll does not wait, so an empty queue makes the loop spin until
                                // data arrives or m_running turns false.
                                getList = (ArrayList<Object>) basket.poll();
                                if (getList == null) {
                                    continue;
                                }
                                if (getList.get(3).equals("A")) {
                                    if (m_MainActivity.isRunP2PRelayPB()) {
                                        if (m_MainActivity.audioCH() == channel) {
                                            isAudio = true;
                                        } else {
                                            isAudio = false;
                                        }
                                    }
                                    // During fast playback, or with audio off, the track is
                                    // released and the audio entry is dropped.
                                    if (!isAudio || isSpeed) {
                                        stopAudio();
                                        continue;
                                    }

                                    // Built lazily with twice the minimum buffer; with
                                    // setFramerateSpeed, isSpeed is false only at speed 1, so the
                                    // rate here works out to bitrate, e.g. 8000 Hz.
                                    if (m_out_trk == null && bitrate > 0) {
                                        m_out_buf_size = AudioTrack.getMinBufferSize(bitrate * framerateSpeed, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, bitrate * framerateSpeed, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size * 2, AudioTrack.MODE_STREAM);
                                        m_out_trk.setStereoVolume(3.5f, 3.5f); // 音量設定
                                        m_out_trk.play();
                                    }

                                    if (m_out_trk != null) {
                                        // The length counts short samples, not bytes.
                                        m_out_trk.write((short[]) getList.get(0), 0, (int) getList.get(1));
                                    }
                                    continue;

                                } else {

                                    if (framerateSpeed > 1) {
                                        if ((isSpeed || !isGetIFrame) && getList.get(3).equals("P") && !canHWDecode) {
                                            continue;
                                        }
                                    }
                                    if (!isGetIFrame && getList.get(3).equals("I")) {
                                        isGetIFrame = true;
                                    }
                                    String[] frameTimes = (String[]) getList.get(2);
                                    // Fast software playback outside P2P uses timestamp
                                    // throttling: isShowFrame may sleep over a large time gap, and
                                    // a frame it slept for skips the pacing sleep below.
                                    if (isSpeed && !canHWDecode && !m_MainActivity.isRunP2P_PB()) {
                                        if (lastFrameTime[0].equals("") || lastFrameTime[0].equals("0000-00-00+00:00:00")) {
                                            lastFrameTime[0] = frameTimes[0];
                                        }
                                        isUpdate = !isShowFrame(frameTimes[0], lastFrameTime[0], framerateSpeed);
                                        lastFrameTime[0] = frameTimes[0];
                                    } else if ((m_MainActivity.getCurrWindowType() != WindowPage.IIMAGE16 && m_MainActivity.getCurrWindowType() != WindowPage.IIMAGE161 && m_MainActivity.getCurrWindowType() != WindowPage.IIMAGE162 && m_MainActivity.getCurrWindowType() != WindowPage.IIMAGE163) || m_MainActivity.isLiveVideo() || canHWDecode) {
                                        if (m_MainActivity.isRunP2P_PB() && isSpeed) {
                                            if (lastFrameTime[0].equals("")) {
                                                lastFrameTime[0] = frameTimes[0];
                                            }
                                            isUpdate = false;
                                        } else if (!lastFrameTime[0].equals("")) {
                                            lastFrameTime[0] = "";
                                            isUpdate = true;
                                        }
                                    } else {
                                        // In the 16-window layouts, throttling at speed 1 gives no
                                        // allowance, so a 3-second gap sleeps 3000 - 0 - 100 =
                                        // 2900 ms.
                                        if (lastFrameTime[0].equals("")) {
                                            lastFrameTime[0] = frameTimes[0];
                                        }
                                        isUpdate = !isShowFrame(frameTimes[0], lastFrameTime[0], 1);
                                        lastFrameTime[0] = frameTimes[0];
                                    }


                                    if (m_running && (isGetIFrame || m_MainActivity.isLiveVideo() || canHWDecode)) {
                                        byte[] data = (byte[]) getList.get(0);
                                        int dataLen = (int) getList.get(1);
                                        if (canHWDecode) {
                                            if (mDecoder != null) {
                                                mDecoder.doDecode_Speed(data, dataLen);
                                            }
                                        } else {
                                            UpdateFrame(data, dataLen);
                                        }
                                    }
                                    // Skipping here also skips the frameUpdateLastTime update at
                                    // the end of the loop.
                                    if (framerate <= 0) {
                                        continue;
                                    }
                                    if (handler != null) {
                                        Message msg = new Message();
                                        // Message 5 signals the end of playback as decided by
                                        // Util.isPlayEnd; message 8 carries the frame's time
                                        // array.
                                        if (Util.isPlayEnd(frameTimes[0], frameTimes[1], isSpeed)) {
                                            msg = new Message();
                                            msg.what = 5;
                                            handler.sendMessage(msg);
                                        } else {
                                            msg.what = 8;
                                            msg.obj = frameTimes;
                                            handler.sendMessage(msg);
                                        }
                                    }


                                    // Pacing sleeps for whatever is left of the frame interval; at
                                    // 25 fps the interval is 1000/25 = 40 ms, so 15 ms already
                                    // spent gives a 25 ms sleep.
                                    if (frameUpdateLastTime > 0 && (framerate > 0 || (framerateSpeed > 0 && isSpeed)) && isUpdate) {
                                        // Pacing is skipped for P2P fast playback and for CM
                                        // devices.
                                        if ((!m_MainActivity.isRunP2P_PB() || !isSpeed) && !isCMDevice) {
                                            if (framerateSpeed > 0 && isSpeed && !canHWDecode) {
                                                tmpDelayTime += (Math.round(1000 / framerateSpeed) - (new Date().getTime() - frameUpdateLastTime));
                                            } else if (canHWDecode) {
                                                // For example, 25 fps at speed 4 gives 1000/100 = 10
                                                // ms per frame.
                                                tmpDelayTime += (Math.round(1000 / (framerate * framerateSpeed)) - (new Date().getTime() - frameUpdateLastTime));
                                            } else {
                                                tmpDelayTime += (Math.round(1000 / framerate) - (new Date().getTime() - frameUpdateLastTime));
                                            }
                                            if (isAudio && !isSpeed) {
                                                // With audio playing at normal speed, each frame
                                                // waits 5 ms less.
                                                tmpDelayTime -= 5;
                                            }

                                            if (tmpDelayTime > 0) {
                                                Thread.sleep(tmpDelayTime);
                                                tmpDelayTime = 0;
                                            } else {
                                                tmpDelayTime = 0;
                                            }

                                        }
                                    }
                                }
                                // the frame is done, so the next one starts out displayable
                                isUpdate = true;
                                try {
                                    // Stamped after decoding and pacing, so the next interval
                                    // counts only that entry's own work.
                                    frameUpdateLastTime = new Date().getTime();
                                } catch (Exception ex) {
                                    continue;
                                }
                            } catch (Exception var41) {
                                continue;
                            }
                        }
                        // Runs once the loop stops: audio, the VGA scaler, the packet and input
                        // buffer, then the decoder are released in that order.
                        if (getList != null && getList.size() > 0) {
                            getList.clear();
                        }
                        android.util.Log.d("TAG_20200423","FreeAV");
                        stopAudio();
                        releaseVGADecoderResources();
                        releaseUpdateFrame();
                        FreeAV();
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            Log.d("TAGQueue","thread set err ch ="+channel);
        }
    }

    Thread thread = null;

    private static final int DEF_MALLOC_FRAME_SIZE = 256 * 1024;

    /**
     * Copies the frame into native memory, sends it as one packet and receives at most one frame;
     * a frame larger than the buffer makes the buffer grow to its length, and if that allocation
     * fails the frame is dropped.
     */
    public synchronized void UpdateFrame(byte[] data, int intData) {
        try {
            if (bytePointer.capacity() < intData) {
                bytePointer.close();
                try {
                    bytePointer = new BytePointer((long) intData);
                } catch (OutOfMemoryError oom) {
                    if (bytePointer != null) {
                        bytePointer.close();
                    }
                    android.util.Log.e("TAG_SafeAlloc", "BytePointer alloc failed, len=" + intData, oom);
                    return; // 放棄這一幀，避免 crash
                }
            }

            bytePointer.put(data, 0, intData);
            avcodec.av_init_packet(packetUpdateFrame);
            avcodec.av_init_packet(packetUpdateFrame);
            packetUpdateFrame.data(bytePointer);
            packetUpdateFrame.size(intData);

            int ret = avcodec.avcodec_send_packet(c, packetUpdateFrame);
            if (ret >= 0 && m_running) {
                ret = avcodec.avcodec_receive_frame(c, picture);


                if (ret >= 0&&m_running) {
                    // A size change, including the first frame after FreeAV (output size 0),
                    // rebuilds the RGB scaler.
                    if (c.width() != outputWidth || c.height() != outputHeight) {

                        Log.d("TAG_20250819","ch = "+channel+ "   c.width() = "+c.width()+",  c.height() ="+ c.height()
                                +"   outputWidth = "+ outputWidth +"     outputHeight = "+outputHeight);
                        setAvCodecContextWH(c.width(), c.height());
                    }
                    packetUpdateFrame.size(packetUpdateFrame.size() - ret);
                    packetUpdateFrame.data(bytePointer.position(ret));

                    if (ret >= 0&&m_running) {
                        //  VGA
                        Bitmap bitmap;
                        // Frames larger than 640x480 from CM devices are scaled down to fixed VGA
                        // RGBA; all other frames keep their decoded size.
                        if (c.width() > 640 && c.height() > 480 && isCMDevice) {
                            bitmap = convertFrameToRGBBitmap_VGA(picture);
                        } else {
                            bitmap = convertFrameToRGBBitmap();
                        }

                        if(m_running)m_MainActivity.refreshImage(mViewIdx,bitmap);

                    }
                }
            }

            System.gc();
        } catch (Exception e) {
            android.util.Log.d("TAG", "UpdateFrame err");
        }
    }

    /**
     * Called from the worker's exit path; it frees the native input buffer and the reused packet.
     */
    public void releaseUpdateFrame() {
        if (bytePointer != null) {
            bytePointer.close();
            android.util.Log.d("TAG_SafeAlloc", "releaseUpdateFrame bytePointer.close()~~~~");
            bytePointer = null;
        }
        if (packetUpdateFrame != null) {
            // 這裡做一次釋放
            avcodec.av_packet_free(packetUpdateFrame);
            packetUpdateFrame = null;
        }
    }



    /**
     * The RGBA buffer is allocated only once, at 640 * 480 * 4 = 1,228,800 bytes with alignment 1,
     * so it is one contiguous block in the byte order that copyPixelsFromBuffer reads for
     * ARGB_8888.
     */
    private Bitmap convertFrameToRGBBitmap_VGA(AVFrame inFrame) {
        try {
            // 1. 初始化一次即可（靜態或成員變數，避免重複分配）
            if (vgaBuffer == null || rgbFrameVGA == null) {
                rgbFrameVGA = avutil.av_frame_alloc();
                int bufferSize = avutil.av_image_get_buffer_size(avutil.AV_PIX_FMT_RGBA, 640, 480, 1);
                vgaBuffer = new BytePointer(bufferSize);
                avutil.av_image_fill_arrays(rgbFrameVGA.data(), rgbFrameVGA.linesize(), vgaBuffer, avutil.AV_PIX_FMT_RGBA, 640, 480, 1);
            }

            // The scaler takes its input size and format from the current frame and is rebuilt
            // whenever they change.
            swsCtxVGA = swscale.sws_getCachedContext(swsCtxVGA,
                    inFrame.width(), inFrame.height(), inFrame.format(),
                    640, 480, avutil.AV_PIX_FMT_RGBA,
                    swscale.SWS_BILINEAR,
                    null, null, (double[]) null);
            // A null context leaves no Bitmap for this frame.
            if (swsCtxVGA == null) {
                Log.e("TAG", "sws_getContext() failed");
                return null;
            }

            swscale.sws_scale(swsCtxVGA, inFrame.data(), inFrame.linesize(), 0, inFrame.height(), rgbFrameVGA.data(), rgbFrameVGA.linesize());

            ByteBuffer buffer = vgaBuffer.asByteBuffer();
            buffer.limit(640 * 480 * 4);
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            return bitmap;
        } catch (Exception e) {
            Log.e("TAG", "convertFrameToRGBBitmap_VGA error", e);
            return null;
        }
    }

    /**
     * Frees the VGA scaler, frame and buffer; the next VGA conversion allocates them again.
     */
    public void releaseVGADecoderResources() {
        if (swsCtxVGA != null) {
            swscale.sws_freeContext(swsCtxVGA);
            swsCtxVGA = null;
        }
        if (rgbFrameVGA != null) {
            avutil.av_frame_free(rgbFrameVGA);
            rgbFrameVGA = null;
        }
        if (vgaBuffer != null) {
            vgaBuffer.close();
            vgaBuffer = null;
        }
    }

    /**
     * Converts picture to RGB24 through img_convert_ctx, copies the rows into the reused rgbBuffer
     * and packs them into ARGB pixels; it returns null when no scaler is ready or sws_scale writes
     * no rows.
     */
    Bitmap convertFrameToRGBBitmap() {
        Bitmap bitmap = null;
        if (picture == null || avPicture == null || img_convert_ctx == null) {
            return null;
        }
        try {
            // 保存原始影像的寬高（用於 Bitmap）
            final int srcW = c.width();
            final int srcH = c.height();
            int inServStatus = swscale.sws_scale(
                    img_convert_ctx,
                    picture.data(),          // 原始 YUV 資料指標
                    picture.linesize(),      // 每個平面 stride 陣列
                    0,                       // 從 Y=0 開始
                    srcH,                    // 原始影像高度
                    avPicture.data(),        // 目標 RGB buffer 指標
                    avPicture.linesize()     // 目標 stride
            );
            // sws_scale returns the number of output rows written, so 0 means nothing was
            // converted.
            if(inServStatus<=0){
                return null;
            }

            // 直接長拷貝（連續一塊）
            int bytesPerRow = avPicture.linesize(0);
            // For example, 1280x720 gives 3840 bytes per row and 2,764,800 bytes in total.
            int needLen = bytesPerRow * srcH;

            // The buffer only grows, so it is reused across frames of the same or a smaller size.
            if (rgbBuffer == null || rgbBuffer.length < needLen) {
                rgbBuffer = new byte[needLen];
            }

            avPicture.data(0).get(rgbBuffer, 0, needLen);
            bitmap = new MyBitmap().createMyBitmap(rgbBuffer, srcW, srcH);
        } catch (Exception e) {
            System.gc();
            e.getStackTrace();
        }

        return bitmap;
    }

    private byte[] rgbBuffer; // 放在類別成員


    /**
     * Turns packed RGB bytes into opaque ARGB ints and builds the Bitmap from them.
     */
    private class MyBitmap {
        public MyBitmap() {
        }

        public Bitmap createMyBitmap(byte[] rgb, int width, int height) {
            Bitmap bitmap = null;
            int[] colors = convertByteToColor(rgb);

            if (colors == null) {
                return null;
            }
            try {
                bitmap = Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
            }
            return bitmap;
        }

        /**
         * Returns null for an empty array; a length of 7 gives 7/3 + 1 = 3 ints: two pixels plus
         * one black pixel.
         */
        public int[] convertByteToColor(byte[] data) {
            int size = data.length;
            if (size == 0) {
                return null;
            }

            int arg = 0;
            if (size % 3 != 0) {
                arg = 1;
            }

            // 一般RGB字節陣列的長度應該是3的倍數，
            // 不排除有特殊情況，多餘的RGB資料用黑色0XFF000000填充
            int[] color = new int[(size / 3) + arg];
            int red, green, blue;

            if (arg == 0) {
                for (int i = 0; i < color.length; ++i) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);

                    // 獲取RGB分量值通過按位或生成int的顏色值
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
            } else {
                for (int i = 0; i < color.length - 1; ++i) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                color[color.length - 1] = 0xFF000000;
            }

            return color;
        }

        /**
         * Returns the byte's unsigned value, e.g. -1 becomes 15 * 16 + 15 = 255.
         */
        public int convertByteToInt(byte data) {
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);
            return heightBit * 16 + lowBit;
        }
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setFramerateSpeed(int speed) {
        audioSpeed = speed;
        switch (speed) {
            case 2:
                speed = 2;
                break;
            case 4:
                speed = 4;
                break;
            case 8:
                speed = 8;
                break;
            default:
                speed = 1;
                break;
        }
        if (speed == 1)
            isSpeed = false;
        else
            isSpeed = true;
        framerateSpeed = speed;
        isGetIFrame = false;
        if(isAudio){
            stopAudio();
        }
    }


    public void setPlayAudio(boolean isPlay) {
        if (isAudio != isPlay) {
            isAudio = isPlay;
        }

    }

    /**
     * Non-positive values are ignored; a new rate takes effect only when the next track is
     * created.
     */
    public void setABitrate(int abitrate) {
        if (abitrate > 0 && bitrate != abitrate) {

            bitrate = abitrate;
        }
    }


    /**
     * Play states 3 and 2 are PLAYING and PAUSED, and only those are stopped and flushed; the
     * field is nulled even on failure, so the next audio entry builds a new track.
     */
    public void stopAudio() {
        if (m_out_trk != null) {
            try {
                final int st = m_out_trk.getPlayState();
                if (st == 3 || st == 2) {
                    m_out_trk.stop();
                    m_out_trk.flush();
                }
                m_out_trk.release();
            } catch (IllegalStateException ex) {
                Log.e("AudioTrack", "Illegal state when stopping AudioTrack", ex);

            } finally {
                m_out_trk = null;
            }
        }
    }


    /**
     * Applies only when a track exists and audio is on; returns whether the speed was set.
     */
    private boolean setPlaySpeed(float audioPlaySpeed) {
        try {
            if (m_out_trk != null && isAudio) {
                PlaybackParams mPlaybackParams = m_out_trk.getPlaybackParams();
                mPlaybackParams.setSpeed(audioPlaySpeed);
                m_out_trk.setPlaybackParams(mPlaybackParams);
                return true;
            }
        } catch (Exception e2) {
            Log.e("TAG", "setPlaySpeed: ", e2);
        }
       return false;
    }


    /**
     * Parses both times and sleeps when their gap is larger than the allowance 1000 * (speed / 2)
     * plus 100 ms; at speed 4, a 5 s gap sleeps 5000 - 2000 - 100 = 2900 ms and returns true, and
     * a parse failure returns false.
     */
    private boolean isShowFrame(String nowStr, String sec, int speed) {

        try {
            int speedMS = 1000 * (speed / 2);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date currentDate = sdf.parse(sec);
            Date date = sdf.parse(nowStr);
            long diff = date.getTime() - currentDate.getTime();
            int sleepTime = (int) diff - speedMS - 100;
            if (sleepTime > 0) {
                Thread.sleep(sleepTime);
                return true;
            }
        } catch (Exception es) {
        }
        return false;
    }


    public void setHWDecode(MediaDecoder decoder) {
        canHWDecode = true;
        mDecoder = decoder;
    }

    /**
     * Clears mDecoder, so later video entries are dropped while hardware decoding stays selected.
     */
    public void releaseDecoder() {
        try {
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception var2) {
            Log.d("TAG20210217"," releaseDecoder eDecoder err"+var2.getMessage());
        }
    }

    /**
     * Enables the VGA conversion path for large frames and turns off pacing.
     */
    public void setCMDevice() {
        isCMDevice = true;
    }

    public void setCMSDevice() {
        isCMSDevice = true;
    }
}
