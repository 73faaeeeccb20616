/*
 * Fetches one preview frame from a CMS server's recording over a single TCP connection. run sends
 * a login head and a session item asking for a video download of channel ch from date, then checks
 * the 16-byte reply for ServerOK. It then reads 36-byte stream heads, each followed by its
 * payload. It stops at the first H.264 or H.265 I-frame, which decode turns into a Bitmap for the
 * callback, or once the stream passes etime, ends or fails. setRunning(false) from another thread
 * closes the socket to break a blocking read.
 */
package com.jalviria.fuhoviewer.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.jalviria.fuhoviewer.util.cm_proto.TXService_AppSessionItem;
import com.jalviria.fuhoviewer.util.cm_proto.TXService_Head;
import com.jalviria.fuhoviewer.util.cm_proto.TXStream_Head;
import com.jalviria.fuhoviewer.util.cm_proto.cm_util;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The first frame of a CMS server's recording at an event, for the event list: the 3GTX playback
 * request GetCMPlaybackThread sends (port 8900) from date, read up to the first video I-frame before
 * etime, which is decoded and handed to the callback.
 */
public class GetCMSLocalPlayBackThread implements Runnable {
    public interface FrameCallback {
        void onFrameReady(int idx, Bitmap frame);
    }

    String ip;
    int ch;
    String date;
    String etime;
    int idx;
    FrameCallback callback;
    /**
     * Volatile because setRunning is called from a different thread than run.
     */
    volatile boolean isRunning = true;
    volatile Socket socket = null;

    /** ch is 0-based; date and etime are "yyyy-MM-dd+HH:mm:ss". */
    public GetCMSLocalPlayBackThread(String ip, String port, String acc, String pwd, String ch, String date, String etime, int idx, FrameCallback callback) {
        this.ip = ip;
        this.ch = Integer.parseInt(ch);
        this.date = date;
        this.etime = etime;
        this.idx = idx;
        this.callback = callback;
    }

    public void setRunning(boolean running) {
        isRunning = running;
        try {
            // Closing the socket makes a blocked connect or read in run throw, ending it promptly.
            if (!running && socket != null)
                socket.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try (Socket s = new Socket()) {
            // Published before the isRunning check, so a setRunning(false) that comes after it can
            // still close this socket.
            socket = s;
            if (!isRunning)
                return;
            s.connect(new InetSocketAddress(ip, 8900), 3000);
            // A read that stalls for 10 s throws and ends the thread.
            s.setSoTimeout(10000);
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();

            SimpleDateFormat br = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.US);
            long start = br.parse(date).getTime();
            // Channels are grouped by 16: ch 20 gives groupSN 1 and deviceid "_17_32", naming
            // 1-based channels 17 to 32, while channel below becomes 21.
            int groupSN = ch / 16;
            TXService_Head serviceHead = new TXService_Head();
            serviceHead.Tag = cm_util.TXSERVICE_TAG;
            serviceHead.Version = cm_util.TXSERVICE_VERSION;
            serviceHead.Type = cm_util.TXService_Type_AppLogin;
            serviceHead.Size = TXService_AppSessionItem.SIZE;
            TXService_AppSessionItem sessionItem = new TXService_AppSessionItem();
            sessionItem.deviceid = cm_util.toFixedBytes(String.format(Locale.US, "_%02d_%d", groupSN * 16 + 1, groupSN * 16 + 16), sessionItem.deviceid.length);
            // the same param as GetCMPlaybackThread's
            String param = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(start)) + "Z_"
                    + ((System.currentTimeMillis() / 1000) - (groupSN + 1712345678L)) + "_0";
            sessionItem.param = cm_util.toFixedBytes(param, sessionItem.param.length);
            sessionItem.channel = ch + 1;
            sessionItem.direction = cm_util.TXStream_Direction_Download;
            sessionItem.source = cm_util.TXStream_Source_Video;
            os.write(serviceHead.toBytes());
            os.write(sessionItem.toBytes());
            os.flush();

            // One buffer serves both heads: 16 bytes for the service reply, then 36 for each
            // stream head.
            byte[] head = new byte[36];
            if (!cm_util.readFully(is, head, 0, 16) || !serviceHead.fromBytes(head) || serviceHead.Type != cm_util.TXService_Type_ServerOK)
                return;
            while (isRunning && cm_util.readFully(is, head, 0, 36)) {
                TXStream_Head streamHead = TXStream_Head.fromByteBuffer(ByteBuffer.wrap(head));
                // The size bound keeps the int cast and the allocation from overflowing on a
                // corrupt head. A wrong tag ends the read, since the stream can no longer be split
                // into frames.
                if (streamHead.tag != cm_util.TXSTREAM_TAG || streamHead.size < 0 || streamHead.size > Integer.MAX_VALUE - 1024)
                    return;
                byte[] frame = new byte[(int) streamHead.size];
                if (!cm_util.readFully(is, frame, 0, frame.length))
                    return;
                // The head's time is in seconds; it is formatted like etime so CMS_Util.isPlayEnd
                // can compare the two.
                if (CMS_Util.isPlayEnd(br.format(new Date(1000L * streamHead.time)), etime))
                    return;
                if (streamHead.firstTag == 0x56) {
                    int type = streamHead.v_config.v_frametype;
                    // Frames of other types, and non-video frames, are read in full and skipped.
                    if (type == cm_util.TXVideo_H264_FULLIVOP || type == cm_util.TXVideo_H264_IVOP || type == cm_util.TXVideo_H265_FULLIVOP) {
                        Bitmap bitmap = decode(frame, type == cm_util.TXVideo_H265_FULLIVOP);
                        // isRunning is checked again because decoding takes time and the caller
                        // may have cancelled meanwhile.
                        if (bitmap != null && isRunning)
                            callback.onFrameReady(idx, bitmap);
                        // Returns after the first I-frame even when it fails to decode, so the
                        // callback fires at most once.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors on date, and the exception a close from setRunning causes, also end up
            // here.
            Log.d("TAG", "GetCMSLocalPlayBackThread " + e.getMessage());
        } finally {
            socket = null;
        }
    }

    /** Decodes one I-frame (Annex-B, with its SPS/PPS) with FFmpeg; null when it gives no picture. */
    static Bitmap decode(byte[] frame, boolean isH265) {
        // The grabber reads the bytes as a raw elementary stream of the given format, and
        // try-with-resources closes it on every path. GetDKPlayBackThread calls this too.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new ByteArrayInputStream(frame))) {
            grabber.setFormat(isH265 ? "hevc" : "h264");
            grabber.start();
            Frame picture = grabber.grabImage();
            return picture == null ? null : new AndroidFrameConverter().convert(picture);
        } catch (Exception e) {
            return null;
        }
    }
}
