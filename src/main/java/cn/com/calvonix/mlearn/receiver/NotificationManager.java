/*
 * Posts one notification for each forced course below 100 percent, tagged with the course id.
 * removeCourseNotification cancels a course's notification by that tag, and a refresh replaces it
 * instead of adding another. unregJPushAlias clears the push alias. This class shares the
 * platform's simple name, so the platform manager is written fully qualified.
 */
package cn.com.calvonix.mlearn.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.com.calvonix.mlearn.R;
import cn.com.calvonix.mlearn.activity.CourseActivity;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 必修课提醒：每门未学完的必修课一条通知（通知以课程 id 为标记），打开课程时取消；注销时清除推送别名。
 */
public class NotificationManager {

	private static final String CHANNEL_ID = "forced_courses";

	public static void refreshCourseNotification(Context context, JSONArray mycourses) {
		android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
		// Creating an existing channel again does no harm, so every refresh can do it before
		// notifying.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.msForced),
				android.app.NotificationManager.IMPORTANCE_DEFAULT));
		for (int i = 0; i < mycourses.length(); i++) {
			JSONObject course = mycourses.optJSONObject(i);
			// Only courses with forced "1" and percent under 100 count. A missing percent reads as
			// 0, so such a course is notified.
			if ("1".equals(course.optString("forced")) && course.optInt("percent") < 100) {
				Intent it = new Intent(context, CourseActivity.class);
				it.putExtra("course_id", course.optString("id"));
				it.putExtra("title", course.optString("title"));
				it.putExtra("isforced", "1");
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The request code comes from the course id's hash, which keeps intents for
				// different ids apart. UPDATE_CURRENT refreshes the extras of an existing intent.
				Notification notification = new Notification.Builder(context, CHANNEL_ID)
						.setSmallIcon(R.drawable.push_icon).setContentTitle(course.optString("title"))
						.setContentText(context.getString(R.string.msForced)).setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(context, course.optString("id").hashCode(), it,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
						.build();
				manager.notify(course.optString("id"), 0, notification);
			}
		}
	}

	public static void removeCourseNotification(String course_id, Context context) {
		context.getSystemService(android.app.NotificationManager.class).cancel(course_id, 0);
	}

	public static void unregJPushAlias(Context context) {
		JPushInterface.deleteAlias(context, 0);
	}
}
