package com.welbera;

import static org.junit.Assert.assertTrue;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.welbera.audio.Communicatable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends one frame and records the first answer, for an app's run or for the host's callback.
 */
public class Recorder implements Communicatable, BoxDrvCallback {

    // Its length field says 5 bytes follow, so the reader stays silent
    public static final byte[] UNANSWERED = {0x01, 0x02, 0x00, 0x05};

    private final byte[] frame;
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile byte[] received;
    public volatile int error;
    public volatile boolean timedOut;

    public Recorder(byte[] frame) {
        this.frame = frame;
    }

    public byte[] onSend() {
        return frame;
    }

    public void onReceive(byte[] data) {
        received = data;
        done.countDown();
    }

    public void onError(int errCode) {
        error = errCode;
        done.countDown();
    }

    public void onError(int errCode, String message) {
        onError(errCode);
    }

    public void onTimeout() {
        timedOut = true;
        done.countDown();
    }

    public Recorder await() throws InterruptedException {
        assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
        return this;
    }

    /**
     * Waits until a thread waits in the audio library's send, where a stop reaches it, and gives
     * the class whose native it is.
     */
    public static String awaitSend() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
                if (trace.length > 0 && trace[0].isNativeMethod() && trace[0].getMethodName().equals("send")) {
                    return trace[0].getClassName();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no send in progress");
    }
}
