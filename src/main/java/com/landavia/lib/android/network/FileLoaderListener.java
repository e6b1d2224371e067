/*
 * Callback getFileFromNetwork uses to hand over the saved file's path.
 */
package com.landavia.lib.android.network;

/**
 * Called on the main thread once the file has been saved. filePath is an existing file.
 */
public interface FileLoaderListener {

	void onFileLoadComplete(int id, String filePath);
}
