/*
 * Stand-in for the push service's JPushInterface, a plain stand-in written from this app's callers:
 * it holds the device's alias in the "jpush" preferences (key "alias"), which the push service sets.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static final String PREFS = "jpush";
	private static final String KEY_ALIAS = "alias";

	public static void deleteAlias(Context context, int sequence) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ALIAS).commit();
	}
}
