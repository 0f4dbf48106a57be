/*
 * Checks that setting the build model before the first AudioController is constructed changes the
 * settings that GetVersion reports. Here the frequency is 5 rather than the 4 that the driver test
 * sees with default settings.
 */
package com.welbera.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

// Its own class, so no AudioController has applied the settings in this process yet
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void modelPicksItsSettings() {
        ShadowBuild.setModel("MI 2S");
        new AudioController(RuntimeEnvironment.getApplication());
        assertEquals("AudioSDK_Android_Static_V1.02.03: AudioSDK_jar_V1.02.03, AudioComm stand-in: frequency 5, "
                + "amplitude 24576, pre-record 0 ms, empty 400 ms, rubbish 250 ms", AudioController.GetVersion());
    }
}
