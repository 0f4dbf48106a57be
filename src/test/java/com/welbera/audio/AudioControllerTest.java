/*
 * Exercises AudioController with Recorder: a run that delivers the reader's answer, stop cutting
 * off an exchange, rejected parameters, the busy and timeout errors, and switching between the two
 * native senders. setUp builds a fresh controller from the Robolectric application context for
 * each test. Recorder.awaitSend finds which class's native send a thread is blocked in, and the
 * tests use it to know that an exchange is in flight before they stop it.
 */
package com.welbera.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.welbera.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    static final byte[] OPEN = {(byte) 0xe0, 0x01, 0x00, 0x00};
    /**
     * Repeats OPEN's type and cmd, then carries status 00, length 00 07 and the seven payload
     * bytes.
     */
    static final byte[] OPEN_ANSWER = {(byte) 0xe0, 0x01, 0x00, 0x00, 0x07, 'w', 'e', 'l', 'b', 'e', 'r', 'a'};

    AudioManager audioManager;
    AudioController controller;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        controller = new AudioController(context);
    }

    @Test
    public void runDeliversTheAnswer() throws InterruptedException {
        Recorder comm = new Recorder(OPEN);
        controller.run(comm);
        assertArrayEquals(OPEN_ANSWER, comm.await().received);
        assertFalse(controller.isRunning());
    }

    @Test
    public void stopEndsTheExchangeAndVolumeIsMaximalOnlyDuringIt() throws InterruptedException {
        // Sets a known level of 3, so the test can check that the volume is restored after stop.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Recorder comm = new Recorder(Recorder.UNANSWERED);
        controller.run(comm);
        assertEquals("com.welbera.audio.AudioComm", Recorder.awaitSend());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.stop();
        assertEquals(AudioError.AUDIO_COMM_STOP, comm.await().error);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(controller.isRunning());
    }

    @Test
    public void invalidParameters() throws InterruptedException {
        // Null and empty frames are rejected before any exchange starts.
        Recorder[] comms = {new Recorder(null), new Recorder(new byte[0]), new Recorder(OPEN), new Recorder(OPEN)};
        controller.run(comms[0]);
        controller.run(comms[1]);
        // Timeouts of 0 and 30 are both refused here, while the default and 1 are accepted in the
        // other tests.
        controller.run(comms[2], 0);
        controller.run(comms[3], 30);
        for (Recorder comm : comms) {
            assertEquals(AudioError.AUDIO_COMM_PARAM_INVALID, comm.await().error);
        }
    }

    @Test
    public void secondRunIsBusyAndFirstTimesOut() throws InterruptedException {
        Recorder first = new Recorder(Recorder.UNANSWERED);
        Recorder second = new Recorder(OPEN);
        // A timeout of 1 on a frame the reader never answers keeps the first run busy, so the
        // second run is refused.
        controller.run(first, 1);
        controller.run(second);
        assertEquals(AudioError.AUDIO_IO_BUSY, second.await().error);
        assertEquals(AudioError.AUDIO_COMM_TIMEOUT, first.await().error);
    }

    @Test
    public void oldModeGoesThroughJniComm() throws InterruptedException {
        controller.setOldMode();
        Recorder comm = new Recorder(OPEN);
        controller.run(comm);
        assertArrayEquals(OPEN_ANSWER, comm.await().received);

        Recorder unanswered = new Recorder(Recorder.UNANSWERED);
        controller.run(unanswered);
        assertEquals("com.welbera.audio.JniComm", Recorder.awaitSend());
        controller.stop();
        assertEquals(AudioError.AUDIO_COMM_STOP, unanswered.await().error);

        // After resetOldMode the next exchange goes back through AudioComm's native send; the
        // stopped run's result is awaited but not checked.
        controller.resetOldMode();
        unanswered = new Recorder(Recorder.UNANSWERED);
        controller.run(unanswered);
        assertEquals("com.welbera.audio.AudioComm", Recorder.awaitSend());
        controller.stop();
        unanswered.await();
    }
}
