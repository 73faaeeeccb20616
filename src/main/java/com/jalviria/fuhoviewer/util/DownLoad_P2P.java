/*
 * Decodes incoming H.264 or HEVC packets and G.711 µ-law audio and re-encodes them into an MP4
 * file through FFmpegFrameRecorder. initAV must run before createRecorder, because
 * setAvCodecContextWH, which createRecorder calls first, does nothing while codecContext is null.
 * UpdateFrame decodes each packet, converts the frame with swscale to RGB24, builds a Bitmap and
 * records it as a JavaCV Frame. setAudioDate decodes µ-law bytes to 16-bit samples for the same
 * recorder. stopDown closes the file, on Android 10 and later copies it from the cache into its
 * MediaStore entry, and frees the decoder objects.
 */
package com.jalviria.fuhoviewer.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.jalviria.fuhoviewer.audio.G711UCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.ffmpeg.swscale.SwsFilter;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

public class DownLoad_P2P {

    /**
     * File the recorder writes to: on Android 10 and later a temporary file in the app cache,
     * otherwise the final file on external storage.
     */
    private File outFile ;
    /**
     * MediaStore entry created by createRecorder on Android 10 and later; stopDown copies outFile
     * into it, and it stays null on older versions.
     */
    private Uri mp4Uri=null;
    private String saveFileNameLead;
    private Context context;

    /**
     * Decoder context, null until initAV succeeds and again after stopDown; UpdateFrame ignores
     * packets while it is null.
     */
    AVCodecContext codecContext = null;
    AVFrame picture = null;
    AVCodec codec = null;
    /**
     * RGB24 destination frame and the swscale context that fills it from the decoded YUV420P
     * frame; setupScaler rebuilds both together.
     */
    AVFrame          		   avPicture = null;
    SwsContext       		   img_convert_ctx = null;
    private FFmpegFrameRecorder recorder;
    /**
     * Size the scaler was last built for; UpdateFrame compares the decoder's size with it to
     * detect a resolution change.
     */
    private int outputWidth;
    private int outputHeight;
    private int framerate= 23;
    /**
     * Passed to the recorder as the audio sample rate in createRecorder, so the default gives 8000
     * Hz mono audio.
     */
    private int bitrate =8000;
    /**
     * Channel index used in file names as mCH + 1, so a recorder created without setCH gets
     * "_ch0".
     */
    private int mCH =-1;
    private boolean isH265 =false;

    private AudioRecord audioRecord;
    private G711UCodec g711u = null;
    /**
     * Reused between frames and replaced only when a frame needs more bytes than it holds.
     */
    private byte[] rgbBuffer ;

    /**
     * saveFileNameLead is the prefix of the output file name; context gives access to the cache
     * directory and the ContentResolver.
     */
    public  DownLoad_P2P(String saveFileNameLead, Context context){
        this.saveFileNameLead = saveFileNameLead;
        this.context =context;
    }
    /**
     * Takes effect only if called before createRecorder, which builds the file name from it.
     */
    public void setCH(int ch){
        mCH =ch;
    }

    public void setFramerate(int framerate){
        this.framerate = framerate;
    }
    public void setBitrate(int bitrate){
        this.bitrate = bitrate;
    }


