/*
 * Tests the news, teachers, top students, web page, about and feedback screens. shows searches a
 * view tree depth first for a TextView with exactly the given text. next returns the intent an
 * activity last tried to start, and both helpers are also imported by the course list tests. Most
 * tests sign in, build a screen and wait for its data, then check texts and the extras of intents
 * that clicks start. News is also checked through a pull-to-refresh and an offline open from its
 * cache.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.utils.Util;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** News, teachers, top students, the web page, about us and feedback against the server stand-in. */
public class InfoScreensTest extends ServerTestBase {

	/** Whether a TextView under v shows text (the no-data notice among them). */
	static boolean shows(View v, String text) {
		// Compares the whole text, so "Java" does not match a TextView showing "Java Basics".
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// The instanceof test is part of the loop condition, so a plain view is checked only
		// against its own text and then yields false.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void newsListRowsPastTheHeaderRefreshAndOfflineCache() throws Exception {
		signIn("alice", "alice123");
		final AllNewsActivity a = Robolectric.buildActivity(AllNewsActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.allNewsListView)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(4, list.getCount()); // two news, the list's header and footer
		// Positions count the header, so position 2 is the second news item.
		list.performItemClick(null, 2, 2);
		Intent it = next(a);
		assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("年度学习计划发布", it.getStringExtra("desc"));
		assertTrue(it.getStringExtra("action_url1").endsWith("/mlearn/news.f?id=2"));
		list.performItemClick(null, 0, 0); // the header opens nothing
		assertNull(next(a));

		// The adapter is remembered so the wait below needs a new adapter as well as four items,
		// since the count alone would already be 4.
		final Object shown = list.getAdapter();
		View pull = a.findViewById(R.id.allNewsListView); // pulled down past its header: a refresh
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 40, 50 and 900, then up at 900, all at x 100 and the same time
		// stamp.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		waitFor(() -> list.getAdapter() != shown && list.getCount() == 4);

		server.stop();
		// With no active network the new screen must fill its list from the cached news.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AllNewsActivity offline = Robolectric.buildActivity(AllNewsActivity.class).setup().get();
		final ListView cached = ((PullToRefreshListView) offline.findViewById(R.id.allNewsListView)).getRefreshableView();
		waitFor(() -> cached.getCount() == 4);
	}

	@Test
	public void teachersInFlowLayoutOpenTheirPage() throws Exception {
		String ck = signIn("alice", "alice123");
		AllTeachersActivity a = Robolectric.buildActivity(AllTeachersActivity.class).setup().get();
		final ViewGroup flow = (ViewGroup) a.findViewById(R.id.teachersList);
		waitFor(() -> flow.getChildCount() == 2);
		View first = flow.getChildAt(0);
		// Equal edges mean the flow layout put the second card directly right of the first; the
		// wait covers the layout pass.
		waitFor(() -> flow.getChildAt(1).getLeft() == first.getRight()); // side by side in the first row
		assertEquals("张老师", ((TextView) first.findViewById(R.id.teacher_name)).getText().toString());
		String image = ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) first.findViewById(R.id.teacher_icon));
		// The image address must carry the teacher id and the ck value that signIn returned.
		assertTrue(image, image.contains("/files/teacher1.png?id=1&ck=" + ck));
		first.performClick();
		Intent it = next(a);
		assertEquals("张老师", it.getStringExtra("desc"));
		assertTrue(it.getStringExtra("action_url1").endsWith("/mlearn/teacher.f?id=1"));
	}

	@Test
	public void topStudentsTableRanksByCredit() throws Exception {
		signIn("alice", "alice123");
		TopStudentsActivity a = Robolectric.buildActivity(TopStudentsActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.studentsListView)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(5, list.getCount()); // three students, header and footer
		// Position 0 is the header, so getView(1) draws the first student, ranked 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("1", ((TextView) row.findViewById(R.id.txtRank)).getText().toString());
		assertEquals("Bob Li", ((TextView) row.findViewById(R.id.txtPsnname1)).getText().toString());
	}

	@Test
	public void webViewLoadsTheAddressWithTitleAndCookie() {
		String url = protocolHost + "/delearn/exam.start.f?pk_arrange=1";
		Intent it = new Intent(app, WebViewActivity.class).putExtra("action_url1", url).putExtra("desc", "安全知识测评")
				.putExtra("backText", "测评").putExtra("cookie", "ck=abc; Path=/");
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
		assertEquals(url, shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(shows(a.getWindow().getDecorView(), "安全知识测评"));
		assertTrue(shows(a.getWindow().getDecorView(), "测评"));
		// Only the name and value come back from the cookie store; the Path attribute of the extra
		// is not part of it.
		assertEquals("ck=abc", CookieManager.getInstance().getCookie(url));
		// a downloaded page is a file path
		it = new Intent(app, WebViewActivity.class).putExtra("action_url1", "/sdcard/mLearn/download/103.html");
		a = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
		assertEquals("file:///sdcard/mLearn/download/103.html",
				shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void aboutUsShowsServerInfoAndOpensSiteAndUpdate() throws Exception {
		signIn("alice", "alice123");
		// Util.mainJSON is filled from the main service's answer before the about screen is built.
		Util.mainJSON = call(R.string.main_service, "", "");
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		final TextView url = (TextView) a.findViewById(R.id.urlTv);
		waitFor(() -> "www.mlearn.example".equals(url.getText().toString()));
		assertEquals("电话：010-12345678", ((TextView) a.findViewById(R.id.phoneTv)).getText().toString());
		url.performClick();
		assertEquals("http://www.mlearn.example", next(a).getDataString());
		a.findViewById(R.id.versionTv).performClick();
		assertTrue(next(a).getDataString().endsWith("/files/update.html"));
		// the scheme is matched case-sensitively, so it opens lowercased; the rest keeps its case
		serveData("{about:{companysite:'HTTPS://Example.ORG/Learn'}}");
		signIn("alice", "alice123");
		// The screen is rebuilt after serveData so it shows the new site.
		a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		final TextView site = (TextView) a.findViewById(R.id.urlTv);
		waitFor(() -> "HTTPS://Example.ORG/Learn".equals(site.getText().toString()));
		site.performClick();
		assertEquals("https://Example.ORG/Learn", next(a).getDataString());
	}

	@Test
	public void feedbackRefusesEmptyTextAndThanksForText() throws Exception {
		signIn("bob", "bob123");
		SuggestActivity a = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		a.findViewById(R.id.subSuggestBtn).performClick();
		// Empty feedback is refused with a toast and the screen stays open.
		assertEquals(a.getString(R.string.suggestEmptyError), ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.suggestEdit)).setText("更多课程");
		a.findViewById(R.id.subSuggestBtn).performClick();
		// After a successful send the screen finishes, then the latest toast is the thanks
		// message.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.suggest_success), ShadowToast.getTextOfLatestToast());
	}
}
