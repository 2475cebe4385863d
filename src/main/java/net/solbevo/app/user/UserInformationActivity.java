/*
 * Edits the user's profile. initData fills the views from PublicUtils.getUserInfo and the
 * "userInfo" preferences. Each row opens another screen or the gender dialog, and the results land
 * in infos and set isChange. Save shows pd and either uploads imageBytes on a worker thread, whose
 * handler then calls updateInfo, or calls updateInfo directly. updateInfo posts only the non-empty
 * infos entries. On a "true" reply, strToJson copies those same entries into preferences and
 * closes the screen.
 */
package net.solbevo.app.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.bean.User;
import net.solbevo.app.utils.PublicUtils;
import net.solbevo.app.utils.emoji.EmojiTextView;
import net.solbevo.app.utils.emoji.emojiParser;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInformationActivity extends BaseActivity {
	TextView userPoints//积分
	,userAge,userHobbies,userProfession,userAddress,userSex;//性别的组件
	EmojiTextView userName;
	/**
	 * The three check icons exist only after changeSexDialog has inflated the dialog; the sex_
	 * cases in onClick rely on that.
	 */
	ImageView userImage,boyTrue,girlTrue,nullTrue;//图片组件
	Button userSaveBtn; //保存按钮
	static final int SELECT_PHOTO_REQUEST_CODE = 100;
	static final int CUT_PHOTO_REQUEST_CODE = 101;
	/**
	 * Decides whether Save does anything and, in onResume, which colour the save button gets.
	 */
	boolean isChange = false;//是否修改
	/**
	 * Empty string means unchanged. The indexes are 0 name, 1 gender code, 2 city, 3 head image, 4
	 * age and 5 profession; both updateInfo and strToJson use this order.
	 */
	String[] infos = {"","","","","",""};//上传的数据
	boolean registType;//注册标识
	DisplayImageOptions options;
	RequestQueue mQueue;//volley网络请求的队列
	Dialog dialog = null;//改变性别的对话框
	ProgressDialog pd;
	Context context;//上下文
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_userinformation);
		// Read before initView because initData uses it to decide on the invite-code toast; it
		// defaults to false.
		registType = getIntent().getBooleanExtra("registType", false);
		initView();
	}

	private void initView() {
		context = this;//上下文
		//进度条
		pd = new ProgressDialog(context);
		pd.setMessage("正在更新...");
		// Back can cancel the dialog, but touching outside it cannot.
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		mQueue = Volley.newRequestQueue(this);//请求队列
		options = PublicUtils.getDisplayImageHeadOptions();//图片加载的常量
		ImageView back = (ImageView)findViewById(R.id.back_public);//返回键
		back.setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.titlename_public);//标题栏
		title.setText("个人信息");

		userPoints = (TextView)findViewById(R.id.user_points);//积分控件
		userImage = (ImageView)findViewById(R.id.user_image);//图像控件
		userName = (EmojiTextView)findViewById(R.id.user_name);//名字控件
		userSex = (TextView)findViewById(R.id.user_sex);//性别控件
		userAge = (TextView)findViewById(R.id.user_age);//年龄控件
		userHobbies = (TextView)findViewById(R.id.user_hobbies);//爱好控件
		userProfession = (TextView)findViewById(R.id.user_profession);//职业控件
		userAddress = (TextView)findViewById(R.id.user_address);//地址控件
		userSaveBtn = (Button)findViewById(R.id.user_info_save);//保存按钮
		userSaveBtn.setOnClickListener(this);
		initData();

	}

	/**
	 * 获取用户信息
	 */
	private void initData() {
		User user = PublicUtils.getUserInfo(context);

		userPoints.setText(user.getCredit()+"");
		//设置带有表情（emoji）的名字(名字有可能带表情）
		userName.setText(emojiParser.demojizedText(user.getNickName()));
		//设置性别，地址
		userSex.setText(user.getGender());
		userAddress.setText(user.getCity());
		// Age and profession come from preferences rather than from User; strToJson writes them
		// back under these same keys.
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		userAge.setText(sp.getString("age", ""));
		userProfession.setText(sp.getString("profession", ""));
		// The head image loads only when a stored path exists; that path is added to a fixed
		// image-host prefix.
		if(!"".equals(user.getHeaderUrl())){
			ImageLoader.getInstance().displayImage("http://images.service.example/"+user.getHeaderUrl(), userImage, options);
		}
		// Shown only when this screen is opened from registration and the credit already reaches
		// 3000.
		if(registType && user.getCredit()>=3000) {
			Toast.makeText(context, "您填写了正确的邀请码，获得3000积分~~", Toast.LENGTH_LONG).show();
		}

	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_public://返回键
			// Leaving is blocked while the displayed name is empty.
			if(userName.getText().toString().isEmpty()){
				Toast.makeText(this, "请填写用户名", Toast.LENGTH_SHORT).show();
			}else{
				finish();
			}
			break;
		case R.id.user_points_layout://积分链接
			Intent intent = new Intent(this,UserCreditRecordActivity.class);
			startActivity(intent);
			break;
		case R.id.user_image_layout://更改头像
			// The picked image comes back through onActivityResult with SELECT_PHOTO_REQUEST_CODE
			// and is then sent to the crop screen.
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			Intent wrapperIntent = Intent.createChooser(intent, null);
			startActivityForResult(wrapperIntent, SELECT_PHOTO_REQUEST_CODE);
			break;
		case R.id.user_name_layout:			//更改用户名
			intent = new Intent(this,UserChangeNameActivity.class);
			intent.putExtra("changename", userName.getText().toString());
			// Request code 0 is shared by all the field screens. onActivityResult tells their
			// results apart by result code: 1 name, 2 age, 3 profession, 4 address.
			startActivityForResult(intent, 0);
			break;
		case R.id.user_sex_layout:			//弹出修改性别的对话框
			changeSexDialog();
			break;
		case R.id.user_age_layout:			//修改年龄
			intent = new Intent(this,UserAgeAndProfeActivity.class);
			// The value 2 or 3 tells the shared screen which field to edit; the key is spelled
			// "taget".
			intent.putExtra("taget", 2);
			startActivityForResult(intent, 0);
			break;
		case R.id.user_profession_layout:	//修改几职业
			intent = new Intent(this,UserAgeAndProfeActivity.class);
			intent.putExtra("taget", 3);
			startActivityForResult(intent, 0);
			break;
		case R.id.user_address_layout:		//修改地址
			intent = new Intent(this,UserAddressCityActivity.class);
			intent.putExtra("userAddress", userAddress.getText().toString());
			startActivityForResult(intent, 0);
			break;
		case R.id.user_info_save:			//保存
			// Nothing is sent unless a field changed. A new image uploads first, because
			// updateInfo needs the server's head image value in infos[3].
			if(isChange) {
				pd.show();
				if( imageBytes != null) {
					updataImage();
				}else {
					updateInfo();
				}
			}
			break;
		case R.id.sex_boy:	//选择boy
			//改变选项图标
			boyTrue.setVisibility(View.VISIBLE);
			girlTrue.setVisibility(View.GONE);
			nullTrue.setVisibility(View.GONE);
			//设置性别标识
			if(!"帅哥".equals(userSex.getText().toString())) {
				userSaveBtn.setBackgroundResource(R.color.gm_yellow);
				isChange = true;
				infos[1] = "1";
			}
			userSex.setText("帅哥");
			dialog.dismiss();
			break;
		case R.id.sex_girl://选择girl
			//改变选项图标
			boyTrue.setVisibility(View.GONE);
			girlTrue.setVisibility(View.VISIBLE);
			nullTrue.setVisibility(View.GONE);
			//设置性别标识
			if(!"美女".equals(userSex.getText().toString())) {
				userSaveBtn.setBackgroundResource(R.color.gm_yellow);
				isChange = true;
				infos[1] = "2";
			}
			userSex.setText("美女");
			dialog.dismiss();
			break;
		case R.id.sex_null://选择null
			//改变选项图标
			boyTrue.setVisibility(View.GONE);
			girlTrue.setVisibility(View.GONE);
			nullTrue.setVisibility(View.VISIBLE);
			//设置性别标识
			if(!"神秘".equals(userSex.getText().toString())) {
				userSaveBtn.setBackgroundResource(R.color.gm_yellow);
				isChange = true;
				infos[1] = "0";
			}
			userSex.setText("神秘");
			dialog.dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * 更新用户信息
	 */
	private void updateInfo() {

		// A POST whose form body comes from getParams, which Volley calls while building the
		// request; both callbacks dismiss pd.
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.service.example/v2/user/update", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				pd.dismiss();
				strToJson(response);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Toast.makeText(context, "个人信息更新失败，请检查网络", Toast.LENGTH_SHORT).show();
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(context));
				int len = infos.length;
				// Empty entries are skipped, so the server gets only changed fields. For example,
				// if only the age changed to "25", the map holds mid and age.
				for(int i=0; i<len; i++) {
					switch (i) {
					case 0:
						if(!"".equals(infos[0])) {
							map.put("name", infos[0]);//名字
						}
						break;
					case 1:
						if(!"".equals(infos[1])) {
							map.put("gender", infos[1]);//性别
						}
						break;
					case 2:
						if(!"".equals(infos[2])) {
							map.put("city", infos[2]);//地址
						}
						break;
					case 3:
						if(!"".equals(infos[3])) {
							map.put("himg", infos[3]);//头像
						}
						break;
					case 4:
						if(!"".equals(infos[4])) {
							map.put("age", infos[4]);//年龄
						}
						break;
					case 5:
						if(!"".equals(infos[5])) {
							map.put("profession", infos[5]);//职业
						}
						break;
					default:
						break;
					}
				}
				return map;
			}
		};
		mQueue.add(sr);
	}

	/**
	 * "ret" can be null, "true" or "false". Only "true" saves locally and closes the screen; any
	 * other value leaves the screen open with nothing saved.
	 */
	private void strToJson(String response) {


		try {
			JSONObject jo = new JSONObject(response);
			String state = jo.get("ret").toString();
			if("null".equals(state)) {
				Toast.makeText(context, "个人信息更新失败", Toast.LENGTH_SHORT).show();
			}else if("true".equals(state)) {
				Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show();
				SharedPreferences sp = context.getSharedPreferences("userInfo", context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				int len = infos.length;
				for(int i=0; i<len; i++) {
					switch (i) {
					case 0:
						if(!"".equals(infos[0])) {
							editor.putString("nickName", infos[0]);
						}
						break;
					case 1:
						if(!"".equals(infos[1])) {
							// The gender code is turned back into the display label that initData
							// and changeSexDialog compare against.
							if(infos[1].equals("0")) {
								editor.putString("gender", "神秘");
							}else if(infos[1].equals("1")) {
								editor.putString("gender", "帅哥");
							}else if(infos[1].equals("2")) {
								editor.putString("gender", "美女");
							}
						}
						break;
					case 2:
						if(!"".equals(infos[2])) {
							editor.putString("city", infos[2]);
						}
						break;
					case 3:
						if(!"".equals(infos[3])) {
							editor.putString("headerUrl", infos[3]);
						}
						break;
					case 4:
						if(!"".equals(infos[4])) {
							editor.putString("age", infos[4]);
						}
						break;
					case 5:
						if(!"".equals(infos[5])) {
							editor.putString("profession", infos[5]);
						}
						break;
					default:
						break;
					}
				}
				// commit writes synchronously, so the preferences are saved before finish.
				editor.commit();
				finish();
			}else if("false".equals(state)) {
				Toast.makeText(context, "个人信息更新失败", Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, "个人信息更新失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 改变性别的对话框
	 */
	private void changeSexDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.user_sex_dialog, null);
		//性别选项标识
		boyTrue = (ImageView)view.findViewById(R.id.boy_true);
		girlTrue = (ImageView)view.findViewById(R.id.girl_true);
		nullTrue = (ImageView)view.findViewById(R.id.null_true);

		RelativeLayout sexBoy = (RelativeLayout)view.findViewById(R.id.sex_boy);
		RelativeLayout sexGirl = (RelativeLayout)view.findViewById(R.id.sex_girl);
		RelativeLayout sexNull = (RelativeLayout)view.findViewById(R.id.sex_null);

		//初始化选项标识
		if(userSex.getText().toString().equals("帅哥")) {
			boyTrue.setVisibility(View.VISIBLE);
			girlTrue.setVisibility(View.GONE);
			nullTrue.setVisibility(View.GONE);
		}else if(userSex.getText().toString().equals("美女")) {
			boyTrue.setVisibility(View.GONE);
			girlTrue.setVisibility(View.VISIBLE);
			nullTrue.setVisibility(View.GONE);
		}else if(userSex.getText().toString().equals("神秘")){
			boyTrue.setVisibility(View.GONE);
			girlTrue.setVisibility(View.GONE);
			nullTrue.setVisibility(View.VISIBLE);
		}

		sexBoy.setOnClickListener(this);
		sexGirl.setOnClickListener(this);
		sexNull.setOnClickListener(this);

		builder.setView(view);
		builder.create();
		dialog = builder.show();
	}
	/**
	 *   调用系统剪切功能 
	 */
	public void startPhotoZoom(Uri uri) {
		// 调用系统的裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 132);
		intent.putExtra("outputY", 132);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The switch is on resultCode. RESULT_OK covers the picker and crop, while the custom
		// codes 1 to 4 come from the field screens.
		switch (resultCode) {
		case RESULT_OK://图片相关
			if(requestCode == SELECT_PHOTO_REQUEST_CODE) {
				Uri uri = data.getData();
				//调用裁剪功能
				startPhotoZoom(uri);
			}else if(requestCode == CUT_PHOTO_REQUEST_CODE){

				isChange = true;
				// The cropped bitmap is both shown and turned into bytes; a non-null imageBytes
				// makes Save upload the image first.
				userImage.setImageBitmap( (Bitmap) data.getParcelableExtra("data"));
				imageBytes = PublicUtils.Bitmap2Bytes((Bitmap) data.getParcelableExtra("data"));
				isChange = true;
			}
			break;
		case 1://改名
			String name = data.getStringExtra("changename");
			// The name counts as changed only if it differs from the shown text; it is then
			// displayed through the emoji parser.
			if(!name.equals(userName.getText().toString())) {
				infos[0] = name;
				isChange = true;
				//设置包含表情的名字（名字可能带有表情）
				userName.setText(emojiParser.demojizedText(name));
			}
			break;
		case 2://修改年龄
			String age = data.getStringExtra("age");
			if(!age.equals(userAge.getText().toString())) {
				infos[4] = age;
				isChange = true;
			}
			// The age text is updated even when unchanged, while profession and address update
			// only on change.
			userAge.setText(age);
			break;
		case 3://修改职业
			String profess = data.getStringExtra("profession");
			if(!profess.equals(userProfession.getText().toString())) {
				infos[5] = profess;
				isChange = true;
				userProfession.setText(profess);
			}
			break;
		case 4://修改地址
			String address = data.getStringExtra("address");
			if(!address.equals(userAddress.getText().toString())) {
				infos[2] = address;
				isChange = true;
				userAddress.setText(address);
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	byte[] imageBytes;//图片的二进制数据
	/**
	 * Non-null only after an HTTP 200 body has been read, which handler case 1 checks before
	 * continuing.
	 */
	StringBuffer responseBuffer;//图片上传恢复的的Json数据
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch pd and start Volley requests.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 1 means the upload succeeded and infos[3] is set; 2 means it failed.
			case 1:
				if(responseBuffer != null) {
					// pd stays showing here; updateInfo's callbacks dismiss it.
					updateInfo();
				}
				break;
			case 2:
				pd.dismiss();
				Toast.makeText(UserInformationActivity.this, "头像上传失败...", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};
	/**
	 * 图片上传
	 */
	private void updataImage() {

		// Runs on a worker thread because HttpURLConnection blocks. The raw imageBytes are the
		// whole request body. On HTTP 200 the reply is read line by line and parsed: a null "ret"
		// sends 2, otherwise "ret" becomes infos[3] and 1 is sent. A non-200 code or any exception
		// sends 2.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					URL url = new URL("https://app.service.example/user/update/portrait");
					HttpURLConnection httpurlconnection = (HttpURLConnection) url.openConnection();
					httpurlconnection.setDoInput(true);
					httpurlconnection.setDoOutput(true);
					httpurlconnection.setUseCaches(false);
					httpurlconnection.setRequestMethod("POST");

					httpurlconnection.setRequestProperty("Content-length", ""
							+ imageBytes.length);
					httpurlconnection.setRequestProperty("Content-Type",
							"multipart/form-data");
					httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
					httpurlconnection.setRequestProperty("Charset", "UTF-8");

					OutputStream outputStream = httpurlconnection.getOutputStream();					
					outputStream.write(imageBytes);
					outputStream.flush();
					outputStream.close();

					int responseCode = httpurlconnection.getResponseCode();

					if(HttpURLConnection.HTTP_OK == responseCode){
						responseBuffer=new StringBuffer();
						BufferedReader br=new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream(),"utf-8"));
						String buf=null;
						while((buf=br.readLine()) != null){
							responseBuffer.append(buf).append("\n");						
						}
						br.close();
						JSONObject jo = new JSONObject(responseBuffer.toString());
						if("null".equals(jo.get("ret").toString())) {
							handler.sendEmptyMessage(2);
						}else {
							// Written on the worker thread before the message is sent, so
							// updateInfo reads it on the main thread only after it is set.
							infos[3] = jo.getString("ret");
							handler.sendEmptyMessage(1);
						}
					}else {
						handler.sendEmptyMessage(2);
					}				
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onActivityResult runs before onResume, so the button colour reflects any change just
		// returned by a field screen or the crop.
		if(isChange) {
			userSaveBtn.setBackgroundResource(R.color.gm_yellow);
		}else {
			userSaveBtn.setBackgroundResource(R.color.info_save_null);
		}
	}

}
