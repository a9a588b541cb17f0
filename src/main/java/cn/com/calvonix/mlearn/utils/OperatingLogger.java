/*
 * Sends user operation log records to the function service, grouped by a session id kept in static
 * fields shared by all callers. onResume starts a new session when none exists or more than 30
 * seconds have passed since the last recorded operation, then logs the function code with a
 * from_time mark. onPause logs it with a to_time mark. Both update the last operation time, so
 * quick moves between screens stay in one session. The HTTP client, client version and device id
 * are each built once and then reused.
 */
package cn.com.calvonix.mlearn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.com.calvonix.mlearn.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.SystemTool;

public class OperatingLogger {

	public static final String FUNC_CODE_LOGIN = "00";

	private static String sessionId = null;

	private static KJHttp kjHttp = null;

	private static String client_version = null;

	private static String deviceId = null;

	private static Date lastOperateTime = null;

	private static final int TIME_OUT = 30000;// 超过30秒无操作，则重新生成sessionId

	/**
	 * Two-digit year, month, day, hour, minute and second, then three-digit milliseconds, then the
	 * random number zero-padded to four digits, giving 19 characters; a suffix of 7 ends as 0007.
	 */
	private static final String KEY_FORMAT = "%1$ty%1$tm%1$td%1$tH%1$tM%1$tS%1$tL%2$04d";

	private static String renewSessionId(Context context) {
		// Ranges from 0 to 999, so the padded suffix always starts with 0.
		int randomSuffix = (int) (Math.random() * 1000);
		sessionId = getDeviceId(context) + String.format(KEY_FORMAT, Calendar.getInstance(),
				randomSuffix);
		return sessionId;
	}

	public static void saveUserOperatingLog(Context context, String func_code,
			boolean need_from_time, boolean need_to_time) {
		saveUserOperatingLog(context, func_code, need_from_time, need_to_time,
				null, null, null, null);
	}

	public static void saveUserOperatingLog(Context context, String func_code,
			boolean need_from_time, boolean need_to_time, String course_id,
			String episode_id, String func_name, String pdesc) {
		SharedPreferences settings = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		String ck = settings.getString("ck", null);
		String protocol_host = settings.getString("protocol_host", null);

		// The key, service and function go in the query string, and only the record fields go in
		// the JSON body.
		StringBuffer svcUrl = new StringBuffer();
		svcUrl.append(protocol_host)
				.append(context.getResources().getString(R.string.service_url))
				.append("?ck=").append(ck)
				.append("&svc=net.dxtek.mlearn.service.FunctionService")
				.append("&fn=saveUserOperatingLog").append("&ct=android");

		// Covers calls made without onResume first, so a record always carries a session id.
		if (sessionId == null) {
			renewSessionId(context);
		}
		JSONObject paramsJSON = new JSONObject();
		HttpParams params = new HttpParams();
		try {
			paramsJSON.put("sessionid", sessionId);
			paramsJSON.put("func_code", func_code);
			paramsJSON.put("client_version", getClientVersion(context));
			// The literal "now" is sent instead of a client timestamp.
			if (need_from_time) {
				paramsJSON.put("from_time", "now");
			}
			if (need_to_time) {
				paramsJSON.put("to_time", "now");
			}
			if (course_id != null) {
				paramsJSON.put("course_id", course_id);
			}
			if (episode_id != null) {
				paramsJSON.put("episode_id", episode_id);
			}
			if (func_name != null) {
				paramsJSON.put("func_name", func_name);
			}
			if (pdesc != null) {
				paramsJSON.put("pdesc", pdesc);
			}
		} catch (JSONException e) {
			KJLoger.exception(e);
		}
		params.putJsonParams(paramsJSON.toString());

		// The callback overrides nothing, so the reply and any failure are ignored.
		getKJHttp().jsonPost(svcUrl.toString(), params, false,
				new HttpCallBack() {
				});
	}

	/**
	 * 进入代码片段前调用，开启操作记录
	 */
	public static void onResume(Context context, String funcCode) {
		Date now = Calendar.getInstance().getTime();
		// 如果30秒内没有操作，旧的sessionId失效，生成新的sessionId
		if (sessionId == null || lastOperateTime == null
				|| (now.getTime() - lastOperateTime.getTime() > TIME_OUT)) {
			renewSessionId(context);
		}
		saveUserOperatingLog(context, funcCode, true, false);
		// Set after logging, so the gap checked on the next call is measured from this one.
		lastOperateTime = now;
	}

	/**
	 * 离开代码片段前调用，结束操作记录
	 */
	public static void onPause(Context context, String funcCode) {
		saveUserOperatingLog(context, funcCode, false, true);
		lastOperateTime = Calendar.getInstance().getTime();
	}

	private static KJHttp getKJHttp() {
		if (kjHttp != null) {
			return kjHttp;
		}

		HttpConfig config = new HttpConfig();
		// 10080 minutes, one week.
		config.cacheTime = 60 * 24 * 7;// 缓存时间 分钟
		kjHttp = new KJHttp(config);
		return kjHttp;
	}

	private static String getClientVersion(Context context) {
		if (client_version != null) {
			return client_version;
		}

		String versionNum = SystemTool.getAppVersionName(context);
		client_version = versionNum + " [build:" + SystemTool.getAppVersionCode(context) + "]";
		return client_version;
	}

	private static String getDeviceId(Context context) {
		if (deviceId != null) {
			return deviceId;
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		// Keeps only the last 10 characters of the device id, which become the prefix of every
		// session id. A shorter id is kept whole, and a missing one becomes empty.
		deviceId = deviceId == null ? "" : deviceId.substring(Math.max(0, deviceId.length() - 10));
		return deviceId;
	}

	public static void main(String[] args) {

	}

}
