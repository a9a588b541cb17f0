/*
 * Stand-in for the chat app's share SDK factory WXAPIFactory, a plain stand-in written from this
 * app's callers: createWXAPI gives an IWXAPI that looks the chat app's package (com.tencent.mm) up
 * with the PackageManager and sends a share request to it as an ACTION_SEND Intent whose extras hold
 * the web page address (EXTRA_TEXT), title (EXTRA_SUBJECT), "description", "scene" and "thumbData".
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

public class WXAPIFactory {

	/** The chat app's package name. */
	private static final String WX_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WX_PACKAGE);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg.mediaObject == null ? null : msg.mediaObject.webpageUrl);
				intent.putExtra(Intent.EXTRA_SUBJECT, msg.title);
				intent.putExtra("description", msg.description);
				intent.putExtra("scene", req.scene);
				intent.putExtra("thumbData", msg.thumbData);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		};
	}
}
