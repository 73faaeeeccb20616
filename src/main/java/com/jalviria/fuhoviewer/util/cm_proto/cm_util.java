/*
 * Collects protocol constants (frame type codes, service and stream types, tags, versions,
 * resolutions and ports) and three byte helpers. The helpers are a little-endian int encoder, a
 * fixed-length ASCII field builder and an exact-length read from an InputStream. They keep no
 * state and do not call each other.
 */
package com.jalviria.fuhoviewer.util.cm_proto;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class cm_util {
    /**
     * Frame type codes: H264 kinds 0x01 to 0x07, H265 0x10 and 0x12, MP4V 0x20 to 0x25, MJPG 0x40
     * and IVAData 0x90, with 0x00 for unknown.
     */
    public static final int TXVideo_Frame_Unknown = 0x00;
    public static final int TXVideo_H264_FULLIVOP = 0x01;
    public static final int TXVideo_H264_IVOP = 0x02;
    public static final int TXVideo_H264_PVOP = 0x03;
    public static final int TXVideo_H264_BVOP = 0x04;
    public static final int TXVideo_H264_SPS = 0x05;
    public static final int TXVideo_H264_PPS = 0x06;
    public static final int TXVideo_H264_USER = 0x07;

    public static final int TXVideo_H265_FULLIVOP = 0x10;
    public static final int TXVideo_H265_PVOP = 0x12;

    public static final int TXService_Type_AppLogin = 0x0002;
    public static final int TXService_Type_ServerOK = 0x0080;

    /**
     * Equal to the 32- and 64-byte text field lengths used in TXService_AppItem.
     */
    public static final int TXSERVICE_SMALL_TXTSIZ = 32;
    public static final int TXSERVICE_LARGE_TXTSIZ = 64;

    public static final int TXStream_Source_Video = 0x0001;
    public static final int TXStream_Source_HTTPVideo = 0x42;
    public static final int TXStream_Source_PBRecordAV = 0x0005;
    public static final int TXStream_Source_RecList = 0x0006;
    public static final int TXStream_Direction_Download = 0x0002;

    public static final long TXSERVICE_TAG = 0x58544733;
    public static final long TXSERVICE_VERSION = 0x30303156;

    public static final long TXSTREAM_TAG=0x53544733;
    public static final long TXSTREAM_VERSION=0x30303156;

    public static final int TXS_DEFPORT = 23889;
    public static final int TXVideo_IVAData = 0x90;
    public static final int TXVideo_MP4V_FULLIVOP = 0x21;
    public static final int TXVideo_MP4V_IVOP = 0x22;
    public static final int TXVideo_MP4V_PVOP = 0x23;
    public static final int TXVideo_MP4V_BVOP = 0x24;
    public static final int TXVideo_MP4V_VOL = 0x20;
    public static final int TXVideo_MP4V_USER = 0x25;
    public static final int TXVideo_MJPG = 0x40;

    /**
     * Resolution codes fall into two ranges, 0x00 to 0x08 and 0x20 to 0x25 for the MJPG sizes.
     */
    public static final int TXVideo_Resolution_Unknown = 0x00; /* unknown video resolution */
    public static final int TXVideo_Resolution_QCIF = 0x01; /* QCIF video resolution */
    public static final int TXVideo_Resolution_CIF = 0x02; /* CIF video resolution */
    public static final int TXVideo_Resolution_HalfD1 = 0x03; /* Half D1 video resolution */
    public static final int TXVideo_Resolution_D1 = 0x04; /* D1 video resolution */
    public static final int TXVideo_Resolution_720P = 0x05; /* HD 720P video resolution */
    public static final int TXVideo_Resolution_1080P = 0x06; /* HD 1080P video resolution */
    public static final int TXVideo_Resolution_704x480 = 0x07; /* D1 video resolution */
    public static final int TXVideo_Resolution_176x120 = 0x08; /* 176x120 video resolution */

    public static final int TXVideo_Resolution_QVGA = 0x20; /* MJPG video resolution QVGA */
    public static final int TXVideo_Resolution_VGA = 0x21; /* MJPG video resolution VGA */
    public static final int TXVideo_Resolution_XGA = 0x22; /* MJPG video resolution XGA */
    public static final int TXVideo_Resolution_SXGA = 0x23; /* MJPG video resolution SXGA */
    public static final int TXVideo_Resolution_UXGA = 0x24; /* MJPG video resolution UXGA */
    public static final int TXVideo_Resolution_5M = 0x25; /* MJPG video resolution 5Megapixel */

    /* for EvnService UDP Port */
    public static final int STATION_EvnService_UdpPort = 23681;

    /* for TxsService UDP Port */
    public static final int STATION_TxsService_UdpPort = 23683;

    /* for DevService UDP Port */
    public static final int STATION_DevService_UdpPort = 12579;

    /* for AppService TCP Port */
    public static final int STATION_AppService_TcpPort = 23680;

    /* for VcpService UDP Port */
    public static final int STATION_VcpService_UdpPort = 6060;

    /* for NAS Storage Port */
    public static final int STATION_NAS_StoragePort = 19810;
    public static final int STATION_NAS_RemoteStoragePort = 17810;
    public static final int STATION_GMS_StoragePort = 8900;
    public static final int STATION_DK_StoragePort = 19811;

    /**
     * int를 little-endian byte[] 로 변환한다.
     */
    public static byte[] toByteArray(int i) {
        byte[] result = new byte[4];

        // Each pass takes the current top byte and then shifts left, filling the array from index
        // 3 down, so the least significant byte lands at index 0. For example, 0x01020304 gives
        // {0x04, 0x03, 0x02, 0x01}.
        for(int k = 3; k >= 0; k--) {
            result[k] = Long.valueOf(i >>> 24).byteValue();
            i <<= 8;
        }
        return result;
    }

    /**
     * Null yields len zero bytes. Otherwise the US-ASCII bytes, with unmappable characters
     * replaced by '?', are truncated or zero-padded to len; for example, "abc" with len 5 gives 61
     * 62 63 00 00. A negative len throws.
     */
    public static byte[] toFixedBytes(String strData, int len) {
        if(strData == null) {
            return new byte[len];
        }
        return Arrays.copyOf(strData.getBytes(StandardCharsets.US_ASCII), len);
    }

    /**
     * Loops because one read may return fewer bytes than asked. Returns true only once len bytes
     * are stored at result[off..off+len), and false on end of stream or a socket timeout, leaving
     * any partial data in result. Other IOExceptions propagate to the caller.
     */
    public static boolean readFully(InputStream in, byte[] result, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            try {
                int result2 = in.read(result, off + total, len - total);
                if (result2 == -1) {
                    return false;
                }
                total += result2;
            } catch (SocketTimeoutException e) {
                Log.d("TAG_20250820", "SocketTimeoutException e" + e.getMessage());
                return false;
            }
        }

        return true;
    }

}
