/*
 * Stand-in for the chat app's share SDK class WXWebpageObject, a plain stand-in written from this
 * app's callers (WxShareHelper): the address of a shared web page.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;
}
