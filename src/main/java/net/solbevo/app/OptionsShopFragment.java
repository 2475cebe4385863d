/*
 * Displays a single shop passed in the arguments and lets the user open its buy page or toggle a
 * collect mark. Collect state starts from a local SaveShop lookup by user uuid and shop id. A tap
 * while logged in flips the icon, the count and the local row at once, then posts the user and
 * shop to the server, whose ret reply decides whether a credit request follows. Opening the buy
 * page also queues a credit request for logged-in users. Requests go through a queue built in
 * onCreateView and are tagged with the fragment so onDestroyView can cancel them.
 */
package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * @class OptionsShopFragment
 * 
 * @comment options页面shop的布局
 */

public class OptionsShopFragment extends Fragment implements View.OnClickListener{
	
	RequestQueue mQueue;
	Shop mShop;
	TextView collectNum;
	ImageView shop_collect;
	int rankId;
	/**
	 * True when a SaveShop row exists for this user and shop; onClick decides between collect and
	 * un-collect by this flag alone.
	 */
	boolean isCollect;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		
		Bundle b = getArguments();
		mQueue = Volley.newRequestQueue(getActivity());
		// The shop must be present in the arguments, since its id is needed right away for the
		// local lookup.
		mShop =(Shop)b.getSerializable("shop");
		rankId = b.getInt("rankId");
		List<SaveShop> sShops = DataSupport.where("uuid = ? and shopId = ?", 
				PublicUtils.getUuid(getActivity()),mShop.getShopId()).
				find(SaveShop.class);
		if(sShops.size() > 0){
			isCollect = true;
		}
		View v = inflater.inflate(R.layout.gm_options_shop_itemview, container, false);
		
		TextView shops_name = (TextView) v.findViewById(R.id.shops_name);
		ImageView shops_image = (ImageView) v.findViewById(R.id.shops_image);
		TextView shops_pic = (TextView) v.findViewById(R.id.shops_pic);
		shop_collect = (ImageView) v.findViewById(R.id.shop_collect);
		collectNum = (TextView) v.findViewById(R.id.shop_collectNums);
		v.findViewById(R.id.shops_buy).setOnClickListener(this);
		
		if(isCollect){
			shop_collect.setImageResource(R.drawable.gm_icon_like_in);
		}
		collectNum.setText(mShop.getCollectNums()+"");
		shop_collect.setOnClickListener(this);
		// The liked icon also shows when the shop itself reports being collected, but that does
		// not set isCollect, so the first tap then takes the collect branch.
		if(mShop.isCollect()){
			shop_collect.setImageResource(R.drawable.gm_icon_like_in);
		}
		shops_name.setText(mShop.getTitle());
		TextView shop_desc = (TextView) v.findViewById(R.id.shop_desc);
		// An empty description is replaced by a placeholder sentence; getDescriptionText must not
		// return null here.
		if(mShop.getDescriptionText().isEmpty()){
			shop_desc.setText("该主人很懒，什么都没留下~~");
		}else{
			shop_desc.setText(mShop.getDescriptionText());
		}
		// A price of exactly 0.0 hides the price text with INVISIBLE, which keeps its space in the
		// layout.
		if(mShop.getPrice() == 0.0){
			shops_pic.setVisibility(View.INVISIBLE);
		}else{
			shops_pic.setText("￥"+mShop.getPrice());
		}
		ImageLoader.getInstance().displayImage(
				"http://images.backend.example/" + mShop.getImgUrl(), shops_image,
				PublicUtils.getDisplayImageOptions());
		shops_image.setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posts the collect again only when request code 40 and result code 12 both match; any
		// other result is ignored.
		if(requestCode == 40 && resultCode == 12){
			collectShop();
		}
		
	}
	
	
	private void collectShop(){
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.backend.example/v2/user/collect_shop",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i("TAG", response);
						changeCollectState(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(getActivity()));
				map.put("shopId", mShop.getShopId());
				return map;

			}
			
			
		};
		sr.setTag(this);
		mQueue.add(sr);
	}
	
	private void changeCollectState(String response){
		try {
			JSONObject obj = new JSONObject(response);
			// get throws JSONException when ret is missing, which lands in the catch below;
			// toString makes a boolean true and the string true compare the same.
			String res = obj.get("ret").toString();
			if("true".equals(res)){
				
				// Only a ret of true queues the credit request, built with 6 and the shop id
				// parsed as an int, so the id must be numeric.
				mQueue.add(AddCreditService.addCredit(getActivity(), PublicUtils.getUuid(getActivity()),
						6, Integer.parseInt(mShop.getShopId())));
				
			}else{
				Toast.makeText(getActivity(), "收藏失败", Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	}
	
	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 视图没了就不再接收回复，下次建视图时重建队列
		mQueue.cancelAll(this);
		mQueue.stop();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.shops_image:
				IntentToWebView();
				break;
			case R.id.shops_buy:
				IntentToWebView();
				break;
			case R.id.shop_collect:
				// When not logged in, the login dialog opens and nothing else changes.
				if(!PublicUtils.getIsLogining(getActivity())){
					Intent intentLogin = new Intent(getActivity(),
							LoginDialog.class);
					startActivity(intentLogin);
				}else{
					// The icon, count and local row change before the server answers, and a failed
					// post only shows a toast without undoing them. Example: a count of 5 becomes
					// 6 on collect and goes back to 5 on the next tap.
					if(isCollect){
						shop_collect.setImageResource(R.drawable.gm_icon_like_unin);
						mShop.setCollectNums(mShop.getCollectNums() -1);
						collectNum.setText(mShop.getCollectNums()+"");
						DataSupport.deleteAll(SaveShop.class, "uuid = ? and shopId = ?", PublicUtils.getUuid(getActivity()),mShop.getShopId());
						isCollect = false;
					}else{
						shop_collect.setImageResource(R.drawable.gm_icon_like_in);
						mShop.setCollectNums(mShop.getCollectNums() +1);
						collectNum.setText(mShop.getCollectNums()+"");
						SaveShop sShop = new SaveShop();
						sShop.setShopId(mShop.getShopId());
						sShop.setUuid(PublicUtils.getUuid(getActivity()));
						sShop.save();
						isCollect = true;
					}
					// Called in both directions with the same endpoint and fields.
					collectShop();
				}
				
				break;
		}
		
	}
	
	/**
	 * Logged-in users get a credit request built with 3 and the shop id; the web page opens with
	 * the buy URL and title either way.
	 */
	private void IntentToWebView(){
		if(PublicUtils.getIsLogining(getActivity())){
			mQueue.add(AddCreditService.addCredit(getActivity(), PublicUtils.getUuid(getActivity()),
					3, Integer.parseInt(mShop.getShopId())));
		}
		Intent intent = new Intent(getActivity(),WebViewActivity.class);
		intent.putExtra("url", mShop.getBuyUrl());
		intent.putExtra("title", mShop.getTitle());
		startActivity(intent);
	}

}
