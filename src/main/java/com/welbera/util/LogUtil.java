/*
 * Writes info messages to Android's log under one tag, and only when built with debug true.
 */
package com.welbera.util;

import android.util.Log;

// 日志，debug为false时不输出
public class LogUtil
{
	private final String	tag;
	private final boolean	debug;

	public LogUtil(String tag, boolean debug) {
		this.tag = tag;
		this.debug = debug;
	}

	public void i(String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}
}
