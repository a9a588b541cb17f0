/*
 * Stand-in for the KJFrame framework's StringUtils, written from this app's callers.
 */
package org.kymjs.kjframe.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	/** True for null and "". */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** str as an int, or defValue when it is null or not a number. */
	public static int toInt(String str, int defValue) {
		if (str == null) {
			return defValue;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/** The current time in the SimpleDateFormat pattern format, e.g. "HH" gives the hour. */
	public static String getDataTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}
}
