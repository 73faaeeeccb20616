/*
 * Builds a 256-entry table of signed 16-bit samples, indexed by the raw input byte, in a static
 * initializer. Callers read aLawDecode directly.
 */
package com.jalviria.audio;

public class G711
{
    public static short[] aLawDecode = new short[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            // The XOR and masks split each byte into a sign bit, a 3-bit shift class and a 4-bit
            // value. For example, i = 0 gives d = 85, t = 80 + 264 = 344, shifted left by 4 to
            // 5504, then negated to -5504.
            int d = (i ^ 85);
            int t = (d & 15) << 4;
            int s = (d & 112) >> 4;

            switch (s)
            {
                case 0:
                    t += 8;
                    break;
                case 1:
                    t += 264;
                    break;
                default:
                    t += 264;
                    t <<= s - 1;
            }
            if ((d & 128) == 0)
            {
                t = -t;
            }

            aLawDecode[i] = (short) t;
        }
    }
}
