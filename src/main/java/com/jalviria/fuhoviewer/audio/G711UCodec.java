/*
 * Converts between 16-bit linear samples and μ-law bytes using tables built once at class load,
 * one byte per sample each way. encode keeps 13 bits of each sample as an index into table13to8,
 * and decode looks up the unsigned byte in table8to16.
 */
package com.jalviria.fuhoviewer.audio;

public class G711UCodec {

    private static byte[] table13to8 = new byte[8192];
    private static short[] table8to16 = new short[256];

    static {

        int quant = 0;
        byte hi = 0;
        byte lo = 0;
        int index = 0;

        for (int seg = 1; seg <= 128; seg <<= 1, quant += 16) {

            // Each segment starts where the previous one ended: seg 1 covers 0 to 15, seg 2 covers
            // 16 to 47, and so on up to seg 128, which ends at 4079.
            index = (seg << 4) - 16;

            for (int i = 0; i < 16; i++) {

                int quantHi = (quant + i) ^ 0x7f;
                hi = (byte)(quantHi & 0xff);
                lo = (byte)((quantHi + 128) & 0xff);

                // each code covers "seg" entries, mirrored for negative samples
                for (int end = index + seg; index < end; index++) {
                    table13to8[index] = hi;
                    table13to8[8191 - index] = lo;
                }
            }
        }

        for (int seg = 0; seg <= 7; seg++) {
            index = seg << 4;
            for (int i = 0; i < 16; i++, index++) {
                // The shift binds after the subtraction, so seg 1 with i 0 gives (32 - 16) << 3 =
                // 128.
                short s = (short) (((16 + i) << seg) - 16 << 3);
                table8to16[index ^ 0x7f] = s;
                table8to16[(index + 128) ^ 0x7f] = (short)(65536 - s);
            }
        }
    }


    /**
     * Reads from data starting at offset sample but writes to out from index 0; encode does the
     * reverse.
     */
    public int decode(short[] out, byte[] data, int size, int sample) {
        int index = 0;
        for (int i = 0; i < size; i++) {
            short s = table8to16[(int)data[sample++] & 0xff];
            out[index++] = s;
        }

        return size;
    }


    public int encode(short[] data, int size, byte[] out, int sample) {
        int index = 0;
        for (int i = 0; i < size; i++) {
            // The arithmetic shift plus the masks keep 13 bits, so negatives fall in the upper
            // half. For example, -8 becomes -1 and then index 8191.
            int s = ((int) data[index++] >> 3) & 0xffff;
            byte b = (byte) table13to8[s & 0x1fff];
            out[sample++] = b;
        }

        return size;
    }

    public int getSampleCount(int size) {
        return size;
    }
}
