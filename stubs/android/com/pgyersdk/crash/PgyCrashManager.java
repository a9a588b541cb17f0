/*
 * Stand-in for the crash-report service's PgyCrashManager, a plain stand-in written from this app's
 * callers: a caught exception is written to the log instead of being reported.
 */
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {

	private static final String TAG = "PgyCrashManager";

	public static void reportCaughtException(Context context, Exception e) {
		Log.e(TAG, "caught exception", e);
	}
}
