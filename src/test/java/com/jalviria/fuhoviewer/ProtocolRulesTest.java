/*
 * Checks the talk-audio u-law codec and the byte layouts used with the recorder and WinNVR peers.
 * It serializes 3GTX request heads and 3GAP query heads and reads their fields back at fixed
 * little-endian offsets. It also parses a hand-built 36-byte 3GTS frame head, runs a chunked-read
 * helper against a stream that yields one byte per call, and tests the version rule that picks the
 * WinNVR device-list record size. Each test calls Host.launch() first.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalviria.fuhoviewer.audio.G711UCodec;
import com.jalviria.fuhoviewer.util.CM_AppPacket;
import com.jalviria.fuhoviewer.util.GetWinNVRUtilThread;
import com.jalviria.fuhoviewer.util.cm_proto.TXService_AppSessionItem;
import com.jalviria.fuhoviewer.util.cm_proto.TXService_Head;
import com.jalviria.fuhoviewer.util.cm_proto.TXStream_Head;
import com.jalviria.fuhoviewer.util.cm_proto.cm_util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Host;

/** The talk codec and the byte layouts of the WinNVR / CM exchanges (shared/notes/peers.md). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    /**
     * Decodes a fixed-width field as ASCII, so an expected string must match byte for byte, with
     * no trimming of padding.
     */
    private static String text(byte[] b, int at, int len) {
        return new String(b, at, len, StandardCharsets.US_ASCII);
    }

    /**
     * Reads wrapped bytes in little-endian order; every int and long in these layouts is checked
     * that way.
     */
    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Talk audio: a 16-bit sample encoded to u-law and decoded comes back at its level and sign. */
    @Test
    public void uLawKeepsEachSamplesLevelAndSign() {
        Host.launch();
        short[] pcm = { 40, -40, 300, -300, 1000, -1000, 5000, -5000, 20000, -20000 };
        byte[] law = new byte[pcm.length];
        short[] back = new short[pcm.length];
        G711UCodec codec = new G711UCodec();
        codec.encode(pcm, pcm.length, law, 0);
        codec.decode(back, law, law.length, 0);
        for (int i = 0; i < pcm.length; i++) {
            // The allowed error grows with the sample's size: 20000 may come back off by up to
            // 20000/12+16 = 1682, while 40 may be off by only 19. A sign flip on the larger
            // samples would exceed this.
            assertTrue(pcm[i] + " came back as " + back[i], Math.abs(back[i] - pcm[i]) <= Math.abs(pcm[i]) / 12 + 16);
        }
    }

    /** The 3GTX playback/list request: head, then deviceid @96, param @128, direction @160, source @161, channel @168. */
    @Test
    public void playbackRequestAndStreamHeadsHaveTheirLayouts() throws Exception {
        Host.launch();
        TXService_Head head = new TXService_Head();
        head.Tag = cm_util.TXSERVICE_TAG;
        head.Version = cm_util.TXSERVICE_VERSION;
        head.Type = cm_util.TXService_Type_AppLogin;
        head.Size = TXService_AppSessionItem.SIZE;
        byte[] h = head.toBytes();
        // The tag and version are written as the 8 ASCII characters "3GTXV100". Type then follows
        // at offset 8 and Size at 12.
        assertEquals("3GTXV100", text(h, 0, 8));
        assertEquals(2, le(h).getInt(8));
        assertEquals(304, le(h).getInt(12));

        TXService_AppSessionItem item = new TXService_AppSessionItem();
        item.deviceid = cm_util.toFixedBytes("_17_32", item.deviceid.length);
        item.param = cm_util.toFixedBytes("2024/06/05 10:00:00Z_9_0", item.param.length);
        item.direction = cm_util.TXStream_Direction_Download;
        item.source = cm_util.TXStream_Source_RecList;
        item.channel = 17;
        byte[] s = item.toBytes();
        assertEquals(304, s.length);
        assertEquals("_17_32", text(s, 96, 6));
        // The byte right after "_17_32" must be zero, so toFixedBytes pads the 32-byte deviceid
        // field with zeros.
        assertEquals(0, s[102]);
        assertEquals("2024/06/05 10:00:00Z_9_0", text(s, 128, 24));
        assertEquals(2, s[160]);
        assertEquals(6, s[161]);
        // Channel takes an 8-byte little-endian slot at 168, after direction at 160 and source at
        // 161.
        assertEquals(17L, le(s).getLong(168));

        // 3GTS frame head: 24 bytes, then a 12-byte 'V' or 'A' config
        ByteBuffer f = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        // This builds 20 bytes of tag, version, a word of 7, time and size, then 4 bytes of kind,
        // source, channel and a spare. That makes the 24-byte head. Time 0xF0000000 has its top
        // bit set, so putInt stores a negative int.
        f.putInt((int) cm_util.TXSTREAM_TAG).putInt((int) cm_util.TXSTREAM_VERSION).putInt(7).putInt(0xF0000000).putInt(5000);
        f.put((byte) 2).put((byte) 0x42).put((byte) 3).put((byte) 0);
        // The 12-byte config at offset 24 holds the tag 'V', resolution 5, frame rate 15, a pad
        // byte, a bitrate with its top bit set, another pad, and frame type 0x10.
        f.put((byte) 'V').put((byte) 5).put((byte) 15).put((byte) 0).putInt(0x80000000).put((byte) 0).put((byte) 0x10);
        TXStream_Head v = TXStream_Head.fromByteBuffer(ByteBuffer.wrap(f.array()));
        assertEquals(cm_util.TXSTREAM_TAG, v.tag);
        // Expecting 0xF0000000L rather than a negative number shows the head reads time as an
        // unsigned 32-bit value; the bitrate check below does the same.
        assertEquals(0xF0000000L, v.time);
        assertEquals(5000, v.size);
        assertEquals(0x42, v.s_source);
        assertEquals(3, v.s_channel);
        assertEquals(5, v.v_config.v_resolution);
        assertEquals(15, v.v_config.v_framerate);
        assertEquals(0x80000000L, v.v_config.v_bitrate);
        assertEquals(cm_util.TXVideo_H265_FULLIVOP, v.v_config.v_frametype);
        // Only the tag byte changes, so the same 12 bytes must now be read as an audio config.
        // Byte 25, the 5, becomes a_format and v_config stays null.
        f.put(24, (byte) 'A');
        TXStream_Head a = TXStream_Head.fromByteBuffer(ByteBuffer.wrap(f.array()));
        assertEquals(0x41, a.firstTag);
        assertNull(a.v_config);
        assertEquals(5, a.a_config.a_format);
        // a config block of another tag is skipped whole, to the head's end
        f.put(24, (byte) 'X');
        ByteBuffer other = ByteBuffer.wrap(f.array());
        assertEquals('X', TXStream_Head.fromByteBuffer(other).firstTag);
        // Position 36 shows the parser consumes the full 24+12 bytes even for an unknown tag,
        // leaving the buffer at the next frame.
        assertEquals(36, other.position());

        // a reply arriving a byte at a time is read whole; a short one is refused
        byte[] got = new byte[4];
        FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 })) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Caps every read at one byte, so readFully has to loop four times to fill the
                // array.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertTrue(cm_util.readFully(slow, got, 0, 4));
        assertEquals("[1, 2, 3, 4]", Arrays.toString(got));
        // Three bytes for a four-byte request gives false rather than a partly filled array.
        assertFalse(cm_util.readFully(new ByteArrayInputStream(new byte[3]), got, 0, 4));
    }

    /** The 3GAP query to a WinNVR server, and the server version that picks its device-list record size. */
    @Test
    public void winNvrQueryHeadAndVersionRule() {
        Host.launch();
        CM_AppPacket.QueryHead q = new CM_AppPacket.QueryHead();
        q.Tag = CM_AppPacket.CM_APP_PACKET_TAG;
        q.Version = CM_AppPacket.CM_APP_PACKET_VERSION;
        q.SerialNumber = 9;
        q.PacketType = 0x53;
        q.PacketSize = CM_AppPacket.QueryHead.getSize();
        q.UserName = "admin";
        q.Password = "pw";
        q.ClientId = "acc-12345678";
        q.QueryCount = 1;
        // From the offsets, the head has an 8-byte tag and version, then serial, type and size
        // ints at 8, 12 and 16. Next come 32-byte user, password and client-id fields at 20, 52
        // and 84, then the count at 116, for 120 bytes in all.
        byte[] b = q.toBytes();
        assertEquals("3GAPV106", text(b, 0, 8));
        assertEquals(9, le(b).getInt(8));
        assertEquals(0x53, le(b).getInt(12));
        assertEquals(120, le(b).getInt(16));
        assertEquals("admin", text(b, 20, 5));
        assertEquals("pw", text(b, 52, 2));
        assertEquals("acc-12345678", text(b, 84, 12));
        assertEquals(1, le(b).getInt(116));

        // from 1.0.9.8 on the records carry a 64-byte driver name
        assertEquals("N", GetWinNVRUtilThread.versionCompareForWinNVR("1.0.9.7", "1.0.9.8"));
        assertEquals("Y", GetWinNVRUtilThread.versionCompareForWinNVR("1.0.9.8", "1.0.9.8"));
        assertEquals("Y", GetWinNVRUtilThread.versionCompareForWinNVR("1.0.10.0", "1.0.9.8"));
        // "1.1" has fewer parts but still wins, because its second part, 1, already beats 0.
        assertEquals("Y", GetWinNVRUtilThread.versionCompareForWinNVR("1.1", "1.0.9.8"));
    }
}
