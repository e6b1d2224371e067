/*
 * Callback getAudioFromNetwork uses to hand over the saved audio file's path.
 */
package com.landavia.lib.android.network;

/**
 * Called on the main thread once the audio file has been saved locally.
 */
public interface AudioLoaderListener {

	void onAuidoLoadComplete(int id, String audioFilePath);
}
