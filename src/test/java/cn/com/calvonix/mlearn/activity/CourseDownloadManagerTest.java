/*
 * Drives the download management screen end to end. Two tasks are registered with the
 * DownloadManager singleton: the first has a file already saved, the second has none. The screen
 * is then opened from the account screen's cache entry. The test checks that the first row shows
 * its cache label and the second its progress bar. It then enters edit mode, ticks the first row
 * and confirms the delete dialog. Finally it checks that the file, the task and the row are gone
 * and that the delete button is hidden again.
 */
package cn.com.calvonix.mlearn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.ServerTestBase;
import cn.com.calvonix.mlearn.utils.Util;

import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CourseDownloadManagerTest extends ServerTestBase {

	@Test
	public void listsDownloadsAndDeletesTheTickedOnesAfterAConfirm() throws Exception {
		// Only the first task is given a saved file, so the assertFalse at the end shows that
		// deleting its entry also removes the file from disk.
		File done = new File(app.getFilesDir(), "101.mp4");
		Files.write(done.toPath(), new byte[] { 1 });
		DownloadManager.getInstance().addDownloadTask(new DownloadTask("101", "第一讲 概述", protocolHost + "/files/lesson.mp4", done.getPath()));
		DownloadManager.getInstance().addDownloadTask(new DownloadTask("102", "Handbook", protocolHost + "/files/handbook.pdf",
				new File(app.getFilesDir(), "102.pdf").getPath()));

		// the offline cache entry of my account opens the screen
		Util.mainJSON = new JSONObject("{status:1,data:{download:1}}");
		Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.acCacheLay).performClick();
		// Robolectric only records the intent the account screen tried to start, so that intent is
		// built into a real CourseDownloadManager here.
		Activity manager = Robolectric.buildActivity(CourseDownloadManager.class, shadowOf(account).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) manager.findViewById(R.id.downloadCoursesListView);
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("第一讲 概述", ((TextView) first.findViewById(R.id.eName)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.cacheTv).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.downlaodProgressBar).getVisibility());
		// The check boxes stay hidden outside edit mode.
		assertEquals(View.GONE, first.findViewById(R.id.checkItem).getVisibility());

		// Edit mode must be switched on before the item click, or the click cannot tick the row's
		// check box.
		manager.findViewById(R.id.btnEdit).performClick();
		list.performItemClick(first, 0, 0);
		// Runs the work posted to the main looper, so the check box is read after the click has
		// been handled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkItem)).isChecked());
		manager.findViewById(R.id.sureDeleteDownload).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling again lets the confirmed delete finish before the file, the tasks and the list
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(done.exists());
		// Two tasks were added and one was ticked, so exactly one must remain in the manager and
		// one row in the adapter.
		assertEquals(1, DownloadManager.getInstance().getAllDownloadTasks().size());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, manager.findViewById(R.id.sureDeleteDownload).getVisibility());
	}
}
