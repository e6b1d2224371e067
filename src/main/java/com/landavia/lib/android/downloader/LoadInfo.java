/*
 * Holder Downloader uses to total a download's size and its saved bytes before workers start.
 */
package com.landavia.lib.android.downloader;

/**
 * Where a download stands: its size and the bytes already saved.
 */
public class LoadInfo {
	public String urlstring;
	public int fileSize;
	public int complete;

	public LoadInfo(String urlstring, int fileSize, int complete) {
		this.urlstring = urlstring;
		this.fileSize = fileSize;
		this.complete = complete;
	}
}
