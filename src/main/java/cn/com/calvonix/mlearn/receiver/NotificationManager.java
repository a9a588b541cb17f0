package cn.com.calvonix.mlearn.receiver;

import android.content.Context;

import org.json.JSONArray;

public class NotificationManager {

	public static void refreshCourseNotification(Context context, JSONArray mycourses) {
	}

	public static void removeCourseNotification(String course_id, Context context) {
	}

	public static void unregJPushAlias(Context context) {
	}
}
