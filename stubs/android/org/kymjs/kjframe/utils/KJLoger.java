/*
 * Stand-in for the KJFrame framework's KJLoger, written from this app's callers: writes to the
 * Android log.
 */
package org.kymjs.kjframe.utils;

import android.util.Log;

public class KJLoger {

	private static final String TAG = "KJLoger";

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void exception(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
