/*
 * Static native counterparts that AudioComm uses when old mode is set.
 */
package com.welbera.audio;

class JniComm {
	static native void      stop();
	static native void      setAudio(Object audioTrack, Object audioRecord);
    static native void      freeAudio();
    static native int       send(byte[] frame, int timeout_s);
    static native byte[]    receive();
}
