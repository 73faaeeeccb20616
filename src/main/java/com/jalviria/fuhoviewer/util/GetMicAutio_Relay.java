/*
 * Captures microphone audio and streams it to a remote device through talkGK until recording is
 * switched off. run opens an 8 kHz mono 16-bit PCM recorder at the minimum buffer size and loops
 * reading chunks. The first chunk that reads successfully creates and starts the talkGK link, and
 * each later chunk is sent as voice. In two-way video mode, up to three encoded camera frames from
 * Util.Camera_Encode_Queue go out after each chunk. setIsRecording(false) ends the loop from
 * another thread, and run then stops the link and releases the recorder.
 */
package com.jalviria.fuhoviewer.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class GetMicAutio_Relay extends Thread {
    /**
     * Volatile so a change made by setIsRecording on another thread ends the read loop.
     */
    volatile boolean isRecording;
    final int sampleRate = 8000;
    final int Audio_Format_channelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int Audio_Format_bitSize = AudioFormat.ENCODING_PCM_16BIT;
    AudioRecord audioRecord = null;
    int recordBufSize = 0;
    talkGK tgk = null;

    String TdeviceId = "";
    String TserverAccount = "";
    String TserverPassword = "";
    int channel;
    boolean isPlayTwoWayVideo ;

    public GetMicAutio_Relay(String driverId, String id, String pwd, int channel,boolean isPlayTwoWayVideo) {
        isRecording = true;
        TdeviceId = driverId;
        TserverAccount = id;
        TserverPassword = pwd;
        this.channel = channel;
        this.isPlayTwoWayVideo = isPlayTwoWayVideo;
    }

    /**
     * Stopping also calls tgk.setStop at once, so the link is stopped even while run is blocked in
     * a read.
     */
    public void setIsRecording(boolean recording) {
        this.isRecording = recording;
        if (tgk != null) {
            tgk.setStop();
        }
    }

    @Override
    public void run() {
        try {

            recordBufSize = AudioRecord.getMinBufferSize(sampleRate, Audio_Format_channelConfig, Audio_Format_bitSize);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, Audio_Format_channelConfig, Audio_Format_bitSize, recordBufSize);
            audioRecord.startRecording();

            boolean tcp_isTrue = false;
            byte[] barr = new byte[recordBufSize]; ;

            while (isRecording) {

                int readSize = audioRecord.read(barr, 0, recordBufSize);
                if (readSize > 0) {
                    try {
                        if (tgk == null) {
                            tgk = new talkGK(TdeviceId, TserverAccount, TserverPassword,channel);
                            // talkGK is created only once; if start returns false, tcp_isTrue
                            // stays false and nothing is sent for the rest of the run, since tgk
                            // is no longer null.
                            tcp_isTrue = tgk.start();
                        }
                        if (tcp_isTrue && isRecording) {
                            // Only the bytes actually read are copied and sent, e.g. 320 of a
                            // 640-byte buffer.
                            tgk.sendVoice(Arrays.copyOf(barr, readSize), true,isPlayTwoWayVideo);
                            if(isPlayTwoWayVideo){
                                int count=0;
                                // At most three frames per audio chunk, and only while more than
                                // one is queued, so at least one frame is always left in the
                                // queue.
                                while (count<3 && Util.Camera_Encode_Queue.size() > 1) {
                                    byte[] h264byte = Util.Camera_Encode_Queue.poll();
                                    if (h264byte != null && h264byte.length > 0) {
                                        tgk.sendVoice(h264byte, false,isPlayTwoWayVideo);
                                    }
                                    count++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Runs after the loop or any setup failure; stop is only valid on an initialized recorder,
        // while release is always called.
        if (tgk != null) {
            tgk.setStop();
        }
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
