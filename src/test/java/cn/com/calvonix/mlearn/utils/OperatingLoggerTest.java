/*
 * Tests the operation log through reflection. setStatic overwrites OperatingLogger's private
 * static fields between steps, and sessions waits until the server's private logs map holds the
 * given number of entries for the user, then returns their distinct session ids. One test checks
 * that the login entry and the course screen's resume and pause share one session, and that a
 * 31-second gap starts a new one. The other checks that session ids keep a 19-digit tail for a
 * short or missing device id.
 */
package cn.com.calvonix.mlearn.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.activity.CourseActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import learningserver.LearningServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OperatingLoggerTest extends ServerTestBase {

	private static void setStatic(String name, Object value) throws Exception {
		Field f = OperatingLogger.class.getDeclaredField(name);
		f.setAccessible(true);
		// The target is null because the fields are static.
		f.set(null, value);
	}

	/** The session ids of the user's log entries on the server stand-in. */
	@SuppressWarnings("unchecked")
	private Set<String> sessions(String user, int entries) throws Exception {
		Field f = LearningServer.class.getDeclaredField("logs");
		f.setAccessible(true);
		// The count is read while holding the server's monitor.
		waitFor(() -> {
			synchronized (server) {
				List<JSONObject> log = ((Map<String, List<JSONObject>>) f.get(server)).get(user);
				return log != null && log.size() == entries;
			}
		});
		Set<String> ids = new HashSet<String>();
		for (JSONObject entry : ((Map<String, List<JSONObject>>) f.get(server)).get(user)) {
			ids.add(entry.getString("sessionid"));
		}
		return ids;
	}

	@Test
	public void resumePauseAndLoginShareOneSessionRenewedAfter30s() throws Exception {
		signIn("alice", "alice123");
		setStatic("sessionId", null);
		ActivityController<CourseActivity> course = Robolectric.buildActivity(CourseActivity.class,
				new Intent().putExtra("course_id", "3")).setup().pause();
		OperatingLogger.saveUserOperatingLog(app, OperatingLogger.FUNC_CODE_LOGIN, true, false);
		assertEquals(1, sessions("alice", 3).size());
		// 31 seconds ago is past the 30-second limit, so the next resume must open a second
		// session, bringing the entries to four.
		setStatic("lastOperateTime", new Date(System.currentTimeMillis() - 31000));
		course.resume();
		assertEquals(2, sessions("alice", 4).size());
	}

	@Test
	public void shortOrMissingDeviceIdStillLogs() throws Exception {
		signIn("alice", "alice123");
		String[] deviceIds = { "12345", null };
		Set<Integer> lengths = new HashSet<Integer>();
		for (String deviceId : deviceIds) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
			// Both cleared so each round reads the new device id and starts its own session.
			setStatic("deviceId", null);
			setStatic("sessionId", null);
			OperatingLogger.saveUserOperatingLog(app, OperatingLogger.FUNC_CODE_LOGIN, true, false);
		}
		// Cleared so later code reads the device id afresh.
		setStatic("deviceId", null);
		for (String id : sessions("alice", 2)) {
			// Ids that begin with 12345 are measured without those 5 characters, so a 24-character
			// id counts as 19.
			lengths.add(id.startsWith("12345") ? id.length() - 5 : id.length());
		}
		assertEquals(Collections.singleton(19), lengths); // the id kept whole or empty, then 19 digits
	}
}
