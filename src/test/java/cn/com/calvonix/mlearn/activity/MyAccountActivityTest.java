/*
 * Exercises the account screen after signing in. The profile comes from the server, or from a
 * cache keyed by ck when the server refuses. The avatar is taken with the camera or picked from
 * the gallery, shown, uploaded and loaded again by a new screen. Logout and clear-cache are
 * confirmed in dialogs, and the menu entries start their screens with an action extra. start waits
 * for the profile name, click confirms a dialog, choose returns the intent the avatar menu starts,
 * and camera files are removed after each test.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.utils.Util;

import com.nostra13.universalimageloader.core.ImageLoader;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.kymjs.kjframe.http.DiskCache;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MyAccountActivityTest extends ServerTestBase {

	@After
	public void reset() {
		// Without this, camera files written by the avatar test would stay in the working folder
		// for the next test.
		TestActivityTest.clearCamera();
	}

	@Test
	public void profileFromServerAndPullRefresh() throws Exception {
		String ck = signIn("bob", "bob123");
		MyAccountActivity a = start();
		assertEquals("Bob Li", text(a, R.id.acPsnNameTextView));
		assertEquals("2", text(a, R.id.acCompletedcountTextView));
		// Logging out on the server while the app keeps ck makes the pull refresh get the server's
		// not-signed-in message.
		post("/mlearn/login.logout.f?ck=" + ck, "");
		TestActivityTest.pull(a.findViewById(R.id.ac_pull_refresh_scrollview));
		waitFor(() -> "not signed in (unknown or missing ck)".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cachedProfileIsFoundByCkAndShownAtOnce() throws Exception {
		String ck = signIn("alice", "alice123");
		start();
		post("/mlearn/login.logout.f?ck=" + ck, ""); // the next load is refused: only the cache can name her
		// Built without start(): the cached name must be there right after setup, since the server
		// refuses this ck.
		MyAccountActivity b = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		assertEquals("王丽", text(b, R.id.acPsnNameTextView));
	}

	@Test
	public void avatarFromCameraAndGalleryIsShownUploadedAndLoadedNextTime() throws Exception {
		signIn("bob", "bob123");
		ActivityController<MyAccountActivity> screen = Robolectric.buildActivity(MyAccountActivity.class).setup();
		final ImageView first = screen.get().findViewById(R.id.headImg);
		waitFor(() -> first.getDrawable() != null); // no picture on the server yet
		TestActivityTest.CAMERA.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Item 0 of the picture menu is the camera; its intent carries the output file Uri in
		// EXTRA_OUTPUT.
		Intent camera = choose(screen.get(), 0);
		// Writes a 7 by 5 PNG where the camera would, so the result handler finds a real image.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png(7, 5));
		final MyAccountActivity a = screen.recreate().get(); // recreated while the camera app runs
		// Data is null, as from a camera that wrote to EXTRA_OUTPUT; the recreated screen must
		// still find the file, which the width of 7 then proves.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(7, ((ImageView) a.findViewById(R.id.headImg)).getDrawable().getIntrinsicWidth());
		final String uploaded = a.getString(R.string.pic_uploaded);
		waitFor(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));

		// Item 1 is the gallery, asked for with ACTION_GET_CONTENT.
		Intent gallery = choose(a, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/9");
		final byte[] nine = png(9, 3);
		// The shadow content resolver serves a 9 by 3 PNG for the picked Uri.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(nine));
		// Cleared so the wait below cannot pass on the toast left by the camera upload.
		ShadowToast.reset();
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));

		// A fresh screen must load the gallery picture, width 9, from the server rather than the
		// camera one of width 7.
		final ImageView next = start().findViewById(R.id.headImg);
		waitFor(() -> next.getDrawable() != null && next.getDrawable().getIntrinsicWidth() == 9);
	}

	@Test
	public void logoutRemovesCkKeepsUsernameAndOpensLogin() throws Exception {
		signIn("alice", "alice123");
		MyAccountActivity a = start();
		click(a, R.id.loginout);
		assertNull(settings.getString("ck", null));
		assertEquals("alice", settings.getString("username", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void clearCachesEmptiesImagesHistoryAndHttpCache() throws Exception {
		signIn("alice", "alice123");
		MyAccountActivity a = start();
		// Puts one entry in each store that clearing must empty: search history, the memory and
		// disk image caches, and the HTTP disk cache.
		app.getSharedPreferences("history_strs", 0).edit().putString("history_strs", "java").commit();
		ImageLoader il = ImageLoader.getInstance();
		il.getMemoryCache().put("k", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		il.getDiskCache().save("k", new ByteArrayInputStream(new byte[] { 1 }), null);
		DiskCache.getInstance().put("k", new byte[] { 1 });
		click(a, R.id.acClearnCacheLay);
		assertTrue(app.getSharedPreferences("history_strs", 0).getAll().isEmpty());
		assertTrue(il.getMemoryCache().keys().isEmpty());
		File f = il.getDiskCache().get("k");
		// The disk cache may return null or a file that no longer exists; either counts as
		// cleared.
		assertTrue(f == null || !f.exists());
		assertNull(DiskCache.getInstance().get("k"));
	}

	@Test
	public void entriesOpenTheirScreensAndCnpcHidesSuggestion() throws Exception {
		signIn("alice", "alice123");
		// With download on in mainJSON the cache arrow must be visible; the second screen, with
		// mainJSON null and isCNPC set, must hide it and the suggestion row.
		Util.mainJSON = new JSONObject("{data:{download:1}}");
		MyAccountActivity a = start();
		int[] entries = { R.id.acAboutUsLay, R.id.acSuggestLay, R.id.acFavoriteLay, R.id.acHistoryLay, R.id.acCacheLay };
		Class<?>[] screens = { AboutUsActivity.class, SuggestActivity.class, MyCourseActivity.class, MyCourseActivity.class,
				CourseDownloadManager.class };
		// Favorites and history open the same course screen and differ only by action 2 and 1; the
		// others expect 0, which is also the default passed to getIntExtra.
		int[] actions = { 0, 0, 2, 1, 0 };
		for (int i = 0; i < entries.length; i++) {
			a.findViewById(entries[i]).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			assertEquals(actions[i], it.getIntExtra("action", 0));
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.ctCacheArrow).getVisibility());
		// These statics outlive the first activity, so they are changed before building the second
		// screen.
		Util.mainJSON = null;
		Util.isCNPC = true;
		MyAccountActivity b = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		assertEquals(View.GONE, b.findViewById(R.id.ctCacheArrow).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.layoutSuggest).getVisibility());
	}

	/** Starts the account screen and waits for the profile from the server. */
	private MyAccountActivity start() throws Exception {
		final MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// The name field stays empty until the profile has loaded.
		waitFor(() -> text(a, R.id.acPsnNameTextView).length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and confirms the dialog it asks. */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work the confirm button posted, so callers can assert at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks item i of the picture's menu and returns the request it starts. */
	private static Intent choose(MyAccountActivity a, int i) {
		a.findViewById(R.id.headImg).performClick();
		// Lets the menu dialog show before its item is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		return shadowOf(a).getNextStartedActivity();
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of the given size; the tests tell pictures apart only by width.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
