/*
 * Stand-in for the KJFrame framework's HttpConfig, written from this app's callers: the settings a
 * KJHttp works with.
 */
package org.kymjs.kjframe.http;

public class HttpConfig {

	/** Connect and read timeout of every request, in milliseconds. */
	public static int TIMEOUT = 10000;

	/** How long a cached response answers jsonPost(..., true, ...) without a request, in minutes. */
	public int cacheTime = 5;

	/** Kept for the callers that set it; this stand-in answers from the cache at once either way. */
	public boolean useDelayCache = false;

	/** The response cache on disk, keyed by url; the same one for every KJHttp. */
	public DiskCache mCache = DiskCache.getInstance();
}
