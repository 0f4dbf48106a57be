package com.chinaums.umsbox.api;

/**
 * Stand-in for the UMS box host's driver API: the host's callback for the driver's answers.
 */
public interface BoxDrvCallback {

    void onReceive(byte[] data);

    void onTimeout();

    void onError(int errCode, String message);
}
