/*
 * Stand-in for the push service's JPushInterface, a plain stand-in written from this app's callers:
 * it holds the device's alias in the "jpush" preferences (key "alias") and names the broadcast the
 * push service sends for a custom message.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/** The broadcast the push service sends when a custom message arrives. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

	private static final String PREFS = "jpush";
	private static final String KEY_ALIAS = "alias";

	public static void setAlias(Context context, int sequence, String alias) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ALIAS, alias).commit();
	}

	public static void deleteAlias(Context context, int sequence) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ALIAS).commit();
	}
}
