/*
 * Follows one episode from the course screen into the player and checks its progress reports. With
 * a download task registered for episode 401, the play button must pass the local file's path, and
 * the player must play that path. Pausing at 2 of 3 seconds stores 66 percent, and completion
 * finishes the player and sends a second broadcast at 100 percent.
 */
package cn.com.calvonix.mlearn.activity.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.activity.CourseActivity;

import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

public class VideoPlayerActivityTest extends ServerTestBase {

	@Test
	public void playsTheDownloadedCopyAndReportsLeavingAndTheEnd() throws Exception {
		signIn("carol", "carol123");
		File local = new File(app.getFilesDir(), "401.mp4");
		// An empty file is enough, since only its path is compared.
		new FileOutputStream(local).close();
		DownloadManager.getInstance().addDownloadTask(new DownloadTask("401", "Opening talk", "", local.getPath()));
		CourseActivity course = Robolectric.buildActivity(CourseActivity.class,
				new Intent().putExtra("course_id", "4")).setup().get();
		TextView title = course.findViewById(R.id.courseTitleTextView);
		waitFor(() -> "Leadership Seminar".contentEquals(title.getText()));
		course.findViewById(R.id.btnCoursePlay).performClick();
		Intent it = shadowOf(course).getNextStartedActivity();
		assertEquals(local.getPath(), it.getStringExtra("local_path"));

		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, it).setup();
		VideoView video = player.get().findViewById(R.id.videoview);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(local.getPath(), shadow.getVideoPath());
		// Integer division gives 66 percent: 2000 ms of 3000 is 200000 / 3000 = 66.
		video.seekTo(2000);
		player.pause();
		settle();
		assertEquals(66, episode("4", 0).getInt("percent")); // 2 of its 3 seconds, status 1
		player.resume();
		// The duration is given to the shadow only before completion, so the end report can reach
		// the full length.
		shadow.setDuration(3000);
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
		player.pause();
		// one report for the leave and one for the end (the course at 100 percent); the pause after the end sends none
		settle();
		List<Intent> reports = shadowOf(app).getBroadcastIntents();
		assertEquals(2, reports.size());
		// The later broadcast is the end report and carries 100 percent.
		assertEquals(100, new JSONObject(reports.get(1).getStringExtra("progressinfo")).getInt("percent"));
	}
}
