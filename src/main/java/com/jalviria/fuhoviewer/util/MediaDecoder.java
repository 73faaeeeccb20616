/*
 * Decodes H.264 or H.265 stream chunks with an Android MediaCodec and renders each decoded frame
 * straight onto the SurfaceHolder's Surface. The constructor captures the surface. Then
 * createDecoder or createDecoderH265 must succeed before any doDecode variant does work; until
 * then each variant only logs and returns false. Each variant copies one chunk into an input
 * buffer, queues it, then drains and renders every output buffer that becomes ready, returning
 * whether any frame was shown. The variants differ in timeouts, timestamps and config flags.
 * release frees the codec, after which a create method must run again.
 */
package com.jalviria.fuhoviewer.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class MediaDecoder {
    //H264/H265媒体硬解码
    int timeout = 5000;  //超时时间

    private MediaCodec mCodec = null;                   //解码器
    private MediaFormat mFormat = null;                 //格式控制器
    private Surface mSurface = null;                    //显示Surface
    private ByteBuffer[] mCodecInputBuffers = null;
    private ByteBuffer[] mCodecOutputBuffers = null;
    private MediaCodec.BufferInfo mInfo = null;
    private byte[] outData = null;

    private int sWidth = 0;                             //显示的宽
    private int sHeight = 0;                            //显示的高
    private int vWidth = 0;                             //视频的宽
    private int vHeight = 0;                            //视频的高

    boolean isH265 = false;

    private SurfaceHolder holder;
    /**
     * setSizeFromLayout makes the surface follow the view's layout size; x and y are stored as the
     * display size and are only logged in this class.
     */
    public MediaDecoder(SurfaceHolder holder, int x,int y) {
        this.holder = holder;
        mSurface = holder.getSurface();
        this.holder.setSizeFromLayout();
        sWidth = x;
        sHeight = y;
    }

    /**
     * @param width
     *          视频宽度
     * @param height
     *          视频高度
     */
    public boolean createDecoder(int width, int height) {
        // Reset here so that after an H.264 decoder is created, doDecode_CM parses one-byte H.264
        // NAL headers rather than H.265 ones.
        isH265 = false;
        vWidth = width;
        vHeight = height;
        Log.i("TAG", "createDecoder-- sWidth:" + sWidth+",sHeight:"+sHeight);
        Log.i("TAG", "createDecoder-- vWidth:" + vWidth+",vHeight:"+vHeight);

        // Configuring with mSurface sends output to the surface, so output buffers are only
        // released for rendering, never read as bytes.
        try {
            // 通过多媒体格式名创建一个可用的解码器
            mCodec = MediaCodec.createDecoderByType("video/avc");
            // 初始化MediaFormat
            mFormat = MediaFormat.createVideoFormat("video/avc", width, height);

            //通过该对象的标志位控制输出
            mInfo = new MediaCodec.BufferInfo();

            //配置解码参数
            mCodec.configure(mFormat, mSurface, null, 0);
            mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            //启动MediaCodec
            mCodec.start();
        } catch (Exception e) {
            // The partly built codec is released and nulled so the doDecode methods see null and
            // return false instead of using a half-configured codec.
            e.printStackTrace();
            Log.d("TAG", "createDecoder Err");
            if (mCodec != null) {
                mCodec.release();
                mCodec = null;
            }
            return false;
        }
        return true;
    }

    /**
     * @param width
     *          视频宽度
     * @param height
     *          视频高度
     */
    public boolean createDecoderH265(int width, int height) {
        // Set so doDecode_CM reads two-byte H.265 NAL headers for this decoder.
        isH265 = true;
        vWidth = width;
        vHeight = height;
        Log.i("TAG", "createDecoder-- vWidth:" + vWidth+",vHeight:"+vHeight);

        try {
            // 通过多媒体格式名创建一个可用的解码器
            mCodec = MediaCodec.createDecoderByType("video/hevc");
            // 初始化MediaFormat
            mFormat = MediaFormat.createVideoFormat("video/hevc", width, height);

            //通过该对象的标志位控制输出
            mInfo = new MediaCodec.BufferInfo();

            //配置解码参数
            mCodec.configure(mFormat, mSurface, null, 0);
            mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            //启动MediaCodec
            mCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TAG", "createDecoderH265 Err");
            if (mCodec != null) {
                mCodec.release();
                mCodec = null;
            }
            return false;
        }
        return true;
    }

    /**
     * 解码（重点）
     * @param buf_H264  byte[]类型的视频数据
     * @param length    数据长度
     * @return 是否有解码输出
     */
    public boolean doDecode(byte[] buf_H264, int length) {
        boolean ret = false;
        try {
            if (mCodec != null) {
                // The array is fetched on every call and indexed by the dequeued input index.
                mCodecInputBuffers = mCodec.getInputBuffers();

                int inputBufIndex = mCodec.dequeueInputBuffer(timeout);
                // A first dequeue happens above; if it times out the else branch tries again, and
                // if no index is available after the retry the chunk is not queued and false is
                // returned.
                for (int i = 0; i < 2; i++) {
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = mCodecInputBuffers[inputBufIndex];
                        inputBuf.clear();
                        // put throws BufferOverflowException when the array exceeds the buffer's
                        // capacity; the catch below turns that into a false return.
                        inputBuf.put(buf_H264);

                        //把H264的byte[]喂给MediaCodec解码显示
                        mCodec.queueInputBuffer(inputBufIndex, 0, length, System.currentTimeMillis(), 0);

                        // One output poll plus up to three retries gives about 20 ms of waiting (4
                        // × 5 ms) before the method gives up on output for this chunk.
                        int outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, timeout);
                        if(outputBufferIndex < 0)
                        {
                            for(int j = 0;j<3;j++) {
                                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, timeout);
                                if(outputBufferIndex >= 0)
                                    break;
                            }
                        }
                        // Rendering with true draws the frame to the surface; negative info codes
                        // such as try-again or format-changed end the drain, and ret becomes true
                        // once a frame is shown.
                        while (outputBufferIndex >= 0) {
                            mCodec.releaseOutputBuffer(outputBufferIndex, true);
                            outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, timeout);
                            ret = true;
                        }
                        break;
                    }else{
                        inputBufIndex = mCodec.dequeueInputBuffer(timeout);
                    }
                }
            }else{
                Log.i("TAG", "mCodec is null");
            }
        }catch(Exception e){
            // Errors are swallowed, so callers only see the boolean, which stays true if a frame
            // was rendered before the exception.
            Log.d("TAG", "M：   doDecode Exception");
        }
        return ret;
    }

    /**
     * Same flow as doDecode, but it blocks without limit for an input buffer, queues with
     * timestamp 0, and polls output for only 100 µs at a time, about 0.4 ms in total.
     */
    public boolean doDecode_Speed(byte[] buf_H264, int length) {
        boolean ret = false;
        try {
            if (mCodec != null) {
                mCodecInputBuffers = mCodec.getInputBuffers();

                int inputBufIndex = mCodec.dequeueInputBuffer(-1);
                for (int i = 0; i < 2; i++) {
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = mCodecInputBuffers[inputBufIndex];
                        inputBuf.clear();
                        inputBuf.put(buf_H264);

                        //把H264的byte[]喂给MediaCodec解码显示
                        mCodec.queueInputBuffer(inputBufIndex, 0, length, 0, 0);

                        int outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 100);
                        if(outputBufferIndex < 0)
                        {
                            for(int j = 0;j<3;j++) {
                                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 100);
                                if(outputBufferIndex >= 0)
                                    break;
                            }
                        }
                        while (outputBufferIndex >= 0) {
                            mCodec.releaseOutputBuffer(outputBufferIndex, true);
                            outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 100);
                            ret = true;
                        }
                        break;
                    }else{
                        inputBufIndex = mCodec.dequeueInputBuffer(-1);
                    }
                }
            }else{
                Log.i("TAG", "mCodec is null");
            }
        }catch(Exception e){
            Log.d("TAG", "M：speed   doDecode Exception");
        }
        return ret;
    }

    /**
     * Unlike the other variants, it takes the buffer through getInputBuffer(index), uses
     * microsecond timestamps from nanoTime, and flags parameter sets as codec config. It waits 10
     * ms per output poll, up to 11 polls or about 110 ms.
     */
    public boolean doDecode_CM(byte[] buf_H264, int length) {
        boolean ret = false;
        try {
            if (mCodec != null) {

                int inputBufIndex = mCodec.dequeueInputBuffer(-1);
                for (int i = 0; i < 2; i++) {
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = mCodec.getInputBuffer(inputBufIndex);
                        inputBuf.clear();
                        inputBuf.put(buf_H264);

                        long timestamp = System.nanoTime()/1000;
                        // Only the first NAL unit of the chunk is checked; a chunk that begins
                        // with SPS/PPS/VPS is queued entirely as config data.
                        if (isParamSetFrame(buf_H264, isH265)) {
                            // 参数集帧（SPS/PPS/VPS），标记为 BUFFER_FLAG_CODEC_CONFIG
                            mCodec.queueInputBuffer(inputBufIndex, 0, length, timestamp, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                        } else {
                            // 普通视频帧（I帧/P帧/B帧），标记为普通
                            mCodec.queueInputBuffer(inputBufIndex, 0, length, timestamp, 0);
                        }

                        int outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
                        if(outputBufferIndex < 0)
                        {
                            for(int j = 0;j<10;j++) {
                                outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
                                if(outputBufferIndex >= 0)
                                    break;
                            }
                        }
                        while (outputBufferIndex >= 0) {
                            mCodec.releaseOutputBuffer(outputBufferIndex, true);
                            // After the first frame the timeout is 0, so the drain returns at once
                            // when nothing else is ready.
                            outputBufferIndex = mCodec.dequeueOutputBuffer(mInfo, 0);
                            ret = true;
                        }
                        break;
                    }else{
                        inputBufIndex = mCodec.dequeueInputBuffer(-1);
                    }
                }
            }else{
                Log.i("TAG", "mCodec is null");
            }
        }catch(Exception e){
            Log.d("TAG", "M：speed   doDecode Exception");
        }
        return ret;
    }

    /**
     * 清空图像数据，始终返回 null
     */
    public byte[] captureImage() {

        outData = null;

        return null;
    }

    /**
     * 释放资源
     */
    public void release() {
        // After stop and release mCodec is nulled, so later decode calls return false and a create
        // method can build a new codec.
        try {
            if (mCodec != null) {
                mCodec.stop();
                mCodec.release();
                mCodec = null;
            }
        } catch (Exception e) {
            Log.d("TAG", "mCodec release err");
        }
    }



    // 判断是否为参数集帧（SPS/PPS/VPS）
    private boolean isParamSetFrame(byte[] frameData, boolean isH265) {
        // NAL单元头偏移（跳过起始码 00 00 01 或 00 00 00 01）
        int offset = (frameData.length >= 4 && frameData[0] == 0 && frameData[1] == 0)
                ? ((frameData[2] == 1) ? 3
                : ((frameData[2] == 0 && frameData[3] == 1) ? 4 : 0))
                : 0;

        // The offset is 3 after 00 00 01, 4 after 00 00 00 01, and otherwise 0, which reads data
        // with no start code from byte 0; arrays shorter than 4 bytes always use 0.
        if (isH265) {
            // H.265 NAL头：2字节，nal_unit_type 为第一字节中禁止位之后的6位
            if (offset + 1 >= frameData.length) return false;
            // Example: header bytes 40 01 give 0x4001, and 0x4001 >> 9 = 0x20 = 32 (VPS); bytes 42
            // 01 give 33 and 44 01 give 34.
            int nalHeader = ((frameData[offset] & 0xFF) << 8) | (frameData[offset + 1] & 0xFF);
            int nalType = (nalHeader >> 9) & 0x3F; // 提取nal_unit_type
            return nalType == 32 || nalType == 33 || nalType == 34; // VPS(32), SPS(33), PPS(34)
        } else {
            // H.264 NAL头：1字节 [forbidden_zero_bit(1bit) + nal_ref_idc(2bit) + nal_unit_type(5bit)]
            if (offset >= frameData.length) return false;
            // Example: 0x67 & 0x1F = 7 (SPS) and 0x68 gives 8 (PPS); an IDR slice byte 0x65 gives
            // 5 and is queued as a normal frame.
            int nalType = frameData[offset] & 0x1F; // 提取低5位
            return nalType == 7 || nalType == 8; // SPS(7), PPS(8)
        }
    }
}
