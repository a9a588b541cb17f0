/*
 * Stand-in for the KJFrame framework's HttpParams, written from this app's callers: the request
 * headers and the JSON body of a jsonPost.
 */
package org.kymjs.kjframe.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String jsonParams;

	public void putHeaders(String key, String value) {
		headers.put(key, value);
	}

	public void putJsonParams(String json) {
		jsonParams = json;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getJsonParams() {
		return jsonParams;
	}
}
