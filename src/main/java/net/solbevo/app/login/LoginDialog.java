/*
 * Offers login choices: it can start the WX auth flow itself, or open LoginActivity or
 * RegistActivity and close when they return. The WX flow matches LoginActivity: sendReq, then
 * onResume reads a code from the "loginwx" preferences, posts it to the authorize endpoint, and
 * strToJson stores the profile in "userInfo". Request codes 20 and 30 tie startActivityForResult
 * to onActivityResult, where result 12 from LoginActivity is passed on to this screen's own
 * caller.
 */
package net.solbevo.app.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.utils.Contents;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends BaseActivity {
	IWXAPI api;
	RequestQueue mQueue;
	SharedPreferences UserSp;
	SharedPreferences.Editor UserEditor;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		// These views get this activity as their listener; onClick below still calls the base
		// class handler first.
		findViewById(R.id.loginLayout).setOnClickListener(this);
		findViewById(R.id.wxLoginBtn).setOnClickListener(this);
		findViewById(R.id.registBtn).setOnClickListener(this);
		findViewById(R.id.loginBtn).setOnClickListener(this);
		pd = new ProgressDialog(this);
        pd.setMessage("正在登录...");
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
		mQueue = Volley.newRequestQueue(this);
		UserSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		UserEditor = UserSp.edit();
	}

	/**
	 * Activity.onTouchEvent only receives touches that no view consumed, so a tap that misses
	 * every clickable view closes the screen.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        finish();
		return true;
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// The layout itself is clickable, so taps inside it show a hint instead of reaching
		// onTouchEvent and closing.
		case R.id.loginLayout:
			Toast.makeText(this, "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.wxLoginBtn:
			Contents.isWXLogin = true;
			Contents.shareWebView =false;
			wxSend();
			break;
		case R.id.registBtn:// 注册
			Intent registIntent = new Intent(this, RegistActivity.class);
			// Request code 30: onActivityResult closes this screen whatever registration returns.
			startActivityForResult(registIntent, 30);
			break;
		case R.id.loginBtn:// 登录
			Intent loginIntent = new Intent(this, LoginActivity.class);
			// Request code 20: LoginActivity replies with 12 on success.
			startActivityForResult(loginIntent, 20);
			break;
		}
	}

	private void wxSend() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "ibango";
		api.sendReq(req);
	}

	/**
	 * Same code exchange as in LoginActivity; the code comes from onResume.
	 */
	private void getData(final String code) {
        pd.show();
		StringRequest sr = new StringRequest(Request.Method.POST,
				"https://api.app.example/v2/user/authorize", new Response.Listener<String>() {
					public void onResponse(String response) {
						Log.i("TAG", response);
						strToJson(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(LoginDialog.this, "授权失败0",
								Toast.LENGTH_SHORT).show();
                        pd.dismiss();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("code", code);
				return map;
			}
		};
		mQueue.add(sr);
	}

	/**
	 * Unlike LoginActivity, a "null" ret shows no message, and no result code is set here on
	 * success. Missing keys throw into the catch and are only logged, with the dialog already
	 * dismissed.
	 */
	private void strToJson(String response) {
		try {
            pd.dismiss();
			JSONObject retJo = new JSONObject(response);
			if (!"null".equals(retJo.get("ret").toString())) {
				JSONObject jo = retJo.getJSONObject("ret");
				UserEditor.putString("uuid", jo.getString("memberId"));
				UserEditor.putBoolean("islogining", true);
				UserEditor.putString("nickName", jo.getString("nickName"));
				UserEditor.putInt("credit", jo.getInt("credit"));
				// Any gender other than 1, 2 or 0 writes nothing, leaving a previously stored
				// label.
				if (jo.getInt("gender") == 1) {
					UserEditor.putString("gender", "帅哥");
				} else if (jo.getInt("gender") == 2) {
					UserEditor.putString("gender", "美女");
				} else if (jo.getInt("gender") == 0) {
					UserEditor.putString("gender", "神秘");
				}
				UserEditor.putString("headerUrl", jo.getString("headerUrl"));
				UserEditor.putString("address", jo.getString("address"));
				UserEditor.putString("cellPhone", jo.getString("cellPhone"));
				UserEditor.putString("realName", jo.getString("realName"));
				UserEditor.putString("age", jo.getString("age"));
				UserEditor.putString("city", jo.getString("city"));
				UserEditor.commit();
				Toast.makeText(this, "登陆成功", Toast.LENGTH_SHORT).show();
				Intent updateUserData = new Intent(this, UserDataUpdate.class);
				startService(updateUserData);
				finish();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes LoginActivity's success code 12 on to this screen's caller; other results for
		// request 20 leave this screen open.
		if (requestCode == 20 && resultCode == 12) {
			setResult(12);
			finish();
		}
		// Registration closes this screen for any result, including a cancelled one, without
		// setting a result.
		if (requestCode == 30) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("loginwx",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Because the flag is cleared after it is read, only one screen consumes a given code:
		// whichever of this one and LoginActivity resumes first.
		if (sp.getBoolean("islogin", false)) {
			String code = sp.getString("code", "");
			if (!code.equals("")) {
				getData(code);
			}
			editor.putBoolean("islogin", false);
			editor.commit();
		}
	}
}
