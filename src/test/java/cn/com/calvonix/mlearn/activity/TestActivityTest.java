/*
 * Tests the exam list screen against the test server. Tapping an exam starts a web view whose URL
 * carries pk_arrange and ck, plus a ck cookie. The exam that needs a photo first asks for the
 * camera, uploads the picture and then opens, while refused uploads and non-image files show
 * messages. start waits until three rows show, and rows counts exam rows only, giving -1 before an
 * adapter exists. CAMERA, clearCamera and pull are package-visible and also used by
 * MyAccountActivityTest.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.utils.Util;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TestActivityTest extends ServerTestBase {

	/** The phone's camera folder, as the app names it (relative to the working folder here). */
	static final File CAMERA = new File("mnt/sdcard/DCIM/Camera");

	@After
	public void reset() {
		clearCamera();
	}

	/**
	 * Deletes the photos, then each folder from Camera up to mnt; delete fails on a folder that is
	 * not empty, so folders holding other files stay.
	 */
	static void clearCamera() {
		File[] photos = CAMERA.listFiles();
		for (int i = 0; photos != null && i < photos.length; i++) {
			photos[i].delete();
		}
		for (File d = CAMERA; d != null; d = d.getParentFile()) {
			d.delete();
		}
	}

	@Test
	public void listOpensTappedExamWithCkRAndCookie() throws Exception {
		String ck = signIn("alice", "alice123");
		TestActivity a = start();
		// Row 3 is the third exam, since position 0 is the pull header.
		tap(a, 3);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
		// Only row 3's URL must end with &r= and 13 digits; row 2's URL below must end right after
		// ck.
		assertTrue(it.getStringExtra("action_url1"),
				it.getStringExtra("action_url1").matches("http://127\\.0\\.0\\.1:\\d+/delearn/exam\\.start\\.f\\?pk_arrange=3&ck="
						+ ck + "&r=\\d{13}"));
		assertEquals("ck=" + ck + "; Path=/", it.getStringExtra("cookie"));
		tap(a, 2);
		assertEquals(protocolHost + "/delearn/exam.start.f?pk_arrange=2&ck=" + ck,
				shadowOf(a).getNextStartedActivity().getStringExtra("action_url1"));
	}

	@Test
	public void refreshAfterSessionEndsShowsMsgAndEmptiesList() throws Exception {
		String ck = signIn("alice", "alice123");
		final TestActivity a = start();
		post("/mlearn/login.logout.f?ck=" + ck, "");
		// After the refresh fails, the list must empty and show the server's message.
		pull(a.findViewById(R.id.TestsListView));
		waitFor(() -> rows(a) == 0);
		assertEquals("not signed in (unknown or missing ck)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoFirstUploadsMarksAndOpensExam() throws Exception {
		signIn("alice", "alice123");
		ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
		waitFor(() -> rows(screen.get()) == 3);
		Intent camera = takePhoto(screen.get());
		// A two-byte file counts as a photo here; the refused-upload test writes none and gets
		// "empty image".
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 1, 2 });
		final TestActivity a = screen.recreate().get(); // recreated while the camera app runs
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The exam opens only after the upload returns, so the test waits for a started activity.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("action_url1").contains("pk_arrange=1&ck="));
		// The server's first exam, pk_arrange 1, must now have isimgok set to 1.
		JSONObject exam = new JSONObject(post("/delearn/exam.myExams.f", "")).getJSONArray("data").getJSONObject(0);
		assertEquals(1, exam.getInt("isimgok"));
	}

	@Test
	public void refusedUploadShowsReasonAndReportsIt() throws Exception {
		signIn("alice", "alice123");
		final TestActivity a = start();
		shadowOf(a).receiveResult(takePhoto(a), Activity.RESULT_OK, null); // the camera wrote nothing
		final String failed = a.getString(R.string.upload_failed) + "原因：empty image";
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The refusal must also appear in the log under that crash-report tag.
		assertFalse(ShadowLog.getLogsForTag("PgyCrashManager").isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void nonImagePathShowsWrongImage() throws Exception {
		signIn("alice", "alice123");
		TestActivity a = start();
		Intent camera = takePhoto(a);
		File text = new File(CAMERA, "note.txt");
		Files.write(text.toPath(), new byte[] { 1 });
		// photoUri is set by reflection to a text file in the camera folder, so the result handler
		// reads a non-image path.
		java.lang.reflect.Field photoUri = TestActivity.class.getDeclaredField("photoUri");
		photoUri.setAccessible(true);
		photoUri.set(a, Uri.fromFile(text));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The wrong-image toast is checked after one second of main-looper time, with no waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(a.getString(R.string.wrong_image), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cnpcBuildLoadsWebExamForStoredUser() {
		settings.edit().putString("username", "alice").commit();
		// With isCNPC the screen must load a web exam page for the stored username and hide the
		// native list layout.
		Util.isCNPC = true;
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webTest);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/exam/index.html?ucode=alice"));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.root_layout).getVisibility());
	}

	private TestActivity start() throws Exception {
		final TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		waitFor(() -> rows(a) == 3);
		return a;
	}

	private static ListView list(TestActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.TestsListView)).getRefreshableView();
	}

	private static int rows(TestActivity a) {
		ListView lv = list(a);
		// Header and footer views, such as the pull header at position 0, are subtracted so only
		// exam rows count.
		return lv.getAdapter() == null ? -1 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Pulls the view down as a finger does, past the header, and lets go. */
	static void pull(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
		// The finger goes down at y 10, moves to 60, 70 and 600, then lifts at 600; the long drag
		// past the header is what lets go into a refresh.
		int[] ys = { 10, 60, 70, 600, 600 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Both times are 0 and x stays 10; only the action and y change between events.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, ys[i], 0));
		}
	}

	/** Taps the list row at position (0 is the pull header). */
	private static void tap(TestActivity a, int position) {
		ListView lv = list(a);
		// getView builds the row that the click handler receives; position doubles as the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** Taps the exam that needs a photo, confirms, and returns the camera request. */
	private static Intent takePhoto(TestActivity a) {
		// The camera folder and mounted storage are set up before the tap, since the photo is
		// written there.
		CAMERA.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 1 is the exam that needs a photo, and a dialog asks before the camera starts.
		tap(a, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera;
	}
}
