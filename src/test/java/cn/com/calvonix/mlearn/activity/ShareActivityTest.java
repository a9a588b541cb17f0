/*
 * Tests the share screen, a grid of targets that hands a course link to the chat app when its
 * package is installed. installChatApp registers that package with the shadow package manager, and
 * share starts the screen with an intent, clicks one grid position and returns what went out, or
 * null. The course test follows the path from the course screen's share button, while the others
 * build the intent by hand to check each position's scene and the cover-size limit.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.utils.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShareActivityTest extends ServerTestBase {

	private void installChatApp() {
		PackageInfo chatApp = new PackageInfo();
		chatApp.packageName = "com.tencent.mm";
		// Without this package the share screen starts nothing and shows a toast, as the last test
		// expects.
		shadowOf(app.getPackageManager()).installPackage(chatApp);
	}

	/** Picks target position on the share screen started with intent; returns what went to the chat app. */
	private Intent share(Intent intent, int position) {
		Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		((GridView) share.findViewById(R.id.shareView)).performItemClick(null, position, position);
		return shadowOf(share).getNextStartedActivity();
	}

	@Test
	public void courseIsSharedToFriends() throws Exception {
		installChatApp();
		signIn("alice", "alice123");
		// share set to 1 shows the share button; the next test sets 0 and expects the button gone.
		Util.mainJSON = new JSONObject("{status:1,data:{share:1}}");
		final CourseActivity course = Robolectric.buildActivity(CourseActivity.class,
				new Intent().putExtra("course_id", "1")).setup().get();
		waitFor(() -> "安全生产基础".equals(((TextView) course.findViewById(R.id.courseTitleTextView)).getText().toString()));
		course.findViewById(R.id.btnCourseShare).performClick();

		Intent shareIntent = shadowOf(course).getNextStartedActivity();
		// the cover the course screen draws is over 32768 bytes: the link goes without it
		assertTrue(shareIntent.getByteArrayExtra("coverImage").length > 32768);

		Intent sent = share(shareIntent, 0);
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals(protocolHost + "/mlearn/share.f?course_id=1", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("安全生产基础", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The expected description is 30 characters long and ends mid-word.
		assertEquals("Workplace safety in three shor", sent.getStringExtra("description"));
		assertEquals(0, sent.getIntExtra("scene", -1));
		assertNull(sent.getByteArrayExtra("thumbData"));
	}

	@Test
	public void shareButtonHiddenWhenSharingIsOff() throws Exception {
		Util.mainJSON = new JSONObject("{status:1,data:{share:0}}");
		Activity course = Robolectric.buildActivity(CourseActivity.class, new Intent().putExtra("course_id", "1")).setup().get();
		assertEquals(View.GONE, course.findViewById(R.id.btnCourseShare).getVisibility());
	}

	@Test
	public void momentsAndFavouritesCarryTheirSceneAndASmallCover() {
		installChatApp();
		// A cover of exactly 32768 bytes still goes out as thumbData, while the larger cover in
		// the course test is dropped.
		Intent intent = new Intent().putExtra("course_id", "2").putExtra("coverImage", new byte[32768]);
		Intent sent = share(intent, 1);
		assertEquals(1, sent.getIntExtra("scene", -1));
		assertEquals(32768, sent.getByteArrayExtra("thumbData").length);
		assertEquals(2, share(intent, 2).getIntExtra("scene", -1));
	}

	@Test
	public void withoutChatAppTheHelperSaysSo() {
		// No chat app is installed in this test, so nothing starts and a toast says so.
		Intent sent = share(new Intent().putExtra("course_id", "2").putExtra("coverImage", new byte[10]), 0);
		assertNull(sent);
		assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
	}
}
