/*
 * Shows the points-mall catalogue as a pull-to-refresh list, with a header that displays the
 * user's current credit. getData fetches the catalogue, then strToJson turns the reply into
 * CreditShop objects in the shared list, which MyAdapter renders and the item click handler passes
 * on to the detail screen. onResume refreshes the credit header and reloads the list when the
 * static Contents.isBuy flag is set. A popup menu opens the delivery-address and order screens; it
 * first routes through login when the user is signed out, and onActivityResult continues to the
 * chosen screen after a successful login.
 */
package net.solbevo.app.integralmall;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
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

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.bean.CreditShop;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 展示中的积分兑换界面
 */
public class MallExchangeActivity extends BaseActivity {

	/**
	 * Filled only by strToJson, read by the adapter and the click handler; it is cleared only on a
	 * successful reply, so a failed refresh keeps the previous items on screen.
	 */
	List<CreditShop> list;

	RequestQueue mQueue;

	Context context;

	MyAdapter adapter;

	PullToRefreshListView mallList;

	long currentTime = System.currentTimeMillis();

	TextView myCredit;
	
	/**
	 * Menu with the address and order entries, shown and hidden by the more button in onClick.
	 */
	PopupWindow pop;
	
	DisplayImageOptions options;

	ImageLoader imageLoader;
	
