package cn.com.calvonix.mlearn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cn.com.calvonix.mlearn.utils.Util;

import learningserver.LearningServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the learning-server stand-in on a free loopback port for each test and points the app's
 * host setting at it, as a user does on the login screen; gives the phone's device id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected LearningServer server;
	protected Application app;
	protected SharedPreferences settings;
	protected String protocolHost;

	@Before
	public void startServer() {
		server = LearningServer.start(0);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		String host = "127.0.0.1:" + server.getPort();
		protocolHost = app.getString(R.string.defult_protocol) + host;
		settings = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		settings.edit().putString("host", host).putString("protocol_host", protocolHost).commit();
	}

	/** Restarts the stand-in on its port, on the seed data with the given top-level entries replaced. */
	protected void serveData(String entries) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
		JSONObject change = new JSONObject(entries);
		for (Iterator<String> keys = change.keys(); keys.hasNext();) {
			String key = keys.next();
			data.put(key, change.get(key));
		}
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		int port = server.getPort();
		server.stop();
		System.setProperty("learningserver.data", file.getPath());
		try {
			server = LearningServer.start(port);
		} finally {
			System.clearProperty("learningserver.data");
		}
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// the test's own requests end in the test, so that no answer lands in the next one
		settle();
		Util.mainJSON = null;
		Util.isCNPC = false;
	}

	/**
	 * Runs the main looper until no request of the app has been on its way for a while, and its
	 * answers have been handed on.
	 */
	protected static void settle() throws Exception {
		final int[] quiet = { 0 };
		waitFor(() -> {
			boolean busy = Thread.getAllStackTraces().entrySet().stream()
					.anyMatch(t -> t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue())
							.anyMatch(f -> f.getClassName().startsWith("org.kymjs.kjframe.KJHttp$")
									|| f.getClassName().startsWith("cn.com.calvonix.mlearn.")));
			quiet[0] = busy ? 0 : quiet[0] + 1;
			return quiet[0] > 5;
		});
	}

	/** Signs in at the stand-in and stores ck and username as the login screen does. */
	protected String signIn(String username, String password) throws Exception {
		JSONObject answer = new JSONObject(post(app.getString(R.string.login_url),
				"{username:\"" + username + "\",password:\"" + password + "\"}"));
		String ck = answer.getJSONObject("data").getString("ck");
		settings.edit().putString("ck", ck).putString("username", username).commit();
		return ck;
	}

	/** Posts a body to the stand-in and returns its answer. */
	protected String post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(protocolHost + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("ck", settings.getString("ck", ""));
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Calls fn of the service svc (its R.string) at the stand-in as the signed-in user. */
	protected JSONObject call(int svc, String fn, String body) throws Exception {
		return new JSONObject(post(app.getString(R.string.service_url) + "?svc=" + app.getString(svc) + "&fn=" + fn, body));
	}

	/** Episode i of the course as the stand-in now has it for the signed-in user. */
	protected JSONObject episode(String courseId, int i) throws Exception {
		return call(R.string.course_service, "getCourseDetailAndSetReaded", "{course_id:\"" + courseId + "\"}")
				.getJSONObject("data").getJSONArray("episodes").getJSONObject(i);
	}

	/** Runs the main looper until the condition holds: answers from the server arrive there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
