/*
 * Callbacks for one exchange: supply the frame, then get the reply or an error code.
 */
package com.welbera.audio;

public interface Communicatable
{
    public abstract byte[] onSend();

    public abstract void   onReceive(byte[] receiveData);

    public abstract void   onError(int errCode);
}