    /**
     * Returns false when the MediaStore insert yields no Uri or when any step throws, including
     * recorder.start; the exception itself is dropped.
     */
    public boolean createRecorder(int ww, int hh, int mFrameRate,boolean bH265)
    {
        try {
            setAvCodecContextWH(ww, hh);

            // Clamps the requested rate: 35 becomes 25, 3 becomes 15, and values from 5 to 30 pass
            // unchanged.
            if (mFrameRate > 30) mFrameRate = 25;
            if (mFrameRate < 5) mFrameRate = 15;

            String strFolder1 = null;

            String strFileName = null;
            outFile=null;
            mp4Uri =null;

                // Android 10 and later write through MediaStore under DCIM plus
                // Util.strDownloadFilePathVideo; older versions write straight into that folder
                // under external storage.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
                {
                    // Android10及之後版本
                    String fileName =saveFileNameLead + "_ch" + (mCH + 1) + "_D.mp4";
                    //先存快取 再搬到指定位置
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // 指定文件父目錄為DCIM下的子目錄videos
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + Util.strDownloadFilePathVideo);
                    // A null Uri means the MediaStore entry could not be created, so no recorder
                    // is started and false is returned.
                    mp4Uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    if(mp4Uri != null)
                    {
                        // The recorder writes a plain file in the cache under the same name;
                        // stopDown later copies its bytes into mp4Uri.
                        File cacheDir = context.getCacheDir();
                        outFile = new File(cacheDir, fileName);
                    }else
                        return false;
                }
                else
                {
                    File sdCard = Environment.getExternalStorageDirectory();
                    strFolder1 = sdCard.getAbsolutePath() + Util.strDownloadFilePathVideo;
                    // For prefix "cam" and channel 0 this gives "cam_ch1_D", saved as
                    // "cam_ch1_D.mp4".
                    strFileName = saveFileNameLead + "_ch" + (mCH + 1) + "_D";
                    //若指定資料夾不存在，新建之
                    File folder = new File(strFolder1);
                    // The result of mkdirs is not checked; a folder that cannot be created shows
                    // up later as a failure in recorder.start.
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    outFile = new File(strFolder1 + "/" + strFileName + ".mp4");
                }
            // 建立录制器（输出路径，分辨率）
            recorder = new FFmpegFrameRecorder(outFile, ww, hh);
            // The output codec follows bH265 alone and need not match the decoder opened in
            // initAV.
            if(bH265)
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_HEVC);
            else
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFormat("mp4");
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(mFrameRate);
            recorder.setVideoOption("preset", "ultrafast");
            // 音频参数（AAC单声道）
            recorder.setAudioChannels(1);  // 单声道
            // One audio channel matches the mono samples that setAudioDate produces from µ-law
            // data.
            recorder.setSampleRate(bitrate);
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);

            // 开始录制
            recorder.start();
        }catch (Exception e)
        {
            return false;
        }
        return true;
    }
    /**
     * Opens a decoder for H.264 or HEVC and allocates the frame it decodes into; width and height
     * stay unset until setAvCodecContextWH or the decoder's own parsing fills them.
     */
    public boolean initAV(boolean bH265)
    {
        Log.d("TAG_20260106","DownLoad_P2P isH265 "+ bH265);
        codec = avcodec.avcodec_find_decoder(bH265?avcodec.AV_CODEC_ID_HEVC:avcodec.AV_CODEC_ID_H264);
        if (codec == null)
            return false;
        codecContext = avcodec.avcodec_alloc_context3(codec);
        if (codecContext == null) {
            return false;
        }

        int res = avcodec.avcodec_open2(codecContext, codec, (AVDictionary) null);
        if (res < 0) {
            // On failure the context is freed before returning false, so UpdateFrame must not be
            // called after a false result.
            avcodec.avcodec_free_context(codecContext);
            return false;
        }

        picture = avutil.av_frame_alloc();
        if (picture == null) {
            avcodec.avcodec_free_context(codecContext);
            return false;
        }
        return true;
    }

    /**
     * Writes the size into the decoder context, records it as the output size and rebuilds the
     * scaler; it is a no-op while codecContext is null and swallows any exception.
     */
    void setAvCodecContextWH(int width, int height) {
        try {
            if (codecContext != null) {
                codecContext.width(width);
                codecContext.height(height);
                outputWidth = codecContext.width();
                outputHeight = codecContext.height();
                setupScaler();
            }
        } catch (Exception e) {
            return;
        }
    }

    private void setupScaler() {
        // (Re)cria o scaler
        if (avPicture != null) {
            // Frees the previous RGB frame and context first, so repeated rebuilds on size changes
            // do not keep old native objects.
            avutil.av_frame_free(avPicture);
            avPicture = null;
        }
        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
            img_convert_ctx = null;
        }
        avPicture = avutil.av_frame_alloc();
        avPicture.format(avutil.AV_PIX_FMT_RGB24); // RGB24 for bitmap creation
        avPicture.width(outputWidth);
        avPicture.height(outputHeight);
        int res = avutil.av_frame_get_buffer(avPicture, 1);
        // Alignment 1 asks for rows with no padding, so linesize(0) is width × 3; if allocation
        // fails, img_convert_ctx stays null and every frame is skipped.
        if (res < 0) {
            return;
        }
        // Create resize and format conversion context
        img_convert_ctx = swscale.sws_getContext(
                codecContext.width(),
                codecContext.height(),
                avutil.AV_PIX_FMT_YUV420P,
                outputWidth,
                outputHeight,
                avutil.AV_PIX_FMT_RGB24,
                swscale.SWS_FAST_BILINEAR,
                (SwsFilter) null,
                (SwsFilter) null,
                (double[]) null
        );
    }
    /**
     * Takes one encoded packet; len may be smaller than data.length, and nothing happens until
     * initAV has succeeded.
     */
    public void UpdateFrame(byte[] data,int len)
    {
        if(data != null && len >0)
        {
            if(codecContext != null)
            {
                if(picture != null)
                {
                    try
                    {
                        AVPacket avPacket =null;
                        avPacket = avcodec.av_packet_alloc();
                        if (avPacket == null)
                        {
                            return;
                        }
                        // The bytes are copied into native memory, which is released once the
                        // packet has been decoded.
                        BytePointer newData = new BytePointer(data);
                        avPacket.data(newData);
                        avPacket.size(len);
                        // A packet the decoder rejects is freed and dropped with no frame
                        // recorded.
                        if (avcodec.avcodec_send_packet(codecContext, avPacket) < 0) {
                            avcodec.av_packet_free(avPacket);
                            newData.deallocate();
                            return;
                        }
                        // if the decoded size differs from the output size, rebuild the scaler
                        if (codecContext.width() != outputWidth || codecContext.height() != outputHeight) {
                            Log.d("TAG", "c.width() != outputWidth || c.height() != outputHeight ~~~~~~~~");
                            // Runs after sending the packet, once the decoder has read the stream
                            // size; a recorder set up at 1280×720 that receives 1920×1080 data
                            // gets a 1920×1080 scaler here.
                            setAvCodecContextWH(codecContext.width(), codecContext.height());
                        }
                        // Drains every frame the decoder has ready; a failure to record one frame
                        // is logged and the loop goes on with the next.
                        while (avcodec.avcodec_receive_frame(codecContext, picture) == 0) {
                            Bitmap frameBitmap = convertFrameToRGBBitmap();
                            if (frameBitmap != null) {
                                try
                                {
                                    AndroidFrameConverter converter = new AndroidFrameConverter();
                                    Frame convert = converter.convert(frameBitmap);
                                    recorder.record(convert);
                                }catch (Exception Err)
                                {
                                    Log.i("TAG03", "recorder err :");
                                }
                            }
                        }
                        avcodec.av_packet_free(avPacket);
                        newData.deallocate();
                    }catch (Exception err)
                    {
                        Log.i("TAG04", "UpdateFrame err :");
                    }
                }
            }
        }
    }
    /**
     * Returns null when any native object is missing, when sws_scale reports no output rows, or
     * when an exception occurs.
     */
    private Bitmap convertFrameToRGBBitmap() {

        if(picture!=null){
            if(avPicture!=null){
                if(img_convert_ctx!=null){
                    try
                    {
                        int width = codecContext.width();
                        int height = codecContext.height();
                        int status = swscale.sws_scale(
                                img_convert_ctx,
                                picture.data(),
                                picture.linesize(),
                                0,
                                height,
                                avPicture.data(),
                                avPicture.linesize()
                        );
                        if(status <=0){
                            return null;
                        }
                        // With unpadded RGB24 rows, a 640×480 frame gives 1920 × 480 = 921600
                        // bytes.
                        int rgbaSize = avPicture.linesize(0)*height;

                        // A buffer kept from an earlier, larger frame keeps stale bytes at its
                        // end; the bitmap reads only width × height pixels from the start.
                        if(rgbBuffer == null || rgbBuffer.length < rgbaSize)rgbBuffer = new byte[rgbaSize];
                        avPicture.data(0).get(rgbBuffer, 0, rgbaSize);
                        return new MyBitmap().createMyBitmap(rgbBuffer, width, height);
                    }catch (Exception err)
                    {
                        err.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
    /**
     * Turns packed RGB24 bytes into an ARGB_8888 Bitmap.
     */
    private class MyBitmap {

        public Bitmap createMyBitmap(byte[] rgb, int mImage_width, int mImage_height) {
            int colour[] = convertByteToColor(rgb);

            if (colour == null) {
                return null;
            }

            Bitmap bmp = null;
            try {
                // Stride equals the width, so each run of width colour values forms one row; a
                // failure is logged and null is returned.
                bmp = Bitmap.createBitmap(colour, 0, mImage_width, mImage_width, mImage_height, Bitmap.Config.ARGB_8888);
            }catch (Exception ex)
            {
                Log.e("TAG",ex.getMessage());
            }

            return bmp;
        }

        /**
         * Packs each group of three bytes into one opaque int: the first byte goes to bits 16–23,
         * the second to bits 8–15 and the third to bits 0–7, so bytes 0x10, 0x20, 0x30 become
         * 0xFF102030.
         */
        public int[] convertByteToColor(byte[] data) {
            int size = data.length;
            if (size == 0) {
                return null;
            }

            // change bytes into pixels
            int color[] = null;

            // every three bytes (R, G, B) make one opaque pixel
            color = new int[size / 3 + ((size % 3) != 0 ? 1 : 0)];

            // When the length is not a multiple of three, the leftover one or two bytes are
            // ignored and an extra opaque black entry is added: 7 bytes give two pixels plus
            // black.
            if ((size % 3) != 0) {
                int i = 0;
                for (i = 0; i < (size / 3); i++) {
                    int a = 0xFF;
                    int r = convertByteToInt(data[i * 3]);
                    int b = convertByteToInt(data[i * 3 + 1]);
                    int g = convertByteToInt(data[i * 3 + 2]);

                    color[i] = (a << 24) | (r << 16) | (b << 8) | g;
                }
                color[i] = 0xFF000000;
            } else {
                for (int i = 0; i < (size / 3); i++) {
                    int a = 0xFF;
                    int r = convertByteToInt(data[i * 3]);
                    int b = convertByteToInt(data[i * 3 + 1]);
                    int g = convertByteToInt(data[i * 3 + 2]);
                    color[i] = (a << 24) | (r << 16) | (b << 8) | g;
                }
            }

            return color;
        }

        /**
         * Returns the byte as an unsigned value from 0 to 255: byte -1 has high nibble 15 and low
         * nibble 15, giving 255.
         */
        public int convertByteToInt(byte data) {
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);
            return heightBit * 16 + lowBit;
        }
   }
    /**
     * Sizes the output at len shorts and records len samples, one per µ-law byte; the codec is
     * created on first use, and audio is dropped while no recorder exists.
     */
    public void setAudioDate(byte[] data,int len)
    {
        if (g711u == null)
        {
            g711u = new G711UCodec();
        }
        if (g711u != null)
        {
            if(recorder !=null) {
                try {
                    short[] outDecode = new short[len];
                    g711u.decode(outDecode, data, len,0);
                    recorder.recordSamples(ShortBuffer.wrap(outDecode,0,len));
                } catch (Exception e) {
                    Log.d("TAG", " H265 G711U.decode Err");
                }
            }

        }

    }

    /**
     * Returns true only when the recorder stopped and released cleanly and, on Android 10 and
     * later, its file was copied into the MediaStore entry; without a recorder it returns false.
     * The decoder objects are freed in every case, so initAV must run again before further
     * decoding.
     */
    public  boolean stopDown()
    {
        if (g711u != null)g711u =null;

        boolean res =false;
        // ========== 释放资源 ==========
        if (recorder != null) {
            // Records whether stop and release succeeded; the copy below still runs after a
            // failure, but the result then stays false.
            boolean stopped;
            try {
                recorder.stop();
                recorder.release();
                stopped = true;
            } catch (Exception e)
            {stopped =false;
                Log.d("TAG", " H265 recorder.stop()/release() Err");
            }
            // The cache file is deleted after this block whether or not the copy succeeded.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            {
                if(mp4Uri != null)
                {
                    //利用MediaStore写入文件
                    //文件先存到快取 再複製到媒體庫
                    try {
                        // Copies the cached MP4 in 4096-byte chunks into the MediaStore entry; any
                        // exception leaves the result false.
                        try (OutputStream out = context.getContentResolver().openOutputStream(mp4Uri);
                             FileInputStream in = new FileInputStream(outFile)) {

                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = in.read(buffer)) > 0) {
                                out.write(buffer, 0, bytesRead);
                            }
                        }
                        res = stopped;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //删除快取文件
                if (outFile !=null &&outFile.exists())outFile.delete();
            }
            else
            {
                res = stopped;
            }
        }

        // Frees the scaler, then the RGB frame, the decoded frame and the decoder context, nulling
        // each field so a later call does not free it twice.
        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
            img_convert_ctx = null;
        }
        if (avPicture != null) {
            avutil.av_frame_free(avPicture);
            avPicture = null;
        }
        if (picture != null) {
            avutil.av_frame_free(picture);
            picture = null;
        }
        if (codecContext != null) {
            avcodec.avcodec_free_context(codecContext);
            codecContext = null;
        }

        return res;
    }
}
