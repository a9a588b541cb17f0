/*
 * Drives the login screen through Robolectric against the server set up by ServerTestBase. One
 * test points the app at the host through the settings dialog and signs in, then expects the ck
 * and username in settings, the queued progress sent and the main tab screen started. Other tests
 * cover a wrong password, which shows the server's message and stores no ck, and an empty
 * password, which shows the app's own message and starts nothing. A last test checks that a stored
 * ck skips the form.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTestBase {

	/**
	 * Returns right after the click, before any server reply, so each caller waits or idles the
	 * main looper before asserting.
	 */
	private LoginActivity login(String username, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.loginBut).performClick();
		return activity;
	}

	@Test
	public void signingInAtTheSetHostStoresCkSendsQueuedProgressAndStartsTheMainScreen() throws Exception {
		// The host from ServerTestBase is read before clear() below wipes settings, and is then
		// typed back in through the dialog.
		String host = settings.getString("host", null);
		// Clearing drops any ck so the form shows; the single queued progress record, with its
		// trailing comma, must be gone by the end of the test.
		settings.edit().clear().putString("cache_progress", "{progress:\"30\",course_id:\"1\",episode_id:\"101\",status:\"1\"},").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.loginSetting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.hostText)).setText(host);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work the dialog posted to the main looper, so protocol_host is written before the
		// assert.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(protocolHost, settings.getString("protocol_host", null));

		((EditText) activity.findViewById(R.id.username)).setText("alice");
		((EditText) activity.findViewById(R.id.password)).setText("alice123");
		activity.findViewById(R.id.loginBut).performClick();
		// The ck and username asserts run only after waitFor returns for the screen finishing.
		waitFor(() -> activity.isFinishing());
		assertFalse(settings.getString("ck", "").isEmpty());
		assertEquals("alice", settings.getString("username", null));
		// Sending the queued record may finish after the screen does, so the test waits for the
		// queue string to become empty.
		waitFor(() -> settings.getString("cache_progress", "").isEmpty());
		assertEquals(MainTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordStaysWithTheServersMessage() throws Exception {
		LoginActivity activity = login("alice", "wrong");
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());
		assertNull(settings.getString("ck", null));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyPasswordShowsTheAppsMessage() throws Exception {
		LoginActivity activity = login("alice", "");
		// No waitFor here; idling the main looper is enough for the empty-password toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.username_none), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storedCkGoesStraightOn() throws Exception {
		// With a ck from signIn already in settings, setup alone must start the main tab screen
		// and finish the login screen.
		signIn("bob", "bob123");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
