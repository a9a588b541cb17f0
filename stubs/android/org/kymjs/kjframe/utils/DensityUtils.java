/*
 * Stand-in for the KJFrame framework's DensityUtils, written from this app's callers.
 */
package org.kymjs.kjframe.utils;

import android.content.Context;

public class DensityUtils {

	/** The screen width in pixels. */
	public static int getScreenW(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
