package cn.com.calvonix.mlearn.utils;

import org.json.JSONObject;

/**
 * The app's switches and the main service's answer (mainJSON, set by IndexActivity), with readers
 * for the parts of it other screens need.
 */
public class Util {

	/** The CNPC build's switch; this build is not it. */
	public static boolean isCNPC = false;

	/** The main service's last answer, unescaped ({status, data}); null until it has loaded. */
	public static JSONObject mainJSON;

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** The name the server gives the function code in data.functions, else defaultName. */
	public static String getFunctionNameByCode(String code, String defaultName) {
		JSONObject functions = data() == null ? null : data().optJSONObject("functions");
		if (functions == null || isEmpty(functions.optString(code))) {
			return defaultName;
		}
		return functions.optString(code);
	}

	/** data.androidupdateInfo.url, or "" when there is none. */
	public static String getUpdateUrl() {
		JSONObject info = data() == null ? null : data().optJSONObject("androidupdateInfo");
		return info == null ? "" : info.optString("url");
	}

	/** Sharing is on when data.share is 1 (number or text "1"); off when it is anything else or absent. */
	public static boolean isSharable() {
		return data() != null && data().optInt("share") == 1;
	}

	/** Downloads are on when data.download is 1 (number or text "1"); off when it is anything else or absent. */
	public static boolean isDownloadable() {
		return data() != null && data().optInt("download") == 1;
	}

	private static JSONObject data() {
		return mainJSON == null ? null : mainJSON.optJSONObject("data");
	}
}
