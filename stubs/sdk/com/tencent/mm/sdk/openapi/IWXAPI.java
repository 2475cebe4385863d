// Stand-in for the WeChat SDK's IWXAPI: the app's handle to WeChat (made by WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	// Passes the response carried by an intent WeChat sent to the callback activity; false if it carries none.
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
