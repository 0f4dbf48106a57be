/*
 * Tests WelberaIposDriver through the host's interface, with one Recorder registered as the
 * callback so that each test awaits the first answer, timeout or error. setUp runs initDriver and
 * register before each test. The tests cover the version text, a swipe frame's answer, the
 * resend-then-timeout path, closing mid-exchange, and sending with no callback.
 */
package com.welbera.ipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbera.Recorder;
import com.welbera.audio.AudioError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelberaIposDriverTest {

    static final byte[] SWIPE = {(byte) 0xe1, 0x02, 0x00, 0x03, 0x01, 0x02, 0x03};
    /**
     * The answer repeats type and cmd, adds status 00 and length 00 03, and carries the sent data
     * back.
     */
    static final byte[] SWIPE_ANSWER = {(byte) 0xe1, 0x02, 0x00, 0x00, 0x03, 0x01, 0x02, 0x03};

    WelberaIposDriver driver;
    /**
     * Its frame is null because the driver supplies the frames; only the callback side is used.
     */
    Recorder callback = new Recorder(null);

    @Before
    public void setUp() {
        driver = new WelberaIposDriver();
        driver.initDriver(RuntimeEnvironment.getApplication());
        driver.register(callback);
    }

    @Test
    public void getVersionNamesTheLibraryWithDefaultSettings() {
        assertEquals("Vi108_UMS_T1.06, using AudioSDK_Android_Static_V1.02.03: AudioSDK_jar_V1.02.03, "
                + "SYD_AudioComm stand-in: frequency 4, amplitude 24576, pre-record 0 ms, empty 400 ms, "
                + "rubbish 250 ms", WelberaIposDriver.GetVersion());
    }

    @Test
    public void openThenSendDeliversTheAnswer() throws InterruptedException {
        assertTrue(driver.checkAndOpenDevice());
        assertTrue(driver.send(SWIPE));
        assertArrayEquals(SWIPE_ANSWER, callback.await().received);
    }

    @Test
    public void unansweredFrameIsSentTwiceThenTimesOut() throws InterruptedException {
        assertTrue(driver.checkAndOpenDevice());
        long start = System.currentTimeMillis();
        assertTrue(driver.send(Recorder.UNANSWERED));
        assertTrue(callback.await().timedOut);
        // At least two 4000 ms waits must pass, one for the send and one for the resend, before
        // onTimeout.
        assertTrue(System.currentTimeMillis() - start >= 2 * 4000);
    }

    @Test
    public void closeDeviceStopsTheExchange() throws InterruptedException {
        assertTrue(driver.checkAndOpenDevice());
        assertTrue(driver.send(Recorder.UNANSWERED));
        // Waiting for the native send makes sure closeDevice interrupts a running exchange instead
        // of racing with its start.
        Recorder.awaitSend();
        driver.closeDevice();
        assertEquals(AudioError.AUDIO_COMM_STOP, callback.await().error);
    }

    @Test
    public void toStringNamesTheDriver() {
        assertEquals("示例驱动", driver.toString());
    }

    @Test
    public void sendWithoutCallbackIsRefused() {
        driver.unregister();
        assertFalse(driver.send(SWIPE));
    }
}
