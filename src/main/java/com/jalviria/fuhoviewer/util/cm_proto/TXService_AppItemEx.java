/*
 * Combines a TXService_AppItem and a TXService_PlaybackReq into one 640-byte little-endian record,
 * 492 bytes followed by 148. Decoding runs the two readers one after the other on the same buffer,
 * and encoding concatenates their byte arrays.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TXService_AppItemEx {
    public TXService_AppItem appItem = new TXService_AppItem();
    public TXService_PlaybackReq pbReq = new TXService_PlaybackReq();

    public static final int SIZE = 640;

    public static TXService_AppItemEx fromByteBuffer(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        TXService_AppItemEx item = new TXService_AppItemEx();

        // Both readers share the buffer position; pbReq starts 492 bytes after the start of
        // appItem, wherever the appItem read stopped.
        int start = buffer.position();
        item.appItem = TXService_AppItem.fromByteBuffer(buffer);
        ((Buffer) buffer).position(start + 492);
        // Jumping to start + 492 skips the app item's 4 padding bytes, because
        // TXService_AppItem.fromByteBuffer stops after 488.
        item.pbReq = TXService_PlaybackReq.fromByteBuffer(buffer);

        return item;
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // Each toBytes returns its full fixed-size array, so the two puts fill all 640 bytes
        // before the flip.
        buffer.put(appItem.toBytes());
        buffer.put(pbReq.toBytes());
        ((Buffer) buffer).flip();
        return buffer;
    }

    public byte[] toBytes() {
        return toByteBuffer().array();
    }
}
