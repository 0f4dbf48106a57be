package com.chinaums.umsbox.api;

import android.content.Context;

/**
 * Stand-in for the UMS box host's driver API: the interface the host loads a driver through.
 */
public interface BoxDrvInterface {

    void initDriver(Context context);

    void register(BoxDrvCallback callback);

    void unregister();

    boolean checkAndOpenDevice();

    boolean send(byte[] sendData);

    void closeDevice();
}
