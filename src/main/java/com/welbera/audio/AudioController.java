/*
 * Public entry point that allows only one audio exchange at a time. The constructor loads the
 * native library and applies the device settings once. run checks its arguments and the busy flag,
 * sets the music stream to full volume and builds and runs an AudioComm on a new thread. onStopRun
 * restores the volume and clears the busy flag. stop forwards to the current session, and the
 * old-mode flag picks the native binding for later runs.
 */
package com.welbera.audio;

import android.content.Context;
import android.media.AudioManager;

import com.welbera.util.LogUtil;

public class AudioController
{
	private static final LogUtil	log	= new LogUtil(AudioController.class.getSimpleName(), false);

	/**
	 *  获取版本
	 */
	public static String GetVersion() {
		// The library must be loaded before the native version call.
		AudioComm.LoadLibrary();
		return new StringBuilder("AudioSDK_Android_Static_V1.02.03: AudioSDK_jar_V1.02.03, ")
				.append(AudioComm.GetVersion())
				.toString();
	}
	
	public static void SetLibrary(String library) {
		AudioComm.SetLibrary(library);
	}
	
	private AudioManager audioManager;
	
	public AudioController(Context context)
    {
    	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	AudioComm.LoadLibrary();
    	Configuration.getInstance().config();
    }
	
    public void run(Communicatable comm)
    {
    	// Default timeout of 6 seconds.
    	this.run(comm, 6);
    }
    
    public synchronized void run(final Communicatable comm, final int timeout_s)
    {
    	// Captured now, so setOldMode or resetOldMode after this call does not affect this
    	// session.
    	final boolean f_isOld = isOld;
    	
    	// The frame must be non-empty and the timeout 1 to 29 seconds; for example 30 is rejected.
    	// onSend is called up to twice here, and again inside AudioComm.run.
    	if (comm.onSend() == null || comm.onSend().length <= 0 || timeout_s <= 0 || timeout_s >= 30) {
    		// Errors are reported on a new thread, like results, so the callback never runs on the
    		// caller's thread.
    		new Thread() {
    			public void run() {
    				super.run();
    				comm.onError(AudioError.AUDIO_COMM_PARAM_INVALID);
    			}    			
    		}.start();
    		return;
    	}
    	// This check and onStartRun both run inside this synchronized method, so a second caller
    	// sees busy once the first has set the flag.
    	if (isRunning()) {
    		new Thread() {
    			public void run() {
    				super.run();
    				comm.onError(AudioError.AUDIO_IO_BUSY);
    			}    			
    		}.start();
    		return;
    	}
        
        onStartRun();
        
        new Thread() {
        	public void run() {
        		super.run();
	        	try {
					// Built on the worker thread; the field is volatile so stop on another thread
					// sees the new session.
					audioComm = new AudioComm(AudioController.this, comm, timeout_s, f_isOld);
				} catch (AudioComm.InitException e) {
					comm.onError(AudioError.AUDIO_INIT_FAIL);
					onStopRun();
					return;
				} catch (Exception e) {
					comm.onError(AudioError.AUDIO_LOAD_FAIL);
					onStopRun();
					return;
				}
	        	// A stop that came while the session was being built reaches it here.
	        	if (stopRequested) {
	        		audioComm.stopEx();
	        	}
	            // AudioComm.run calls onStopRun itself, so nothing more is needed here.
	            audioComm.run();
        	}          	
        }.start();
    }
    
    private boolean isOld = false;
    public void setOldMode() {
    	isOld = true;
    }
    public void resetOldMode() {
    	isOld = false;
    }
    
    private volatile AudioComm audioComm;
    private volatile boolean stopRequested;
	/**
	 * Has no effect when idle. Exceptions from stopEx are ignored; stopRequested still reaches the
	 * worker once the session exists.
	 */
	public void stop()
	{
		if (isRunning) {
			stopRequested = true;
			try {
				audioComm.stopEx();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Volatile so that threads polling isRunning see the change from the worker thread.
	 */
	private volatile boolean isRunning = false;
	public boolean isRunning() {
		return isRunning;
	}
    
    /**
     * Runs on the caller's thread before the worker starts, so isRunning is true before run
     * returns.
     */
    void onStartRun() {
    	isRunning = true;
    	stopRequested = false;
    	maximizeVolume();
    }
    
    /**
     * Called by AudioComm.run before its callbacks, or by the worker when setup fails.
     */
    void onStopRun() {
    	restoreVolume();
    	isRunning = false;
    	log.i("isRunning reset");
    }
    
    /**
     * Music stream volume saved by maximizeVolume and put back by restoreVolume.
     */
    private int volume;
    
  	// 最大化音量
  	private void maximizeVolume()
  	{
  		// Unmutes first, then saves the current level, then sets the maximum; flags 0 requests no
  		// UI.
  		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
  		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
  	}
  	
  	// 恢复音量
  	private void restoreVolume()
  	{
  		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
  	}
}
