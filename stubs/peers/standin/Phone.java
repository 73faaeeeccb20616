// Stand-in for the phone's hardware that Robolectric lacks: its microphone (AudioRecord gives a
// 400 Hz tone of 8 kHz 16-bit samples, read as shorts or as little-endian bytes, as fast as a
// microphone would) and its H.265 encoder (MediaCodec "video/hevc": each picture given to it
// comes out as the next frame of cam.h265, 720x480, 15 fps, VPS/SPS/PPS with each I-frame, made
// once with Debian's ffmpeg:
//   ffmpeg -f lavfi -i testsrc=size=720x480:rate=15 -t 1 -c:v libx265 -preset ultrafast
//     -x265-params keyint=15:repeat-headers=1 -pix_fmt yuv420p -f hevc cam.h265).
// Host.launch installs both.
package standin;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

final class Phone {
    static final List<byte[]> CAMERA = frames("stubs/peers/standin/cam.h265");

    private Phone() {
    }

    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 8000);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, sample++) {
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * sample / 8000.0));
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                short[] pcm = new short[size / 2];
                int n = readInShortArray(pcm, 0, pcm.length, blocking);
                for (int i = 0; i < n; i++) {
                    buf[offset + 2 * i] = (byte) pcm[i];
                    buf[offset + 2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                return 2 * n;
            }
        });
        int[] next = { 0 };
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(720 * 480 * 3 / 2, 64 * 1024,
                (picture, out) -> {
                    picture.position(picture.limit());
                    out.put(CAMERA.get(next[0]++ % CAMERA.size()));
                }));
    }

    /** Cuts an H.265 Annex-B stream into frames: parameter sets go with the picture that follows. */
    static List<byte[]> frames(String path) {
        List<byte[]> out = new ArrayList<>();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (byte[] nal : RecorderMedia.nals(path)) {
            f.write(RecorderMedia.START_CODE, 0, 4);
            f.write(nal, 0, nal.length);
            // a picture's slice (NAL types below 32) ends the frame
            if (((nal[0] >> 1) & 0x3f) < 32) {
                out.add(f.toByteArray());
                f.reset();
            }
        }
        return out;
    }
}
