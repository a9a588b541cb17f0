/*
 * Tests the screen where a course's episodes are picked for download. Each test signs in, sets a
 * download flag in Util.mainJSON and opens a course. It waits for the course title, presses the
 * download button and builds the selection screen from the intent the course started. Confirming a
 * selection starts CommonService with the chosen episodes in its intent. runDownloads builds that
 * service by hand, keeps it in a field and returns the episode list it was given. The tests then
 * wait for the saved files and the DownloadManager tasks, and check that playback uses the local
 * file once a download is done.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.bean.Episode;
import cn.com.calvonix.mlearn.service.CommonService;
import cn.com.calvonix.mlearn.utils.Util;

import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CourseDownloadSelActivityTest extends ServerTestBase {

	/**
	 * Downloads are expected here under the external storage root, each named by its episode id
	 * plus the served file's extension.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "mLearn/download");
	private CourseActivity course;
	private CommonService service;

	@Before
	public void signInWithDownloads() throws Exception {
		signIn("alice", "alice123");
		Util.mainJSON = new JSONObject("{status:1,data:{download:1}}");
	}

	/** Opens the course and its download screen as the download button does. */
	private Activity openDownloadScreen(String courseId, final String title) throws Exception {
		// The download button is pressed only after the title appears, that is once the course
		// details are shown.
		course = Robolectric.buildActivity(CourseActivity.class, new Intent().putExtra("course_id", courseId)).setup().get();
		waitFor(() -> title.equals(((TextView) course.findViewById(R.id.courseTitleTextView)).getText().toString()));
		course.findViewById(R.id.btnCourseDownload).performClick();
		// The started intent is recorded, not run, so it is built into the selection screen by
		// hand.
		return Robolectric.buildActivity(CourseDownloadSelActivity.class, shadowOf(course).getNextStartedActivity()).setup().get();
	}

	/** Runs the CommonService the download screen started. */
	private List<Episode> runDownloads(Activity sel) {
		Intent intent = shadowOf(sel).getNextStartedService();
		// Robolectric does not run started services, so the recorded intent drives a built
		// CommonService. startCommand(0, 1) passes flags 0 and start id 1. The service is kept in
		// the field so the second test can ask whether it stopped itself.
		service = Robolectric.buildService(CommonService.class, intent).create().startCommand(0, 1).get();
		// The extra is cast without a check, and its size is the number of episodes that were
		// ticked.
		return (List<Episode>) intent.getSerializableExtra("downloadList");
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void tickedEpisodesAreRegisteredAndSavedByFormat() throws Exception {
		Activity sel = openDownloadScreen("1", "安全生产基础");
		sel.findViewById(R.id.sureDownload).performClick();
		// With nothing ticked, pressing download only shows the noSelError toast.
		assertEquals(sel.getString(R.string.noSelError), ShadowToast.getTextOfLatestToast());

		// a file left from an earlier download is replaced
		final File html = new File(folder, "103.html");
		folder.mkdirs();
		// The old file holds the three bytes of "old", which the length check below relies on.
		Files.write(html.toPath(), "old".getBytes());
		sel.findViewById(R.id.selectAll).performClick();
		sel.findViewById(R.id.sureDownload).performClick();
		// selectAll ticks all three episodes of course 1.
		assertEquals(3, runDownloads(sel).size());

		final File[] files = { new File(folder, "101.mp4"), new File(folder, "102.pdf"), html };
		final String[] served = { "lesson.mp4", "handbook.pdf", "reading.html" };
		// html.length() > 3 means the old three-byte file was overwritten by the served page and
		// not kept.
		waitFor(() -> files[0].exists() && files[1].exists() && html.length() > 3);
		for (int i = 0; i < 3; i++) {
			// Episode ids run 101, 102, 103 in the same order as files and served, so index i maps
			// to id 101 + i; for example i = 2 gives task 103 and reading.html.
			DownloadTask task = DownloadManager.getInstance().findDownloadTaskById(String.valueOf(101 + i));
			assertEquals(files[i].getPath(), task.getDownloadSavePath());
			assertEquals(DownloadTask.STATUS_FINISHED, task.getStatus());
			// Each saved file must match byte for byte the file of the same name under
			// stubs/server/files.
			assertArrayEquals(bytes(new File("stubs/server/files", served[i])), bytes(files[i]));
		}
	}

	@Test
	public void finishedDownloadIsPlayedFromItsLocalFile() throws Exception {
		Activity sel = openDownloadScreen("2", "Java Basics");
		((ListView) sel.findViewById(R.id.selectDownloadList)).performItemClick(null, 0, 0);
		sel.findViewById(R.id.sureDownload).performClick();
		assertEquals(1, runDownloads(sel).size());
		Thread.sleep(300); // the main looper stands still, so no download can finish yet
		assertFalse(shadowOf(service).isStoppedBySelf()); // the service lasts until its downloads finish
		// Once the service has stopped itself, the task status is still awaited before playing.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		final DownloadTask task = DownloadManager.getInstance().findDownloadTaskById("201");
		waitFor(() -> task.getStatus() == DownloadTask.STATUS_FINISHED);

		course.findViewById(R.id.btnCoursePlay).performClick();
		Intent play = shadowOf(course).getNextStartedActivity();
		// For a finished download, play passes the saved path as local_path and leaves remote_path
		// unset.
		assertEquals(new File(folder, "201.mp4").getPath(), play.getStringExtra("local_path"));
		assertNull(play.getStringExtra("remote_path"));
	}
}
