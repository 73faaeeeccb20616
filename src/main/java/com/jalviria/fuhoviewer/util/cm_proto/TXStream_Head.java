/*
 * Parses a stream header from a little-endian buffer in two parts. First comes a 24-byte fixed
 * part of five unsigned 32-bit words and four single bytes. Then comes one 12-byte config block
 * whose first byte selects the video, audio or GPS layout. Only the matching config object is
 * created, the other two stay null, and firstTag records the byte that was seen; a successful
 * parse advances the buffer by 36 bytes.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TXStream_Head {
    public static class VConfig {
        public byte v_tag;
        public byte v_resolution;
        public byte v_framerate;
        public byte v_piclevel;
        public long v_bitrate;
        public byte v_videoloss;
        public byte v_frametype;
        public byte[] v_reserved = new byte[2];
    }

    public static class AConfig {
        public byte a_tag;
        public byte a_format;
        public byte a_onoff;
        public byte a_reserved_1;
        public long a_samplerate;
        public byte[] a_reserved = new byte[4];
    }

    public static class GPSConfig {
        public byte g_tag;
        public byte g_format;
        public byte g_install;
        public byte[] g_reserved = new byte[9];
    }

    public byte firstTag = (byte) 0;
    public long tag;
    public long version;
    public long serial;
    public long time;
    public long size;
    public byte s_direction;
    public byte s_source;
    public byte s_channel;
    public byte s_reserved;
    /**
     * 20 bytes of words plus 4 single bytes make 24. BYTE_SIZE adds one 12-byte config block, 36
     * in all, whichever kind the block is.
     */
    public final int HEAH_BYTE_SIZE = 24;

    public final int V_BYTE_SIZE = 12;
    public VConfig v_config;

    public final int A_BYTE_SIZE = 12;
    public AConfig a_config;

    public final int G_BYTE_SIZE = 12;
    public GPSConfig gps_config;

    public final int BYTE_SIZE = HEAH_BYTE_SIZE + V_BYTE_SIZE;

    public static TXStream_Head fromByteBuffer(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        TXStream_Head head = new TXStream_Head();

        // 부호 없는 32비트 값을 long으로 안전하게 읽기
        head.tag     = Integer.toUnsignedLong(buffer.getInt());
        head.version = Integer.toUnsignedLong(buffer.getInt());
        head.serial  = Integer.toUnsignedLong(buffer.getInt());
        head.time    = Integer.toUnsignedLong(buffer.getInt());
        head.size    = Integer.toUnsignedLong(buffer.getInt());

        head.s_direction = buffer.get();
        head.s_source    = buffer.get();
        head.s_channel   = buffer.get();
        head.s_reserved  = buffer.get();

        // firstTag 검사 (position 변화 없이 peek)
        ((Buffer) buffer).mark();
        // mark/reset leaves the position on the tag byte, so each branch reads that byte again
        // into its own tag field.
        byte firstByte = buffer.get();
        ((Buffer) buffer).reset();

        head.firstTag = firstByte;

        if (firstByte == 0x56) { // 'V'
            head.v_config = new VConfig();
            head.v_config.v_tag = buffer.get();
            head.v_config.v_resolution = buffer.get();
            head.v_config.v_framerate = buffer.get();
            head.v_config.v_piclevel = buffer.get();
            // Video block layout: 4 single bytes, a 4-byte unsigned bitrate, 2 bytes and 2
            // reserved, 12 in total.
            head.v_config.v_bitrate = Integer.toUnsignedLong(buffer.getInt());
            head.v_config.v_videoloss = buffer.get();
            head.v_config.v_frametype = buffer.get();
            buffer.get(head.v_config.v_reserved);
        }
        else if (firstByte == 0x41) { // 'A'
            head.a_config = new AConfig();
            head.a_config.a_tag = buffer.get();
            head.a_config.a_format = buffer.get();
            head.a_config.a_onoff = buffer.get();
            head.a_config.a_reserved_1 = buffer.get();
            // Audio block layout: 4 single bytes, a 4-byte unsigned sample rate and 4 reserved, 12
            // in total.
            head.a_config.a_samplerate = Integer.toUnsignedLong(buffer.getInt());
            buffer.get(head.a_config.a_reserved);
        }
        else if (firstByte == 0x47) { // 'G'
            head.gps_config = new GPSConfig();
            head.gps_config.g_tag = buffer.get();
            head.gps_config.g_format = buffer.get();
            head.gps_config.g_install = buffer.get();
            // GPS block layout: 3 single bytes and 9 reserved, 12 in total.
            buffer.get(head.gps_config.g_reserved);
        } else {
            // 기타 태그인 경우 12바이트 건너뜀
            ((Buffer) buffer).position(buffer.position() + 12);
        }

        // A buffer that is too short makes the get calls throw BufferUnderflowException. In the
        // skip branch, the position call throws IllegalArgumentException instead of returning a
        // partial header.
        return head;
    }
}
