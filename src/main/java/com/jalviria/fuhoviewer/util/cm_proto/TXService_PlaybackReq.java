/*
 * Holds a 148-byte little-endian playback request: a 128-byte clientID followed by five 32-bit
 * ints, read and written in that order. fromByteBuffer advances the caller's buffer by exactly 148
 * bytes, which equals the space TXService_AppItemEx reserves after the app item.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TXService_PlaybackReq {
    public static final int SIZE = 148;

    public byte[] clientID = new byte[128];
    public int start_time;
    public int stop_time;
    public int speed;
    public int nodecode;
    public int playmain;

    public static TXService_PlaybackReq fromByteBuffer(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        TXService_PlaybackReq pb = new TXService_PlaybackReq();

        buffer.get(pb.clientID);
        pb.start_time = buffer.getInt();
        pb.stop_time = buffer.getInt();
        pb.speed = buffer.getInt();
        pb.nodecode = buffer.getInt();
        pb.playmain = buffer.getInt();

        return pb;
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(clientID);
        buffer.putInt(start_time);
        buffer.putInt(stop_time);
        buffer.putInt(speed);
        buffer.putInt(nodecode);
        buffer.putInt(playmain);
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * Returns the full 148-byte backing array.
     */
    public byte[] toBytes() {
        return toByteBuffer().array();
    }
}
