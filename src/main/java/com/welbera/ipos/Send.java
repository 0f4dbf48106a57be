package com.welbera.ipos;

import com.welbera.util.Util;

/**
 * Sends the host's frame as given. The whole answer frame, status byte included, goes to
 * onSuccess.
 */
abstract class Send extends Command
{
    private final byte[] frame;

    public Send(byte[] frame) {
        this.frame = frame;
    }

    @Override
    public byte[] onSend() {
        log.i("onSend frame " + Util.BytesToString(frame));
        return frame;
    }

    @Override
    public void onReceive(byte[] receiveData) {
        log.i("onReceive frame " + Util.BytesToString(receiveData));
        onSuccess(receiveData);
    }
}
