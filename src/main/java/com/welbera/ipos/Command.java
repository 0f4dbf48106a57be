/*
 * Base for request and response commands sent over the audio link. onSend builds the frame as
 * type, cmd, two length bytes and then the data. onReceive expects type, cmd, a status byte, two
 * length bytes and the payload. It calls onSuccess only when the length, echo and status checks
 * all pass, and calls onFail otherwise. Subclasses set type, cmd and data and implement onSuccess
 * and onFail; onError maps audio errors to onFail.
 */
package com.welbera.ipos;

import com.welbera.audio.Communicatable;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

abstract class Command implements Communicatable
{
    protected static final LogUtil log = new LogUtil(Command.class.getSimpleName(), false);

    public static final int STA_SUCCESS = 0x00;    /**< 成功 */
    public static final int FRAME_INVALID = -1;    /**< 数据帧错误 */
    public static final int RECEIVE_WRONG = -2;    /**< 接收错误 */

    protected byte type;
    protected byte cmd;
    protected byte[] data;

    public abstract void onSuccess(byte[] data);

    public abstract void onFail(int errCode);

    @Override
    public byte[] onSend() {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        // Four header bytes plus the data, so 3 data bytes give a 7-byte frame with the data
        // starting at index 4.
        byte[] frame = new byte[4 + dataLength];
        // 设置请求帧数据
        frame[0] = type;
        frame[1] = cmd;
        if (data != null) {
            frame[2] = Util.getNumHigh(data.length);
            frame[3] = Util.getNumLow(data.length);
            System.arraycopy(data, 0, frame, 4, data.length);
        } else {
            // Null data is sent as a zero length with no payload.
            frame[2] = 0;
            frame[3] = 0;
        }

        log.i("onSend frame " + Util.BytesToString(frame));
        return frame;
    }

    @Override
    public void onReceive(byte[] receiveData) {

        log.i("onReceive frame " + Util.BytesToString(receiveData));

        // validateFrame has already called onFail when it returns false, so this just returns.
        if (!validateFrame(receiveData)) {
            return;
        }

        // A reply with a zero length gives onSuccess(null), not an empty array.
        if(getDataLength(receiveData)<=0){
            onSuccess(null);
            return;
        }

        onSuccess(getData(receiveData));
    }

    @Override
    public void onError(int errCode) {
        onFail(errCode);
    }

    protected boolean validateFrame(byte[] receiveData) {
        // 数据帧错误
        if (receiveData.length < 5) {
            onFail(FRAME_INVALID);
            return false;
        }

        if (getDataLength(receiveData) + 5 != receiveData.length) {
            onFail(FRAME_INVALID);
            return false;
        }

        // The reply must echo the request's type and cmd.
        if ((receiveData[0] != type) || (receiveData[1] != cmd)) {
            onFail(RECEIVE_WRONG);
            return false;
        }
        // 工作状态
        int status = receiveData[2] & 0xff;
        if (status != STA_SUCCESS) {
            onFail(status);
            return false;
        }
        return true;
    }

    // 获取数据内容
    protected byte[] getData(byte[] receiveData) {
        byte[] payload = new byte[getDataLength(receiveData)];
        // The payload starts right after the 5-byte header.
        System.arraycopy(receiveData, 5, payload, 0, payload.length);
        return payload;
    }

    protected int getDataLength(byte[] receiveData) {
        return Util.getInteger(receiveData[3], receiveData[4]);
    }
}
