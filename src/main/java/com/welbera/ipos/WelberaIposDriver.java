/*
 * Implements the box driver interface on top of AudioController. checkAndOpenDevice tries open up
 * to three times, and open blocks the caller until the open command's callback reports. send
 * queues a main command and keeps a second one with the same data. The second is run once if the
 * first times out or if its reply asks for a reopen. closeDevice stops a running exchange and
 * polls until the controller is idle. isClosing and isOpen are shared by these paths, and replies
 * go to the registered callback.
 */
package com.welbera.ipos;

import android.content.Context;

import com.chinaums.umsbox.api.BoxDrvCallback;
import com.chinaums.umsbox.api.BoxDrvInterface;
import com.welbera.audio.AudioController;
import com.welbera.audio.AudioError;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.util.Arrays;

public class WelberaIposDriver implements BoxDrvInterface {

    private static final LogUtil log = new LogUtil(WelberaIposDriver.class.getSimpleName(), false);

    /**
     * 获取版本
     * @return  版本
     */
    public static String GetVersion() {
        // The library name is set before AudioController.GetVersion loads it.
        AudioController.SetLibrary("SYD_AudioComm");
        return new StringBuilder("Vi108_UMS_T1.06, using ").append(AudioController.GetVersion())
                .toString();
    }

    @Override
    public String toString() {
        return "示例驱动";
    }

    public WelberaIposDriver() {
        // Set here too, so the AudioController built in initDriver loads this library and not the
        // default one.
        AudioController.SetLibrary("SYD_AudioComm");
    }

    private AudioController controller;

    @Override
    public void initDriver(Context context) {
        this.controller = new AudioController(context); // 音频管理类
    }

    private boolean isOpen = false;
    private boolean isClosing = false;

    /**
     * Returns false at once while closing; otherwise open is tried up to three times, and each try
     * blocks.
     */
    public boolean checkAndOpenDevice() {

        if (isClosing) {
            return false;
        }

        for (int i = 0; i < 3; i++) {
            if (open()) {
                return true;
            }
        }
        return false;
    }

    public boolean send(byte[] sendData) {

        // Refused while closing or when no callback is registered; the callback is read again
        // later, when the reply arrives.
        if (isClosing || mBoxDrvCallback == null) {
            return false;
        }

        final int f_timeout_s;

        // Frames starting with bytes 0xE1 0x02 get a 10-second timeout; all others get 4 seconds.
        if (isSwiperComm(sendData)) {
            f_timeout_s = 10;
        } else {
            f_timeout_s = 4;
        }

        // Second attempt with the same data; a timeout here is reported through onTimeout and not
        // retried again.
        final Command resendCmd = new Send(sendData) {

            @Override
            public void onSuccess(byte[] data) {
                log.i("Send onSuccess: " + Util.BytesToString(data));
                mBoxDrvCallback.onReceive(data);
            }

            @Override
            public void onFail(int errCode) {
                log.i("Send onFail: " + errCode);
                if (errCode == AudioError.AUDIO_COMM_TIMEOUT) {
                    mBoxDrvCallback.onTimeout();
                } else {
                    mBoxDrvCallback.onError(errCode, "onError");
                }
            }
        };

        Command mainCmd = new Send(sendData) {

            @Override
            public void onSuccess(byte[] data) {
                log.i("Send onSuccess: " + Util.BytesToString(data));
                // When the third payload byte is 0xfe, the device is reopened and the frame sent
                // once more. open blocks this callback thread until the open exchange reports.
                if ((data[2] & 0xff) == 0xfe) {
                    if (open()) {
                        // Possible inside a callback because AudioComm.run marks the controller
                        // idle before calling onReceive.
                        controller.run(resendCmd, f_timeout_s);
                        return;
                    } else {
                        mBoxDrvCallback.onError(0xfe, "Device Open Fail");
                        return;
                    }
                }
                mBoxDrvCallback.onReceive(data);
            }

            @Override
            public void onFail(int errCode) {
                log.i("Send onFail: " + errCode);
                if (errCode == AudioError.AUDIO_COMM_TIMEOUT) {
                    // A timeout on the first attempt starts the single resend; any other code goes
                    // straight to the callback.
                    controller.run(resendCmd, f_timeout_s);
                } else {
                    mBoxDrvCallback.onError(errCode, "onError");
                }
            }
        };

        // True means only that the command was queued; the result, including an AUDIO_IO_BUSY
        // error, comes through the callback.
        controller.run(mainCmd, f_timeout_s);
        return true;
    }

    /**
     * Blocks the caller until no exchange is running, polling every 50 ms. isClosing makes send
     * and checkAndOpenDevice refuse work until the close ends.
     */
    public void closeDevice() {
        if (!isOpen) return;

        isClosing = true;
        isOpen = false;

        if (!controller.isRunning()) {
            isClosing = false;
            return;
        }

        controller.stop();

        while (controller.isRunning()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        isClosing = false;
    }

    /**
     * Cleared by unregister; set by register.
     */
    private BoxDrvCallback mBoxDrvCallback;

    @Override
    public void register(BoxDrvCallback notice) {
        mBoxDrvCallback = notice;
    }

    @Override
    public void unregister() {
        mBoxDrvCallback = null;
    }

    private boolean isSwiperComm(byte[] data) {
        byte[] head = {(byte) 0xe1, (byte) 0x02};
        byte[] b_data = new byte[2];
        // The data must hold at least two bytes, or arraycopy throws.
        System.arraycopy(data, 0, b_data, 0, 2);
        return Arrays.equals(head, b_data);
    }

    /**
     * Monitor used by open to wait and by the open callbacks to notify.
     */
    Object lock = new Object();

    /**
     * Blocks the calling thread until the open command's callback notifies lock. The result is
     * true only when the reply contains "welbera".
     */
    private boolean open() {
        // Held from run to wait, so the callback cannot notify before this thread waits.
        synchronized (lock) {
            // Open uses a 2-second timeout. Its callbacks run on another thread and must take
            // lock, which they get only once this thread waits.
            controller.run(new Open() {

                @Override
                public void onSuccess(byte[] data) {
                    log.i("Open onSuccess: " + Util.BytesToString(data));
                    isOpen = data != null && new String(data).contains("welbera");
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }

                @Override
                public void onFail(int errCode) {
                    log.i("Open onFail: " + errCode);
                    isOpen = false;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }, 2);

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // isOpen was set by the callback before it notified; a busy controller reports through
        // onFail, so the result is false.
        return isOpen;
    }

}
