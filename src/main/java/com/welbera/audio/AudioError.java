/*
 * Negative error codes passed to Communicatable.onError; the controller itself raises the init,
 * busy, load and invalid-parameter codes.
 */
package com.welbera.audio;

// 返回错误码
public class AudioError
{
	public static final int AUDIO_INIT_FAIL = -101; // 初始化失败
	public static final int AUDIO_IO_BUSY = -201; // IO忙
	public static final int AUDIO_LOAD_FAIL = -301; // 加载失败
	public static final int AUDIO_COMM_PARAM_INVALID = -501; // 参数不合法
	public static final int AUDIO_COMM_TIMEOUT = -601; // 超时
	public static final int AUDIO_COMM_STOP = -701; // 停止
    public static final int AUDIO_COMM_NULL_RECORD = -801;   /**< 空 */
}
