/*
 * Serialises a query header into a little-endian byte array for the app packet protocol. toBytes
 * writes five 32-bit fields, three 32-byte text fields and the query count, 120 bytes in all,
 * which matches getSize. The rest of the 510-byte array stays zero.
 */
package com.jalviria.fuhoviewer.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CM_AppPacket {
    public static final int CM_APP_PACKET_TAG = 1346455347;
    public static final int CM_APP_PACKET_VERSION = 909128022;

    public static class QueryHead {
        public static int getSize() {
            return 120;
        }
        public long PacketType, Tag, Version, SerialNumber, PacketSize, QueryCount;
        public String ClientId;
        public String UserName;
        public String Password;

        /**
         * Fields go out in the order Tag, Version, SerialNumber, PacketType, PacketSize, which is
         * not the declaration order. Each long is cut to its low 32 bits.
         */
        public byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(BYTES_LEN);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt((int)Tag);
            buffer.putInt((int)Version);
            buffer.putInt((int)SerialNumber);
            buffer.putInt((int)PacketType);
            buffer.putInt((int)PacketSize);
            buffer.put(fixString(UserName));
            buffer.put(fixString(Password));
            buffer.put(fixString(ClientId));
            buffer.putInt((int)QueryCount);
            return buffer.array();
        }
    }


    static final int BYTES_LEN = 510;

    static final int APP_SMALL_TXTSIZ = 32;
    static final int APP_LARGE_TXTSIZ = 64;

    private static byte[] fixString(String str) { return fixString(str, APP_SMALL_TXTSIZ); }
    /**
     * Encodes str as UTF-8, then truncates or zero-pads it to len bytes, so at the default 32
     * "abc" becomes 3 bytes plus 29 zeros. A string of 32 or more bytes leaves no terminating
     * zero, and a null string throws.
     */
    private static byte[] fixString(String str, int len) {
        return Arrays.copyOf(str.getBytes(StandardCharsets.UTF_8), len);
    }
}
