/*
 * Stand-in for the KJFrame framework's Request, written from this app's callers: what KJHttp.jsonPost
 * returns; its cache key is the url.
 */
package org.kymjs.kjframe.http;

public class Request {

	private final String url;

	public Request(String url) {
		this.url = url;
	}

	public String getCacheKey() {
		return url;
	}
}
