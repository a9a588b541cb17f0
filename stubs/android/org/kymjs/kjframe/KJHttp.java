/*
 * Stand-in for the KJFrame framework's KJHttp, written from this app's callers. Requests run on a
 * background thread over HttpURLConnection; the callback is called on the main thread. jsonPost with
 * useCache answers from the disk cache (HttpConfig.mCache, shared by every KJHttp, keyed by url)
 * while the cached response is younger than config.cacheTime minutes, and caches fresh responses.
 */
package org.kymjs.kjframe;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.http.Request;

public class KJHttp {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "KJHttp");
			t.setDaemon(true);
			return t;
		}
	});

	private final HttpConfig config;

	public KJHttp() {
		this(new HttpConfig());
	}

	public KJHttp(HttpConfig config) {
		this.config = config;
	}

	public HttpConfig getConfig() {
		return config;
	}

	/**
	 * POSTs params' JSON body with its headers to url. With useCache a cached response younger than
	 * config.cacheTime minutes answers without a request, and a successful response is cached.
	 */
	public Request jsonPost(String url, HttpParams params, boolean useCache, HttpCallBack callback) {
		request("POST", url, params, useCache, callback);
		return new Request(url);
	}

	public void get(String url, HttpCallBack callback) {
		request("GET", url, null, false, callback);
	}

	/**
	 * Downloads url into saveFile + ".tmp" and renames it to saveFile once complete, calling
	 * onLoading(count, current) on the way (count is -1 when the server gives no length).
	 */
	public void download(final String saveFile, final String url, final HttpCallBack callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		start(new Runnable() {
			@Override
			public void run() {
				File temp = new File(saveFile + ".tmp");
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					int code = conn.getResponseCode();
					if (code < 200 || code > 299) {
						failure(main, callback, code, conn.getResponseMessage());
						return;
					}
					final long count = conn.getContentLength();
					long current = 0;
					long lastPosted = 0;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(temp);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							current += n;
							long now = System.currentTimeMillis();
							if (now - lastPosted >= 200) {
								loading(main, callback, count, current);
								lastPosted = now;
							}
						}
					} finally {
						out.close();
						in.close();
					}
					loading(main, callback, count, current);
					if (count >= 0 && current != count) {
						throw new IOException("download ended after " + current + " of " + count + " bytes");
					}
					if (!temp.renameTo(new File(saveFile))) {
						throw new IOException("cannot rename " + temp + " to " + saveFile);
					}
					success(main, callback, headers(conn), new byte[0]);
				} catch (IOException e) {
					temp.delete();
					failure(main, callback, -1, e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/** The cached response for url as text, stale or not; "" when none. */
	public String getStringCache(String url, HttpParams params) {
		byte[] data = config.mCache.get(url);
		return data == null ? "" : new String(data, Charset.forName("UTF-8"));
	}

	public void removeCache(String url) {
		config.mCache.remove(url);
	}

	public void cleanCache() {
		config.mCache.clean();
	}

	private void request(final String method, final String url, final HttpParams params, final boolean useCache,
			final HttpCallBack callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		start(new Runnable() {
			@Override
			public void run() {
				if (useCache) {
					byte[] cached = config.mCache.getFresh(url, config.cacheTime * 60000L);
					if (cached != null) {
						success(main, callback, Collections.<String, String> emptyMap(), cached);
						return;
					}
				}
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					conn.setRequestMethod(method);
					if (params != null) {
						for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
							if (header.getValue() != null) {
								conn.setRequestProperty(header.getKey(), header.getValue());
							}
						}
						String json = params.getJsonParams();
						byte[] body = json == null ? new byte[0] : json.getBytes(Charset.forName("UTF-8"));
						conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						conn.setDoOutput(true);
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream out = conn.getOutputStream();
						try {
							out.write(body);
						} finally {
							out.close();
						}
					}
					int code = conn.getResponseCode();
					if (code < 200 || code > 299) {
						failure(main, callback, code, conn.getResponseMessage());
						return;
					}
					byte[] data = readAll(conn.getInputStream());
					if (useCache) {
						config.mCache.put(url, data);
					}
					success(main, callback, headers(conn), data);
				} catch (IOException e) {
					failure(main, callback, -1, e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * Hands the task to the worker threads from the main thread's queue, so that what the caller does
	 * right after the call (IndexActivity invalidates the cache entry) comes before the task reads
	 * the cache.
	 */
	private static void start(final Runnable task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				EXECUTOR.execute(task);
			}
		});
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(HttpConfig.TIMEOUT);
		conn.setReadTimeout(HttpConfig.TIMEOUT);
		return conn;
	}

	/** The response headers, each with its last value; names match whatever their case. */
	private static Map<String, String> headers(HttpURLConnection conn) {
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String name : conn.getHeaderFields().keySet()) {
			if (name != null) {
				headers.put(name, conn.getHeaderField(name));
			}
		}
		return headers;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void loading(Handler main, final HttpCallBack callback, final long count, final long current) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onLoading(count, current);
			}
		});
	}

	private static void success(Handler main, final HttpCallBack callback, final Map<String, String> headers,
			final byte[] data) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(headers, data);
				callback.onFinish();
			}
		});
	}

	private static void failure(Handler main, final HttpCallBack callback, final int errorNo, final String msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(errorNo, msg);
				callback.onFinish();
			}
		});
	}
}
