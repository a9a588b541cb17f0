package cn.com.calvonix.mlearn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.calvonix.mlearn.activity.IndexActivity;
import cn.com.calvonix.mlearn.activity.MyAccountActivity;
import cn.com.calvonix.mlearn.activity.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part, played on Robolectric (README "Start"): points the app at the server stand-in
 * (or at -Dmlearn.host) on the login screen's setting, signs in as -Dmlearn.user/-Dmlearn.password,
 * follows the screens the app starts, opens the tab screens directly (Robolectric can't host them in
 * MainTabActivity) and prints each screen's visible texts and toasts. Not a test: surefire's default
 * includes leave it out.
 */
public class HostRunner extends ServerTestBase {

	private int toastsSeen;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings.edit().clear().commit();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		screen.findViewById(R.id.loginSetting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.hostText))
				.setText(System.getProperty("mlearn.host", "127.0.0.1:" + server.getPort()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.username)).setText(System.getProperty("mlearn.user", "alice"));
		((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("mlearn.password", "alice123"));
		screen.findViewById(R.id.loginBut).performClick();
		print(screen);
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
			print(screen = open(next));
		}
		if (settings.getString("ck", null) != null) {
			for (Class<?> tab : new Class<?>[] { IndexActivity.class, TestActivity.class, MyAccountActivity.class }) {
				print(open(new Intent(app, tab)));
			}
		}
	}

	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the screen has stayed the same for a second, then prints it and its new toasts. */
	private void print(final Activity screen) throws Exception {
		final String[] last = { "" };
		final int[] same = { 0 };
		waitFor(() -> {
			String now = texts(screen.getWindow().getDecorView(), new StringBuilder()) + ShadowToast.shownToastCount()
					+ (shadowOf(screen).peekNextStartedActivity() != null);
			same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
			last[0] = now;
			return same[0] >= 50;
		});
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(texts(screen.getWindow().getDecorView(), new StringBuilder()));
		if (ShadowToast.shownToastCount() > toastsSeen) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast()
					+ (ShadowToast.shownToastCount() - toastsSeen > 1 ? " (and earlier ones)" : ""));
			toastsSeen = ShadowToast.shownToastCount();
		}
	}

	/** The texts of the shown views under v, one a line; adapter views give their rows. */
	private static String texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out.toString();
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			TextView tv = (TextView) v;
			out.append("  ").append(tv.getTransformationMethod() == null ? tv.getText()
					: tv.getTransformationMethod().getTransformation(tv.getText(), tv)).append('\n');
		} else if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				String row = texts(adapter.getView(i, null, (ViewGroup) v), new StringBuilder());
				out.append("  [").append(i).append("] ").append(row.trim().replace("\n  ", " | ")).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
				out.append("  (").append(((ViewPager) v).getAdapter().getCount()).append(" pages)\n");
			}
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out.toString();
	}
}
