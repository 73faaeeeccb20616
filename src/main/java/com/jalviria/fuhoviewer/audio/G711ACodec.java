/*
 * Converts between 16-bit linear samples and A-law bytes using two tables built once at class
 * load, one byte per sample each way. encode drops the low four bits of each sample and looks up
 * the 12-bit result in table12to8. decode indexes table8to16 with the unsigned byte.
 */
package com.jalviria.fuhoviewer.audio;

public class G711ACodec {

    private static byte[] table12to8 = new byte[4096];
    private static short[] table8to16 = new short[256];

    static {

        // Each of the sixteen smallest magnitudes gets its own code; its mirror at 4095 - i adds
        // 128 for the negative half.
        for (int i = 0; i < 16; i++) {
            int quant = i ^ 0x55;
            table12to8[i] = (byte)(quant & 0xff);
            table12to8[4095 - i] = (byte)((quant + 128) & 0xff);
        }

        int index;
        int quant = 16;

        // Segments 1 to 64 double in width and fill indexes 16 to 2047; seg 64 spans 1024 to 2047.
        for (int seg = 1; seg <= 64; seg <<= 1, quant += 16) {

            index = seg << 4;

            for (int i = 0; i < 16; i++) {

                int quantHi = (quant + i) ^ 0x55;
                byte hi = (byte) (quantHi & 0xff);
                byte lo = (byte) ((quantHi + 128) & 0xff);

                // each code covers "seg" entries, mirrored for negative samples
                for (int end = index + seg; index < end; index++) {
                    table12to8[index] = hi;
                    table12to8[4095 - index] = lo;
                }
            }
        }

        for (int i = 0; i < 16; i++) {
            short s = (short) (i << 4);
            table8to16[i ^ 0x55] = s;
            // Casting 65536 - s to short yields -s, and zero stays zero.
            table8to16[(i + 128) ^ 0x55] = (short)(65536 - s);
        }

        for (int seg = 1; seg <= 7; seg++) {
            index = seg << 4;
            for (int i = 0; i < 16; i++, index++) {
                short s = (short) ((16 + i) << (seg + 3));
                table8to16[index ^ 0x55] = s;
                table8to16[(index + 128) ^ 0x55] = (short)(65536 - s);
            }
        }
    }


    public int decode(short[] out, byte[] data, int size, int sample) {
        int index = 0;
        for (int i = 0; i < size; i++) {
            short s = table8to16[(int) (data[sample++] & 0xff)];
            out[index++] = s;
        }

        return size;
    }


    public int encode(short[] data, int size, byte[] out, int sample) {
        int index = 0;
        for (int i = 0; i < size; i++) {
            // Through the mask, negative samples land in 2048 to 4095: -16 becomes 0xFFF0, which
            // is index 4095.
            int s = (int)(data[index++] & 0xffff) >> 4;
            byte b = (byte) table12to8[s];
            out[sample++] = b;
        }

        return size;
    }

    public int getSampleCount(int size) {
        return size;
    }
}
