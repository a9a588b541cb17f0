/*
 * Stand-in for the KJFrame framework's HTTP response cache, written from this app's callers: one file
 * per key (the url) in the app's cache folder, holding the time it was saved and the response body.
 */
package org.kymjs.kjframe.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.utils.SystemTool;

public class DiskCache {

	private static final DiskCache INSTANCE = new DiskCache();

	public static DiskCache getInstance() {
		return INSTANCE;
	}

	private DiskCache() {
	}

	/** The body cached for key, however old, or null. */
	public synchronized byte[] get(String key) {
		return read(key, Long.MAX_VALUE);
	}

	/** The body cached for key if it was saved less than maxAgeMillis ago, else null. */
	public synchronized byte[] getFresh(String key, long maxAgeMillis) {
		return read(key, maxAgeMillis);
	}

	public synchronized void put(String key, byte[] data) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)));
			try {
				out.writeLong(System.currentTimeMillis());
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			KJLoger.exception(e);
		}
	}

	/**
	 * Makes the entry stale, so the next jsonPost with the cache goes to the server; its body stays
	 * readable by get (KJHttp.getStringCache) until a new response replaces it.
	 */
	public synchronized void invalidate(String key, boolean fullExpire) {
		File f = file(key);
		if (!f.exists()) {
			return;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			try {
				raf.writeLong(0);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			KJLoger.exception(e);
		}
	}

	public synchronized void remove(String key) {
		file(key).delete();
	}

	public synchronized void clean() {
		File[] files = dir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private byte[] read(String key, long maxAgeMillis) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				long savedAt = raf.readLong();
				if (System.currentTimeMillis() - savedAt >= maxAgeMillis) {
					return null;
				}
				byte[] data = new byte[(int) (raf.length() - 8)];
				raf.readFully(data);
				return data;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			KJLoger.exception(e);
			return null;
		}
	}

	private File dir() {
		File dir = new File(SystemTool.getAppContext().getCacheDir(), "kjhttp");
		dir.mkdirs();
		return dir;
	}

	private File file(String key) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
			return new File(dir(), String.format("%032x", new BigInteger(1, md5)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
