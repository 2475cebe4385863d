/*
 * Lists products fetched from a configurable URL, marks the ones the current user has collected
 * locally, and lets the user toggle collection from each row. initView loads the user's SaveShop
 * rows from LitePal before requesting the list, so the response handler can compare shop ids
 * against them. strToJson fills shopList, which the adapter reads directly. Tapping a row opens
 * its buy URL in WebViewActivity. Tapping the heart requires a login; it then updates the local
 * store and the shown count at once and posts the change to the server, and a successful reply
 * queues a credit request.
 */
package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solbevo.app.bean.SaveShop;
import net.solbevo.app.bean.Shop;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.app.utils.AddCreditService;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ChoicenessShopsActivity extends BaseActivity {
	/**
	 * The user's locally saved shops, loaded once in initView; later toggles change the database
	 * and the Shop objects but not this list.
	 */
	List<SaveShop> sShops;
	DisplayImageOptions options;
	List<Boolean> isCollects;
	ShopCartAdapter adapter;
	List<Shop> shopList;
	RequestQueue mQueue;
	ProgressBar pb;
	ListView shopLv;
	// 我收藏的商品（UserShoppingCart）也使用此页面
	protected String shopsUrl = "https://app.server.example/v2/hot_shop";
	protected String shopsTitle = "精选商品";
	/**
	 * Shown when the server's ret field is JSON null.
	 */
	protected String emptyTip = "精选商品木有上架，请等待...";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_shopping_cart);
		initView();
	}

	private void initView() {
		options = PublicUtils.getDisplayImageOptions();
		isCollects = new ArrayList<Boolean>();
		mQueue = Volley.newRequestQueue(this);
		ImageView back = (ImageView) findViewById(R.id.back_public);
		TextView title = (TextView) findViewById(R.id.titlename_public);
		shopLv = (ListView) findViewById(R.id.shop_cart_list);
		pb = (ProgressBar) findViewById(R.id.pb_public);

		shopLv.setOnItemClickListener(new myOnItemClickListener());
		shopList = new ArrayList<Shop>();
		back.setOnClickListener(this);
		title.setText(shopsTitle);
		adapter = new ShopCartAdapter();
		shopLv.setAdapter(adapter);
		pb.setVisibility(View.VISIBLE);
		// Loaded before initData sends its request, so sShops is ready when the response arrives.
		sShops = DataSupport
				.where("uuid = ?", PublicUtils.getUuid(ChoicenessShopsActivity.this)).find(SaveShop.class);
		initData();
	}

	private void initData() {
		StringRequest sr = new StringRequest(shopsUrl,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("TAG", response);
						strToJson(response);
						int lenShops = shopList.size();
						int lenSaveShop = sShops.size();

						// Marks every shop whose id equals any saved shopId; with n shops and m
						// saved rows this makes n times m comparisons.
						for (int shopIndex = 0; shopIndex < lenShops; shopIndex++) {
							for (int saveIndex = 0; saveIndex < lenSaveShop; saveIndex++) {
								if (shopList.get(shopIndex).getShopId().equals(sShops.get(saveIndex).getShopId())) {
									Shop shop = shopList.get(shopIndex);
									shop.setCollect(true);
									shopList.set(shopIndex, shop);
								}
							}
						}
						
						adapter.notifyDataSetChanged();
						pb.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ChoicenessShopsActivity.this, "获取失败，请检查网络", Toast.LENGTH_SHORT).show();
						pb.setVisibility(View.GONE);
					}
				});
		mQueue.add(sr);
	}

	/**
	 * Appends the parsed shops to shopList. If ret is JSON null, only the empty tip is shown; any
	 * parse error is printed, and shops added before the error stay in the list.
	 */
	private void strToJson(String response){
		try{
			JSONObject retJo = new JSONObject(response);
			// JSONObject.NULL turns into the string null here, which is how an empty result is
			// detected. A ret that is neither null nor an array throws, and the catch below
			// handles it.
			if("null".equals(retJo.get("ret").toString())){// 如果没有返回任何精选商品
				Toast.makeText(ChoicenessShopsActivity.this, emptyTip, Toast.LENGTH_SHORT).show();
			} else{
				 JSONArray ja = retJo.getJSONArray("ret");
				 int len = ja.length();
				 for(int i=0; i<len; i++){
					 JSONObject jo = ja.getJSONObject(i);
					 Shop shop = new Shop();
			    	 shop.setShopId(jo.getString("shopId"));
			    	 shop.setBuyUrl(jo.getString("buyUrl"));
			    	 shop.setImgUrl(jo.getString("imgUrl"));
			    	 shop.setPrice(jo.getDouble("price"));
			    	 shop.setTitle(jo.getString("title"));
			    	 shop.setCollectNums(jo.getInt("collectCount"));
			    	 shopList.add(shop);
				 }
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		// BaseActivity's click handling runs first, then the back button closes this screen.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		
		default :
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().clearMemoryCache();
		if (shopList.size() != 0) {
			shopList.clear();
		}
	}

	private class myOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(ChoicenessShopsActivity.this,
					WebViewActivity.class);
			// position is used directly as the index into shopList.
			intent.putExtra("url", shopList.get(position)
					.getBuyUrl());
			intent.putExtra("title", ChoicenessShopsActivity.this.shopList
					.get(position).getTitle());
			startActivity(intent);
		}
	}

	private class ShopCartAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shopList.size();
		}

		@Override
		public Object getItem(int position) {
			return shopList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(ChoicenessShopsActivity.this,
						R.layout.gm_choiceness_item, null);
				holder = new ViewHolder();
				holder.shopImage = ((ImageView) convertView
						.findViewById(R.id.choi_shopping_image));
				holder.shopName = ((TextView) convertView
						.findViewById(R.id.choi_shopping_name));
				holder.shopPrice = ((TextView) convertView
						.findViewById(R.id.choi_shopping_price));
				holder.collect = ((ImageView) convertView
						.findViewById(R.id.choi_shopping_collect));
				holder.collectNums = ((TextView) convertView
						.findViewById(R.id.choi_shopping_collect_num));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Shop mShop = shopList.get(position);
			if (mShop.isCollect()) {// 已收藏
				holder.collect.setBackgroundResource(R.drawable.gm_icon_like_in);
			} else {
				holder.collect.setBackgroundResource(R.drawable.gm_icon_like_unin);
			}
			holder.shopName.setText(mShop.getTitle());
			// Prefixes the price with the fullwidth yen sign, so a price of 12.5 shows as ￥12.5.
			holder.shopPrice.setText("\uffe5" + mShop.getPrice());
			holder.collectNums.setText(mShop.getCollectNums() + "");
			holder.shopImage.setScaleType(ScaleType.CENTER_CROP);

			ImageLoader.getInstance().displayImage(
					"http://images.server.example/" + mShop.getImgUrl(),
					holder.shopImage, options);
			// A new listener is attached on every bind with this row's position, so a recycled
			// view always toggles the shop it currently shows.
			holder.collect.setOnClickListener(new collectListener(position));
			return convertView;
		}

		private class ViewHolder {
			ImageView shopImage;
			TextView shopName;
			TextView shopPrice;
			ImageView collect;
			TextView collectNums;
		}

		private class collectListener implements OnClickListener {
			int i;

			public collectListener(int i) {
				this.i = i;
			}

			@Override
			public void onClick(View v) {
				// Without a login, only the login dialog opens; nothing is stored or sent.
				if (PublicUtils.getIsLogining(ChoicenessShopsActivity.this) == false) {// 未登录提示登录
					Intent intent = new Intent(ChoicenessShopsActivity.this, LoginDialog.class);
					startActivity(intent);
				} else {
					// The local store and the shown state change before the server answers. For
					// example, an uncollected shop with 7 collects becomes collected with 8 right
					// away.
					Shop shop = shopList.get(i);
					if(shopList.get(i).isCollect()){// 已收藏，
                		// Deletes every SaveShop row that matches this user's uuid and this
                		// shopId.
                		DataSupport.deleteAll(SaveShop.class, "uuid = ? and shopId = ?", PublicUtils.getUuid(ChoicenessShopsActivity.this), shop.getShopId() + "");
                		shop.setCollect(false);
                		shop.setCollectNums(shop.getCollectNums() - 1);
                	} else{
                		SaveShop sShop = new SaveShop();
                		sShop.setShopId(shop.getShopId());
                		sShop.setUuid(PublicUtils.getUuid(ChoicenessShopsActivity.this));
                		sShop.save();
                		shop.setCollect(true);
                		shop.setCollectNums(shop.getCollectNums() + 1);
                	}
					shopList.set(i, shop);
					adapter.notifyDataSetChanged();
					// The POST body carries the user's uuid as mid and the shopId. Collect and
					// uncollect use the same endpoint with the same two fields.
					StringRequest sr = new StringRequest(Request.Method.POST, "https://app.server.example/v2/user/collect_shop", 
							new Response.Listener<String>() {// 请求服务器，同步该商品的收藏状态
								@Override
								public void onResponse(String response) {
									changeCollectState(response);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(ChoicenessShopsActivity.this, "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
								}
							}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> map = new HashMap<String, String>();
							map.put("mid", PublicUtils.getUuid(ChoicenessShopsActivity.this));
							// getParams runs when Volley builds the request body, so it reads the
							// shop at index i as it stands at that moment.
							map.put("shopId", shopList.get(i).getShopId());
							return map;
						}
					};
					mQueue.add(sr);
				}
			}
			
			/**
			 * Only a ret of true counts as success. It queues an addCredit request with the
			 * arguments 6 and the shop id parsed as an int; any other ret shows a failure toast,
			 * and malformed JSON is only printed.
			 */
			private void changeCollectState(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					String result = jo.get("ret").toString();
					if("true".equals(result)){// 收藏成功
						Shop shop = shopList.get(i);
						mQueue.add(AddCreditService
								.addCredit(
										ChoicenessShopsActivity.this,
										PublicUtils
												.getUuid(ChoicenessShopsActivity.this),
										6,
										Integer.parseInt(shop
												.getShopId())));
					} else{// 收藏失败
						 Toast.makeText(ChoicenessShopsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
