/*
 * Fills a 256-entry table at class load that maps each A-law byte to a 16-bit linear sample.
 */
package com.jalviria.fuhoviewer.audio;

public class G711 {

    //A-law byte to 16-bit linear PCM lookup table
    public static short[] aLawDecode = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            int input = i ^ 85;
            int mantissa = (input & 15) << 4;
            int segment = (input & 112) >> 4;
            int value = mantissa + 8;
            if (segment >= 1) {
                value += 256;
            }
            if (segment > 1) {
                value <<= segment - 1;
            }
            // For byte 85, the XOR gives 0, so the segment is 0 and the value is 8; bit 7 is
            // clear, so the result is -8.
            aLawDecode[i] = (short) ((input & 128) == 0 ? -value : value);
        }
    }

}
