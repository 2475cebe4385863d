/*
 * Shows the comments for one ranking option, picked by the optionId intent extra, with an optional
 * shop card as a list header. It lets the user post comments, reply with an @mention and collect
 * the shop. initView wires the views and calls getData, which sends two Volley requests at once:
 * one fills the shared comment list, and the other builds the shop header and only then attaches
 * the adapter to the ListView. Posting, collecting and opening the buy page send further requests
 * on the same queue, and each of them may also queue a credit request through AddCreditService.
 * Logged-out users are sent to login screens, and their results come back through onActivityResult
 * under request codes 10, 20 and 30.
 */
package net.solbevo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solbevo.app.adapter.CommentsAdapter;
import net.solbevo.app.adapter.ShopViewPagerAdapter;
import net.solbevo.app.bean.Comment;
import net.solbevo.app.bean.SaveShop;
import net.solbevo.app.bean.Shop;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.app.utils.AddCreditService;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;
import net.solbevo.app.utils.emoji.EmojiEditText;
import net.solbevo.app.utils.emoji.emojiParser;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Serves as the click listener for the send button, back arrow, shop image, buy button and collect
 * icon; list item taps go to the inner onItemClickListener instead.
 */
public class CommentOptionsActivity extends FragmentActivity implements View.OnClickListener {
	 EmojiEditText foot_comment_input;
	ImageView foot_comment_iamge;
	/**
	 * Backing list shared with CommentsAdapter; it is only appended to, cleared and refilled in
	 * place, never reassigned, so the adapter always sees the same instance.
	 */
	List<Comment> list;
	CommentsAdapter adapter;
	ListView listView;
	int optionId;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	TextView commentBtn;
	Animation animation;
	RequestQueue mQueue;
	Context context;
	InputMethodManager imm;
	ShopViewPagerAdapter shopAdapter;
	TextView shopsName, shopsPic, shopDesc, collectNum;
	ImageView shop_collect;
	ImageView shopsImage;
	/**
	 * Whether the current user has collected the shop; it starts from the local SaveShop table and
	 * is flipped on each collect tap before the server is told.
	 */
	boolean isCollect;
	View shopView;
	/**
	 * Filled from the first shop entry; the header views whose clicks read it are added to the
	 * list only after it is filled.
	 */
	Shop shop;
	ProgressDialog pd;
	ProgressBar pb;
	boolean isHasShop = false;
	/**
	 * ListView position of the comment tapped while logged out, kept until the login started with
	 * request code 30 returns.
	 */
	int commentOptionPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.option_comments_view);
		// The translucent status bar flag is only requested from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} 
		// A single queue for the activity; every request here, the credit ones included, goes
		// through it.
		mQueue = Volley.newRequestQueue(CommentOptionsActivity.this);
		context = CommentOptionsActivity.this;
		initView();
	}

	private void initView() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shown while a comment post is in flight; back can dismiss it, but a touch outside
		// cannot.
		pd = new ProgressDialog(this);
		pd.setMessage("正在评论...");		
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		// Shake played on the send button when the input is empty.
		animation = AnimationUtils.loadAnimation(context, R.anim.shake_x);
		// Falls back to 0 when the launching intent has no optionId extra.
		optionId = getIntent().getIntExtra("optionId", 0);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = sp.edit();
		ImageView back = (ImageView)findViewById(R.id.back_public);
		TextView title = (TextView)findViewById(R.id.titlename_public);
		pb = (ProgressBar)findViewById(R.id.pb_public);
		pb.setVisibility(View.VISIBLE);
		title.setText("评论");		
		commentBtn = (TextView)findViewById(R.id.foot_reset);
		commentBtn.setText("评论");
		commentBtn.setOnClickListener(this);
		foot_comment_input = (EmojiEditText)findViewById(R.id.foot_comment_input);
			
		foot_comment_iamge = (ImageView)findViewById(R.id.foot_comment_image);
		
		back.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.comments_list);
		listView.setOnItemClickListener(new onItemClickListener());
		list = new ArrayList<Comment>();
		adapter = new CommentsAdapter(list, CommentOptionsActivity.this);
		// The shop card is inflated up front but is added as a list header only once a shop has
		// been parsed.
		shopView = View.inflate(CommentOptionsActivity.this, R.layout.gm_options_shop_itemview, null);
		shopsName= (TextView)shopView.findViewById(R.id.shops_name);
		shopsImage = (ImageView)shopView.findViewById(R.id.shops_image);
		shopsImage.setOnClickListener(this);
		shopsPic = (TextView)shopView.findViewById(R.id.shops_pic);
		shop_collect = (ImageView)shopView.findViewById(R.id.shop_collect);
		shop_collect.setOnClickListener(this);
		collectNum = (TextView)shopView.findViewById(R.id.shop_collectNums);
		shopView.findViewById(R.id.shops_buy).setOnClickListener(this);
		shopDesc = (TextView)shopView.findViewById(R.id.shop_desc);
		getData();
	}
	
	private void getData() {
		// The comment and shop requests run in parallel and can finish in either order; comments
		// go straight into list, and the adapter shows them whenever it gets attached.
		JsonObjectRequest jor = new JsonObjectRequest("https://app.rank-service.example/v2/rank/option/"+optionId+"/comment", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response!=null) {
					strToJson(response);
					pb.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(CommentOptionsActivity.this, "获取评论失败,请检查网络", Toast.LENGTH_SHORT).show();
				pb.setVisibility(View.GONE);
				
			}
			
		});
		mQueue.add(jor);
		
		// The adapter is attached only after this request finishes, on success or error, so that
		// the shop header is added first, as ListView expects header views before setAdapter on
		// older platform versions.
		JsonObjectRequest shopJor = new JsonObjectRequest("https://app.rank-service.example/v2/rank/option/"+optionId+"/shop", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response!=null) {
					shopJsonTo(response);
					listView.setAdapter(adapter);
				}
				
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pb.setVisibility(View.GONE);
				listView.setAdapter(adapter);
				
			}
		});
		mQueue.add(shopJor);
	}
	
	private void shopJsonTo(JSONObject jo) {
		try {
			// org.json's getString renders a JSON null as the text "null", so a null ret skips the
			// shop completely.
			if(!"null".equals(jo.getString("ret"))) {
				JSONArray ja = jo.getJSONArray("ret");
				if(ja.length()!=0) {
					// Only the first shop entry is used; an empty array leaves isHasShop false and
					// adds no header.
					JSONObject job = ja.getJSONObject(0);
					shop = new Shop();
					shop.setShopId(job.getString("shopId"));
					shop.setTitle(job.getString("title"));
					shop.setPrice(job.getDouble("price"));
					shop.setBuyUrl(job.getString("buyUrl"));
					shop.setImgUrl(job.getString("imgUrl"));
					shop.setCollectNums(job.getInt("collectCount"));
					shop.setDescriptionText(job.getString("descriptionText"));
					// Collected state comes from the local LitePal table, keyed by device uuid and
					// shop id, not from this response.
					List<SaveShop> sShops = DataSupport.where("uuid = ? and shopId = ?", PublicUtils.getUuid(this),shop.getShopId()).find(SaveShop.class);
					if(sShops.size()>0) {
						isCollect = true;
					}else {
						isCollect = false;
					}
					if(isCollect) {
						shop_collect.setImageResource(R.drawable.gm_icon_like_in);
					}
					ImageLoader.getInstance().displayImage("http://images.rank-service.example/"+shop.getImgUrl(), shopsImage, PublicUtils.getDisplayImageOptions());
					shopsName.setText(shop.getTitle());
					// A price of exactly 0.0 hides the price label instead of showing a zero
					// amount.
					if(shop.getPrice()==0.0) {
						shopsPic.setVisibility(View.INVISIBLE);
					}else {
						shopsPic.setText("￥"+shop.getPrice());
					}
					collectNum.setText(shop.getCollectNums()+"");
					if(shop.getDescriptionText().isEmpty()) {
						shopDesc.setText("该主人很懒，什么都没留下~~");
					}else {
						shopDesc.setText(shop.getDescriptionText());
					}
					listView.addHeaderView(shopView);
					// list positions are shifted by one only when the header is shown
					isHasShop = true;
				}
				
			}
		} catch (Exception e) {
			// A missing key or wrong type always fails before addHeaderView, so the list then
			// shows comments only.
			e.printStackTrace();
		}
	}
	
	
	
	@Override  
    protected void onResume() {  
		super.onResume();
        MobclickAgent.onResume(this);  
        // Refreshes the footer avatar on each resume, so a login done in another screen shows up
        // here; a logged-in user with no saved headerUrl keeps whatever image is already set.
        if(PublicUtils.getIsLogining(CommentOptionsActivity.this)) {
			String headerurl = sp.getString("headerUrl", "");
			if(!headerurl.equals("")){
				ImageLoader.getInstance().displayImage("http://images.rank-service.example/"+headerurl,foot_comment_iamge);
			}
        } else {
			foot_comment_iamge.setImageResource(R.drawable.gm_default_head);
		}
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		// Logged-in users write the comment in CommentRelease, whose result (code 10) is prepended
		// to the list; others log in first under code 20, and a successful login reruns toComment.
		case R.id.foot_comment_input:			
			if(PublicUtils.getIsLogining(this)) {
				Intent intent = new Intent(CommentOptionsActivity.this, CommentRelease.class);
				intent.putExtra("optionId", optionId);
				intent.putExtra("taget", true);
				startActivityForResult(intent, 10);
			}else {
				Intent intentLogin = new Intent(CommentOptionsActivity.this, LoginDialog.class);
	            startActivityForResult(intentLogin, 20);
			}
			break;
		case R.id.foot_reset:
			toComment();
			break;
		case R.id.shops_image:
			IntentToWebView();
			break;
		case R.id.shops_buy:
			IntentToWebView();
			break;
		// Collecting is applied locally first: the icon, the count and the SaveShop row are
		// flipped, then collectShop tells the server; a server failure only shows a toast and the
		// local change stays.
		case R.id.shop_collect:
			if(PublicUtils.getIsLogining(this)) {
				if(isCollect) {
					shop_collect.setImageResource(R.drawable.gm_icon_like_unin);
					// For example, a count of 5 shows 4 after un-collecting and 5 again after
					// collecting.
					shop.setCollectNums(shop.getCollectNums()-1);
					collectNum.setText(shop.getCollectNums()+"");
					DataSupport.deleteAll(SaveShop.class, "uuid = ? and shopId = ?", PublicUtils.getUuid(this),shop.getShopId());
					isCollect = false;
				}else {
					shop_collect.setImageResource(R.drawable.gm_icon_like_in);
					shop.setCollectNums(shop.getCollectNums()+1);
					collectNum.setText(shop.getCollectNums()+"");
					SaveShop sShop = new SaveShop();
					sShop.setShopId(shop.getShopId());
					sShop.setUuid(PublicUtils.getUuid(this));
					sShop.save();
					isCollect = true;
				}	
				collectShop();
			} else {
				// This login is started without a result code, so the collect tap is not replayed
				// afterwards.
				Intent intentLogin = new Intent(CommentOptionsActivity.this, LoginDialog.class);
	            startActivity(intentLogin);
			}
			
			
			break;			
		case R.id.back_public:
			finish();
		default:
			break;
		}
	}

	/**
	 * Checks run in order: empty input first, then login, then the POST; a logged-out user gets
	 * LoginDialog without a result code, so nothing is posted on return.
	 */
	private void toComment() {
		if(foot_comment_input.getText().toString().isEmpty()) {
			commentBtn.startAnimation(animation);
			Toast.makeText(context, "评论不能为空~", Toast.LENGTH_SHORT).show();
		}else {
			if(!PublicUtils.getIsLogining(this)) {
				Intent intentLogin = new Intent(CommentOptionsActivity.this, LoginDialog.class);
	            startActivity(intentLogin);
			}else {
				pd.show();
				// The response body is not inspected; any success response adds the comment
				// locally.
				StringRequest sr = new StringRequest(Request.Method.POST, "https://app.rank-service.example/v2/rank/option/"+optionId+"/comment", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						pd.dismiss();
						// A local copy built from the saved profile and the current input text,
						// dated as just posted, so the list updates without a reload.
						Comment comment = new Comment();
						comment.setCommentContent(foot_comment_input.getText().toString());
						comment.setData("刚刚");
						comment.setCommentUserImage(sp.getString("headerUrl", ""));
						comment.setCommentUserId(sp.getString("uuid", ""));
						comment.setCommentUserName(emojiParser.demojizedText(sp.getString("nickName", "")));
						// Prepends by copying into a temporary list and refilling the same list
						// the adapter holds; for example [A, B] becomes [new, A, B].
						List<Comment> l = new ArrayList<Comment>();
						l.add(comment);
						for (int i = 0; i < list.size(); i++) {
							l.add(list.get(i));
						}
						list.clear();
						for (int i = 0; i < l.size(); i++) {
							list.add(l.get(i));
						}
						adapter.notifyDataSetChanged();
						// The input is cleared only after its text has been copied into the new
						// comment.
						foot_comment_input.setText("");
						// Queues credit type 2 for this option.
						mQueue.add(AddCreditService.addCredit(context, PublicUtils.getUuid(context), 2, optionId));
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						pd.dismiss();
						Toast.makeText(context, "发布失败", Toast.LENGTH_SHORT).show();
						
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("mid", sp.getString("uuid", ""));
						Log.i("TAG", foot_comment_input.getText().toString());
						map.put("content", emojiParser.emojiText(foot_comment_input.getText().toString()));
						return map;
					};
				};
				mQueue.add(sr);
			}
		}
	}

	/**
	 * Appends entries in response order to the shared list without clearing it; a bad entry stops
	 * the loop, and the entries already added stay.
	 */
	private void strToJson(JSONObject jo) {
		try {
			if(!jo.get("ret").equals("null")) {
				JSONArray ja = jo.getJSONArray("ret");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject commentObject = ja.getJSONObject(i);
					Comment comment = new Comment();
					comment.setCommentUserId(commentObject.getString("memberId"));	// 评论用户id
					comment.setCommentId(commentObject.getInt("optionCommentId")); // 评论id
					comment.setCommentUserName(emojiParser.demojizedText(commentObject.getString("memberName"))); // 评论用户名
					comment.setCommentContent(emojiParser.demojizedText(commentObject.getString("commentBody"))); // 评论内容
					comment.setCommentUserImage(commentObject.getString("headerUrl")); // 评论用户头像
					comment.setData(commentObject.getString("createdAt")); // 评论时间
					list.add(comment);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);		
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		// Code 10 with result 11 carries the comment written in CommentRelease, which is prepended
		// the same way as a direct post.
		if (requestCode == 10 && resultCode == 11) {  
			Comment comment = (Comment)data.getSerializableExtra("comment");
			List<Comment> l = new ArrayList<Comment>();
			l.add(comment);
			for (int i = 0; i < list.size(); i++) {
				l.add(list.get(i));
			}
			list.clear();
			for (int i = 0; i < l.size(); i++) {
				list.add(l.get(i));
			}
			adapter.notifyDataSetChanged();
		}
		
		// Code 20 with result 12 is a login started from the input view; the pending comment is
		// then sent.
		if (requestCode == 20 && resultCode == 12) {
			toComment();
		}
		
		// Code 30 with result 12 is a login started from a comment tap, so CommentRelease opens
		// with an @mention of that comment's author; with the shop header at position 0, position
		// 3 maps to list index 2.
		if (requestCode == 30 && resultCode == 12) {
			Intent intent = new Intent(CommentOptionsActivity.this, CommentRelease.class);
			if(isHasShop) {
				if(list.get(commentOptionPosition-1).getCommentUserName().equals("")) {					
					intent.putExtra("peopleName", "@匿名用户");
				}else {
					intent.putExtra("peopleName", "@"+list.get(commentOptionPosition-1).getCommentUserName());
				}
			}else {
				if(list.get(commentOptionPosition).getCommentUserName().equals("")) {					
					intent.putExtra("peopleName", "@匿名用户");
				}else {
					intent.putExtra("peopleName", "@"+list.get(commentOptionPosition).getCommentUserName());
				}
			}
			
			intent.putExtra("optionId", optionId);
			intent.putExtra("taget", true);
			startActivityForResult(intent, 10);
		}
		
	} 
	
	private void collectShop() {
		 // Posts the device uuid and shop id after the local toggle; collect and un-collect send
		 // the same request with no flag telling them apart.
		 StringRequest sr = new StringRequest(Request.Method.POST, "https://app.rank-service.example/v2/user/collect_shop", new Response.Listener<String>() {

	            @Override
	            public void onResponse(String response) {
	            	Log.i("TAG", response);
	            	changeCollectState(response);
	            }
	        }, new Response.ErrorListener() {

	            @Override
	            public void onErrorResponse(VolleyError error) {
	                Toast.makeText(context, "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
	            }
	        }) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("mid", PublicUtils.getUuid(context));
					map.put("shopId", shop.getShopId());
					return map;
				}
	        };
	        mQueue.add(sr);	
	}
	
	private void changeCollectState(String response) {
		try {
			// Only a ret of true earns credit type 6 for the shop, and the shop id must parse as
			// an int for that credit request.
			if("true".equals(new JSONObject(response).get("ret").toString())) {
				mQueue.add(AddCreditService.addCredit(context, PublicUtils.getUuid(context), 6, Integer.parseInt(shop.getShopId())));
			}else {
				Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void IntentToWebView() {
		// Credit type 3 is queued only for logged-in users, while the page opens either way; shop
		// is set here because its header views are in the list only after parsing.
		if(PublicUtils.getIsLogining(this))
			mQueue.add(AddCreditService.addCredit(this, PublicUtils.getUuid(this), 3, Integer.parseInt(shop.getShopId())));
		Intent intent = new Intent(this, WebViewActivity.class);
		Contents.shareWebView = true;
		intent.putExtra("url", shop.getBuyUrl());
		intent.putExtra("title", shop.getTitle());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Drops the image loader's in-memory cache and empties the list when the screen is
		// destroyed.
		ImageLoader.getInstance().clearMemoryCache();
		if(list!=null) list.clear();
	}
	
	private class onItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(PublicUtils.getIsLogining(CommentOptionsActivity.this)) {
				if(isHasShop) {
					// The header takes position 0, so position 1 is list index 0.
					if(position != 0) {
						if(list.get(position-1).getCommentUserName().equals("")) {
							foot_comment_input.setText("@匿名用户\t");
						}else {
							foot_comment_input.setText("@"+list.get(position-1).getCommentUserName()+"  ");
						}
						// Puts the cursor after the mention so typing continues the reply.
						foot_comment_input.setSelection(foot_comment_input.length());
						foot_comment_input.setFocusable(true);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}else {
					if(list.get(position).getCommentUserName().equals("")) {
						foot_comment_input.setText("@匿名用户\t");
					}else {
						foot_comment_input.setText("@"+list.get(position).getCommentUserName()+"  ");
					}
					foot_comment_input.setSelection(foot_comment_input.length());
					foot_comment_input.setFocusable(true);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} else {
				if(!isHasShop || position != 0) {
					commentOptionPosition = position;
					Intent intentLogin = new Intent(CommentOptionsActivity.this, LoginActivity.class);
		            startActivityForResult(intentLogin, 30);
				}
			}
			
		}
		
		
		
	}

}
