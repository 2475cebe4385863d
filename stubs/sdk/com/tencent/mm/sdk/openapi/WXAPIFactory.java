// Stand-in for the WeChat SDK's WXAPIFactory. There is no WeChat app here: sendReq only records
// the request in sentReqs, and WeChat's answer is an intent to the app's callback activity with
// the extras below (build one with responseIntent), which handleIntent turns back into a BaseResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WXAPIFactory {

	public static final String EXTRA_TYPE = "wx_type";
	public static final String EXTRA_ERR_CODE = "wx_errCode";
	public static final String EXTRA_ERR_STR = "wx_errStr";
	public static final String EXTRA_CODE = "wx_code";
	public static final String EXTRA_TRANSACTION = "wx_transaction";

	// Every request passed to sendReq, oldest first. Tests read and clear it.
	public static final List<BaseReq> sentReqs = Collections.synchronizedList(new ArrayList<BaseReq>());

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Ignores context, appId and checkSignature, whereas the real SDK binds the handle to the
		// app id.
		return new Api();
	}

	// The intent WeChat would send to callbackActivity to deliver resp.
	public static Intent responseIntent(Context context, Class<?> callbackActivity, BaseResp resp) {
		Intent i = new Intent(context, callbackActivity);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_TYPE, resp.getType());
		i.putExtra(EXTRA_ERR_CODE, resp.errCode);
		i.putExtra(EXTRA_ERR_STR, resp.errStr);
		i.putExtra(EXTRA_TRANSACTION, resp.transaction);
		if (resp instanceof SendAuth.Resp) {
			i.putExtra(EXTRA_CODE, ((SendAuth.Resp) resp).code);
		}
		return i;
	}

	private static class Api implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Only records the request and always returns true; the real SDK hands it to the
			// WeChat app and can return false.
			sentReqs.add(req);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
				return false;
			}
			BaseResp resp;
			int type = intent.getIntExtra(EXTRA_TYPE, 0);
			if (type == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Resp r = new SendAuth.Resp();
				r.code = intent.getStringExtra(EXTRA_CODE);
				resp = r;
			} else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			if (handler != null) {
				handler.onResp(resp);
			}
			return true;
		}
	}
}
