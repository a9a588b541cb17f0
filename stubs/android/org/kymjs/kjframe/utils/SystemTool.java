/*
 * Stand-in for the KJFrame framework's SystemTool, written from this app's callers.
 */
package org.kymjs.kjframe.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemTool {

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Whether a network connection is up. */
	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Shows the home screen, leaving the app in the background. */
	public static void goHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The running app's Application, for the framework classes called without a Context (KJHttp's
	 * cache, KJDB.create(), ViewInject.toast); the process's ActivityThread knows it from the start.
	 */
	public static Context getAppContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication")
					.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application context", e);
		}
	}
}
