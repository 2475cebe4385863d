/*
 * Registers a new account by phone number. Tapping the code button starts a 60-second countdown
 * and remembers the phone in codePhone. It then asks the server whether that account is free; if
 * it is, a random 4-digit code is built in sb and sent to the phone through an SMS gateway, whose
 * XML reply is scanned for error codes. Tapping OK checks the form locally, including the typed
 * code against sb, then posts the registration. A successful reply is copied into the userInfo
 * preferences, and the user moves on to the profile screen.
 */
package net.solbevo.app.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.user.UserInformationActivity;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class RegistActivity extends BaseActivity {
	
	Button ibangoCodeBtn;
	/**
	 * Shared by the code-button handler and TimeCount; while it runs the code button stays
	 * unclickable.
	 */
	TimeCount time;
	Random rand;
	EditText registName,registPass,registInvitation,nickName,ibangoCodeTv;
	EditText registRePass;
	RequestQueue mQueue;
	SharedPreferences UserSp;
	SharedPreferences.Editor UserEditor;
	/**
	 * Holds the code last sent by SMS. It is cleared on each code request and filled only after
	 * the account check says the account is free, so it is empty while that check is pending or
	 * has failed.
	 */
	StringBuilder sb;
	/**
	 * Compared with the phone field at submit, so a code sent to one number is rejected if the
	 * number is edited afterwards.
	 */
	String codePhone;//验证码发往的手机号
	ProgressDialog pd;
	Animation animation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_regist);
		initView();
	}
	
	/**
	 * Must run before any click, since the handlers use pd, mQueue, rand, sb and time created
	 * here; the dialog can be cancelled with back but not by touching outside it.
	 */
	private void initView(){
		pd = new ProgressDialog(this);
		pd.setMessage("正在注册...");
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		mQueue = Volley.newRequestQueue(this);
		animation = AnimationUtils.loadAnimation(this, R.anim.scale);
		UserSp = getSharedPreferences("userInfo", MODE_PRIVATE);
		UserEditor = UserSp.edit();
		ImageView back = (ImageView) findViewById(R.id.back_public);
		back.setOnClickListener(this);
		TextView titleName = (TextView) findViewById(R.id.titlename_public);
		titleName.setText("注册");
		Button okBtn = (Button) findViewById(R.id.registOk);
		okBtn.setOnClickListener(this);
		registName = (EditText) findViewById(R.id.ibangoRegistName);
		registPass = (EditText) findViewById(R.id.ibangoRegistPass);
		registRePass = (EditText) findViewById(R.id.ibangoRegistRePass);
		registInvitation = (EditText) findViewById(R.id.ibangoRegistInvitation);
		nickName = (EditText) findViewById(R.id.ibangoNickName);
		ibangoCodeTv = (EditText) findViewById(R.id.ibangoCodeTv);
		ibangoCodeBtn = (Button) findViewById(R.id.ibangoCodeBtn);
		ibangoCodeBtn.setOnClickListener(this);
		// 60 000 ms in total with a tick every 1 000 ms, so the button counts down from about 59
		// whole seconds.
		time = new TimeCount(60000, 1000);
		rand = new SecureRandom();
		sb = new StringBuilder();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		case R.id.registOk:
			// The checks run in order and stop at the first failure with one toast; the
			// registration request is sent only when every check passes.
			if(registName.getText().toString().isEmpty()){
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if(!PublicUtils.matches(registName.getText().toString())){
				Toast.makeText(this, "手机号格式不符", Toast.LENGTH_SHORT).show();
				break;
			}
			// Fails when no code exists yet (sb empty), when the typed code differs, or when the
			// phone no longer equals codePhone. Example: code 4821 was sent to the number in
			// codePhone; typing 4821 after changing the phone field still fails here.
			if(sb.length() == 0 || !ibangoCodeTv.getText().toString().equals(sb.toString()) || !registName.getText().toString().equals(codePhone)){
				Toast.makeText(this, "验证码不符", Toast.LENGTH_SHORT).show();
				break;
			}
			if(registPass.getText().toString().isEmpty()){
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if(!registPass.getText().toString().equals(registRePass.getText().toString())){
				Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				break;
			}
			if(nickName.getText().toString().isEmpty()){
				Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			toRegist();
			break;
		case R.id.ibangoCodeBtn:
			if(registName.getText().toString().isEmpty()){
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			// The countdown starts before the server answers, so the button stays locked for the
			// full minute even when the account turns out to exist.
			time.start();
			// Drops the previous code, so an old code cannot pass the submit check while the new
			// request is in flight.
			sb.setLength(0);
			codePhone = registName.getText().toString();
			valiyAccount();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts codePhone as account. A null ret shows an unknown-error toast, the string false shows
	 * an account-exists toast, and any other value creates the code. A missing ret throws, and the
	 * catch only logs it.
	 */
	private void valiyAccount(){
		StringRequest sr = new StringRequest(Request.Method.POST, "https://api.memberhub.example/v2/user/valiy_account", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					pd.dismiss();
					System.out.println("vailyAccount:"+response);
					Log.i("TAG", "vailyAccount:"+response);
					JSONObject jo = new JSONObject(response);
					// A JSON null in ret turns into the string "null" here, which is how a null
					// ret is detected.
					if("null".equals(jo.get("ret").toString())){
						Toast.makeText(RegistActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
					}else if(!jo.getString("ret").equals("false")){
						// account is free: generate a 4-digit code and send it by SMS
						for(int i=0;i<4;i++){
							// nextInt(10) yields 0 to 9, so leading zeros are kept; e.g. 0, 7, 3,
							// 9 give "0739".
							sb.append(rand.nextInt(10));
						}
						toSendSms();
					}else{
						Toast.makeText(RegistActivity.this, "账号已存在", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Toast.makeText(RegistActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			}
		}){
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("account", codePhone);
				return map;
			};
		};
		mQueue.add(sr);
	}
	
	String content;
	
	/**
	 * The message text is built from sb into the content field, which getParams reads when Volley
	 * builds the request body. The gateway's reply is handed to PullXml, and any failure there is
	 * only logged.
	 */
	private void toSendSms(){
		content = "您的验证码是："+sb.toString()+"。请不要把验证码泄露给其他人。";
		StringRequest sr = new StringRequest(Request.Method.POST, "http://106.ihuyi.cn/webservice/sms.php?method=Submit", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.i("TAG", "短信验证"+response);
					PullXml(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Toast.makeText(RegistActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			}
		}){
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("account", "SMS_ACCOUNT");
				map.put("password", "SMS_PASSWORD");
				map.put("mobile", codePhone);
				map.put("content", content);
				return map;
			};
		};
		mQueue.add(sr);
	}

	// reads the SMS gateway's XML reply and shows a toast for known error codes
	private void PullXml(String response){
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(response));
			// Walks every parse event but acts only on the text of code elements; a value not
			// listed below shows no toast.
			for(int event = parser.getEventType();event !=XmlPullParser.END_DOCUMENT;event = parser.next()){
				switch (event) {
				case XmlPullParser.START_TAG:
					if("code".equals(parser.getName())){
						// nextText moves the parser to the matching end tag, so the next call to
						// next continues after this element.
						String code = parser.nextText();
						if("0".equals(code)){
							Toast.makeText(this, "获取验证码失败", Toast.LENGTH_SHORT).show();
						}else if("406".equals(code)){
							Toast.makeText(this, "手机格式不正确", Toast.LENGTH_SHORT).show();
						}else if("4085".equals(code)){
							Toast.makeText(this, "同一手机号码验证码短信发送量已超出5条", Toast.LENGTH_SHORT).show();
						}else if("4086".equals(code)){
							Toast.makeText(this, "提交失败，同一个手机号码发送频率太频繁", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each tick disables the button, sets the yellow-free countdown background and shows the
	 * seconds left, using integer division (e.g. 59 999 ms becomes 59). When the countdown
	 * finishes, the button is re-enabled with the retry label and the yellow background.
	 */
	private class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			ibangoCodeBtn.setClickable(false);
			ibangoCodeBtn.setText(millisUntilFinished /1000+"秒");
			ibangoCodeBtn.setBackgroundResource(R.color.gm_zdy);
		}
		@Override
		public void onFinish() {
			ibangoCodeBtn.setText("重新验证");
			ibangoCodeBtn.setClickable(true);
			ibangoCodeBtn.setBackgroundResource(R.color.gm_yellow);
		}
	}
	
	/**
	 * Called from toRegist only after ret was found not null. It parses the response again,
	 * expects ret to be an object and copies its fields into userInfo. A missing or mistyped field
	 * throws before commit, so nothing is committed and the screen stays open.
	 */
	private void strToJson(String response){
		try {
			pd.dismiss();
			JSONObject jo,retJo;
			retJo = new JSONObject(response);
			if("null".equals(retJo.get("ret").toString())){
				Toast.makeText(this, "注册失败", Toast.LENGTH_SHORT).show();
			}else{
				jo = retJo.getJSONObject("ret");
				UserEditor.putString("uuid", jo.getString("memberId"));
				UserEditor.putBoolean("islogining", true);
				UserEditor.putString("nickName", jo.getString("nickName"));
				UserEditor.putInt("credit", jo.getInt("credit"));
				// Gender codes 1, 2 and 0 map to display labels; any other value writes no gender,
				// so an earlier stored value stays.
				if(jo.getInt("gender") == 1){
					UserEditor.putString("gender", "帅哥");
				}else if(jo.getInt("gender") == 2){
					UserEditor.putString("gender", "美女");
				}else if(jo.getInt("gender")==0){
					UserEditor.putString("gender", "神秘");
				}
				UserEditor.putString("headerUrl", jo.getString("headerUrl"));
				UserEditor.putString("address", jo.getString("address"));
				UserEditor.putString("cellPhone", jo.getString("cellPhone"));
				UserEditor.putString("realName", jo.getString("realName"));
				UserEditor.putString("age", jo.getString("age"));
				UserEditor.putString("city", jo.getString("city"));
				UserEditor.commit();
				// Finishes the login screen through its static reference when that is set, so
				// going back after registration does not return to it.
				if(LoginActivity.loginActivity != null){
					LoginActivity.loginActivity.finish();
				}
				Intent intent = new Intent(RegistActivity.this,UserInformationActivity.class);
				intent.putExtra("registType", true);
				startActivity(intent);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the progress dialog and posts account, password, nickname and invitation code. A null
	 * ret shows the server's err text; otherwise the whole response goes to strToJson.
	 */
	private void toRegist(){
		pd.show();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.memberhub.example/v2/user/register", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					pd.dismiss();
					Log.i("TAG", "registerActivity"+response);
					JSONObject jo = new JSONObject(response);
					if("null".equals(jo.get("ret").toString())){
						Toast.makeText(RegistActivity.this, jo.getString("err"), Toast.LENGTH_SHORT).show();
					}else{
						strToJson(response);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Toast.makeText(RegistActivity.this, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
			}
		}){
			// The fields are read when Volley builds the body, so they hold the values present at
			// send time.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("account", registName.getText().toString());
				map.put("password", registPass.getText().toString());
				map.put("name", nickName.getText().toString());
				map.put("code", registInvitation.getText().toString());
				return map;
			};
		};
		mQueue.add(stringRequest);
	}
	
}
