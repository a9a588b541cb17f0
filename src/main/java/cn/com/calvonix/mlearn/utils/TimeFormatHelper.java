/*
 * Turns a count of seconds into a zero-padded minutes:seconds string.
 */
package cn.com.calvonix.mlearn.utils;

public class TimeFormatHelper {

	/**
	 * 
	* @Description: 把秒数字符串转换成 mm:ss 格式的时间字符串
	* @param time
	* @return String
	 */
	public static String formatStrTime(String time) {
		try {
			if (Util.isEmpty(time)) {
				time = "00:00";
			} else {
				// For "125", 2 minutes and 5 seconds give "02:05"; minutes are not capped, so 6000
				// gives "100:00". Non-numeric text comes back unchanged.
				int intTime = Integer.parseInt(time);
				String min = intTime / 60 + "";
				String second = intTime % 60 + "";
				if (second.length() == 1) {
					second = "0" + second;
				}
				if (min.length() == 1) {
					min = "0" + min;
				}
				time = min + ":" + second;
			}
		} catch (NumberFormatException e) {

		}
		return time;
	}
}
