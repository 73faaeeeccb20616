/*
 * Declares native methods whose bodies live in the H264Util native library, which is loaded once
 * when the class initializes.
 */
package com.jalviria.vacronviewer.jni;

public class H264Util {

    public native byte[]jniconvertARGBToYUV(int[] buffer, int width, int height);
    public native int[] jniconvertByteToColor(byte[] buffer);

    public native int[] jniconvertHMirror(int[] argb, int width, int height);

    public native int[] jniconvertVMirror(int[] argb, int width, int height);
    static {
        System.loadLibrary("H264Util");
    }

}
