/*
 * Holds one fixed 492-byte little-endian record of login and uplink fields, and decodes it from or
 * encodes it to a ByteBuffer in the same field order. fromByteBuffer reads 488 bytes from the
 * caller's buffer and leaves the 4 trailing padding bytes unread. toByteBuffer writes all 492
 * bytes, with the padding as zeros. The static string helpers convert between Java strings and the
 * zero-padded fixed byte arrays that the text fields hold.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class TXService_AppItem {
    /**
     * Sum of the field widths: 160 bytes of ids, 3 single bytes, 128+2 and 128+2 for the two
     * address/port pairs, 64 for the net credentials, 1 for main_stream, then 4 padding bytes, for
     * 492 in all.
     */
    public static final int SIZE = 492;

    public byte[] username = new byte[32];
    public byte[] password = new byte[32];
    public byte[] clientid = new byte[32];
    public byte[] deviceid = new byte[64];
    public byte direction;
    public byte source;
    public byte channel;
    public byte[] uplink_address = new byte[128];
    public short uplink_tcpport;
    public byte[] uplink_forcerelay_addr = new byte[128];
    public short uplink_forcerelay_port;
    public byte[] net_userid = new byte[32];
    public byte[] net_passwd = new byte[32];
    public byte main_stream;

    // 1. ByteBuffer로부터 TXService_AppItem 생성
    public static TXService_AppItem fromByteBuffer(ByteBuffer buffer) {
        // This switches the caller's buffer to little-endian as a side effect. Each array read
        // takes the full preallocated length of its field, so the array sizes define the layout.
        buffer.order(ByteOrder.LITTLE_ENDIAN); // little-endian 사용

        TXService_AppItem item = new TXService_AppItem();

        buffer.get(item.username);
        buffer.get(item.password);
        buffer.get(item.clientid);
        buffer.get(item.deviceid);

        item.direction = buffer.get();
        item.source = buffer.get();
        item.channel = buffer.get();

        buffer.get(item.uplink_address);
        item.uplink_tcpport = buffer.getShort();
        buffer.get(item.uplink_forcerelay_addr);
        item.uplink_forcerelay_port = buffer.getShort();
        buffer.get(item.net_userid);
        buffer.get(item.net_passwd);
        item.main_stream = buffer.get();

        return item;
    }

    // 2. TXService_AppItem → ByteBuffer (패킷 전송용)
    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(username);
        buffer.put(password);
        buffer.put(clientid);
        buffer.put(deviceid);

        buffer.put(direction);
        buffer.put(source);
        buffer.put(channel);

        buffer.put(uplink_address);
        buffer.putShort(uplink_tcpport);
        buffer.put(uplink_forcerelay_addr);
        buffer.putShort(uplink_forcerelay_port);
        buffer.put(net_userid);
        buffer.put(net_passwd);
        buffer.put(main_stream);

        // 패딩 (main_stream 이후 4바이트)
        buffer.put((byte) 0); // reserved
        buffer.put((byte) 0); // reserved
        buffer.put((byte) 0); // reserved
        buffer.put((byte) 0); // reserved

        ((Buffer) buffer).flip(); // 전송 준비
        return buffer;
    }

    // 옵션: 바로 byte[]로 뽑고 싶을 때
    public byte[] toBytes() {
        // Returns the whole 492-byte backing array whatever the flip did, because the buffer was
        // allocated at exactly SIZE and filled completely.
        return toByteBuffer().array();
    }

    // String을 바이트 배열로 채우는 도우미 메서드
    public static void setFixedString(byte[] field, String value) {
        // Copies at most field.length UTF-8 bytes and zeroes the rest. A value as long as the
        // field leaves no terminating zero: a 32-byte name fills all 32 bytes of username.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(data.length, field.length);
        System.arraycopy(data, 0, field, 0, len);
        // 나머지는 0으로 채움
        for (int i = len; i < field.length; i++) {
            field[i] = 0;
        }
    }

    /**
     * Scans up to the first zero byte or the end of the field, so a completely filled field
     * decodes all of its bytes.
     */
    public static String getFixedString(byte[] field) {
        int len = 0;
        while (len < field.length && field[len] != 0) {
            len++;
        }
        return new String(field, 0, len, StandardCharsets.UTF_8);
    }
}
