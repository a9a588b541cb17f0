/*
 * Shares a web page link to WeChat through the IWXAPI given to the constructor, and prepares
 * thumbnail images. wechatShare builds a webpage message with title, description and optional
 * thumbnail bytes, then sends it to the scene chosen by flag. bmpToByteArray turns a bitmap into
 * PNG bytes usable as that thumbnail. createThumbBitmap loads an image from a URL, a file path or
 * the app assets and scales it.
 */
package cn.com.calvonix.mlearn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WxShareHelper {

	private IWXAPI wxApi;
	private Context context;

	private static final int THUMB_FILE_SIZE = 32768;
	private static final int THUMB_SIZE = 100;

	public WxShareHelper(IWXAPI api, Context context) {
		this.wxApi = api;
		this.context = context;
	}

	public void wechatShare(int flag, byte[] imageCache, String shareUrl, String title, String description) {
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = shareUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			// Image bytes over 32768 are dropped, so the link is still shared, just without a
			// thumbnail.
			if (imageCache.length <= THUMB_FILE_SIZE) {
				msg.thumbData = imageCache;
			}
			msg.mediaObject = webpage;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("link");
			req.message = msg;
			// Flag 2 shares to favorites, 0 to a chat session, and any other value to the
			// timeline.
			if (flag == 2) {
				req.scene = SendMessageToWX.Req.WXSceneFavorite;
			} else {
				req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			}
			wxApi.sendReq(req);
		}
	}

	private Bitmap createThumbBitmap(String thumbPath) {
		Bitmap bmp = null;
		// 先解码成bitmap
		if (thumbPath.startsWith("http")) {
			InputStream is = null;
			try {
				is = new URL(thumbPath).openStream();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (thumbPath.startsWith("/")) {
				File f = new File(thumbPath);
				if (!f.exists()) {
					Toast.makeText(context, "File is not exist!", Toast.LENGTH_SHORT).show();
				}
				bmp = BitmapFactory.decodeFile(thumbPath);
			} else {
				try {
					InputStream is = context.getAssets().open(thumbPath);
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 重新压缩
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		// 回收原图
		if (bmp != null && bmp != thumbBmp) {
			bmp.recycle();
		}
		return thumbBmp;
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		final int MAX_SIZE = 200;
		int dstWidth;
		int dstHeight;
		// The longer side becomes 200 and the other keeps the ratio: a 400 wide, 800 tall bitmap
		// scales to 100 by 200.
		if (bmp.getHeight() > bmp.getWidth()) {
			dstWidth = bmp.getWidth() * MAX_SIZE / bmp.getHeight();
			dstHeight = MAX_SIZE;
		} else {
			dstHeight = bmp.getHeight() * MAX_SIZE / bmp.getWidth();
			dstWidth = MAX_SIZE;
		}
		Bitmap result = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, false);
		result.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle && result != bmp) {
			result.recycle();
		}

		byte[] bytes = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bytes;
	}

	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, so "link" gives link followed by
		// the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
