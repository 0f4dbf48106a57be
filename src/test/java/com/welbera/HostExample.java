/*
 * Drives the driver the way the UMS box host would: initialise it with the application context,
 * register a callback, open the device, send one frame, then close and unregister. Each of the
 * callback's three outcomes counts down a one-shot latch, so the test waits for whichever comes
 * first.
 */
package com.welbera;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.chinaums.umsbox.api.BoxDrvInterface;
import com.welbera.ipos.WelberaIposDriver;
import com.welbera.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The UMS box host's part: loads the driver, opens the reader, sends a swiper frame and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws InterruptedException {
        final CountDownLatch answered = new CountDownLatch(1);
        BoxDrvInterface driver = new WelberaIposDriver();
        driver.initDriver(RuntimeEnvironment.getApplication());
        System.out.println("version: " + WelberaIposDriver.GetVersion());
        driver.register(new BoxDrvCallback() {
            public void onReceive(byte[] data) {
                System.out.println("onReceive: " + Util.BytesToString(data));
                answered.countDown();
            }

            public void onTimeout() {
                System.out.println("onTimeout");
                answered.countDown();
            }

            public void onError(int errCode, String message) {
                System.out.println("onError: " + errCode + " " + message);
                answered.countDown();
            }
        });
        System.out.println("checkAndOpenDevice: " + driver.checkAndOpenDevice());
        // Type E1, cmd 02, length 00 03, then the three data bytes that the length field
        // announces.
        driver.send(new byte[] {(byte) 0xe1, 0x02, 0x00, 0x03, 0x01, 0x02, 0x03});
        // A missing answer within 30 seconds is only printed and does not fail the test, so
        // closing and unregistering still run.
        if (!answered.await(30, TimeUnit.SECONDS)) {
            System.out.println("no answer");
        }
        driver.closeDevice();
        driver.unregister();
    }
}
