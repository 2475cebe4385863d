/*
 * Shows the user center: a login prompt when signed out, or the stored profile (nickname, gender,
 * credit, avatar) when signed in, plus buttons that open other screens. The view is inflated in
 * onCreateView, and widgets are bound in onActivityCreated. onResume re-reads the login state on
 * each resume and then asks the server for the current credit. The shopping, attention and manage
 * buttons need a login; without one they shake their label and show a toast instead of navigating.
 */
package net.solbevo.app.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.solbevo.app.MyAttentionActivity;
import net.solbevo.app.MyRankActivity;
import net.solbevo.app.R;
import net.solbevo.app.WebViewActivity;
import net.solbevo.app.bean.User;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.setting.SettingActivity;
import net.solbevo.app.user.UserInformationActivity;
import net.solbevo.app.user.UserShoppingCart;
import net.solbevo.app.utils.CircleImageView;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;
import net.solbevo.app.utils.emoji.EmojiTextView;
import net.solbevo.app.utils.emoji.emojiParser;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment implements View.OnClickListener {

	View view;
	/**
	 * The host activity, captured in initView and used for every PublicUtils call and Intent.
	 */
	Context context;
	RequestQueue mQueue;
	
	CircleImageView userImage;
	LinearLayout UserloginLayout;
	EmojiTextView userName;
	TextView userSex,center_guanzhu_tv,center_manage_tv,center_shopping_tv;
	TextView userScore;
	LinearLayout centerMessage;
	/**
	 * Loaded once and reused for whichever label is shaken.
	 */
	Animation animation;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gm_usercenter, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("TAG", "onActivityCreated");
		// Runs after onCreateView, so the view exists; onResume relies on the fields set here.
		initView();
	}
	
	private void initView() {
		context = getActivity();
		mQueue = Volley.newRequestQueue(context);
		animation = AnimationUtils.loadAnimation(context, R.anim.shake_x);
		
		UserloginLayout = (LinearLayout) view.findViewById(R.id.UserloginLayout);
		UserloginLayout.setOnClickListener(this);
		centerMessage = (LinearLayout) view.findViewById(R.id.center_message);
		centerMessage.setOnClickListener(this);
		view.findViewById(R.id.center_manage).setOnClickListener(this);
		view.findViewById(R.id.center_guanzhu).setOnClickListener(this);
		view.findViewById(R.id.center_setting).setOnClickListener(this);
		view.findViewById(R.id.center_shopping).setOnClickListener(this);
		view.findViewById(R.id.center_mall).setOnClickListener(this);
		center_manage_tv = (TextView) view.findViewById(R.id.center_manage_tv);
		center_guanzhu_tv = (TextView) view.findViewById(R.id.center_guanzhu_tv);
		center_shopping_tv = (TextView) view.findViewById(R.id.center_shopping_tv);
		userImage = (CircleImageView) view.findViewById(R.id.center_userImage);
		userName = (EmojiTextView) view.findViewById(R.id.center_name);
		userSex = (TextView) view.findViewById(R.id.center_sex);
		userScore = (TextView) view.findViewById(R.id.center_score);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Checking on each resume updates the screen after returning from login or settings.
		if (PublicUtils.getIsLogining(context)) {
			UserloginLayout.setVisibility(View.GONE);
			centerMessage.setVisibility(View.VISIBLE);
			User user = PublicUtils.getUserInfo(context);
			userName.setText(emojiParser.demojizedText(user.getNickName()));
			userScore.setText("积分："+user.getCredit());
			userSex.setText(user.getGender());
			// An empty header URL uses the default drawable; otherwise the stored relative path is
			// joined to the image host.
			if (user.getHeaderUrl().equals("")) {
				userImage.setImageResource(R.drawable.gm_default_head);
			}else {
				ImageLoader.getInstance().displayImage("http://images.rankhub.example/"+user.getHeaderUrl(), userImage);
			}
			// The stored credit shows first, and the server's value replaces it when it arrives.
			updateCredit();
		}else {
			UserloginLayout.setVisibility(View.VISIBLE);
			centerMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the user's uuid as mid. A non-null "ret" is shown and saved through PublicUtils. A
	 * null "ret" or a network error shows the stored credit instead. A JSON parse failure leaves
	 * the label as onResume set it.
	 */
	private void updateCredit() {
		StringRequest sr = new StringRequest("https://app.rankhub.example/user/credit?mid="+PublicUtils.getUuid(context), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					if (!"null".equals(jo.get("ret").toString())) {
						userScore.setText("积分："+jo.getInt("ret"));
						PublicUtils.updateUserCredit(context, jo.getInt("ret"));
					} else {
						userScore.setText("积分："+PublicUtils.getUserCredit(context));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				userScore.setText("积分："+PublicUtils.getUserCredit(context));
			}
		});
		mQueue.add(sr);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.center_shopping:
			if (!PublicUtils.getIsLogining(context)) {
				center_shopping_tv.startAnimation(animation);
				Toast.makeText(context, "请登陆~", Toast.LENGTH_SHORT).show();
			}else {
				intent = new Intent(context,UserShoppingCart.class);
				startActivity(intent);
			}
			break;
		case R.id.UserloginLayout:
			intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.center_guanzhu:
			if (!PublicUtils.getIsLogining(context)) {
				center_guanzhu_tv.startAnimation(animation);
				Toast.makeText(context, "请登陆~", Toast.LENGTH_SHORT).show();
			}else {
				intent = new Intent(context, MyAttentionActivity.class);
				startActivity(intent);
			}
			break;
		// The message area is visible only when logged in, as set in onResume, so no login check
		// is done here.
		case R.id.center_message:
			intent = new Intent(context, UserInformationActivity.class);
			startActivity(intent);
			break;
		case R.id.center_manage:
			if (!PublicUtils.getIsLogining(context)) {
				center_manage_tv.startAnimation(animation);
				Toast.makeText(context, "请登陆~", Toast.LENGTH_SHORT).show();
			}else {
				intent = new Intent(context,MyRankActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.center_mall:
			intent = new Intent(context,WebViewActivity.class);
			Log.i("TAG", "https://mall.rankhub.example/exchange?mid="+PublicUtils.getUuid(getActivity()));
			// The page URL carries the user's uuid as mid, and the title extra names the screen.
			intent.putExtra("url", "https://mall.rankhub.example/v2/exchange?mid="+PublicUtils.getUuid(getActivity()));
			Contents.shareWebView = true;
			intent.putExtra("title", "积分商城");
			startActivity(intent);
			break;
		case R.id.center_setting:
			intent = new Intent(context, SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}

}
