/*
 * Shows one ranking and lets the user vote on its options, follow its media, collect it and share
 * it. onCreate reads the rank id, a taget mode flag and a prompt code from the intent and builds
 * the list header and, unless taget is 1, the footer. getData then fetches the rank JSON with
 * Volley: strToJson fills the header views and returns the options, and initData pairs each option
 * with a local vote state in isDrop before attaching MyOptionsAdapter. Votes, follows and
 * collections are written first to LitePal tables (Ticket, SaveMedia, SaveRank) keyed by the
 * user's uuid and then posted to the server, and some of those posts queue a credit request on
 * success. taget also picks the share link and title used by toChangeWx, which shares the rank as
 * a web page through IWXAPI.
 */
package net.solbevo.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solbevo.app.bean.Media;
import net.solbevo.app.bean.RankOption;
import net.solbevo.app.bean.SaveMedia;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.bean.Ticket;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.app.utils.AddCreditService;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Acts as the click listener for the title bar, header and footer views, which initView registers
 * with setOnClickListener(this); onClick dispatches them by view id.
 */
public class OptionsActivity extends BaseActivity{

	
	TextView title;
	TextView description;
	TextView auther;
	TextView browseRank;
	ImageView autherImage;
	/**
	 * Starts empty and is replaced by the list strToJson returns. The adapter is built over that
	 * same list object, so count changes made by the vote handlers show on the next
	 * notifyDataSetChanged.
	 */
	List<RankOption> optionList;
	/**
	 * Null until a response with a non-null ret is parsed; the author, logo and follow handlers
	 * check it before use.
	 */
	Media media;
	MyOptionsAdapter adapter;
	ImageView relatedImage0;
	ImageView relatedImage1;
	TextView relatedTitle0;
	TextView relatedTitle1;
	TextView AttentionMedia;
	RequestQueue mQueue;
	SharedPreferences sp;
	/**
	 * Parsed from the String extra rankId, so callers must pass it as a String, as the footer
	 * links do; Integer.parseInt throws if the extra is missing or not numeric.
	 */
	int rankId;
	DisplayImageOptions options;
	ListView mOptionLv;
	private IWXAPI api;
	/**
	 * Locally saved votes for this rank and user, read once in initView before any data arrives;
	 * initData matches them to options by optionId.
	 */
	List<Ticket> ticketList;
	/**
	 * Per-position vote state parallel to optionList: 0 means no vote, 1 an up vote (ticket tag
	 * true), 2 a down vote (tag false). getView indexes it by position, so it must hold one entry
	 * per option before the adapter is set.
	 */
	List<Integer> isDrop;
	/**
	 * Full URL of the rank image, used as the share thumbnail; null until the rank JSON is parsed.
	 */
	String WximageUrl;
	/**
	 * Scale animation loaded in initView and played on the vote icons and on the follow and
	 * collect buttons.
	 */
	Animation animation;
	/**
	 * Drives the follow button's style and decides whether toAttention's success handler queues a
	 * credit request.
	 */
	boolean	isAttention;
	TextView collectTv;
	boolean isCollect;
	boolean openCollect;//打开页面时的收藏状态
	/**
	 * COLOR1 greys a button in its done state, COLOR2 and darkgrey are the idle text colour, and
	 * red marks the vote the user cast on an option.
	 */
	static final int COLOR1 = Color.parseColor("#8a8a8a");
	static final int COLOR2 = Color.parseColor("#1b1b1b");
	static final int red = Color.parseColor("#FD6162");
	static final int darkgrey = Color.parseColor("#1b1b1b");
	/**
	 * Rank ids and image paths of the first two rateRank entries; the footer images read them at
	 * click time to open a new OptionsActivity.
	 */
	int footRankid0;
	int footRankid1;
	int comNum;
	String rank1Image;
	String rank2Image;
	RelativeLayout animationLayout;
	ImageView animationImage;
	/**
	 * Intent extra, default 0. The value 1 selects the /v2/r/ endpoint and the /r/ share link,
	 * hides the reset button and the related-rank footer, and makes strToJson read arrangeName for
	 * the share title.
	 */
	int taget;
	/**
	 * When it equals 100, a dialog offering to share is shown once the data arrives.
	 */
	int prompt;
	String Wxurl ="";
	/**
	 * arrangeName from the response, read only when taget is 1 and put before the title in shares
	 * made in that mode.
	 */
	String resetAutherStr;
	ProgressBar pb_public;
	Context context;
	/**
	 * Message built for a chat share; the timeline branch of toChangeWx uses a local variable
	 * instead.
	 */
	WXMediaMessage msg;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_view);
		context=this;
		// A missing rankId extra gives null here, and parseInt then throws before the layout is
		// usable.
		rankId = Integer.parseInt(getIntent().getStringExtra("rankId"));
		taget = getIntent().getIntExtra("taget", 0);
		prompt = getIntent().getIntExtra("prompt", 0);
		api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
		
		// initView must run before getData: the response handlers write into header and footer
		// views that initView creates and assigns to fields.
		initView();
		getData(rankId,PublicUtils.getUuid(context),taget);
		
	}
	/**
	 * Order matters here: the header and footer are added before initData calls setAdapter, and
	 * the footer is added only when taget is not 1, which leaves relatedImage0/1 and
	 * relatedTitle0/1 null in that mode; strToJson reads them only under the same check.
	 */
	private void initView() {
		animation=AnimationUtils.loadAnimation(context, R.anim.scale);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Synchronous LitePal query on the main thread; rankId is passed as a string because the
		// where arguments are strings.
		ticketList=DataSupport.where("rankId = ? and uuid = ?",rankId+"",PublicUtils.getUuid(context)).find(Ticket.class);
		options = PublicUtils.getDisplayImageOptions();
		// One Volley queue for this screen; the rank fetch, vote, follow, collect and credit
		// requests all go through it.
		mQueue = Volley.newRequestQueue(this);
		isDrop= new ArrayList<Integer>();
		animationLayout=(RelativeLayout) findViewById(R.id.animationLayout);
		
		
		//头部的控件
		ImageView back_public = (ImageView) findViewById(R.id.back_public);
		back_public.setOnClickListener(this);
		TextView titlename_public=(TextView) findViewById(R.id.titlename_public);
		titlename_public.setText("榜单");
		ImageView share_public = (ImageView) findViewById(R.id.share_public);
		share_public.setVisibility(View.VISIBLE);
		pb_public = (ProgressBar) findViewById(R.id.pb_public);
		// Stays visible until the rank request's success or error handler hides it.
		pb_public.setVisibility(View.VISIBLE);
		share_public.setOnClickListener(this);
		
		//listView控件
		mOptionLv = (ListView) findViewById(R.id.option_lv);
		View mHeaderView = View.inflate(this, R.layout.option_header_view, null);
		mOptionLv.addHeaderView(mHeaderView);
		// The related-ranks footer only exists outside taget mode 1.
		if(taget!=1){
			Log.i("TAG", ""+taget);
		initFootView();
		}
		optionList=new ArrayList<RankOption>();
		/**
		 * 头部控件
		 */
		autherImage = (ImageView) mHeaderView.findViewById(R.id.autherImage);
		autherImage.setOnClickListener(this);
		title = (TextView) mHeaderView.findViewById(R.id.title);
		description = (TextView) mHeaderView.findViewById(R.id.description);
		auther = (TextView) mHeaderView.findViewById(R.id.auther);
		browseRank = (TextView) mHeaderView.findViewById(R.id.browseRank);
		auther.setOnClickListener(this);
		AttentionMedia = (TextView) mHeaderView.findViewById(R.id.AttentionMedia);
		AttentionMedia.setOnClickListener(this);
		//底部
		TextView foot_reset = (TextView) findViewById(R.id.option_foot_reset);
		// INVISIBLE rather than GONE, so the reset button still takes its space in the footer bar.
		if(taget==1){
		foot_reset.setVisibility(View.INVISIBLE);
		}
		collectTv = (TextView) findViewById(R.id.optionHeadCollect);
		collectTv.setOnClickListener(this);
		// initCollect sets isCollect from the SaveRank table; copying it into openCollect fixes
		// the baseline the collect toggle compares against when choosing the activity result.
		initCollect();
		openCollect = isCollect;
		foot_reset.setOnClickListener(this);
		animationImage = (ImageView) findViewById(R.id.animationImage);
		// rankImage is a path relative to the image host; the related-rank links pass it so
		// animationImage shows that rank's image while the data loads.
		String rankImage = getIntent().getStringExtra("rankImage");
		// Both loading callbacks fade animationImage out while sliding it up, then hide it.
		// onLoadingStarted waits 1000 ms and onLoadingComplete 500 ms; startAnimation replaces any
		// animation already on the view, so the later call decides the timing.
		ImageLoader.getInstance().displayImage("http://images.rankapp.example/" + rankImage, animationImage, options, new SimpleImageLoadingListener(){
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			
				Log.i("TAG", "onLoadingStarted");
				super.onLoadingStarted(imageUri, view);
				AnimationSet set = new AnimationSet(true);
		        // setFillAfter keeps the faded, shifted state after the set ends, until the
		        // listener sets the view to GONE.
		        set.setFillAfter(true);
		        set.setStartOffset(1000);
		        AlphaAnimation aa = new AlphaAnimation(1, 0);
		        aa.setDuration(500);
		        set.addAnimation(aa);
		        // Only the Y delta changes, from 0 to -1 times the view's own height, so the image
		        // moves up by its full height while it fades.
		        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		        ta.setDuration(500);
		        set.addAnimation(ta);
		        animationImage.startAnimation(set);
		        set.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animationImage.setVisibility(View.GONE);
						
					}
				});
			}
			
			public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
			
				super.onLoadingComplete(imageUri, view, loadedImage);
				AnimationSet set = new AnimationSet(true);
		        set.setFillAfter(true);
		        set.setStartOffset(500);
		        AlphaAnimation aa = new AlphaAnimation(1, 0);
		        aa.setDuration(500);
		        set.addAnimation(aa);
		        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		        ta.setDuration(500);
		        set.addAnimation(ta);
		        animationImage.startAnimation(set);
		        set.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animationImage.setVisibility(View.GONE);
					}
				});
			};
			
			
		});
		
		
	}
	/**
	 * Any SaveRank row with this uuid and rankId, duplicates included, gives the collected style
	 * and isCollect true; no row gives the idle style and false.
	 */
	private void initCollect() {
		List<SaveRank> saveRanks = DataSupport.where("uuid = ? and rankId = ?", PublicUtils.getUuid(context), rankId+"").find(SaveRank.class);
		if(saveRanks.size()>0){
			collectTv.setBackgroundResource(R.drawable.gm_attention_btn_unbackground);
			collectTv.setTextColor(COLOR1);
			collectTv.setText("已收藏");
			isCollect = true;
		}else{
			collectTv.setBackgroundResource(R.drawable.gm_attention_btn_background);
			collectTv.setTextColor(COLOR2);
			collectTv.setText("收藏");
			isCollect = false;
		}
		
	}

	
	/**
	 * Runs on each resume so a login done in another screen shows the user's avatar in the comment
	 * bar; when logged in with an empty headerUrl the view keeps whatever image it had.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ImageView foot_comment_iamge = (ImageView) findViewById(R.id.option_foot_comment_image);
		if(PublicUtils.getIsLogining(this)){
		String headerurl = sp.getString("headerUrl", "");
		if(!headerurl.equals("")){
			ImageLoader.getInstance().displayImage("http://images.rankapp.example/"+headerurl, foot_comment_iamge, PublicUtils.getDisplayImageHeadOptions());
		}
		}else{
			foot_comment_iamge.setImageResource(R.drawable.gm_default_head);
		}
	}

	/**
	 * Each related image reopens this activity for its rank and finishes the current one, so
	 * jumping between ranks replaces this screen instead of stacking another on top. The ids and
	 * image paths come from fields that strToJson fills.
	 */
	private void initFootView() {
		View f = View.inflate(this, R.layout.option_foot_view, null);
		/**
		 * 添加尾部
		 */
		relatedImage0 = (ImageView) f.findViewById(R.id.relatedImage0);
		relatedImage0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsActivity.this,OptionsActivity.class);
				// Passed as a String because onCreate reads rankId with getStringExtra and parses
				// it.
				intent.putExtra("rankId",footRankid0+"");
				intent.putExtra("rankImage",rank1Image);
				startActivity(intent);
				finish();	
			}
		});
		relatedTitle0 = (TextView) f.findViewById(R.id.relatedTitle0);
		relatedImage1 = (ImageView) f.findViewById(R.id.relatedImage1);
		relatedImage1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsActivity.this,OptionsActivity.class);
				intent.putExtra("rankId",footRankid1+"");
				intent.putExtra("rankImage",rank2Image);
				startActivity(intent);
				finish();	
				
			}
		});
		relatedTitle1 = (TextView) f.findViewById(R.id.relatedTitle1);
		mOptionLv.addFooterView(f);
	}

	/**
	 * Picks the endpoint by taget, records the mode in Contents.isResetShare, and queues a GET
	 * (Volley uses GET when the JSON body is null). Volley delivers both callbacks on the main
	 * thread, which the view updates made from them rely on.
	 */
	private void getData(int id, String mid, int taget) {
		String url = null;
		if(taget==1){
			Contents.isResetShare=true;
			url ="https://app.rankapp.example/v2/r/"+id;
		}else{
			Contents.isResetShare=false;
		 url = "https://app.rankapp.example/v2/rank/" + id;
		}
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (response != null) {
							// strToJson fills the header and footer views as a side effect and
							// returns an empty list when ret is null or parsing fails early, which
							// then gives an empty adapter.
							optionList = strToJson(response);
							// Shown after parsing, so the share it leads to already has the title,
							// description and thumbnail URL.
							if(prompt ==100){
				        		firstResetShareDialog();
				        	}
							pb_public.setVisibility(View.GONE);
							OptionsActivity.this.initData();
						} else {
							// Also reached on a null response, in which case the progress bar
							// stays visible.
							Toast.makeText(OptionsActivity.this, "获取失败",
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(OptionsActivity.this, "获取失败",
								Toast.LENGTH_SHORT).show();
						pb_public.setVisibility(View.GONE);
					}
				});

		mQueue.add(jor);
		
	}

	/**
	 * Confirm opens the same share chooser as the title bar button; cancel only closes the dialog.
	 */
	private void firstResetShareDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("重排完成之后首次分享朋友圈可以获取更高积分哦~\uFF01").setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OptionsActivity.this.toChangeWx();
			}
		});
		dialog.show();
	}
	/**
	 * Builds isDrop with one entry per option: 0 by default, then 1 or 2 for each saved Ticket
	 * with the same optionId, chosen by its tag; if several tickets match, the last one wins.
	 * Example: options with ids 7 and 9 and one ticket for id 9 with tag false give isDrop [0, 2].
	 */
	private void initData(){
		
		if(ticketList!=null&&ticketList.size()>0){
		for(int i = 0;i<optionList.size();i++){
			isDrop.add(0);
			
			for(int j = 0;j<ticketList.size();j++){
				if(optionList.get(i).getOptionId()==ticketList.get(j).getOptionId()){
					if(ticketList.get(j).isTag()){
						isDrop.set(i, 1);
					}else{
						isDrop.set(i, 2);
					}
				}
			}
			
		}
		}else{
			for(int i = 0;i<optionList.size();i++){
				isDrop.add(0);
				
			}
		
		}
		// Set only here, once per response; the adapter keeps a reference to optionList, the same
		// list the vote handlers change.
		adapter = new MyOptionsAdapter(optionList, OptionsActivity.this);
		mOptionLv.setAdapter(adapter);
		
		
	}
	
	/**
	 * When ret is present, writes title, description, view count and media into the header,
	 * rebuilds media and turns each entry of option into a RankOption. Any exception is caught and
	 * logged, so a failure partway returns the options parsed before it and leaves the header
	 * partly filled.
	 */
	private List<RankOption> strToJson(JSONObject retJo) {
		List<RankOption> listOption = new ArrayList<>();
		try {
			// A JSON null makes toString return the text null, which is how a missing rank is
			// detected.
			if(!"null".equals(retJo.get("ret").toString())){
			JSONObject jo = retJo.getJSONObject("ret");
			if(taget==1){
				resetAutherStr = jo.getString("arrangeName");
			}
			title.setText(jo.getString("title"));
			WximageUrl="http://images.rankapp.example/"+jo.getString("imageUrl");
			// Two full-width spaces indent the first line of the description, as getView does for
			// each option.
			description.setText("　　"+jo.getString("descriptionText"));
			browseRank.setText("浏览量："+jo.getString("browseCount"));
			JSONObject mediaJo = jo.getJSONObject("media");
			media = new Media();
			media.setMediaId(mediaJo.getInt("mediaId"));
			media.setMediaName(mediaJo.getString("mediaName"));
			media.setLogoUrl(mediaJo.getString("logoUrl"));
			auther.setText(media.getMediaName());
			// Follow state is read only for a logged-in user; otherwise isAttention stays false
			// and the follow button keeps its layout style.
			if(PublicUtils.getIsLogining(context)){
				// Rows are filtered by uuid and mediaId, and isAttention is set from each row in
				// turn by comparing its mediaId.
				List<SaveMedia> saveMedias = DataSupport.where("uuid = ? and mediaId = ?",PublicUtils.getUuid(context),media.getMediaId()+"").find(SaveMedia.class);
				for (int i = 0; i < saveMedias.size(); i++) {
					if(saveMedias.get(i).getMediaId()==media.getMediaId()){
						isAttention=true;
					}else{
						isAttention=false;
					}
				}
				if(isAttention){
					AttentionMedia.setBackgroundResource(R.drawable.gm_attention_btn_unbackground);
					AttentionMedia.setText("已关注");
					AttentionMedia.setTextColor(COLOR1);
				}else{
					AttentionMedia.setBackgroundResource(R.drawable.gm_attention_btn_background);
					AttentionMedia.setText("关注");
					AttentionMedia.setTextColor(COLOR2);
				}
			}
			
			ImageLoader.getInstance().displayImage(
					"http://images.rankapp.example/" + media.getLogoUrl(),
					autherImage,PublicUtils.getDisplayImageHeadOptions());
			// Each option needs all eight fields; a missing key throws, ends the loop and skips
			// rateRank.
			JSONArray optionsJa = jo.getJSONArray("option");
			int len = optionsJa.length();
			for (int i = 0; i < len; i++) {
				JSONObject optionJo = optionsJa.getJSONObject(i);
				RankOption option = new RankOption();
				option.setOptionId(optionJo.getInt("optionId"));
				option.setOptionName(optionJo.getString("title"));
				option.setOptionImageUrl(optionJo.getString("imageUrl"));
				option.setOptionDesc(optionJo.getString("descriptionText"));
				option.setBadVoteCount(optionJo.getInt("downvoteCount"));
				option.setGoodVoteCount(optionJo.getInt("upvoteCount"));
				option.setCommentCount(optionJo.getInt("commentCount"));
				option.setSale(optionJo.getBoolean("sale"));
				listOption.add(option);
			}
			// Related ranks are read only when the footer exists; the first two rateRank entries
			// fill the two slots, and both are read before either is shown.
			if(taget!=1){
			JSONArray rateRankJa = jo.getJSONArray("rateRank");
			relatedImage0.setScaleType(ImageView.ScaleType.CENTER_CROP);
						JSONObject rank1Jo = rateRankJa.getJSONObject(0);
						JSONObject rank2Jo = rateRankJa.getJSONObject(1);
						relatedImage0.setScaleType(ImageView.ScaleType.CENTER_CROP);
						ImageLoader.getInstance().displayImage(
								"http://images.rankapp.example/" + rank1Jo.getString("imageUrl"),
								relatedImage0, options);
						rank1Image=rank1Jo.getString("imageUrl");
						relatedTitle0
								.setText(rank1Jo.getString("title"));
						footRankid0 = rank1Jo.getInt("rankId");
						relatedImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						ImageLoader.getInstance().displayImage(
								"http://images.rankapp.example/" + rank2Jo.getString("imageUrl"),
								relatedImage1, options);
						rank2Image=rank2Jo.getString("imageUrl");
						relatedTitle1
								.setText(rank2Jo.getString("title"));
						footRankid1 = rank2Jo.getInt("rankId");
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listOption;
	}

	/**
	 * Holds the same list object as optionList and also reads the activity's isDrop, animation and
	 * rankId, so it only works as an inner class of this activity.
	 */
	private class MyOptionsAdapter extends BaseAdapter {
		List<RankOption> list;
		Context context;
		DisplayImageOptions options;
		public MyOptionsAdapter(List<RankOption> list, Context context) {
			this.list = list;
			this.context = context;
			this.options = PublicUtils.getDisplayImageOptions();
			
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, as the data has no other stable key here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.option_item_view, null);
				holder.optionDesc = (TextView) convertView
						.findViewById(R.id.optionDesc);
				holder.optionImage = (ImageView) convertView
						.findViewById(R.id.optionImage);
				holder.optionName = (TextView) convertView
						.findViewById(R.id.optionName);
				holder.badTv = (TextView) convertView.findViewById(R.id.bad_tv);
				holder.goodTv = (TextView) convertView.findViewById(R.id.good_tv);
				holder.badLayout = (LinearLayout) convertView.findViewById(R.id.bad_layout);
				holder.goodLayout = (LinearLayout) convertView.findViewById(R.id.good_layout);
				holder.optionNumber = (TextView) convertView
						.findViewById(R.id.optionNumber);
				holder.badImage = (ImageView) convertView.findViewById(R.id.bad_image);
				holder.goodImage = (ImageView) convertView.findViewById(R.id.good_image);
				holder.goodLayout = (LinearLayout) convertView.findViewById(R.id.good_layout);
				holder.optionCommentNum = (TextView) convertView.findViewById(R.id.optionCommentNum);
				holder.isSale = (ImageView) convertView.findViewById(R.id.isSale);
				
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Final copy of the holder so the click listeners below can start the animation on
			// this row's icons.
			final ViewHolder holder1 = holder;
			// Numbering is one-based: position 0 shows NO.1.
			holder.optionNumber.setText("NO."+(position+1));
			holder.optionName.setText(list.get(position).getOptionName());
			holder.optionDesc.setText("　　"+list.get(position).getOptionDesc());
			holder.badTv.setText(list.get(position).getBadVoteCount()+"");
			holder.goodTv.setText(list.get(position).getGoodVoteCount()+"");
			holder.optionCommentNum.setText(list.get(position).getCommentCount()+"");
			// The sale badge uses GONE rather than INVISIBLE so rows without it take no space for
			// it.
			if(list.get(position).isSale())
			{holder.isSale.setVisibility(View.VISIBLE);}
			else{holder.isSale.setVisibility(View.GONE);}
			// Maps the vote state to the icons: 1 highlights the up icon and count in red, 2 the
			// down ones, anything else shows both idle.
			if(isDrop.get(position)==1){
				holder.goodTv.setTextColor(red);
				holder.goodImage.setImageResource(R.drawable.good2);
				holder.badTv.setTextColor(darkgrey);
				holder.badImage.setImageResource(R.drawable.bad);
			}else {
				if(isDrop.get(position)==2){
					holder.badTv.setTextColor(red);
					holder.badImage.setImageResource(R.drawable.bad2);
					holder.goodTv.setTextColor(darkgrey);
					holder.goodImage.setImageResource(R.drawable.good);
			}else{
				holder.goodTv.setTextColor(darkgrey);
				holder.goodImage.setImageResource(R.drawable.good);
				holder.badTv.setTextColor(darkgrey);
				holder.badImage.setImageResource(R.drawable.bad);
			}
			}
			
			// From state 0 a down vote adds one to the down count and saves a new Ticket with tag
			// false; from state 1 it moves the vote, adding one down, taking one up and flipping
			// the saved ticket's tag. In state 2 nothing happens, so a vote can't be cast twice.
			// Example: up 10, down 3 in state 1 becomes up 9, down 4 in state 2.
			holder.badLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!PublicUtils.getIsLogining(context)) {
						Intent intent = new Intent(context,
								LoginDialog.class);
						context.startActivity(intent);
					}else{
					
				if(isDrop.get(position)==0){
					holder1.badImage.startAnimation(animation);
					
				int Badnum=optionList.get(position).getBadVoteCount()+1;
				optionList.get(position).setBadVoteCount(Badnum);
				Ticket t=new Ticket();
				t.setUuid(PublicUtils.getUuid(context));
				t.setRankId(rankId);
				t.setOptionId(optionList.get(position).getOptionId());
				t.setTag(false);
				t.save();
				isDrop.set(position,2);
				OptionsActivity.this.adapter.notifyDataSetChanged();
				// The server is told after the local count, ticket and state have changed, and its
				// result does not undo them.
				down(optionList.get(position).getOptionId());
				}
				// Checked after the state 0 branch, which sets the state to 2, so at most one
				// branch runs per click.
				if(isDrop.get(position)==1){
					holder1.badImage.startAnimation(animation);
					
					int Badnum=optionList.get(position).getBadVoteCount()+1;
					optionList.get(position).setBadVoteCount(Badnum);
					int Goodnum=optionList.get(position).getGoodVoteCount()-1;
					optionList.get(position).setGoodVoteCount(Goodnum);
					ContentValues values = new ContentValues();
					values.put("tag",false);
					// Updates saved tickets by optionId and uuid; rankId is not part of the
					// filter.
					DataSupport.updateAll(Ticket.class, values, "optionId = ? and uuid = ?", optionList.get(position).getOptionId()+"",PublicUtils.getUuid(context));
					
					
					isDrop.set(position,2);
					OptionsActivity.this.adapter.notifyDataSetChanged();
					down(optionList.get(position).getOptionId());
				}
				
					}
					
					
					
				}
			});
			
			// Mirror of the down-vote handler: state 0 saves a new ticket with tag true, state 2
			// moves the vote from down to up, state 1 does nothing, and up then posts the vote.
			holder.goodLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!PublicUtils.getIsLogining(context)) {
						Intent intent = new Intent(context,
								LoginDialog.class);
						context.startActivity(intent);
					}else{
					if(isDrop.get(position)==0){
						holder1.goodImage.startAnimation(animation);
					
					int Goodnum=optionList.get(position).getGoodVoteCount()+1;
					optionList.get(position).setGoodVoteCount(Goodnum);
					Ticket t=new Ticket();
					t.setUuid(PublicUtils.getUuid(context));
					t.setRankId(rankId);
					t.setOptionId(optionList.get(position).getOptionId());
					t.setTag(true);
					t.save();
					isDrop.set(position,1);
					OptionsActivity.this.adapter.notifyDataSetChanged();
					up(optionList.get(position).getOptionId());
					}
					// Runs after the state 0 branch has already set 1, so only a click that
					// started in state 2 gets here.
					if(isDrop.get(position)==2){
						holder1.goodImage.startAnimation(animation);
					
					int Goodnum=optionList.get(position).getGoodVoteCount()+1;
					optionList.get(position).setGoodVoteCount(Goodnum);
					int Badnum=optionList.get(position).getBadVoteCount()-1;
					optionList.get(position).setBadVoteCount(Badnum);
					ContentValues values = new ContentValues();
					values.put("tag",true);
					DataSupport.updateAll(Ticket.class, values, "optionId = ? and uuid = ?", optionList.get(position).getOptionId()+"",PublicUtils.getUuid(context));
					
					
					
					isDrop.set(position,1);
					OptionsActivity.this.adapter.notifyDataSetChanged();
					up(optionList.get(position).getOptionId());
					
					
					}
					}
				}
			});
			
			

			// Once loaded, the image height is set to keep the bitmap's aspect ratio at the view's
			// current width; a 300 px wide view and an 800x600 bitmap give (300/800)*600 = 225 px.
			// A result of 0, as when the view is not yet laid out, falls back to MATCH_PARENT.
			ImageLoader.getInstance().displayImage(
					"http://images.rankapp.example/" + list.get(position).getOptionImageUrl(),
					holder.optionImage, options, new SimpleImageLoadingListener() {
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							int h = (int) (((float) view.getWidth() / loadedImage
									.getWidth()) * loadedImage.getHeight());
							if (h == 0) {
								h = LinearLayout.LayoutParams.MATCH_PARENT;
							}
							view.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, h));
						};
					});

			// The image and the description both open the comments screen for this option's id.
			holder.optionImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OptionsActivity.this, CommentOptionsActivity.class);
					intent.putExtra("optionId", optionList.get(position).getOptionId());
					startActivity(intent);
					
				}
			});
			holder.optionDesc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OptionsActivity.this, CommentOptionsActivity.class);
					intent.putExtra("optionId", optionList.get(position).getOptionId());
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			private ImageView optionImage;
			private TextView optionName;
			private TextView optionDesc;
			private TextView optionNumber;
			private ImageView badImage;
			private ImageView goodImage;
			private TextView badTv;
			private TextView goodTv;
			LinearLayout goodLayout;
			LinearLayout badLayout;
			TextView optionCommentNum;
			private
			ImageView isSale;
		}
	}

	/**
	 * Cases only fire for views that were given this activity as their click listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.foot_comment_input:
			// The comment screen is started for request code 10; onActivityResult scrolls the list
			// when any returning screen sets result code 20.
			if(PublicUtils.getIsLogining(this)){
				Intent ReleashIntent=new Intent(this,CommentRelease.class);
				ReleashIntent.putExtra("rankId", rankId);
				ReleashIntent.putExtra("taget", false);
				startActivityForResult(ReleashIntent,10);
				}else{
					Intent intentLogin=new Intent(this,LoginActivity.class);
					startActivity(intentLogin);
				}
			break;
		case R.id.back_public:
			finish();
			break;
		case R.id.share_public:
			toChangeWx();
			break;
		case R.id.autherImage:
			if(media == null) break;//榜单还没取到
			Intent mediaintent=new Intent(this,AttMediaRanksActivity.class);
			mediaintent.putExtra("mediaId", media.getMediaId());
			mediaintent.putExtra("mediaName", media.getMediaName());
			startActivity(mediaintent);
		    break;
		case R.id.AttentionMedia:
			// The animation plays before the login check, so it also plays when the login dialog
			// opens.
			AttentionMedia.startAnimation(animation);
			if(!PublicUtils.getIsLogining(context)){
				Intent intent = new Intent(context,
						LoginDialog.class);
				context.startActivity(intent);
			}else if(media != null){
			if(isAttention){
				AttentionMedia.setBackgroundResource(R.drawable.gm_attention_btn_background);
				AttentionMedia.setText("关注");
				AttentionMedia.setTextColor(COLOR2);
				isAttention=false;
				DataSupport.deleteAll(SaveMedia.class, "uuid = ? and mediaId = ?", PublicUtils.getUuid(context),media.getMediaId()+"");
			}else{
				AttentionMedia.setBackgroundResource(R.drawable.gm_attention_btn_unbackground);
				AttentionMedia.setText("已关注");
				AttentionMedia.setTextColor(COLOR1);
				isAttention=true;
				SaveMedia sMedia = new SaveMedia();
				sMedia.setMediaId(media.getMediaId());
				sMedia.setUuid(PublicUtils.getUuid(context));
				sMedia.save();

			}
			toAttention();}
			break;
		case R.id.auther:
			if(media == null) break;
			Intent mediaintent2=new Intent(this,AttMediaRanksActivity.class);
			mediaintent2.putExtra("mediaId", media.getMediaId());
			mediaintent2.putExtra("mediaName", media.getMediaName());
			startActivity(mediaintent2);
			break;
		case R.id.option_foot_reset:
			// An empty or missing option list makes the click do nothing, since the reset screen
			// needs the options.
			if(optionList==null||optionList.size()==0){
			}else{
				if(PublicUtils.getIsLogining(this)){
				Intent intentReset= new Intent(this,ResetActivity.class);
				// Cast to Serializable for the extra; ArrayList implements it, and each RankOption
				// must too for the extra to be written.
				intentReset.putExtra("optionInfo", (Serializable)optionList);
				intentReset.putExtra("rankId", rankId);
				startActivity(intentReset);
				}else{
					// Started for request code 20; onActivityResult opens the reset screen when it
					// returns result code 12.
					Intent intentLogin=new Intent(this,LoginDialog.class);
					startActivityForResult(intentLogin, 20);
				}
				
			}
			break;
		// Flips the local SaveRank row and the button, posts to the server, then sets the activity
		// result: 111 with the rank id when the state differs from openCollect, RESULT_CANCELED
		// when it matches again. Example: opened uncollected, one tap gives 111 and a second tap
		// gives RESULT_CANCELED.
		case R.id.optionHeadCollect:
			collectTv.startAnimation(animation);
			if(!PublicUtils.getIsLogining(this)){
				Intent intentLogin=new Intent(this,LoginDialog.class);
				startActivity(intentLogin);
			}else{
				if(isCollect){
					collectTv.setBackgroundResource(R.drawable.gm_attention_btn_background);
					collectTv.setTextColor(COLOR2);
					collectTv.setText("收藏");
					DataSupport.deleteAll(SaveRank.class, "uuid = ? and rankId = ?", PublicUtils.getUuid(context),rankId+"");
					isCollect = false;
				}else{
					collectTv.setBackgroundResource(R.drawable.gm_attention_btn_unbackground);
					collectTv.setTextColor(COLOR1);
					collectTv.setText("已收藏");
					SaveRank sRank = new SaveRank();
					sRank.setRankId(rankId);
					sRank.setUuid(PublicUtils.getUuid(context));
					sRank.save();
					isCollect = true;
				}
				toCollect();
				if(isCollect!=openCollect){
					setResult(111, new Intent().putExtra("optionRankId", rankId));
				}else{
					setResult(RESULT_CANCELED);
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Posts mid and rankId; the same request serves collect and uncollect, and a credit request
	 * for this rank is queued only when isCollect is true at response time.
	 */
	private void toCollect() {
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.rankapp.example/v2/user/collect_rank", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(isCollect){
				mQueue.add(AddCreditService.addCredit(context, PublicUtils.getUuid(context), 5, rankId));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
			}
		}){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(context));
				map.put("rankId", rankId+"");
				return map;
			}};
			mQueue.add(sr);
	}

	/**
	 * Resets two Contents flags, chooses the share link by taget, then shows a two-item chooser.
	 * Picking an item loads the rank image and, once loaded, sends a web page message to a chat
	 * (item 0) or the timeline (item 1). Only onLoadingComplete sends, so nothing is shared if the
	 * thumbnail fails to load.
	 */
	private void toChangeWx() {
		Contents.isWXLogin=false;
		Contents.shareWebView=false;
		String[] wxMode = {"朋友","朋友圈"};
		if(taget == 1){
			 Wxurl = "http://m.rankapp.example/r/"+rankId;
		   }else{
			 Wxurl = "http://m.rankapp.example/bang/"+rankId;
			   }
		  
		  AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("分享到").setSingleChoiceItems(wxMode, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Asks for a 50x50 target so the thumbnail bytes put into the message stay small.
				ImageSize size = new ImageSize(50, 50);
				ImageLoader.getInstance().loadImage(WximageUrl, size , options, new SimpleImageLoadingListener(){

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if(which==0){
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = Wxurl;
						msg = new WXMediaMessage(webpage);
						if(taget==1){
							// In taget mode 1 the title is arrangeName, a colon, then the rank
							// title; resetAutherStr is only set in that mode.
							msg.title=resetAutherStr+":"+title.getText().toString();
						}else{
							msg.title=title.getText().toString();
						}
						
						msg.description=description.getText().toString();
						try {
							
							msg.thumbData=PublicUtils.Bitmap2Bytes(loadedImage);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
					    	req.transaction = OptionsActivity.this.buildTransaction("webpage");
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneSession;
							OptionsActivity.this.api.sendReq(req);			
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// Before a timeline share the rank id and mode are stored in Contents
						// static fields, which outlive this activity.
						Contents.isWXSceneTimeline=true;
						Contents.shareRankId=rankId;
						Contents.isResetShare=taget==1;
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = Wxurl;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						if(taget==1){
							msg.title=resetAutherStr+":"+title.getText().toString();
						}else{
							msg.title=title.getText().toString();
						}
						msg.description=description.getText().toString();
						try {			
							msg.thumbData=PublicUtils.Bitmap2Bytes(loadedImage);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
					    	req.transaction = OptionsActivity.this.buildTransaction("webpage");
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							OptionsActivity.this.api.sendReq(req);			
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					}
					});

				// Closes the chooser right after starting the image load; the load listener still
				// runs and sends the message later.
				dialog.dismiss();
			}
		});
		  dialog.show();
		
	}

	
	/**
	 * Posts mid and the media id; on success it queues a credit request for the media only when
	 * the user is logged in and now follows it.
	 */
	private void toAttention() {
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.rankapp.example/v2/user/collect_media", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(PublicUtils.getIsLogining(context)&&isAttention){
					mQueue.add(AddCreditService.addCredit(context, PublicUtils.getUuid(context), 8, media.getMediaId()));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "关注失败，请检查网络", Toast.LENGTH_SHORT).show();
			}
		}){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(context));
				map.put("mediaId", media.getMediaId()+"");
				return map;
			}};
			mQueue.add(sr);
			
	}



	@Override
	protected void onDestroy() {
		// Clears the ImageLoader singleton's whole memory cache, not just this screen's images.
		ImageLoader.getInstance().clearMemoryCache();
		if(optionList!=null){
			optionList.clear();
		}
		if(ticketList!=null){
			ticketList.clear();
		}
		if(isDrop!=null){
			isDrop.clear();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 20 is handled for any request code; it reads the number extra and scrolls
		// the list to that position, so a sender of 20 must attach an intent.
		if(resultCode==20){
			
			int number = data.getIntExtra("number",0);
			mOptionLv.setSelection(number);
		}
		// Return from the login dialog opened by the reset button: result 12 continues to the
		// reset screen with the current options.
		if(requestCode==20&&resultCode==12){
			Intent intentReset= new Intent(this,ResetActivity.class);
			intentReset.putExtra("optionInfo", (Serializable)optionList);
			intentReset.putExtra("rankId", rankId);
			startActivity(intentReset);
		}
	}
	
	/**
	 * Posts mid for an up vote; on success, and only if still logged in, queues a credit request
	 * with the given id.
	 */
	private void up(int id) {
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.rankapp.example/v2/rank/option/"+id+"/up", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(PublicUtils.getIsLogining(context)){
					mQueue.add(AddCreditService.addCredit(context, PublicUtils.getUuid(context), 1, id));
					}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("赞失败");
			}
		}){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(context));
				return map;
			}};
			mQueue.add(sr);
			
	}
	/**
	 * Posts mid for a down vote; both outcomes are only logged and no credit request is made.
	 */
	private void down(int id) {
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.rankapp.example/v2/rank/option/"+id+"/down", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				System.out.println("踩成功"+response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("踩失败");
			}
		}){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(context));
				return map;
			}};
			mQueue.add(sr);
			
	}
	
	/**
	 * Returns the type followed by the digits of System.currentTimeMillis(), or only the digits
	 * when the type is null, giving each share request a fresh transaction string.
	 */
	private String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
