/*
 * Stand-in for the chat app's share SDK class WXMediaMessage, a plain stand-in written from this
 * app's callers (WxShareHelper): the shared page with its title, description and thumbnail bytes.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
