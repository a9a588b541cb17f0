/*
 * Stand-in for the KJFrame framework's FileUtils, written from this app's callers.
 */
package org.kymjs.kjframe.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

	/** The folder name under external storage, created if it is not there. */
	public static File getSaveFolder(String folderName) {
		File folder = new File(Environment.getExternalStorageDirectory(), folderName);
		folder.mkdirs();
		return folder;
	}
}
