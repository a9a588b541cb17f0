package cn.com.calvonix.mlearn.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.activity.CourseActivity;

import java.lang.reflect.Field;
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
		f.set(null, value);
	}

	/** The session ids of the user's log entries on the server stand-in. */
	@SuppressWarnings("unchecked")
	private Set<String> sessions(String user, int entries) throws Exception {
		Field f = LearningServer.class.getDeclaredField("logs");
		f.setAccessible(true);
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
		setStatic("lastOperateTime", new Date(System.currentTimeMillis() - 31000));
		course.resume();
		assertEquals(2, sessions("alice", 4).size());
	}
}
