/*
 * Tests how progress reports leave the app. A report the server accepts becomes a broadcast, a
 * failed one is stored once in the cache_progress queue, and syncCoursesStatus clears the queue
 * only after the server takes it. RECORD is the queued form of episode 201 of course 2 at progress
 * 3 and status 2, and each queue entry ends with a comma.
 */
package cn.com.calvonix.mlearn.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.calvonix.mlearn.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class CourseLearningHelperTest extends ServerTestBase {

	private static final String RECORD = "{progress:\"3\",course_id:\"2\",episode_id:\"201\",status:\"2\"}";

	private String queue() {
		return settings.getString("cache_progress", "");
	}

	@Test
	public void takenReportIsBroadcastAsCourseProgress() throws Exception {
		signIn("alice", "alice123");
		new CourseLearningHelper(app).updateProgress(app, "2", "201", 3, 2);
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("cn.com.calvonix.mlearn.COURSE_PREOGRESS_ACTION", sent.getAction());
		// Progress 3 with status 2 must be broadcast as 50 percent.
		assertEquals(50, new JSONObject(sent.getStringExtra("progressinfo")).getInt("percent"));
	}

	@Test
	public void failedReportIsQueuedOnce() throws Exception {
		signIn("alice", "alice123");
		server.stop();
		CourseLearningHelper helper = new CourseLearningHelper(app);
		helper.updateProgress(app, "2", "201", 3, 2);
		// The same failed report twice must still leave one record, not two.
		helper.updateProgress(app, "2", "201", 3, 2);
		settle();
		assertEquals(RECORD + ",", queue());
	}

	@Test
	public void syncEmptiesTheQueueOnlyWhenTheServerTakesIt() throws Exception {
		settings.edit().putString("cache_progress", RECORD + ",").commit();
		// With the server stopped the sync fails, and the queue must stay as it was.
		server.stop();
		new CourseLearningHelper(app).syncCoursesStatus();
		settle();
		assertEquals(RECORD + ",", queue());
		startServer();
		signIn("alice", "alice123");
		new CourseLearningHelper(app).syncCoursesStatus();
		waitFor(() -> queue().isEmpty());
		// The synced record must have set the course's first episode to status 2.
		assertEquals(2, episode("2", 0).getInt("status"));
	}
}
