package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.activity.player.VideoPlayerActivity;
import cn.com.calvonix.mlearn.bean.Course;
import cn.com.calvonix.mlearn.utils.Util;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.kymjs.kjframe.KJDB;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CourseActivityTest extends ServerTestBase {

	/**
	 * Returns as soon as setup has run and does not wait, so the views hold only intent or cached
	 * values. For example, duration "90" shows as "01:30", and isforced "1" shows the forced icon.
	 */
	private CourseActivity start(String courseId) {
		return Robolectric.buildActivity(CourseActivity.class, new Intent(app, CourseActivity.class)
				.putExtra("course_id", courseId).putExtra("title", "T").putExtra("duration", "90")
				.putExtra("thumbsup", "5").putExtra("isforced", "1")).setup().get();
	}

	/** Opens the course and waits for the server's answer. */
	private CourseActivity open(String courseId) throws Exception {
		CourseActivity a = start(courseId);
		TextView title = a.findViewById(R.id.courseTitleTextView);
		// Course 99 never gets a new title, so finishing also ends the wait.
		waitFor(() -> !"T".contentEquals(title.getText()) || a.isFinishing());
		return a;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}


	@Test
	public void showsIntentThenCacheThenServerAndCachesIt() throws Exception {
		signIn("alice", "alice123");
		Course cached = new Course();
		cached.setCourse_id("2");
		cached.setCourseJson("{title:\"Cached\",duration:60,thumbsup:7,image_src:\"\",has_thumbsup:0,is_fav:0,"
				+ "forced:0,description:\"\",episodes:[],tests:[]}");
		// The row is saved before the screen opens, so the screen can show it before the server
		// answers.
		KJDB.create().save(cached);
		CourseActivity a;
		TextView title;
		synchronized (server) { // holds the server's answers back
			// Course 1 has no cached row, so it shows the intent values. Course 2 shows the cached
			// JSON: its forced 0 hides the forced icon, and the play button is gone.
			CourseActivity first = start("1");
			assertEquals("01:30", ((TextView) first.findViewById(R.id.courseDurationTextView)).getText().toString());
			assertEquals(View.VISIBLE, first.findViewById(R.id.isforced_large_icon).getVisibility());
			a = start("2");
			title = a.findViewById(R.id.courseTitleTextView);
			assertEquals("Cached", title.getText().toString());
			assertEquals(View.GONE, a.findViewById(R.id.isforced_large_icon).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.btnCoursePlay).getVisibility());
		}
		// Once the lock is released, the server's title replaces the cached one.
		waitFor(() -> "Java Basics".contentEquals(title.getText()));
		List<Course> rows = KJDB.create().findAllByWhere(Course.class, "course_id='2'");
		// There is one row, not two, so saving the answer replaced the cached row instead of
		// adding another.
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).getCourseJson().contains("Java Basics"));
	}

	@Test
	public void tabsShowEpisodesDescriptionTestsAndFollowTheRadios() throws Exception {
		String ck = signIn("alice", "alice123");
		CourseActivity a = open("1");
		ViewPager pager = a.findViewById(R.id.pager);
		// Four pages, with the description at index 1 and the tests at 3; the radios and the pager
		// follow each other both ways.
		assertEquals(4, pager.getAdapter().getCount());
		ListView episodes = a.findViewById(R.id.episodesListView);
		assertEquals(app.getString(R.string.msFinished), ((Map<?, ?>) episodes.getAdapter().getItem(0)).get("state"));
		// A finished episode shows msFinished; an unfinished one shows its progress as a
		// percentage.
		assertEquals("0%", ((Map<?, ?>) episodes.getAdapter().getItem(1)).get("state"));
		assertTrue(((TextView) a.findViewById(R.id.cDiscription)).getText().toString().startsWith("Workplace safety"));
		((ListView) a.findViewById(R.id.testsListView)).performItemClick(null, 0, 0);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The exam address carries the test's pk_arrange and the ck from sign-in.
		assertTrue(page.getStringExtra("action_url1").endsWith("/delearn/exam.start.f?pk_arrange=1&ck=" + ck));
		a.findViewById(R.id.radioDesc).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertTrue(((RadioButton) a.findViewById(R.id.radioTest)).isChecked());
	}

	@Test
	public void cnpcLeavesOutTheTestTab() throws Exception {
		Util.isCNPC = true;
		signIn("alice", "alice123");
		CourseActivity a = open("1");
		// With the switch on, the test page and its radio are dropped, leaving three pages.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.radioTest).getVisibility());
	}

	@Test
	public void likeAndUnlikeFollowTheServer() throws Exception {
		signIn("alice", "alice123");
		Button like = open("1").findViewById(R.id.btnCourseThumbsup);
		like.performClick();
		// The count goes from 0 to 1 with the filled icon; a second click brings back 0 and the
		// outline icon.
		waitFor(() -> "1".contentEquals(like.getText()));
		assertEquals(R.drawable.thumbsup, shadowOf(like.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(app.getString(R.string.thumbupOK), toast());
		like.performClick();
		waitFor(() -> "0".contentEquals(like.getText()));
		assertEquals(R.drawable.thumbsup_outline, shadowOf(like.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void refusedLikeChangesNothing() throws Exception {
		signIn("alice", "alice123");
		Button like = open("1").findViewById(R.id.btnCourseThumbsup);
		post("/mlearn/login.logout.f", "");
		like.performClick();
		waitFor(() -> app.getString(R.string.thumbsup_error).equals(toast()));
		assertEquals("0", like.getText().toString());
	}

	@Test
	public void favouriteAddAndRemove() throws Exception {
		signIn("alice", "alice123");
		Button fav = open("1").findViewById(R.id.btnFav);
		fav.performClick();
		// The label switches between isInFav and addToFav, each change with its own toast.
		waitFor(() -> app.getString(R.string.isInFav).contentEquals(fav.getText()));
		assertEquals(app.getString(R.string.addToFavOK), toast());
		fav.performClick();
		waitFor(() -> app.getString(R.string.addToFav).contentEquals(fav.getText()));
		assertEquals(app.getString(R.string.removeFavOK), toast());
	}

	@Test
	public void forumListsPostsAndSendsANewOne() throws Exception {
		signIn("alice", "alice123");
		CourseActivity a = open("1");
		a.findViewById(R.id.radioForum).performClick();
		ListView posts = a.findViewById(R.id.postListView);
		// The seed data has two posts. Empty text is refused with postEmptyError, and a sent post
		// then heads the list as the third.
		waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 2);
		a.findViewById(R.id.btnPost).performClick();
		assertEquals(app.getString(R.string.postEmptyError), toast());
		((EditText) a.findViewById(R.id.txtPost)).setText("新的问题");
		a.findViewById(R.id.btnPost).performClick();
		waitFor(() -> posts.getAdapter().getCount() == 3);
		assertEquals("新的问题", ((Map<?, ?>) posts.getAdapter().getItem(0)).get("content"));
	}

	@Test
	public void withoutPrivilegeThePlayLikeAndFavouriteAreHidden() throws Exception {
		signIn("alice", "alice123");
		// Share and download are switched on here, so their hidden buttons come from course 4's
		// missing privilege, not from the switches.
		Util.mainJSON = new JSONObject("{data:{share:1,download:1}}");
		CourseActivity a = open("4");
		for (int id : new int[] { R.id.btnCoursePlay, R.id.btnCourseThumbsup, R.id.btnFav, R.id.btnCourseDownload,
				R.id.btnCourseShare }) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
		assertEquals(app.getString(R.string.noCoursePriv), toast());
		// Without the privilege the tab pages are never filled.
		assertNull(((ViewPager) a.findViewById(R.id.pager)).getAdapter());
	}

	@Test
	public void closedCourseShowsTheMessageAndCloses() throws Exception {
		signIn("alice", "alice123");
		assertTrue(open("99").isFinishing());
		// The server's msg for the unknown course is shown as the toast.
		assertEquals("unknown course 99", toast());
	}

	@Test
	public void backButtonAndBackKeyClose() throws Exception {
		signIn("alice", "alice123");
		// start, not open, so both ways of closing work without waiting for the server.
		CourseActivity a = start("1");
		a.findViewById(R.id.btnCourseBack).performClick();
		assertTrue(a.isFinishing());
		CourseActivity b = start("1");
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
	}

	@Test
	public void playButtonPlaysTheFirstUnfinishedEpisode() throws Exception {
		signIn("alice", "alice123");
		// Reporting episode 201 with status 2 marks it done for alice, so play goes on to 202.
		call(R.string.registration_service, "closeCallback", "{progress:\"3\",course_id:\"2\",episode_id:\"201\",status:\"2\"}");
		CourseActivity a = open("2");
		a.findViewById(R.id.btnCoursePlay).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("202", it.getStringExtra("episode_id"));
		assertTrue(it.getStringExtra("remote_path").endsWith("/files/lesson.mp4"));
	}

	@Test
	public void allEpisodesDonePlaysTheFirst() throws Exception {
		signIn("bob", "bob123");
		// Bob's seed progress has every episode of course 2 done, so play falls back to the first,
		// 201.
		CourseActivity a = open("2");
		a.findViewById(R.id.btnCoursePlay).performClick();
		assertEquals("201", shadowOf(a).getNextStartedActivity().getStringExtra("episode_id"));
	}

	@Test
	public void webEpisodeOpensItsPageAndIsReportedDone() throws Exception {
		signIn("alice", "alice123");
		CourseActivity a = open("1");
		((ListView) a.findViewById(R.id.episodesListView)).performItemClick(null, 2, 0);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getStringExtra("action_url1").endsWith("/files/reading.html"));
		assertEquals("Reading", it.getStringExtra("backText"));
		waitFor(() -> episode("1", 2).getInt("status") == 2);
	}

	@Test
	public void pdfIsDownloadedOnceThenOpened() throws Exception {
		signIn("alice", "alice123");
		CourseActivity a = open("1");
		ListView episodes = a.findViewById(R.id.episodesListView);
		String pdf = new File(Environment.getExternalStorageDirectory(), "mLearn/download/102.pdf").getPath();
		episodes.performItemClick(null, 1, 0);
		// The first click shows a progress dialog while the file downloads, then dismisses it and
		// opens MuPDF on the local path.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(pdf, it.getData().toString());
		assertFalse(progress.isShowing());
		server.stop();
		// With the server stopped, the file already on disk is opened without a request.
		episodes.performItemClick(null, 1, 0);
		assertEquals(pdf, shadowOf(a).getNextStartedActivity().getData().toString());
		new File(pdf).delete();
		episodes.performItemClick(null, 1, 0);
		// With the file gone and the server down, the download fails with loading_failure.
		waitFor(() -> app.getString(R.string.loading_failure).equals(toast()));
	}
}
