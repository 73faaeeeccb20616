/*
 * Encodes and decodes a 16-byte header made of four little-endian 32-bit words, kept as unsigned
 * values in longs. fromBytes fills the fields and toBytes writes back their low 32 bits. The
 * getters present Tag and Version as 4-byte strings, and Type and Size as ints.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TXService_Head {
    public long Tag;
    public long Version;
    public long Type;
    public long Size;

    public static final int BYTE_SIZE = 16;

    public TXService_Head() {}

    // 인스턴스 생성과 동시에 바이트 배열로 초기화
    public TXService_Head(byte[] src) {
        fromBytes(src);
    }

    // 1. 필드 -> 바이트 배열 (직렬화)
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(TXService_Head.BYTE_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt((int) Tag);
        buffer.putInt((int) Version);
        buffer.putInt((int) Type);
        buffer.putInt((int) Size);

        return buffer.array();
    }

    // 2. 바이트 배열 -> 필드 (역직렬화)
    public boolean fromBytes(byte[] src) {
        // Returns false instead of throwing when src is null or shorter than 16 bytes. Any fields
        // read before the failure keep their new values.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(src);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // 부호 없는 32비트 정수를 long으로 온전히 보존
            this.Tag     = buffer.getInt() & 0xFFFFFFFFL;
            this.Version = buffer.getInt() & 0xFFFFFFFFL;
            this.Type    = buffer.getInt() & 0xFFFFFFFFL;
            this.Size    = buffer.getInt() & 0xFFFFFFFFL;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 3. Getter 메서드
    public String getTag() {
        return longToString(this.Tag);
    }

    public String getVersion() {
        return longToString(this.Version);
    }

    /**
     * The cast keeps the low 32 bits, so a Type or Size above 0x7FFFFFFF comes back negative; for
     * example 0xFFFFFFFF gives -1.
     */
    public int getType() {
        return (int) this.Type;
    }

    public int getSize() {
        return (int) this.Size;
    }

    // 하위 32비트를 little-endian 4바이트 문자열로 변환
    public String longToString(Long value) {
        String strHexStream = "";
        try {
            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(value.intValue());
            // Decodes with the platform default charset, taking the bytes in the order they had in
            // the little-endian stream.
            strHexStream = new String(buffer.array());
        } catch (Exception e) {
            // 예외 무시 및 빈 문자열 반환
        }
        return strHexStream;
    }
}
