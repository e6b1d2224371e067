// Stand-in for the WeChat SDK's WXMediaMessage: the message of a share request.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
