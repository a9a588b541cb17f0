package cn.com.calvonix.mlearn.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server sends text values escaped as JavaScript's escape() does (%XX and %uXXXX) inside
 * ordinary JSON; this undoes that.
 */
public class EscapeUnescapeHelper {

	/** Undoes JavaScript's escape(): "%uXXXX" and "%XX" become that character; any other '%' stays. */
	public static String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '%' && i + 1 < src.length() && src.charAt(i + 1) == 'u' && isHex(src, i + 2, 4)) {
				sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
				i += 6;
			} else if (c == '%' && isHex(src, i + 1, 2)) {
				sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/** The JSON object in text, its escaped values undone. */
	public static JSONObject parseJSONObject(String text) throws JSONException {
		return new JSONObject(unescape(text));
	}

	/** True when src holds count hex digits from index start. */
	private static boolean isHex(String src, int start, int count) {
		if (start + count > src.length()) {
			return false;
		}
		for (int i = start; i < start + count; i++) {
			if (Character.digit(src.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
