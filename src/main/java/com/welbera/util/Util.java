package com.welbera.util;

public class Util
{
	/**
	 * Upper-case hex bytes separated by spaces, for example "E1 02 00". Null gives "null".
	 */
	public static String BytesToString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	// 16位长度的高字节
	public static byte getNumHigh(int num) {
		return (byte) ((num >> 8) & 0xff);
	}

	// 16位长度的低字节
	public static byte getNumLow(int num) {
		return (byte) (num & 0xff);
	}

	// 高低字节组成的无符号16位数
	public static int getInteger(byte high, byte low) {
		return ((high & 0xff) << 8) | (low & 0xff);
	}
}
