/*
 * Stand-in for the chat app's share SDK interface IWXAPI, a plain stand-in written from this app's
 * callers (WxShareHelper): the chat app counts as installed when the device has its package, and a
 * request is handed to that package as an Intent. Made by WXAPIFactory.createWXAPI.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

	/** True when the chat app's package (com.tencent.mm) is on the device. */
	boolean isWXAppInstalled();

	/** Hands req to the chat app; true when the chat app was started with it. */
	boolean sendReq(SendMessageToWX.Req req);
}
