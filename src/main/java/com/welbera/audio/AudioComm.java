/*
 * Runs a single audio exchange through native code. The constructor opens a 44.1 kHz mono 16-bit
 * PCM player and microphone recorder and hands both to native code. run sends the frame from the
 * Communicatable, frees the audio and tells the controller the session has ended. It then reports
 * either the error status or the received bytes. isOld picks, for each native operation, either
 * the instance natives here or the static ones in JniComm. The static setters push tuning values
 * to native code and need LoadLibrary to have run first.
 */
package com.welbera.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.welbera.util.LogUtil;

// 内部类，与Jni交互
class AudioComm
{
	private static final LogUtil	log	= new LogUtil(AudioComm.class.getSimpleName(), false);
	
	/**
	 * Stays null until SetLibrary is called; LoadLibrary then falls back to the default name and
	 * keeps it for later calls.
	 */
	private static String	library;

	static void SetLibrary(String library) {
		AudioComm.library = library;
	}
	
	/**
	 * Called by the controller, Configuration and GetVersion; the native methods below need this
	 * load first.
	 */
	static void LoadLibrary() {
		if (AudioComm.library == null)
			AudioComm.SetLibrary("AudioComm");
		System.loadLibrary(AudioComm.library);
	}
    
    static native String GetVersion();
    
    /**
     * Status from sendEx that counts as success; any other value goes to Communicatable.onError
     * unchanged.
     */
    static final int AUDIO_COMM_SUCCESS = 0x00;     // 成功
    
    AudioComm(AudioController controller, Communicatable comm, int timeout_s, boolean isOld) throws InitException
    {
    	// Set before initializeAudio, because setAudioEx and freeAudioEx read it to choose the
    	// native binding.
    	this.isOld = isOld;
    	initializeAudio();
    	
    	// These are assigned only after audio setup succeeds; a thrown InitException leaves the
    	// object unused.
    	this.controller = controller;
        this.comm = comm;
        this.timeout_s = timeout_s;
    }
    
    /**
     * Runs on the controller's worker thread and blocks in sendEx until the native send returns.
     */
    void run() {
    	// 发送
        int status = sendEx(comm.onSend(), timeout_s);
        
        // Audio is freed and the controller marked idle before either callback fires, so a
        // callback may start a new controller.run without getting a busy error.
        finalizeAudio();
        controller.onStopRun();
        
        if (status != AUDIO_COMM_SUCCESS) {
        	comm.onError(status);
        } else {
        	// 接收
            comm.onReceive(receiveEx());
        }
    }
    
   /**
    * Fixed for the whole session, so setup, send, receive, stop and free all use the same binding.
    */
   boolean isOld = false;
   
   /**
    * AudioController.stop calls this from another thread while run may still be blocked in sendEx.
    */
   void stopEx() {
	   log.i("isOld " + isOld);
	   if (isOld) {
		   JniComm.stop();
	   } else {
		   stop();
	   }
   }
   
   private void setAudioEx(Object audioTrack, Object audioRecord) {
	   log.i("isOld " + isOld);
	   if (isOld) {
		   JniComm.setAudio(audioTrack, audioRecord);
	   } else {
		   setAudio(audioTrack, audioRecord);
	   }
   }
   
   private void freeAudioEx() {
	   log.i("isOld " + isOld);
	   if (isOld) {
		   JniComm.freeAudio();
	   } else {
		   freeAudio();
	   }
   }
   
   private int sendEx(byte[] frame, int timeout_s) {
	   log.i("isOld " + isOld);
	   if (isOld) {
		   return JniComm.send(frame, timeout_s);
	   } else {
		   return send(frame, timeout_s);
	   }
   }
   
   private byte[] receiveEx() {
	   log.i("isOld " + isOld);
	   if (isOld) {
		   return JniComm.receive();
	   } else {
		   return receive();
	   }
   }
  
    
    native void     stop();
    private native void setAudio(Object audioTrack, Object audioRecord);
    private native void freeAudio();
    private native int  send(byte[] frame, int timeout_s);
    private native byte[]   receive();
    
	static native void      SetCommFrequency(int CommFrequency);
	static native void 		SetCommAmplitude(short CommAmplitude);
	static native void 		SetPreRecordTime(int PreRecordTime_ms);
	static native void 		SetEmptyLength(int EmptyLength_ms);
	static native void 		SetRubbishLength(int RubbishLength_ms);
	static native void      SetSaveDataFlag(boolean SaveDataFlag);
    
    private AudioController controller;
    private Communicatable comm;
    private int timeout_s;
    
    private AudioTrack audioTrack;
	private AudioRecord audioRecord;
    
    // 初始化音频输入输出
 	@SuppressWarnings("deprecation")
	private void initializeAudio() throws InitException {
 		// Both buffers are sixteen times the minimum size the platform reports for 44100 Hz mono
 		// 16-bit PCM.
 		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
 				44100,
 				AudioFormat.CHANNEL_CONFIGURATION_MONO,
 				AudioFormat.ENCODING_PCM_16BIT,
 				16 * AudioTrack.getMinBufferSize(44100,
 						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT),
 				AudioTrack.MODE_STREAM);
 		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
 				44100,
 				AudioFormat.CHANNEL_CONFIGURATION_MONO,
 				AudioFormat.ENCODING_PCM_16BIT,
 				16 * AudioRecord.getMinBufferSize(44100,
 						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
 		
 		// A failed open shows as STATE_UNINITIALIZED. Either side failing aborts construction, and
 		// both are released.
 		if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED
 				|| audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
 			audioTrack.release();
 			audioRecord.release();
 			throw new InitException();
 		} else {
 			try {
 				// Hands the Java track and recorder to the native side chosen by isOld.
 				setAudioEx(audioTrack, audioRecord);
 			} catch (Exception e) {
 				// If handing the objects to native code fails, the native side is freed and the track
 				// and recorder released before the failure is reported as InitException.
 				freeAudioEx();
 				audioTrack.release();
 				audioRecord.release();
 				throw new InitException();
 			}
 		}
 	}
 	
 	// 关闭音频输入输出
 	private void finalizeAudio() {
 		// Native code is freed before the track and recorder are stopped and released; run calls
 		// this once per session.
 		freeAudioEx();
 		audioTrack.stop();
 		audioTrack.release();
 		audioRecord.stop();
 		audioRecord.release();
 	}
 	
 	/**
 	 * Inner exception for a failed audio open; AudioController maps it to AUDIO_INIT_FAIL.
 	 */
 	@SuppressWarnings("serial")
	class InitException extends Exception {};
}
