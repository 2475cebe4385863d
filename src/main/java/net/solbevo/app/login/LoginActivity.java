/*
 * Signs a user in either with an account and password or through a WX auth code, and on success
 * stores the returned profile in the "userInfo" preferences. The form path posts to the login
 * endpoint. The WX path sends a SendAuth request, then onResume picks up a code found in the
 * "loginwx" preferences and posts it to the authorize endpoint. Both responses go through
 * strToJson, which saves the profile, starts UserDataUpdate, returns result code 12 and closes the
 * screen. The progress dialog is shown before each request and dismissed either on error or in
 * strToJson.
 */
package net.solbevo.app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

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

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	SharedPreferences UserSp;
    SharedPreferences.Editor UserEditor;
    ProgressDialog pd;
    RequestQueue mQueue;
    EditText loginName,loginPass;
    /**
     * Static reference set to the current instance in initView, so it keeps pointing at the most
     * recently created LoginActivity until another one replaces it.
     */
    public static Activity loginActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initView();
	}
	Tencent mTencent;
	private void initView(){
		loginActivity = this;
		// The dialog can be cancelled with back but not by touching outside, so a stray tap cannot
		// hide it while a request is running.
		pd = new ProgressDialog(this);
        pd.setMessage("正在登录...");
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        mQueue = Volley.newRequestQueue(this);
		// This is the same preferences file LoginDialog writes to, and strToJson puts every
		// profile field through this one editor.
		UserSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        UserEditor = UserSp.edit();
		ImageView back = (ImageView) findViewById(R.id.backLogin);
		back.setOnClickListener(this);
		Button wxLogin = (Button) findViewById(R.id.wxloginLayout);
		wxLogin.setOnClickListener(this);
		LinearLayout qqLogin = (LinearLayout) findViewById(R.id.qqloginLayout);
		qqLogin.setOnClickListener(this);
		Button ibangoLogin = (Button) findViewById(R.id.ibangoLoginBtn);
		ibangoLogin.setOnClickListener(this);
		TextView ibangoRegist = (TextView) findViewById(R.id.ibangoRegistBtn);
		ibangoRegist.setOnClickListener(this);
		loginName = (EditText) findViewById(R.id.ibangoLoginName);
		loginPass = (EditText) findViewById(R.id.ibangoLoginPass);
		
	}
	
	/**
	 * Clicks from views whose id is not listed here fall through without any action.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backLogin:
			finish();
			break;
		case R.id.ibangoRegistBtn://注册
			Intent intent =new Intent(this,RegistActivity.class);
			startActivity(intent);
			break;
		case R.id.ibangoLoginBtn://登录
			ibangoLogin();
			break;
		case R.id.wxloginLayout:
			Contents.isWXLogin = true;
			Contents.shareWebView =false;
			wxSend();
			break;
		}
	}
	
	/**
	 * Checks the name first, then the password, and shows one toast for the first empty field
	 * without sending anything. Only when both are non-empty is a POST queued; whitespace-only
	 * input counts as non-empty because the text is not trimmed.
	 */
	private void ibangoLogin() {
		if(loginName.getText().toString().isEmpty()){
			Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
		}
		else if(loginPass.getText().toString().isEmpty())
		{
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}
		else{
			pd.show();
			// Volley delivers both callbacks on the main thread, so the listener can show toasts
			// and finish the activity directly.
			StringRequest sr = new StringRequest(Request.Method.POST,
					"https://api.app.example/v2/user/login", new Response.Listener<String>() {
				public void onResponse(String response) {
					Log.i("TAG", response);
					strToJson(response);
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					// Any transport or HTTP error ends here, and strToJson is never reached, so
					// the dialog must be dismissed here.
					Toast.makeText(LoginActivity.this, "登陆失败，请检查网络", Toast.LENGTH_SHORT).show();
					pd.dismiss();
				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("account",loginName.getText().toString());
					map.put("password",loginPass.getText().toString());
					return map;
				}
			};
			mQueue.add(sr);
		}
	}
	
	IWXAPI api;
	/**
	 * Asks for the snsapi_userinfo scope with a fixed state string. No result returns to this
	 * method; the resulting code is read later in onResume.
	 */
	private void wxSend() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "ibango";
		api.sendReq(req);
	}
	
	/**
	 * Exchanges an auth code for the same profile JSON the password login returns, so it shares
	 * strToJson; only the error toast differs.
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
						Toast.makeText(LoginActivity.this, "授权失败0", Toast.LENGTH_SHORT)
								.show();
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
	String qqOpenId,qqHeaderImg,qqNickName;
	int qqGender;
	
	/**
	 * Expects a body shaped like {"ret": {...}}. A JSON null ret, whose toString is "null", or the
	 * string "null" means failure and shows a toast. A missing ret key or any missing profile
	 * field makes a getter throw JSONException before commit. That exception is only logged, after
	 * the dialog is already dismissed, so the screen stays open with no message.
	 */
	private void strToJson(String response){
		try {
			pd.dismiss();
			JSONObject retJo = new JSONObject(response);
			if (!"null".equals(retJo.get("ret").toString())) {
				JSONObject jo = retJo.getJSONObject("ret");
				UserEditor.putString("uuid", jo.getString("memberId"));
				UserEditor.putBoolean("islogining", true);
				UserEditor.putString("nickName", jo.getString("nickName"));
				UserEditor.putInt("credit", jo.getInt("credit"));
				// Gender 1, 2 and 0 map to display labels, while any other number writes nothing.
				// For example, gender 3 leaves whatever label an earlier login stored.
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
				// commit writes synchronously, so the values are in place before UserDataUpdate is
				// started.
				UserEditor.commit();
				Toast.makeText(this, "登陆成功", Toast.LENGTH_SHORT).show();
				Intent updateUserData = new Intent(this,UserDataUpdate.class);
				startService(updateUserData);
				Intent intent = new Intent();
				// Result code 12 is what LoginDialog checks for its request 20 so that it closes
				// as well.
				setResult(12, intent);
				finish();
			
			} else {
				Toast.makeText(this, "登陆失败,请检查账号和密码", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The "islogin" flag and "code" in "loginwx" are the hand-off from the WX reply. The flag
		// is cleared after reading, so each code is exchanged only once even if the activity
		// resumes again. An empty code still clears the flag but sends no request.
		SharedPreferences sp = getSharedPreferences("loginwx", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if(sp.getBoolean("islogin", false)){
			String code = sp.getString("code", "");
			if(!code.equals("")){
				getData(code);
			}
			editor.putBoolean("islogin", false);
			editor.commit();
		}
	}
}
