/*
 * Stand-in for the download library's DownloadTask, a plain stand-in written from this app's
 * callers: one registered download (id, name, url, save path). It is finished once its file stands
 * complete at its save path (the app's downloader moves the file there only when it is complete).
 */
package com.xckevin.download;

import java.io.File;

public class DownloadTask {

	/** Registered, its file not yet complete at the save path. */
	public static final int STATUS_PENDING = 1;
	/** Its file stands complete at the save path. */
	public static final int STATUS_FINISHED = 16;

	private String id;
	private String name;
	private String url;
	private String downloadSavePath;

	public DownloadTask(String id, String name, String url, String downloadSavePath) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.downloadSavePath = downloadSavePath;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getDownloadSavePath() {
		return downloadSavePath;
	}

	public int getStatus() {
		if (downloadSavePath != null && new File(downloadSavePath).isFile()) {
			return STATUS_FINISHED;
		}
		return STATUS_PENDING;
	}
}
