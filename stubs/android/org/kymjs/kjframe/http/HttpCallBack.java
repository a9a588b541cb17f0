/*
 * Stand-in for the KJFrame framework's HttpCallBack, written from this app's callers. KJHttp calls it
 * on the main thread: onLoading while a download runs, then onSuccess(headers, data) or
 * onFailure(errorNo, msg) (errorNo -1: no connection, otherwise the HTTP status), then onFinish.
 * onSuccess(headers, data) hands on to onSuccess(data), which hands on to onSuccess(String).
 */
package org.kymjs.kjframe.http;

import java.nio.charset.Charset;
import java.util.Map;

public abstract class HttpCallBack {

	public void onLoading(long count, long current) {
	}

	public void onSuccess(Map<String, String> headers, byte[] t) {
		onSuccess(t);
	}

	public void onSuccess(byte[] t) {
		onSuccess(new String(t, Charset.forName("UTF-8")));
	}

	public void onSuccess(String t) {
	}

	public void onFailure(int errorNo, String strMsg) {
	}

	public void onFinish() {
	}
}
