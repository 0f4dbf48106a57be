/*
 * Checks Command's framing without audio. onSend builds type, cmd, a two-byte big-endian length
 * and the data. onReceive checks an answer's type, cmd, status and length, then calls onSuccess or
 * onFail. Each helper call makes a fresh Command with type 0x12 and cmd 0x34, which stores its
 * outcome as text in the shared result field.
 */
package com.welbera.ipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welbera.util.Util;

import org.junit.Test;

import java.util.Arrays;

public class CommandTest {

    String result;

    Command command(byte[] data) {
        Command command = new Command() {
            public void onSuccess(byte[] data) {
                result = "onSuccess " + Util.BytesToString(data);
            }

            public void onFail(int errCode) {
                result = "onFail " + errCode;
            }
        };
        command.type = 0x12;
        command.cmd = 0x34;
        command.data = data;
        return command;
    }

    String answer(int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        command(null).onReceive(bytes);
        return result;
    }

    @Test
    public void requestFrame() {
        byte[] data = new byte[300];
        data[299] = 0x56;
        byte[] frame = command(data).onSend();
        // 300 is 0x012C, so the length bytes are 01 2C and the frame is 4 + 300 = 304 bytes long.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x01, 0x2c}, Arrays.copyOf(frame, 4));
        assertEquals(304, frame.length);
        assertEquals(0x56, frame[303]);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x00, 0x00}, command(null).onSend());
    }

    @Test
    public void answerChecks() {
        assertEquals("onSuccess 07 08", answer(0x12, 0x34, 0x00, 0x00, 0x02, 0x07, 0x08));
        // A zero length gives onSuccess null data rather than an empty array.
        assertEquals("onSuccess null", answer(0x12, 0x34, 0x00, 0x00, 0x00));
        assertEquals("onFail " + Command.FRAME_INVALID, answer(0x12, 0x34, 0x00, 0x00));
        assertEquals("onFail " + Command.FRAME_INVALID, answer(0x12, 0x34, 0x00, 0x00, 0x02, 0x07));
        assertEquals("onFail " + Command.RECEIVE_WRONG, answer(0x13, 0x34, 0x00, 0x00, 0x00));
        assertEquals("onFail " + Command.RECEIVE_WRONG, answer(0x12, 0x35, 0x00, 0x00, 0x00));
        // A nonzero status byte reaches onFail as its unsigned value, so 0xFE gives 254.
        assertEquals("onFail 254", answer(0x12, 0x34, 0xfe, 0x00, 0x00));
    }
}
