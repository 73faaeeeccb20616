/*
 * Static helpers for a socket protocol and playback timing: one reads a single LF-terminated text
 * line from a stream one byte at a time, and one decides whether a playback start time has passed
 * its end time. Three record-type codes are also kept here.
 */
package com.jalviria.fuhoviewer.util;

import android.util.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CMS_Util {

    public static final int REC_NORMAL_TYPE = 0;
    public static final int REC_MOTION_TYPE = 1;
    public static final int REC_ALARM_TYPE = 2;

    /**
     * Fills line with up to length bytes, drops each CR and replaces the LF with 0. It returns the
     * count stored, or -1 on end of stream or an I/O error. For input "OK\r\n", O and K go to
     * indexes 0 and 1. The CR lands at index 2 without advancing, the LF then overwrites it, and
     * the result is 2.
     */
    public static int SocketRecvLine(InputStream input_stream, byte[] line, int length) {
        int i;
        for(i = 0; i < length; i++)
            line[i] = 0;

        i = 0;
        while(i < length) {
            try {
                if (input_stream.read(line, i, 1) <= 0) {
                    i = -1;
                    break;
                }
                if (line[i] == '\n') {
                    line[i] = 0;
                    break;
                }
                if (line[i] == '\r')
                    continue;
                else
                    i++;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TAG", "SocketRecvLine:" + e.getMessage());
                i = -1;
                break;
            }
        }

        return i;
    }

    /**
     * True only when starttime parses to a strictly later instant than endtime. Equal times, or
     * either string not matching the pattern with its literal '+' between date and time, give
     * false.
     */
    public static boolean isPlayEnd(String starttime, String endtime){
        boolean result = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");

            Date dateStart = sdf.parse(starttime);
            Date dateEnd = sdf.parse(endtime);

            if (dateStart.getTime() > dateEnd.getTime())
                result = true;

        } catch (Exception ignored) {
        }

        return result;
    }
}
