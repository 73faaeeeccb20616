package com.jalviria.fuhoviewer.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.jalviria.fuhoviewer.audio.G711UCodec;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class fuho_p2p1 {

    private Handler handler;

    /**
     * 是否播放实时流
     */
    boolean isLiveVideo;
    //是否推视频
    boolean isPushVideo;

    boolean isDownload;

    private boolean haveIFrame;
    //下载完成
    boolean  isDownloadFinish;

    boolean  isEBtn;

    G711UCodec g711u;
    AudioTrack audio_track;
    int audio_track_size;
    int sampleRate;

    /**
     * 停止
     */
    boolean isStop;

    long lastTime;
    long currentTime;
    long aimsTime ;


    DownLoad_P2P downLoad_P2P;

    /**
     * 头长度
     */
    int hdr_len;

    /**
     * 是否获取到P2P2.0 3.0的画面， 1.0 是否播放画面
     */
    boolean isGetP2P1_3;

    String speedVideo;

    SortedMap<Long, Map<String, Object>> treeMap;

    private boolean[] isH265;

    private GetVideoThread gt;

    boolean[] isI;

    boolean isDecoderP_r;

    public HashMap<Integer, String[]> aryWH;

    String[] PBTime_SE;

    private String device_id ;
    private String tokenid ;

    /**
     * 重新组装线程
     *
     */
    class RecombinantThread extends Thread {
        final int UDP_CH_COUNT = 64;
        String TAG_RecombinantThread = "TAG_RecombinantThread";
        int packet;
        int[] framerate_r;
        boolean isRun = true;

        double lTotalDiff_r = 0;

        Date startDate_r =null;

        boolean isP2P1;

        /**
         * packet is the number of entries kept queued. framerate_r is indexed by channel.
         */
        public RecombinantThread(int packet, int[] framerate_r, boolean isP2P1) {
            this.isP2P1 = isP2P1;
            this.packet = packet;
            this.framerate_r = framerate_r;


            Log.i("TAGSerial20230925_2", "treeMap.size():" + treeMap.size());
        }


        /**
         * Start time and total span in ms for the download progress. Call before the first
         * download frame.
         */
        public void setDownloadData( Date startDate_r, double lTotalDiff_r){
            this.startDate_r = startDate_r;
            this.lTotalDiff_r = lTotalDiff_r;
        }

        public void stopRun(){
            this.isRun = false;
        }

        /**
         * Takes packets from treeMap in key order and joins them into frames per channel. Frames
         * go to display or download, and audio to the speaker or recorder. Any exception ends the
         * loop.
         */
        @Override
        public void run() {
            super.run();
            try {
                byte[] data20 = new byte[12];
                int serial_r = 0;
                int last_serial_r = 0;
                int videoPacketType = 0;
                int videoDataLen = 0;
                byte PackCh = 0;

                byte[] Temp4byte = new byte[4];
                byte[] videodata = null;

                boolean[] b_FirstFrame = new boolean[UDP_CH_COUNT];
                Arrays.fill(b_FirstFrame, true);
                long H_264_VIDEO_Time = 0;
                boolean isIPCframe = false;

                byte chflag = 0;
                ArrayList<byte[]> packetList = new ArrayList<byte[]>();

                SimpleDateFormat s = new SimpleDateFormat();
                SimpleDateFormat s2 = new SimpleDateFormat();
                s.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
                s2.applyPattern("yyyy-MM-dd+HH:mm:ss");
                String[] Time = new String[3];
                if (!isLiveVideo) {
                    Time[0] = "0000-00-00+00:00:00";

                    if (PBTime_SE == null) {
                        Time[1] = "0000-00-00+00:00:00";
                        Time[2] = "0000-00-00+00:00:00";
                    } else {
                        Time[1] = PBTime_SE[1];
                        Time[2] = PBTime_SE[0];
                    }
                }

                boolean isdata2play = false;

                int last_subType = 0xff;
                // 音频包标记，32 表示待处理的音频
                int audioFlag = 0xff;

                int isRelay = 0;

                long last = 0;
                long diffTime = 0;

                long progress = 0;
                while (gt.getIsRunning() && !isStop && treeMap != null && isRun) {

                    // Keep at least packet + 1 entries queued before taking the head. A packet
                    // arriving late with a smaller key can then still be sorted in ahead of it.
                    if (treeMap.size() > packet) {

                        //取得第一个数据的KEY
                        long Array_first = treeMap.firstKey();
                        Map<String, Object> datamap2 = new HashMap<String, Object>(treeMap.get(Array_first));
                        byte[] data = (byte[]) datamap2.get("data");
                        int setpacsize = (int) datamap2.get("size");
                        System.arraycopy(data, 0, data20, 0, 12);
                        // Serial is little-endian in bytes 0-1, e.g. 0x34 0x12 gives 0x1234 =
                        // 4660. Byte 2 holds the start-of-frame bit and type, byte 3 the channel,
                        // bytes 4-7 the time.
                        serial_r = ((data20[1] & 0xff) << 8) | (data20[0] & 0xff);
                        if (gt.getIsMainStream()) {
                            if (!isDownload) {
                                currentTime = new Date().getTime();
                                if (currentTime > lastTime + aimsTime) {
                                    gt.changSub_P2P();
                                    lastTime = new Date().getTime();
                                }
                            }
                        }

                        byte Natchannel = data20[3];
                        if (last_serial_r + 1 != serial_r) {
                            Log.i(TAG_RecombinantThread, "Loss serial_r = " + serial_r + "   last_serial_r = " + last_serial_r);
                            for (int i = 0; i < isI.length; i++) {
                                isI[i] = false;
                            }
                            last_subType = 0xff;
                        }
                        last_serial_r = serial_r;

                        // 包头后的数据偏移
                        int dataOffset;
                        // High bit of byte 2 marks the first packet of a frame, which carries the
                        // full 12-byte header. Other packets carry a 3-byte header and belong to
                        // the frame in progress.
                        if ((data20[2] & 0x80) != 0) {
                            if (!gt.getIsMainStream() && !isLiveVideo) {
                                // Relay is stopped only once per thread, tracked by isRelay.
                                if (handler != null && isRelay == 0) {
                                    gt.setStopRelay();
                                    Log.i(TAG_RecombinantThread, "stop realy ~~~~ R 1-1");
                                    isRelay = 1;
                                }
                            }

                            System.arraycopy(data20, 4, Temp4byte, 0, 4);
                            long packetTime = Util.byte4ToLong(Temp4byte);
                            PackCh = data20[3];

                            if (packetList.size() > 0 && isI[chflag] && chflag < gt.getDeviceCH()) {
                                videodata = new byte[videoDataLen];
                                int pos_now = 0;
                                for (int u = 0; u < packetList.size(); u++) {
                                    byte[] data_p = packetList.get(u);
                                    System.arraycopy(data_p, 0, videodata, pos_now, data_p.length);
                                    pos_now += data_p.length;
                                }

                                if (b_FirstFrame[chflag]) {
                                    Log.i(TAG_RecombinantThread, " P2P Frist UpdatFrame:" + videoDataLen + "," + videoDataLen + ", device_id:" + device_id + ", tokenid:" + tokenid + ", ch:" + chflag);
                                }

                                String[] padw = aryWH.get((int) chflag);

                                if (padw != null && !gt.getisChangeCH() && (isGetP2P1_3 || isP2P1) && (isIPCframe || isDecoderP_r)) {
                                    if (!isLiveVideo && gt.getIsRunning() && !isStop) {
                                        if (isP2P1 && isDownload) {
                                            // longToDate's first string must match the
                                            // "yyyy-MM-dd+HH:mm:ss" pattern of s2, or parse throws
                                            // and ends the thread. It is also stored as the
                                            // current playback time.
                                            Date date_r = s2.parse(Time[0] = Util.longToDate(H_264_VIDEO_Time)[0]);
                                            // Percent of the download range covered, e.g. start
                                            // 10:00:00, lTotalDiff_r 600000 ms, frame at 10:03:00
                                            // gives 180000 / 600000 * 100 = 30. setDownloadData
                                            // must run before download frames arrive. With
                                            // startDate_r null this throws and the outer catch
                                            // ends the thread.
                                            long e = Math.round((date_r.getTime() - startDate_r.getTime()) / lTotalDiff_r * 100);
                                            if (progress < e) {

                                                Message message = new Message();
                                                message.what = 3;
                                                // Only the increase since the last message is sent,
                                                // and only when it grows, so the receiver adds the
                                                // values up.
                                                message.obj = String.valueOf(e - progress);
                                                handler.sendMessage(message);
                                                progress = e;
                                            }

                                            if (isH265[chflag]) {
                                                if (downLoad_P2P != null) {
                                                    if (haveIFrame) {
                                                        downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                    } else if (isI[chflag] && padw != null) {
                                                        try {
                                                            if (Integer.valueOf(padw[0]) > 0 && Integer.valueOf(padw[1]) > 0) {
                                                                downLoad_P2P.initAV(true);
                                                                int w = Integer.valueOf(padw[0]);
                                                                int h = Integer.valueOf(padw[1]);
                                                                if (w > 0 && h > 0) {
                                                                    downLoad_P2P.setCH(chflag);
                                                                    if (downLoad_P2P.createRecorder(w, h, framerate_r[chflag], true)) {
                                                                        downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                                        haveIFrame = true;
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e1) {

                                                        }
                                                    }

                                                }

                                            } else if (downLoad_P2P != null) {
                                                if (haveIFrame) {
                                                    downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                } else if (isI[chflag] && padw != null) {
                                                    try {
                                                        if (Integer.valueOf(padw[0]) > 0 && Integer.valueOf(padw[1]) > 0) {
                                                            downLoad_P2P.initAV(false);
                                                            int w = Integer.valueOf(padw[0]);
                                                            int h = Integer.valueOf(padw[1]);
                                                            // If the first NAL unit is an SPS (type 7), its size
                                                            // replaces the size from aryWH.
                                                            ByteBuffer data_h = H264Utils.nextNALUnit(ByteBuffer.wrap(videodata));

                                                            // 从SPS取得实际宽高
                                                            if (data_h != null && NALUnit.read(data_h).type.getValue() == 7) {
                                                                SeqParameterSet sps = SeqParameterSet.read(data_h);
                                                                // Size in 16-pixel macroblocks, e.g. 119 + 1 = 120
                                                                // gives 1920. Cropping is not applied, so 67 + 1 =
                                                                // 68 rows give 1088, not 1080.
                                                                w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                                                h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                                            }

                                                            if (w > 0 && h > 0) {
                                                                downLoad_P2P.setCH(chflag);
                                                                if (downLoad_P2P.createRecorder(w, h, framerate_r[chflag], false)) {
                                                                    downLoad_P2P.UpdateFrame(videodata, videoDataLen);
                                                                    haveIFrame = true;
                                                                }
                                                            }

                                                        }
                                                    } catch (Exception e1) {

                                                    }

                                                }
                                            }

                                            // Once playback time reaches the end time, send 10,
                                            // stop the recorder, then send 7 if stopDown succeeded
                                            // or 8 if not. isDownloadFinish keeps this to a single
                                            // run.
                                            if (Util.isPlayEnd(Time[0], PBTime_SE[1], false) && !isDownloadFinish) {
                                                Message message = new Message();
                                                message.what = 10;
                                                handler.sendMessage(message);
                                                boolean de = false;
                                                if (isH265[chflag]) {
                                                    de = !downLoad_P2P.stopDown();
                                                } else {
                                                    de = !downLoad_P2P.stopDown();
                                                }
                                                int sm = 0;
                                                if (de) {
                                                    sm = 8;
                                                } else {
                                                    sm = 7;
                                                }
                                                Message message1 = new Message();
                                                message1.what = sm;
                                                handler.sendMessage(message1);
                                                isDownloadFinish = true;
                                            }

                                        } else {
                                            // With the hardware decoder, only the channel
                                            // currently shown is fed.
                                            if (gt.HWDecoder && gt.getIsPlaymCH() != chflag) {
                                                continue;
                                            }

                                            if (!isEBtn) {
                                                Message message = new Message();
                                                message.what = 201;
                                                handler.sendMessage(message);
                                                isEBtn = true;
                                            }

                                            String  TestErrorTimeString = isIPCframe?"I":"P";

                                            gt.UpdatFrame_DK_P2P(videodata, videoDataLen, b_FirstFrame[chflag], isH265[chflag], padw, chflag, false, framerate_r[chflag], Time,TestErrorTimeString);
                                            b_FirstFrame[chflag] = false;
                                            //设置时间
                                            Time[0] = Util.longToDate(H_264_VIDEO_Time)[0];

                                            if (isI[chflag] && gt.getIsMainStream()) {
                                                lastTime = new Date().getTime();
                                            }

                                            if (isPushVideo && !isdata2play && !isH265[chflag]) {
                                                if (gt.getIsRunning() && !isStop) {
                                                    Message message = new Message();
                                                    // In this branch, what 3 carries no obj and marks
                                                    // the first pushed H.264 frame. In the download
                                                    // branch, 3 carries a progress step.
                                                    message.what = 3;
                                                    handler.sendMessage(message);
                                                    isdata2play = true;
                                                }
                                            }
                                            if (gt.getIsMainStream()) {
                                                Message message = new Message();

                                                if (Util.isPlayEnd(Time[0], PBTime_SE[1], false)) {
                                                    Message message2 = new Message();
                                                    message2.what = 5;

                                                } else {
                                                    //获得时间进度
                                                    message.what = 8;
                                                    // The Time array itself is sent. Later frames
                                                    // overwrite its first entry, so the receiver reads
                                                    // whatever it holds at the time.
                                                    message.obj = Time;
                                                    handler.sendMessage(message);

                                                    if (isPushVideo && !isdata2play && !isH265[chflag]) {
                                                        if (gt.getIsRunning() && !isStop) {
                                                            Message message2 = new Message();
                                                            message2.what = 3;
                                                            handler.sendMessage(message2);
                                                            isdata2play = true;
                                                        }
                                                    }
                                                }

                                                // No pacing for the first frame, while last is still
                                                // 0, or when the frame rate is unknown. Speeds other
                                                // than "1" in plain playback are not paced.
                                                if (last > 0 && framerate_r[chflag] > 0) {
                                                    if (isLiveVideo || isDownload || isPushVideo || speedVideo.equals("1")) {
                                                        // Pace playback to the frame rate and carry the
                                                        // difference over, e.g. at 25 fps the target is 1000
                                                        // / 25 = 40 ms. 30 ms elapsed sleeps 10 ms. 60 ms
                                                        // elapsed carries -20 into the next frame. More than
                                                        // 1 s behind is dropped rather than caught up.
                                                        diffTime = diffTime + Math.round((1000 / framerate_r[chflag])) - (new Date().getTime() - last);
                                                        if (diffTime > 0) {
                                                            sleep(diffTime);
                                                            diffTime = 0;
                                                        } else if (diffTime < -1000) {
                                                            diffTime = 0;
                                                        }

                                                    }
                                                }
                                                last = new Date().getTime();
                                            }
                                        }
                                    }else {
                                        // Frames that fail the display checks still go to the
                                        // decoder with empty times. In live mode the first one
                                        // also stops the relay.
                                        if(isLiveVideo){
                                            if (handler != null && isRelay == 0) {
                                                gt.setStopRelay();
                                                Log.i(TAG_RecombinantThread, "stop realy ~~~~ R 1-2");
                                                if(gt.HWDecoder){
                                                    if(!isP2P1){
                                                        Message message = new Message();
                                                        message.what = 5;
                                                        handler.sendMessage(message);
                                                        sleep(100);
                                                    }
                                                }
                                                isRelay = 1;
                                            }
                                            if (!isEBtn) {
                                                Message message = new Message();
                                                message.what = 201;
                                                handler.sendMessage(message);
                                                isEBtn = true;
                                            }
                                        }

                                        gt.UpdatFrame_DK_P2P(videodata, videoDataLen, b_FirstFrame[chflag], isH265[chflag], padw, chflag, false, framerate_r[chflag], new String[3],"");
                                        b_FirstFrame[chflag] = false;

                                        if (isI[chflag] && gt.getIsMainStream()) {
                                            lastTime = new Date().getTime();
                                        }
                                    }
                                }
                            }
                            // Reset the gathered data after every header packet, whether or not
                            // the frame was delivered, so a dropped frame never leaks into the
                            // next one.
                            videoDataLen = 0;
                            packetList.clear();

                            videoPacketType = data20[2] & 0x7f;

                            // Keep PackCh within the 64 slots of b_FirstFrame. last_subType is
                            // reset here, so the continuation packets that follow get type 0xff
                            // and never reach packetList. That keeps the next flush from indexing
                            // with a negative chflag.
                            if (PackCh < 0 || PackCh >= UDP_CH_COUNT) {
                                isIPCframe = false;
                                chflag = PackCh;
                                H_264_VIDEO_Time = packetTime;
                                last_subType = 0xff;
                                treeMap.remove(Array_first);
                                continue;
                            }

                            // 3、4 为H.265
                            if ((videoPacketType == 3 || videoPacketType == 4) && !isH265[PackCh]) {
                                // A channel switches to H.265 on its first type 3 or 4 packet.
                                // Nothing here switches it back.
                                gt.changeAV_265_P2P(PackCh);
                                isH265[PackCh] = true;
                            }

                            // 1、3 为I帧
                            if (videoPacketType == 1 || videoPacketType == 3) {
                                // Stays set until the next serial gap.
                                isI[PackCh] = true;
                                isIPCframe = true;

                            } else {
                                if (last_subType == 0xff) {
                                    if (videoPacketType == 32) {
                                        audioFlag = 32;
                                    }
                                    videoPacketType = last_subType;
                                }
                                isIPCframe = false;
                            }
                            chflag = PackCh;
                            H_264_VIDEO_Time = packetTime;
                            dataOffset = 12;

                        }else {
                            // 后续分包沿用上一个包的类型
                            videoPacketType = last_subType;
                            PackCh = -1;
                            dataOffset = 3;
                        }

                        if (videoPacketType != 0xff || audioFlag == 32) {
                            int payloadLen = setpacsize - dataOffset;
                            // Drop a packet whose size is shorter than its header or larger than
                            // its buffer. last_subType is still updated, so later continuation
                            // packets keep attaching to the same frame.
                            if (payloadLen < 0 || setpacsize > data.length) {
                                treeMap.remove(Array_first);
                                last_subType = videoPacketType;
                                continue;
                            }
                            videoDataLen += payloadLen;

                            if (videoPacketType != 1 && videoPacketType != 2 && videoPacketType != 3 && videoPacketType != 4) {
                                // Types other than 1-4 are either audio or dropped. In download
                                // mode, audio goes to the recorder instead of the speaker.
                                if ((videoPacketType != 32 && audioFlag != 32) || isDownload) {
                                    if (isP2P1 && (videoPacketType == 32 || audioFlag == 32) && !isLiveVideo && isDownload) {
                                        // Recorded audio is copied from hdr_len, not dataOffset.
                                        // The bound check keeps that copy inside the packet.
                                        if (gt.getIsOpenAudio() && gt.getAudioCH() == PackCh && gt.getIsPlayAudio() && downLoad_P2P != null
                                                && hdr_len >= 0 && hdr_len <= data.length - payloadLen) {
                                            videodata = new byte[payloadLen];
                                            System.arraycopy(data, hdr_len, videodata, 0, payloadLen);
                                            downLoad_P2P.setAudioDate(videodata, payloadLen);
                                        }
                                        audioFlag = 0xff;
                                    }
                                } else {
                                    if ((speedVideo.equals("1") && videoThreadAudio(PackCh)) || (gt.getCallCH() == PackCh && gt.getIsOpenCall() && gt.getIsPlayCall())) {
                                        videodata = new byte[payloadLen];
                                        System.arraycopy(data, dataOffset, videodata, 0, payloadLen);
                                        if(g711u==null){
                                            g711u = new G711UCodec();
                                        }

                                        if(audio_track==null){
                                            audio_track_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                            // Created once, at the sampleRate in effect for the
                                            // first audio packet. The buffer is six times the
                                            // minimum size.
                                            audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 6, AudioTrack.MODE_STREAM);
                                            audio_track.setStereoVolume(3f, 3f); // 注意，这个音量调整是调整app应用的音量。
                                            audio_track.play();
                                        }

                                        if (g711u != null) {
                                            // G.711 u-law gives one 16-bit sample per input byte,
                                            // so payloadLen bytes give payloadLen samples.
                                            short[] g711Dcodelinear = new short[payloadLen];
                                            g711u.decode(g711Dcodelinear, videodata, payloadLen, 0x00);
                                            audio_track.write(g711Dcodelinear, 0, payloadLen);
                                        }

                                    } else if (!gt.getIsOpenAudio() && !gt.getIsOpenCall()) {
                                        closeAudio();
                                    }
                                    audioFlag = 0xff;
                                }
                            } else {
                                videodata = new byte[payloadLen];
                                System.arraycopy(data, dataOffset, videodata, 0, payloadLen);
                                packetList.add(videodata);
                            }
                        }

                        treeMap.remove(Array_first);
                        last_subType = videoPacketType;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG_RecombinantThread, "RecombinantThread err " + e.getMessage());
            }

            // Queued packets are cleared on every exit, including after an exception, so a new
            // thread starts from an empty queue.
            if (treeMap != null) {
                treeMap.clear();
            }
            Log.i(TAG_RecombinantThread, "treeMap.clear()");

        }

        /**
         * Audio plays only for the selected audio channel, and only when audio is both open and
         * playing.
         */
        private boolean videoThreadAudio(byte ch) {
            return gt.getAudioCH() == ch && gt.getIsOpenAudio() && gt.getIsPlayAudio();
        }
    }
}
