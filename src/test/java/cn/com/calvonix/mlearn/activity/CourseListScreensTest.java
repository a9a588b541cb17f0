/*
 * Checks the search, my-courses and catalogue screens against the data the test server returns.
 * Each test signs in as a fixed user and builds the screen. It waits with loaded until the list
 * has an adapter, then reads counts and taps rows, checking the extras of the intent each tap
 * starts. The last test opens an unknown folder to follow the refusal path: the server's message
 * appears as a toast and the screen shows the no-data notice.
 */
package cn.com.calvonix.mlearn.activity;

import static cn.com.calvonix.mlearn.activity.InfoScreensTest.next;
import static cn.com.calvonix.mlearn.activity.InfoScreensTest.shows;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Search, my courses and the catalogue against the server stand-in. */
public class CourseListScreensTest extends ServerTestBase {

	/**
	 * Returns the list it was given, so callers can use it in the same expression. An adapter
	 * being set means the answer was handled, not that rows exist: the history case passes this
	 * wait and still shows nodata.
	 */
	private static ListView loaded(final ListView list) throws Exception {
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void searchListsMatchesOpensCourseAndKeepsKeywords() throws Exception {
		signIn("alice", "alice123");
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		a.findViewById(R.id.btnSearch).performClick();
		// An empty search box is refused with the noSearchTextMsg toast.
		assertEquals(a.getString(R.string.noSearchTextMsg), ShadowToast.getTextOfLatestToast());
		((AutoCompleteTextView) a.findViewById(R.id.searchText)).setText("java");
		a.findViewById(R.id.btnSearch).performClick();
		ListView list = loaded((ListView) a.findViewById(R.id.searchCoursesListView));
		assertEquals(1, list.getCount());
		// The single match for "java" is course 2, so the tap must start CourseActivity with its
		// id and title.
		list.performItemClick(null, 0, 0);
		Intent it = next(a);
		assertEquals(CourseActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("2", it.getStringExtra("course_id"));
		assertEquals("Java Basics", it.getStringExtra("title"));

		// A newly built search screen offers "java" as its first suggestion, so entered keywords
		// outlast the screen that took them.
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals("java", ((AutoCompleteTextView) again.findViewById(R.id.searchText)).getAdapter().getItem(0));
	}

	@Test
	public void myCoursesByActionAndEmptyHistory() throws Exception {
		signIn("alice", "alice123");
		// Adding course 3 as a favourite on the server gives the action 2 list exactly one row.
		call(R.string.course_service, "addToFav", "{course_id:\"3\"}");
		// The action extra picks the list: 1 gives an empty list and nodata, 2 gives the one
		// favourite, and no extra gives the three unfinished courses with the msUnfinished label.
		MyCourseActivity history = Robolectric.buildActivity(MyCourseActivity.class, new Intent(app, MyCourseActivity.class).putExtra("action", 1)).setup().get();
		loaded((ListView) history.findViewById(R.id.coursesMoreListView));
		assertTrue(shows(history.getWindow().getDecorView(), app.getString(R.string.nodata)));

		MyCourseActivity fav = Robolectric.buildActivity(MyCourseActivity.class, new Intent(app, MyCourseActivity.class).putExtra("action", 2)).setup().get();
		ListView list = loaded((ListView) fav.findViewById(R.id.coursesMoreListView));
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("Team Communication", next(fav).getStringExtra("title"));

		MyCourseActivity unfinished = Robolectric.buildActivity(MyCourseActivity.class).setup().get();
		assertEquals(3, loaded((ListView) unfinished.findViewById(R.id.coursesMoreListView)).getCount());
		assertTrue(shows(unfinished.getWindow().getDecorView(), app.getString(R.string.msUnfinished)));
	}

	@Test
	public void catalogueTopLevelThenFolderThenCourse() throws Exception {
		signIn("bob", "bob123");
		// Without a folder_id extra the screen lists the top level, two entries for bob.
		FolderDetailActivity top = Robolectric.buildActivity(FolderDetailActivity.class).setup().get();
		ListView list = loaded((ListView) top.findViewById(R.id.folderCoursesListView));
		assertEquals(2, list.getCount());
		// Position 1 is the second top-level entry, a folder whose id 3 the next screen receives.
		list.performItemClick(null, 1, 1);
		Intent folder = next(top);
		assertEquals("3", folder.getStringExtra("folder_id"));

		// The started intent is reused as is, so the sub screen gets folder_id 3 and shows the
		// folder name.
		FolderDetailActivity sub = Robolectric.buildActivity(FolderDetailActivity.class, folder).setup().get();
		assertTrue(shows(sub.getWindow().getDecorView(), "Professional skills"));
		list = loaded((ListView) sub.findViewById(R.id.folderCoursesListView));
		assertEquals(2, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("2", next(sub).getStringExtra("course_id"));
	}

	@Test
	public void refusedCallShowsServerMessageAndNoData() throws Exception {
		signIn("bob", "bob123");
		final FolderDetailActivity a = Robolectric.buildActivity(FolderDetailActivity.class,
				new Intent(app, FolderDetailActivity.class).putExtra("folder_id", "99").putExtra("name", "x")).setup().get();
		// The wait ends when the nodata notice appears; the server refuses folder 99 and its msg
		// becomes the latest toast.
		waitFor(() -> shows(a.getWindow().getDecorView(), app.getString(R.string.nodata)));
		assertEquals("unknown folder 99", ShadowToast.getTextOfLatestToast());
	}
}
