/*
 * Receives WeChat SDK callbacks and finishes after each one. A successful response is routed by
 * Contents flags set before the request. A login stores the auth code in the "loginwx" preferences
 * for the login screen to read. A timeline share by a logged-in member queues a credit request
 * with Volley.
 */
package net.solbevo.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.toolbox.Volley;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.solbevo.app.utils.AddCreditService;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;

/**
 * 微信回调：授权登录的 code 交给登录页面，分享到朋友圈成功后加积分
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current when this instance is reused, and the new intent is
		// handed to the SDK.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			if (Contents.isWXLogin) {
				// 授权成功，登录页面 onResume 时用 code 登录
				SharedPreferences.Editor editor = getSharedPreferences("loginwx", MODE_PRIVATE).edit();
				editor.putBoolean("islogin", true);
				// The cast relies on isWXLogin being set only while an auth request is pending.
				editor.putString("code", ((SendAuth.Resp) resp).code);
				editor.commit();
			} else if (Contents.isWXSceneTimeline && PublicUtils.getIsLogining(this)) {
				// 分享到朋友圈，重排的榜单积分更高
				Volley.newRequestQueue(getApplicationContext()).add(AddCreditService.addCredit(this,
						PublicUtils.getUuid(this), Contents.isResetShare ? 7 : 4, Contents.shareRankId));
			}
		}
		// Cleared on every response, success or not, so a later non-timeline share is not
		// credited. isWXLogin is left as it is.
		Contents.isWXSceneTimeline = false;
		finish();
	}
}
