/*
 * Stand-in for the chat app's share SDK class SendMessageToWX, a plain stand-in written from this
 * app's callers (WxShareHelper): only its request, which IWXAPI.sendReq hands to the chat app.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

	public static class Req {

		/** Share to a chat session. */
		public static final int WXSceneSession = 0;
		/** Share to the timeline (moments). */
		public static final int WXSceneTimeline = 1;
		/** Share to the favourites. */
		public static final int WXSceneFavorite = 2;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
