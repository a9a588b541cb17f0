package cn.com.calvonix.mlearn.utils;

import android.content.Context;

import org.kymjs.kjframe.KJHttp;

/**
 * Drops cached server answers.
 */
public class CatcheHelper {

	/** Drops kjh's cached answer for url, so the next request for it goes to the server. */
	public static void clearnCacheDataByUrl(String url, KJHttp kjh, Context context) {
		kjh.removeCache(url);
	}
}
