/*
 * Holds one fixed 304-byte little-endian session record and converts it to and from a ByteBuffer
 * field by field in one order. Unlike TXService_AppItem it has no trailing padding, so
 * fromByteBuffer consumes exactly SIZE bytes. The string helpers fill and read the zero-padded
 * text arrays.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class TXService_AppSessionItem {
    /**
     * Five 32-byte text fields (160), direction and source (2), old_ch (2), reserved (4), channel
     * (8) and sessionid (128) add up to 304.
     */
    public static final int SIZE = 304;

    public byte[] username = new byte[32];
    public byte[] password = new byte[32];
    public byte[] clientid = new byte[32];
    public byte[] deviceid = new byte[32];
    public byte[] param = new byte[32];
    public byte direction;
    public byte source;
    public short old_ch;
    public byte[] reserved = new byte[4];
    /**
     * Read and written as a full 8-byte value at offset 168, right after the 4 reserved bytes.
     */
    public long channel;
    public byte[] sessionid = new byte[128];

    public static TXService_AppSessionItem fromByteBuffer(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        TXService_AppSessionItem item = new TXService_AppSessionItem();

        buffer.get(item.username);
        buffer.get(item.password);
        buffer.get(item.clientid);
        buffer.get(item.deviceid);
        buffer.get(item.param);

        item.direction = buffer.get();
        item.source = buffer.get();
        item.old_ch = buffer.getShort();

        buffer.get(item.reserved);

        item.channel = buffer.getLong();
        buffer.get(item.sessionid);

        return item;
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(username);
        buffer.put(password);
        buffer.put(clientid);
        buffer.put(deviceid);
        buffer.put(param);

        buffer.put(direction);
        buffer.put(source);
        buffer.putShort(old_ch);

        buffer.put(reserved); // put reserved

        buffer.putLong(channel);
        buffer.put(sessionid);

        ((Buffer) buffer).flip();
        return buffer;
    }

    public byte[] toBytes() {
        return toByteBuffer().array();
    }

    // String을 바이트 배열로 채우는 도우미 메서드
    public static void setFixedString(byte[] field, String value) {
        // Follows the same rules as in TXService_AppItem: the UTF-8 bytes are truncated to the
        // field length and the remainder is zeroed. The length check only skips a loop that would
        // run zero times.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(data.length, field.length);
        System.arraycopy(data, 0, field, 0, len);
        if (len < field.length) {
            for (int i = len; i < field.length; i++) {
                field[i] = 0;
            }
        }
    }

    public static String getFixedString(byte[] field) {
        int len = 0;
        while (len < field.length && field[len] != 0) {
            len++;
        }
        return new String(field, 0, len, StandardCharsets.UTF_8);
    }
}
