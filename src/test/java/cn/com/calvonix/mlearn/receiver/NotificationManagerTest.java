/*
 * Signs in, opens the index screen and waits for notifications built from the server's course
 * data. It then follows one notification's content intent into the course screen and logs out from
 * the account screen, checking the shadow notification manager and the push preferences at each
 * step.
 */
package cn.com.calvonix.mlearn.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.activity.CourseActivity;
import cn.com.calvonix.mlearn.activity.IndexActivity;
import cn.com.calvonix.mlearn.activity.MyAccountActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationManagerTest extends ServerTestBase {

	// a notification for each unfinished forced course; opening the course removes it; logout clears the push alias
	@Test
	public void forcedCourseNotificationsAndPushAlias() throws Exception {
		signIn("alice", "alice123");
		// notes reads what the app posted through the system notification service.
		ShadowNotificationManager notes = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Robolectric.buildActivity(IndexActivity.class).setup();
		waitFor(() -> notes.size() > 0);
		assertEquals(1, notes.size());
		// Exactly one notification, found under tag "1" and id 0.
		assertNotNull(notes.getNotification("1", 0));

		notes.getNotification("1", 0).contentIntent.send();
		// The intent the notification sent builds the course screen, and setup alone must remove
		// the notification.
		Robolectric.buildActivity(CourseActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertNull(notes.getNotification("1", 0));

		// An alias is planted first so that its removal shows logout cleared it.
		app.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", "alice").commit();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.loginout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
	}
}
