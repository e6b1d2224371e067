/*
 * Declares one callback that implementers receive when a single audio clip finishes playing.
 */
package com.landavia.westerndoctorservice.audio;

public interface AudioCompletionListener {
	
	/**
	 * 单条语音播放完毕后回调逻辑
	 */
	public void onAuidoPlayComplete();

}
