/*
 * Stand-in for the download library's DownloadManager, a plain stand-in written from this app's
 * callers: it keeps the download tasks the app registers (id, name, url, save path) in the
 * "download_tasks" preferences, so they last across restarts. It fetches nothing itself (the app's
 * CommonService does). init(Context) must run once at start before getInstance() is used.
 */
package com.xckevin.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

	private static final String PREFS = "download_tasks";
	private static final String KEY_TASKS = "tasks";

	private static DownloadManager instance;

	private final SharedPreferences prefs;
	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();

	private DownloadManager(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY_TASKS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject t = array.getJSONObject(i);
				tasks.add(new DownloadTask(t.optString("id"), t.optString("name"), t.optString("url"),
						t.optString("savePath")));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("unreadable download tasks", e);
		}
	}

	/** Loads the registered tasks of the application that context belongs to. */
	public static synchronized void init(Context context) {
		instance = new DownloadManager(context.getApplicationContext());
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("DownloadManager.init(Context) has not been called");
		}
		return instance;
	}

	/** Registers task; a task registered before with the same id is replaced. */
	public synchronized void addDownloadTask(DownloadTask task) {
		DownloadTask old = findDownloadTaskById(task.getId());
		if (old != null) {
			tasks.remove(old);
		}
		tasks.add(task);
		store();
	}

	/** The registered tasks, in the order they were registered. */
	public synchronized List<DownloadTask> getAllDownloadTasks() {
		return new ArrayList<DownloadTask>(tasks);
	}

	/** The registered task with that id, or null. */
	public synchronized DownloadTask findDownloadTaskById(String id) {
		for (DownloadTask task : tasks) {
			if (task.getId().equals(id)) {
				return task;
			}
		}
		return null;
	}

	/** Forgets the task with task's id and deletes its file. */
	public synchronized void deleteDownloadTask(DownloadTask task) {
		DownloadTask registered = findDownloadTaskById(task.getId());
		if (registered != null) {
			tasks.remove(registered);
			store();
		}
		if (task.getDownloadSavePath() != null) {
			new File(task.getDownloadSavePath()).delete();
		}
	}

	private void store() {
		JSONArray array = new JSONArray();
		try {
			for (DownloadTask task : tasks) {
				array.put(new JSONObject().put("id", task.getId()).put("name", task.getName())
						.put("url", task.getUrl()).put("savePath", task.getDownloadSavePath()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString(KEY_TASKS, array.toString()).commit();
	}
}