	// 模拟小框显示
	ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_mall_exchange);

		// Must be set before initView, which uses it for the request queue and for inflating the
		// header.
		context = this;

		initView();

		// The first load; the progress bar made visible in initView stays up until either callback
		// of this request hides it.
		getData();
	}

	// 初始化界面资源
	private void initView() {
		mQueue = Volley.newRequestQueue(context);
		list = new ArrayList<CreditShop>();
		adapter = new MyAdapter();
		options = PublicUtils.getDisplayImageHeadOptions();
		imageLoader = ImageLoader.getInstance();
		
		TextView mallName = (TextView) findViewById(R.id.mall_name);
		mallName.setText("积分商城");
		
		ImageView mallMore = (ImageView) findViewById(R.id.mall_more);
		
		View popView = View.inflate(this, R.layout.gm_pop_my_shop, null);
		TextView myDeliveryAddress = (TextView) popView.findViewById(R.id.pop_my_address);
		TextView myShop = (TextView) popView.findViewById(R.id.pop_my_shop);
		
		myDeliveryAddress.setOnClickListener(this);
		myShop.setOnClickListener(this);
		
		pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// The background drawable, together with outside-touchable, lets a touch outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);

		mallMore.setOnClickListener(this);
		
		mallList = (PullToRefreshListView) findViewById(R.id.mall_list);
		// Only pull-down is enabled, which is why onPullUpToRefresh does nothing.
		mallList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mallList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Stamps the current date and time as the last-updated label before reloading.
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

		});

		ListView listView = mallList.getRefreshableView();
		registerForContextMenu(listView);

		// 添加头部
		View headerView = View.inflate(context,
				R.layout.gm_mall_exchange_header, null);
		myCredit = (TextView) headerView.findViewById(R.id.creditTv);

		// 模拟小框
		pb = (ProgressBar) findViewById(R.id.mall_pb);
		pb.setVisibility(View.VISIBLE);
		
		// The header goes on before setAdapter, which older platform releases require.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new onItemClickListener());
	}

	private void getData() {

		StringRequest sr = new StringRequest("https://app.shop.example/credit/store",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The list is cleared before parsing, so a reply that fails partway leaves
						// only the items parsed before the error.
						list.clear();
						strToJson(response);
						adapter.notifyDataSetChanged();

						// Both callbacks end the refresh and hide the progress bar, so the spinner
						// stops whether the request succeeds or fails.
						mallList.onRefreshComplete();
						
						// 取消小框
						pb.setVisibility(View.GONE);
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT)
								.show();
						mallList.onRefreshComplete();
						// 取消小框
						pb.setVisibility(View.GONE);
					}
				});

		mQueue.add(sr);
	}

	private class onItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 1 is treated as the credit header, and data rows are offset by two:
			// position 2 opens list item 0, and position 5 opens item 3.
			if (position != 1) {
				// 头部位置不进行跳转，因为头部位置无数据对象
				Intent intent = new Intent(MallExchangeActivity.this,
						MallShopInfoActivity.class);
				// Passing the object as an extra requires CreditShop to be Serializable or
				// Parcelable.
				intent.putExtra("CreditShop",
						list.get(position - 2));
				startActivity(intent);
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView shopImage;
		TextView shopName;
		TextView shopRmb;
		TextView shopCredit;
		TextView shopNumber;
		TextView changeBtn;
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts only data items; the ListView adds the header views itself, which is the
			// reason for the position offset in the click handler.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and tagged with its holder, while a recycled row reuses the
			// holder stored on it.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.gm_mall_exchange_item, null);
				holder = new ViewHolder();
				holder.shopImage = (ImageView) convertView
						.findViewById(R.id.mall_shop_image);
				holder.shopName = (TextView) convertView
						.findViewById(R.id.mall_shop_name);
				holder.shopCredit = (TextView) convertView
						.findViewById(R.id.mall_shop_credit);
				holder.shopNumber = (TextView) convertView
						.findViewById(R.id.mall_shop_number);
				holder.changeBtn = (TextView) convertView
						.findViewById(R.id.mall_shop_state);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CreditShop cShop = list.get(position);

			holder.shopName.setText(cShop.getName());
			holder.shopCredit.setText(cShop.getCredit() + "积分");
			holder.shopNumber.setText("剩余" + cShop.getInStockCount() + "件");

			// The image address is built by appending the item's imgUrl to the fixed image host.
			imageLoader.displayImage("http://images.shop.example/" + cShop.getImgUrl(), holder.shopImage, options);
			
			int state = cShop.getStatus();
			// 1即为已发布，2即为未开始，3即为已结束
			if (state == 1) {
				// An item that is published but has no stock shows the same "ended" badge as
				// status 3. For example, status 1 with a stock of 0 shows 已结束, and status 1 with a
				// stock of 4 shows 换购中.
				if (cShop.getInStockCount() <= 0) {
					holder.changeBtn
							.setBackgroundResource(R.drawable.gm_mall_shop_state_hasend);
					holder.changeBtn.setText("已结束");
				} else {
					holder.changeBtn
							.setBackgroundResource(R.drawable.gm_mall_shop_state_hasstart);
					holder.changeBtn.setText("换购中");
				}

			} else if (state == 2) {
				holder.changeBtn
						.setBackgroundResource(R.drawable.gm_mall_shop_state_nostart);
				holder.changeBtn.setText("未开始");
			} else if (state == 3) {
				holder.changeBtn
						.setBackgroundResource(R.drawable.gm_mall_shop_state_hasend);
				holder.changeBtn.setText("已结束");
			}

			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the credit header is filled on first
		// display; a signed-out user sees 0.
		if (PublicUtils.getIsLogining(this)) {
			myCredit.setText(PublicUtils.getUserCredit(this) + "");
			// 判断进程中是否有购买事件发生，如果有就对数据进行刷新
			if (Contents.isBuy) {
				getData();
				Contents.isBuy = false;
			}
		} else {
			myCredit.setText("0");
		}
	}

	/**
	 * 将字符串转化为Json格式，并提取出相应的值
	 * 
	 * @param str
	 */
	private void strToJson(String str) {
		try {
			JSONObject joRet;
			joRet = new JSONObject(str);

			// A JSON null "ret" reads back as the string "null", so an empty catalogue adds
			// nothing. A missing key or a wrong type in any element throws, the broad catch stops
			// parsing at that element, and only the earlier items are kept.
			if (!"null".equals(joRet.get("ret").toString())) {
				JSONArray ja = joRet.getJSONArray("ret");
				int len = ja.length();
				for (int i = 0; i < len; i++) {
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

	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.mall_more:
			if (pop.isShowing()) {
				pop.dismiss();
			} else {
				pop.showAsDropDown(v);
			}
			break;
		case R.id.pop_my_address:
			// A signed-out user is sent to login with request code 10 for the address screen or 20
			// for the order screen, so onActivityResult knows where to continue.
			if (PublicUtils.getIsLogining(context)) {
				Intent intent = new Intent(context,
						MallDeliveryAddressActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivityForResult(intent, 10);
			}
			// The popup closes whichever branch ran.
			pop.dismiss();
			break;
		case R.id.pop_my_shop:
			if (PublicUtils.getIsLogining(context)) {
				Intent intent = new Intent(context,
						MallOrderFromActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivityForResult(intent, 20);
			}
			pop.dismiss();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 登录成功后的结果码为12
		if (requestCode == 10
				&& resultCode == 12) {
			Intent intent = new Intent(context,
					MallDeliveryAddressActivity.class);
			startActivity(intent);
		}
		if (requestCode == 20
				&& resultCode == 12) {
			Intent intent = new Intent(context, MallOrderFromActivity.class);
			startActivity(intent);
		}

	}
}
