/*
 * Holds integer codes for IP camera stream settings, arranged as stream mode, then codec, then
 * resolution or stream combination. The codes are small indices that restart near zero in each
 * group, so equal values recur across groups and a code only has meaning next to the group it was
 * chosen from. There is no behaviour here, only constants.
 */
package com.jalviria.fuhoviewer.util;

public class IPCamPrmt {
    /**
     * Stream-mode codes are single 0, dual 1 and triple 2; the same numbers are reused as codec
     * and resolution indices inside each mode.
     */
    public static final int SINGLE_STREAM       = 0;
    public static final int SINGLE_H264         = 0;
    /**
     * Resolution indices 0 to 4 for single-stream H.264; the MPEG-4 block below reuses the same
     * five indices.
     */
    public static final int SINGLE_H264_720     = 0;
    public static final int SINGLE_H264_D1      = 1;
    public static final int SINGLE_H264_SXVGA   = 2;
    public static final int SINGLE_H264_1080    = 3;
    public static final int SINGLE_H264_720MAX60   = 4;

    public static final int SINGLE_MPEG4        = 1;
    public static final int SINGLE_MPEG4_720    = 0;
    public static final int SINGLE_MPEG4_D1     = 1;
    public static final int SINGLE_MPEG4_SXVGA  = 2;
    public static final int SINGLE_MPEG4_1080   = 3;
    public static final int SINGLE_MPEG4_720MAX60    = 4;

    public static final int SINGLE_MEGAPIXEL                       = 2;
    /**
     * Even indices are H.264 and odd ones JPEG, paired by size: 0 and 1 are 2 MP, 2 and 3 are 3
     * MP, 4 and 5 are 5 MP.
     */
    public static final int SINGLE_MEGAPIXEL_H264_2MP              = 0;
    public static final int SINGLE_MEGAPIXEL_JPG_2MP               = 1;
    public static final int SINGLE_MEGAPIXEL_H264_3MP              = 2;
    public static final int SINGLE_MEGAPIXEL_JPG_3MP               = 3;
    public static final int SINGLE_MEGAPIXEL_H264_5MP              = 4;
    public static final int SINGLE_MEGAPIXEL_JPG_5MP               = 5;

    public static final int DUAL_STREAM         = 1;
    public static final int DUAL_H264           = 2;
    /**
     * Several combinations share a value, e.g. DUAL_H264_JPG, DUAL_H264_720_H264_QVGA and
     * DUAL_H264_720_JPEG_VGA are all 0, so a switch cannot give them separate case labels.
     */
    public static final int DUAL_H264_JPG           = 0;
    public static final int DUAL_H264_720_H264_CIF  = 1;
    public static final int DUAL_H264_720_JPEG_720  = 2;
    public static final int DUAL_H264_720_H264_QVGA = 0;
    public static final int DUAL_H264_D1_H264_QVGA  = 2;
    public static final int DUAL_H264_720_JPEG_VGA  = 0;
    public static final int DUAL_H264_D1_JPEG_D1    = 1;
    public static final int DUAL_H264_D1_MPEG4_D1   = 1;
    public static final int DUAL_H264_1080_H264_QVGA = 3;
    public static final int DUAL_H264_1080_H264_CIF = 4;
    public static final int DUAL_H264_1080_H264_VGA = 5;
    public static final int DUAL_H264_MPEG4         = 4;

    public static final int DUAL_MPEG4           = 3;
    public static final int DUAL_MPEG4_JPG         = 1;
    public static final int DUAL_MPEG4_720_MPEG4_QVGA = 0;
    public static final int DUAL_MPEG4_720_JPEG_720   = 2;
    public static final int DUAL_MPEG4_D1_MPEG4_D1    = 1;
    public static final int DUAL_MPEG4_1080_MPEG4_QVGA = 3;
    public static final int DUAL_MPEG4_D1_MPEG4_QVGA  = 2;
    public static final int DUAL_MPEG4_720_JPEG_VGA   = 0;
    public static final int DUAL_MPEG4_D1_JPEG_D1     = 1;

    public static final int TRIPLE_STREAM                = 2;
    public static final int TRIPLE_DUAL_H264_JPG         = 0;
    public static final int TRIPLE_DUAL_MPEG4_JPG        = 1;
    public static final int TRIPLE_H264_720_JPEG_H264_QVGA        = 0;
    public static final int TRIPLE_MPEG4_720_JPEG_MPEG4_QVGA      = 0;
}
