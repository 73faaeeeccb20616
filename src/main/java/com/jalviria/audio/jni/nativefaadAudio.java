package com.jalviria.audio.jni;

/**
 * The type of AV_CtrlList's unused AAC decoder field; nothing calls it.
 */
public class nativefaadAudio {
}
