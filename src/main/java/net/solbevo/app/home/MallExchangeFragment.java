/*
 * Shows a list of goods that can be bought with points, taken from a JSON web service, with a
 * header row that holds the user's point balance. `onActivityCreated` builds the views and the
 * shared `list` and `adapter`, then calls `getData`; the Volley reply is parsed by `strToJson`
 * into `list`, which `MyAdapter` renders. Pulling down and returning after a purchase both call
 * `getData` again. A popup menu opens the delivery address and order screens, routing through a
 * login dialog first when no user is logged in.
 */
package net.solbevo.app.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.R;
import net.solbevo.app.bean.CreditShop;
import net.solbevo.app.integralmall.MallDeliveryAddressActivity;
import net.solbevo.app.integralmall.MallOrderFromActivity;
import net.solbevo.app.integralmall.MallShopInfoActivity;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallExchangeFragment extends Fragment implements View.OnClickListener {
	View Mallview;
	Context context;
	PullToRefreshListView mallList;
	MyAdapter adapter;
	RequestQueue mQueue;
	List<CreditShop> list;
	TextView myCredit;
	ProgressBar pb;
	/**
	 * COLOR1 colours the badges for goods that have ended or not yet started, and COLOR2 colours
	 * the badge for goods that can be exchanged now.
	 */
	static final int COLOR1 = Color.parseColor("#8a8a8a");
	static final int COLOR2 = Color.parseColor("#1b1b1b");
	ImageLoader imageLoader;
	DisplayImageOptions options;
	long currentTime=System.currentTimeMillis();
	PopupWindow pop;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Mallview=inflater.inflate(R.layout.gm_mall_exchange, container, false);
		return Mallview;
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// `initView` must run before `getData`, because `getData` uses the queue, list, adapter,
		// list view and progress bar that `initView` creates.
		context = getActivity();
		initView();
		getData();
		
	}
	//积分商城  获取数据
	private void getData() {
		// Each call queues a new GET request, and both the success and the error path end the
		// refresh animation and hide the progress bar.
		StringRequest sr=new StringRequest("https://api.mallhost.example/v2/credit/store", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Clearing first makes a refresh replace the goods rather than append to them. If
				// parsing fails partway, the list keeps only the items parsed before the failure.
				list.clear();
				strToJson(response);
				//通知更改
				adapter.notifyDataSetChanged();
				//加载完成
				mallList.onRefreshComplete();
				pb.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
				mallList.onRefreshComplete();
				pb.setVisibility(View.GONE);
			}
		});
		mQueue.add(sr);
	}
	
	private void initView() {
		mQueue=Volley.newRequestQueue(context);
		list=new ArrayList<CreditShop>();
		adapter=new MyAdapter();

		//加载图片
		options=PublicUtils.getDisplayImageHeadOptions(); 
		// `options` and `imageLoader` are read later by `getView` for every row image.
		imageLoader = ImageLoader.getInstance();
		
		ImageView mallMore = (ImageView) Mallview.findViewById(R.id.mall_more);
		View popView=View.inflate(context, R.layout.gm_pop_my_shop, null);
		TextView myDeliveryAddress = (TextView) popView.findViewById(R.id.pop_my_address);
		TextView myShop = (TextView) popView.findViewById(R.id.pop_my_shop);
		myDeliveryAddress.setOnClickListener(this);
        myShop.setOnClickListener(this);
		// The popup is created once here and reused; `onClick` toggles it and dismisses it after a
		// menu entry is chosen.
		pop=new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,false);
		pop.setBackgroundDrawable(new BitmapDrawable());//这个很重要，不然点后退键的时候PopupWindow不会消失
		pop.setOutsideTouchable(true);
		// Being focusable and touchable outside lets a tap outside the popup close it.
		pop.setFocusable(true);
		
		mallMore.setOnClickListener(this);
		mallList = (PullToRefreshListView) Mallview.findViewById(R.id.mall_list);
		// Only pull-from-start is enabled, so the pull-up callback below is left empty.
		mallList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		//下拉刷新
		mallList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 更新显示上次更新的时间 
				String label = DateUtils.formatDateTime(
						context.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		ListView listView = mallList.getRefreshableView();
		registerForContextMenu(listView);
		
		View headerView = View.inflate(context, R.layout.gm_mall_exchange_header, null);
		myCredit = (TextView) headerView.findViewById(R.id.creditTv);
		pb = (ProgressBar) Mallview.findViewById(R.id.mall_pb);
		pb.setVisibility(View.VISIBLE);
		// The header is added before `setAdapter`, because older ListView versions reject
		// `addHeaderView` once an adapter is set.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new onItemClickListener());
	}

	private class onItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//列表前两项是刷新头和积分头部，商品从第2项开始
			if(position!=1){
				Intent intent=new Intent(context,MallShopInfoActivity.class);
				intent.putExtra("CreditShop", list.get(position-2));
				startActivity(intent);
			}
		}
		}

	private void strToJson(String response) {
		try {
			JSONObject joRet = new JSONObject(response);
			// A JSON null under "ret" turns into the string "null", so an empty result leaves the
			// list empty instead of failing.
			if(!"null".equals(joRet.get("ret").toString())){//如果ret不为空
				JSONArray ja = joRet.getJSONArray("ret");
				for(int i=0,len=ja.length();i<len;i++){
					// Every field is read with a strict getter, so a missing or mistyped field
					// throws. The catch below then stops the loop, and items already added stay in
					// the list.
					JSONObject jo = ja.getJSONObject(i);
					CreditShop cShop = new CreditShop();
					cShop.setId(jo.getInt("goodId"));
					cShop.setCredit(jo.getInt("credit"));
					cShop.setDesc(jo.getString("descriptionText"));
					cShop.setExpireAt(jo.getString("expireAt"));
					cShop.setImgUrl(jo.getString("imgUrl"));
					cShop.setInStockCount(jo.getInt("inStockCount"));
					cShop.setIsVirtual(jo.getInt("isVirtual"));
					cShop.setName(jo.getString("name"));
					cShop.setPrice(jo.getDouble("price"));
					cShop.setStatus(jo.getInt("status"));
					cShop.setSideImgUrl(jo.getString("sideImgUrl"));
					list.add(cShop);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private class MyAdapter extends BaseAdapter{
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
			// The position doubles as the id because the goods have no stable adapter id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated once and their child views are cached in a ViewHolder stored
			// as the tag. Recycled rows take the holder back from the tag, which skips repeated
			// `findViewById` calls.
			if(convertView==null){
				convertView=View.inflate(context, R.layout.gm_mall_exchange_item, null);
				holder=new ViewHolder();
				holder.shopImage=(ImageView) convertView.findViewById(R.id.mall_shop_image);
				holder.shopName=(TextView) convertView.findViewById(R.id.mall_shop_name);
				holder.shopCredit=(TextView) convertView.findViewById(R.id.mall_shop_credit);
				holder.shopNumber=(TextView) convertView.findViewById(R.id.mall_shop_number);
				holder.changeBtn=(TextView) convertView.findViewById(R.id.mall_shop_state);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			CreditShop cShop = list.get(position);
			holder.shopName.setText(cShop.getName());
			holder.shopCredit.setText(cShop.getCredit()+"积分");
			holder.shopNumber.setText("剩余"+cShop.getInStockCount()+"件");
			
			// `imgUrl` is treated as a path relative to the fixed image host.
			imageLoader.displayImage("http://images.mallhost.example/"+cShop.getImgUrl(), holder.shopImage, options);
			// Status 1 shows "已结束" when stock is 0 or less, and "换购中" otherwise. Status 2 shows
			// "未开始" and status 3 shows "已结束". Any other status leaves the badge as the recycled
			// row last set it.
			int state=cShop.getStatus();
			if(state==1){
				if(cShop.getInStockCount()<=0){
					holder.changeBtn.setBackgroundResource(R.drawable.gm_mall_shop_state_hasend);
					holder.changeBtn.setText("已结束");
					holder.changeBtn.setTextColor(COLOR1);
				}else{
					holder.changeBtn.setBackgroundResource(R.drawable.gm_mall_shop_state_hasstart);
					holder.changeBtn.setText("换购中");
					holder.changeBtn.setTextColor(COLOR2);
				}
			}else if(state==2){
				
				holder.changeBtn.setBackgroundResource(R.drawable.gm_mall_shop_state_nostart);
				holder.changeBtn.setText("未开始");
				holder.changeBtn.setTextColor(COLOR1);
			}else if(state==3){
				holder.changeBtn.setBackgroundResource(R.drawable.gm_mall_shop_state_hasend);
				holder.changeBtn.setText("已结束");
				holder.changeBtn.setTextColor(COLOR1);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView shopName;
			TextView shopCredit;
			TextView shopNumber;
			TextView changeBtn;
			ImageView shopImage;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
			// The credit text is refreshed on every resume, so a balance changed on another screen
			// appears when the user comes back.
			if(PublicUtils.getIsLogining(context)){//判断是否登录
			myCredit.setText(PublicUtils.getUserCredit(context) + "");		
				// The flag is cleared after one reload, so later resumes do not fetch again until
				// it is set once more.
				if (Contents.isBuy) {
					getData();
					Contents.isBuy = false;
				}
			
		} else {
			myCredit.setText("0");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mall_more:
			if(pop.isShowing()){
				pop.dismiss();
			}else{
				// The popup is anchored below the "more" button, and a second tap on the button
				// closes it.
				pop.showAsDropDown(v);
			}
			break;

		case R.id.pop_my_address:
			 if(PublicUtils.getIsLogining(context)){//判断是否登录
			    	Intent intent=new Intent(context,MallDeliveryAddressActivity.class);
					startActivity(intent);
			    }else{
		       	Intent intent=new Intent(context,LoginDialog.class);
		        // Request code 10 tells `onActivityResult` to open the address screen after a
		        // login succeeds. The orders entry below uses 20 in the same way.
		        startActivityForResult(intent, 10); 
			    }
			pop.dismiss();
			break;
		case R.id.pop_my_shop:
			 if(PublicUtils.getIsLogining(context)){//判断是否登录
			    	Intent intent=new Intent(context,MallOrderFromActivity.class);
					startActivity(intent);
			    }else{
		       	Intent intent=new Intent(context,LoginDialog.class);
		        startActivityForResult(intent, 20); 
			    }
			pop.dismiss();
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 12 is taken as a successful login. Any other result code leaves the user on
		// this screen.
		if(requestCode==10&&resultCode==12){
			Intent intent=new Intent(context,MallDeliveryAddressActivity.class);
			startActivity(intent);
		}
		if(requestCode==20&&resultCode==12){
			Intent intent=new Intent(context,MallOrderFromActivity.class);
			startActivity(intent);
		}
		
	}
}
