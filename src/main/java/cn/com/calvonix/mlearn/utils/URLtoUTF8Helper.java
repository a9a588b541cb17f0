package cn.com.calvonix.mlearn.utils;

import java.nio.charset.Charset;

/**
 * Makes addresses holding non-ASCII text (e.g. Chinese file names) fit for a request.
 */
public class URLtoUTF8Helper {

	/** url with every non-ASCII character percent-encoded as UTF-8 ("中" becomes "%E4%B8%AD"); ASCII stays. */
	public static String toUtf8String(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length();) {
			int cp = url.codePointAt(i);
			if (cp < 0x80) {
				sb.append((char) cp);
			} else {
				for (byte b : new String(Character.toChars(cp)).getBytes(Charset.forName("UTF-8"))) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
}
