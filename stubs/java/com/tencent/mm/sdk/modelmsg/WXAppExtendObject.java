// Stand-in for the WeChat SDK's WXAppExtendObject (the SDK is served by no registry): app data a
// WeChat message may carry.
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
