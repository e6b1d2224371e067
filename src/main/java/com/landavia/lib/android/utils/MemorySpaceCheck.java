/*
 * Reports whether the storage that will hold a folder has enough room. It walks up to a folder
 * that exists before asking for free space.
 */
package com.landavia.lib.android.utils;

import java.io.File;

public class MemorySpaceCheck {
	/** The least free space (bytes) that media files need. */
	public static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

	/**
	 * @return whether the storage holding dir (or its nearest existing parent) has at least
	 *         MIN_FREE_SPACE free
	 */
	public static boolean checkMemory(File dir) {
		// A folder that doesn't exist yet reports 0 usable bytes, so its nearest existing parent
		// stands for its storage. If no ancestor exists, the answer is false.
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		return dir != null && dir.getUsableSpace() >= MIN_FREE_SPACE;
	}
}
