package cn.com.calvonix.mlearn.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Uploads a picture as multipart/form-data on a background thread and reports to its listener on
 * the main thread: initUpload(size), onUploadProcess(bytes sent so far), then onUploadDone(code,
 * message). The code is the status of the server's JSON answer (1: accepted) with its msg, or
 * UPLOAD_FAILED_CODE with the error when no JSON answer could be read.
 */
public class PhotoUploadUtil {

	/** The done code when the upload or the reading of the answer failed. */
	private static final int UPLOAD_FAILED_CODE = -1;

	private static final int CHUNK_SIZE = 8192;
	private static final String LINE_END = "\r\n";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static PhotoUploadUtil instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnUploadProcessListener onUploadProcessListener;

	public interface OnUploadProcessListener {
		/** The upload is done: code 1 when the server accepted it, else a failure and its reason. */
		void onUploadDone(int responseCode, String message);

		/** uploadSize bytes of the file are sent. */
		void onUploadProcess(int uploadSize);

		/** The file, fileSize bytes long, starts uploading. */
		void initUpload(int fileSize);
	}

	public static synchronized PhotoUploadUtil getInstance() {
		if (instance == null) {
			instance = new PhotoUploadUtil();
		}
		return instance;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * POSTs the stream's content to url as the part fileKey named fileName, with params (may be
	 * null) as plain form fields. The stream is read and closed on the background thread.
	 */
	public void uploadFile(final InputStream is, final String fileName, final String fileKey, final String url,
			final Map<String, String> params) {
		final OnUploadProcessListener listener = onUploadProcessListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					upload(is, fileName, fileKey, url, params, listener);
				} catch (IOException e) {
					KJLoger.exception(e);
					done(listener, UPLOAD_FAILED_CODE, e.toString());
				}
			}
		}, "PhotoUpload").start();
	}

	private void upload(InputStream is, String fileName, String fileKey, String url, Map<String, String> params,
			final OnUploadProcessListener listener) throws IOException {
		final byte[] file;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[CHUNK_SIZE];
			for (int n; (n = is.read(chunk)) != -1;) {
				buffer.write(chunk, 0, n);
			}
			file = buffer.toByteArray();
		} finally {
			is.close();
		}
		post(listener, new Runnable() {
			public void run() {
				listener.initUpload(file.length);
			}
		});

		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setChunkedStreamingMode(CHUNK_SIZE);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			StringBuilder head = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					head.append("--").append(boundary).append(LINE_END)
							.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"")
							.append(LINE_END).append(LINE_END).append(param.getValue()).append(LINE_END);
				}
			}
			String type = URLConnection.guessContentTypeFromName(fileName);
			head.append("--").append(boundary).append(LINE_END)
					.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
					.append(fileName).append("\"").append(LINE_END)
					.append("Content-Type: ").append(type == null ? "application/octet-stream" : type)
					.append(LINE_END).append(LINE_END);
			out.write(head.toString().getBytes(UTF8));
			for (int sent = 0; sent < file.length;) {
				int n = Math.min(CHUNK_SIZE, file.length - sent);
				out.write(file, sent, n);
				sent += n;
				final int uploadSize = sent;
				post(listener, new Runnable() {
					public void run() {
						listener.onUploadProcess(uploadSize);
					}
				});
			}
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(UTF8));
			out.flush();
			out.close();

			int httpCode = conn.getResponseCode();
			InputStream in = httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			String answer = "";
			if (in != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[CHUNK_SIZE];
				for (int n; (n = in.read(chunk)) != -1;) {
					body.write(chunk, 0, n);
				}
				in.close();
				answer = body.toString("UTF-8");
			}
			KJLoger.log("PhotoUploadUtil:", httpCode + "-->" + answer);
			try {
				JSONObject obj = EscapeUnescapeHelper.parseJSONObject(answer);
				done(listener, obj.optInt("status", 0), obj.optString("msg"));
			} catch (JSONException e) {
				done(listener, UPLOAD_FAILED_CODE, httpCode + ":" + answer);
			}
		} finally {
			conn.disconnect();
		}
	}

	private void done(final OnUploadProcessListener listener, final int code, final String message) {
		post(listener, new Runnable() {
			public void run() {
				listener.onUploadDone(code, message);
			}
		});
	}

	/** Runs r on the main thread when there is a listener to tell. */
	private void post(OnUploadProcessListener listener, Runnable r) {
		if (listener != null) {
			mainHandler.post(r);
		}
	}
}
