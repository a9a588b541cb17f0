/*
 * Tests the home screen, IndexActivity, against data from the test server. Most tests sign in as
 * alice and wait until the my-courses row holds three items. They then check rows, modules and the
 * slide indicator, plus the intents that taps and buttons start. Other tests cover the cached view
 * while the server is down, empty lists, pull-to-refresh and the server's refusal message. The
 * rest cover the update prompt, tab titles from functions, progress and push broadcasts, and the
 * rewrite of an old host setting. Helpers read the private llMain container by reflection, and
 * they tap row items with touch events at the items' laid-out positions.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.utils.CourseLearningHelper;
import cn.com.calvonix.mlearn.utils.Util;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class IndexActivityTest extends ServerTestBase {

	private IndexActivity open() {
		// setup() runs create, start, resume and visible, so the returned screen is fully laid
		// out.
		return Robolectric.buildActivity(IndexActivity.class).setup().get();
	}

	private IndexActivity openAsAlice() throws Exception {
		signIn("alice", "alice123");
		final IndexActivity a = open();
		// Three children means alice's three unfinished courses have been drawn, the sign that the
		// main answer is on screen.
		waitFor(() -> row(a, R.id.iHMyCoursesListView).getChildCount() == 3);
		return a;
	}

	private static ViewGroup row(Activity a, int id) {
		return (ViewGroup) a.findViewById(id);
	}

	/** The i-th custom module (title row, then its course row) in the screen's module area. */
	private static ViewGroup module(IndexActivity a, int i) {
		// llMain is a private field read by reflection. Each child is one module: index 0 is its
		// title row (title text, then a more link) and index 1 is its course row.
		return (ViewGroup) ((ViewGroup) ReflectionHelpers.getField(a, "llMain")).getChildAt(i);
	}

	private static String percent(Activity a, int position) {
		// Reads the completion label of the item at position in the my-courses row, for example
		// "33%".
		return ((TextView) row(a, R.id.iHMyCoursesListView).getChildAt(position).findViewById(R.id.m_completion_percent))
				.getText().toString();
	}

	/** A finger tap on the row's item at position, where the row lays it out. */
	private static void tap(ViewGroup row, int position) {
		// Main looper tasks due within 100 ms run first, so the row is laid out before item
		// positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Takes the item's left edge in content terms, adds one pixel and subtracts the row's
		// scroll. An item at left 300 in a row scrolled by 120 is hit at x 181.
		float x = row.getChildAt(position).getLeft() + 1 - row.getScrollX();
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point 10 ms apart form a tap rather than a drag; y is 1, just
		// inside the row's top.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 1, 0));
	}

	private Intent next(Activity a, Class<?> expected) {
		// If nothing was started, the intent is null and the test fails on getComponent.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	// the fresh answer fills the screen; opened again it shows the cached data first
	@Test
	public void showsMainDataThenCachedData() throws Exception {
		IndexActivity a = openAsAlice();
		// Two recommended courses, and two indicator dots, one per slide.
		assertEquals(2, row(a, R.id.iHRecommendCoursesListView).getChildCount());
		assertEquals(2, row(a, R.id.ll_indicator).getChildCount());
		// Modules appear in the order of the served data, each with its title text as the first
		// child of its title row.
		assertEquals("安全专区", ((TextView) ((ViewGroup) module(a, 0).getChildAt(0)).getChildAt(0)).getText());
		assertEquals("Skills", ((TextView) ((ViewGroup) module(a, 1).getChildAt(0)).getChildAt(0)).getText());
		assertEquals(2, ((ViewGroup) module(a, 0).getChildAt(1)).getChildCount());

		// With the server stopped, the second open can only show what the first open left in its
		// cache.
		server.stop();
		final IndexActivity b = open();
		// This is checked right after setup, with no wait, so the three rows must come from the
		// cache.
		assertEquals(3, row(b, R.id.iHMyCoursesListView).getChildCount());
		// an unreachable server: network_error, the cached rows stay
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(b.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, row(b, R.id.iHMyCoursesListView).getChildCount());
	}

	@Test
	public void emptyListsHideTheirRows() throws Exception {
		// serveData replaces the served data: carol has no courses, and there are no recommends,
		// modules or slides.
		serveData("{users:[{username:'carol',password:'carol123',courses:[]}],recommends:[],modules:[],slides:[]}");
		signIn("carol", "carol123");
		final IndexActivity a = open();
		// Hiding the title marks that the empty answer has been applied; the other empty rows are
		// checked after it.
		waitFor(() -> a.findViewById(R.id.ctMyCourseTitle).getVisibility() == View.GONE);
		assertEquals(View.GONE, a.findViewById(R.id.iHMyCoursesListView).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iRecommendCoursesTitle).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iHRecommendCoursesListView).getVisibility());
		assertEquals(0, ((ViewGroup) ReflectionHelpers.getField(a, "llMain")).getChildCount());
		// no slides: the blank slide and one indicator
		assertEquals(1, row(a, R.id.ll_indicator).getChildCount());
	}

	// taps on courses, a module's "more" and the buttons
	@Test
	public void tapsOpenCoursesAndScreens() throws Exception {
		IndexActivity a = openAsAlice();
		// Position 1 in the my-courses row is course 2, which is not forced.
		tap(row(a, R.id.iHMyCoursesListView), 1);
		Intent it = next(a, CourseActivity.class);
		assertEquals("2", it.getStringExtra("course_id"));
		assertEquals("Java Basics", it.getStringExtra("title"));
		assertEquals("0", it.getStringExtra("isforced"));
		tap(row(a, R.id.iHRecommendCoursesListView), 1);
		assertEquals("3", next(a, CourseActivity.class).getStringExtra("course_id"));
		// The first module's course row, position 0, opens course 1.
		tap((ViewGroup) module(a, 0).getChildAt(1), 0);
		assertEquals("1", next(a, CourseActivity.class).getStringExtra("course_id"));

		((ViewGroup) module(a, 1).getChildAt(0)).getChildAt(1).performClick();
		// The more link in the second module's title row opens its folder, with folder_id 3 and
		// the module's title as name.
		it = next(a, FolderDetailActivity.class);
		assertEquals("3", it.getStringExtra("folder_id"));
		assertEquals("Skills", it.getStringExtra("name"));

		// The buttons and screens arrays are paired by index, and each click must start exactly
		// the matching screen.
		int[] buttons = { R.id.btnsearch, R.id.iMyCoursesMore, R.id.btnGotoNews, R.id.btnGotoAllCourses,
				R.id.btnGotoTeachers, R.id.btnGotoTop10Students };
		Class<?>[] screens = { SearchActivity.class, MyCourseActivity.class, AllNewsActivity.class,
				FolderDetailActivity.class, AllTeachersActivity.class, TopStudentsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			next(a, screens[i]);
		}
		// With isCNPC set, a newly opened home screen hides the teachers button.
		Util.isCNPC = true;
		assertEquals(View.GONE, open().findViewById(R.id.btnGotoTeachers).getVisibility());
	}

	// pulling down asks again
	@Test
	public void pullDownRefreshes() throws Exception {
		final IndexActivity a = openAsAlice();
		// Course 3, third in the row, starts at 0%.
		assertEquals("0%", percent(a, 2));
		// This changes course 3 only on the server, so 100% can appear only after the screen asks
		// again.
		call(R.string.registration_service, "closeCallback", "{progress:\"0\",course_id:\"3\",episode_id:\"301\",status:\"2\"}");
		View pull = a.findViewById(R.id.i_pull_refresh_scrollview);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10, moves to 40, 50 and then 600, and lifts at 600, each step
		// 50 ms after the last; the long drag is what the refresh needs.
		int[] ys = { 10, 40, 50, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 10, ys[i], 0));
		}
		waitFor(() -> "100%".equals(percent(a, 2)));
	}

	// a refusal (status 0) shows the server's msg
	@Test
	public void refusalShowsServerMessage() throws Exception {
		// Without signIn the request carries no session, and the server's refusal text becomes the
		// toast.
		open();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("not signed in (unknown or missing ck)", ShadowToast.getTextOfLatestToast());
	}

	// a newer build: forced gives a prompt that cannot be dismissed, else a dialog; the button opens the update address
	@Test
	public void updatePromptForcedOrOptional() throws Exception {
		// The loop runs twice, forced 1 then 0, each time with newly served data and a newly
		// opened screen.
		for (int forced = 1; forced >= 0; forced--) {
			// buildno is set very high so the served build is newer than the running app.
			serveData("{androidupdateInfo:{buildno:2099999999,forced:" + forced + ",info:'New build',url:'/files/update.html'}}");
			IndexActivity a = openAsAlice();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the optional prompt can be cancelled; the forced one is clicked through its
			// view, the optional one through its positive button.
			assertEquals(forced == 0, shadowOf(dialog).isCancelable());
			(forced == 1 ? shadowOf(dialog).getView() : dialog.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
			// Idling runs the click's posted work before the started intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			// The relative update url is resolved against protocolHost.
			assertEquals(protocolHost + "/files/update.html", it.getDataString());
		}
	}

	// inside the tab screen the functions name the tabs and the home title
	@Test
	public void functionsRenameTabsAndTitle() throws Exception {
		serveData("{functions:{'01':'Learn','02':'Exams','05':'Me'}}");
		signIn("alice", "alice123");
		// A one-element array lets the anonymous subclass hand back the functions it received,
		// since the local it captures must stay final.
		final JSONObject[] named = new JSONObject[1];
		MainTabActivity tabs = new MainTabActivity() {
			@Override
			public void refreshTabTitles(JSONObject functions) {
				named[0] = functions;
			}
		};
		ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class);
		// The parent is set before create(), so the screen already runs inside the tab screen when
		// it loads its data.
		shadowOf(c.get()).setParent(tabs);
		final IndexActivity a = c.create().get();
		waitFor(() -> named[0] != null);
		assertEquals("Exams", named[0].getString("02"));
		// The home title takes the name under key '01'.
		assertEquals("Learn", ((TextView) a.findViewById(R.id.top_title)).getText());
	}

	// a progress broadcast updates that course's percent; a push message reloads my unfinished courses
	@Test
	public void progressAndPushMessagesUpdateMyCourses() throws Exception {
		final IndexActivity a = openAsAlice();
		// Progress for course 3, episode 301 with status 2 raises only course 3 to 100%; the other
		// two keep 33% and 0%.
		new CourseLearningHelper(app).updateProgress(app, "3", "301", 0, 2);
		waitFor(() -> "100%".equals(percent(a, 2)));
		assertEquals("33%", percent(a, 0));
		assertEquals("0%", percent(a, 1));

		// the push service's broadcast for a custom message
		app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
		// The push broadcast makes the screen reload its unfinished courses, and the wait ends at
		// two rows, one fewer than before.
		waitFor(() -> row(a, R.id.iHMyCoursesListView).getChildCount() == 2);
	}

	// the old host name moves to the new one
	@Test
	public void oldHostMovesToNewHost() {
		// A stored host equal to the old name is rewritten when the home screen opens.
		settings.edit().putString("host", "elearning.oldhost.example").commit();
		open();
		assertEquals("elearning.newhost.example", settings.getString("host", null));
		// protocol_host is rebuilt from the new host with the https scheme.
		assertEquals("https://elearning.newhost.example", settings.getString("protocol_host", null));
	}
}
