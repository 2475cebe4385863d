// Stand-in for the WeChat SDK's WXMediaMessage: the message shared through SendMessageToWX.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	// What the message carries (here only WXWebpageObject).
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
