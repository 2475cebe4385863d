/*
 * Fetches the member's credit-store orders with one Volley GET keyed by the id from
 * PublicUtils.getUuid, parses the JSON into OrderFrom beans and shows them in a ListView. initView
 * must run before initData, because the request callbacks use the adapter, progress bar and list
 * that initView creates. strToJson appends to the shared list that MyAdapter reads, and
 * notifyDataSetChanged then redraws the rows. Tapping a row opens WebViewActivity on a tracking
 * page built from that order's courier code and waybill number.
 */
package net.solbevo.app.integralmall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.WebViewActivity;
import net.solbevo.app.bean.OrderFrom;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallOrderFromActivity extends BaseActivity {
	/**
	 * Created in initView and used once, by initData.
	 */
	RequestQueue mQueue;
	DisplayImageOptions options;
	List<OrderFrom> list;
	Context context;
	MyAdapter adapter;
	ListView orderList;
	ProgressBar pb;
	/**
	 * Maps the courier codes sent by the server to display names; filled in initView and read by
	 * getView.
	 */
	Map<String, String> map = new HashMap<>();
	/**
	 * Shown in place of the list when the server answers with a null "ret".
	 */
	LinearLayout orderFromEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_mall_orderfrom);
		initView();
		// Must follow initView, whose views and adapter the callbacks touch.
		initData();
	}

	private void initView() {
		context = this;
		mQueue = Volley.newRequestQueue(this);
		map.put("shunfeng", "顺丰快递");
		map.put("yuantong", "圆通快递");
		map.put("shentong", "申通快递");
		map.put("yunda", "韵达快递");
		options = PublicUtils.getDisplayImageHeadOptions();
		ImageView back = (ImageView) findViewById(R.id.back_public);
		TextView title = (TextView) findViewById(R.id.titlename_public);
		orderFromEmpty = (LinearLayout) findViewById(R.id.orderfrom_empty);
		title.setText("订单信息");
		back.setOnClickListener(this);
		orderList = (ListView) findViewById(R.id.orderfrom_List);
		pb = (ProgressBar) findViewById(R.id.pb_public);
		// Stays visible until one of the two request callbacks hides it.
		pb.setVisibility(View.VISIBLE);
		// Starts empty, so the adapter shows zero rows until a response is parsed.
		list = new ArrayList<OrderFrom>();
		adapter = new MyAdapter();
		orderList.setAdapter(adapter);
		orderList.setOnItemClickListener(new myOnItemClickListener());
	}

	private void initData() {
		// Plain GET with the member id as the mid query parameter; Volley delivers both listeners
		// on the main thread, so they may touch views directly.
		StringRequest sr = new StringRequest("https://app.shopserver.example/v2/user/credit_order?mid=" + PublicUtils.getUuid(context),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Parsing comes before the notify call so the newly added rows are drawn.
						strToJson(response);
						adapter.notifyDataSetChanged();
						pb.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the list stays empty and the empty layout is not shown.
						Toast.makeText(context, "获取订单失败，请检查网络", Toast.LENGTH_SHORT).show();
						pb.setVisibility(View.GONE);
					}
				});
		mQueue.add(sr);
	}

	private void strToJson(String response) {
		Log.i("TAG", response);
		try {
			JSONObject retJo = new JSONObject(response);
			// JSONObject.NULL turns into the string "null", so a JSON null "ret" takes the else
			// branch and any other value is read as an array.
			if (!retJo.get("ret").toString().equals("null")) {
				JSONArray ja = retJo.getJSONArray("ret");
				int len = ja.length();
				// Each element must carry every key read below; a missing key throws
				// JSONException, which ends the loop and keeps only the orders already added.
				for (int i = 0; i < len; i++) {
					JSONObject jo = ja.getJSONObject(i);
					OrderFrom of = new OrderFrom();
					of.setId(jo.getInt("orderId"));
					of.setCompany(jo.getString("logisticsCompany"));
					of.setOrderNum(jo.getString("logisticsId"));
					of.setIsOutOfStock(jo.getInt("isOutOfStock"));
					of.setBusinessNumber(jo.getString("businessNumber"));
					JSONObject goodJo = jo.getJSONObject("good");
					of.setImageUrl(goodJo.getString("imgUrl"));
					of.setName(goodJo.getString("name"));
					list.add(of);
				}
			} else {
				orderFromEmpty.setVisibility(View.VISIBLE);
				orderList.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the activity's list directly, and uses the row position as the item id.
	 */
	private class MyAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gm_mall_orderfrom_item, null);
				holder = new ViewHolder();
				holder.shopName = (TextView) convertView.findViewById(R.id.order_shop_name);
				holder.shopCompany = (TextView) convertView.findViewById(R.id.order_shop_company);
				holder.shopOrderNum = (TextView) convertView.findViewById(R.id.order_shop_num);
				holder.shopOrderId = (TextView) convertView.findViewById(R.id.order_shop_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			OrderFrom orderFrom = list.get(position);
			holder.shopName.setText(orderFrom.getName());
			// An isOutOfStock of 0 shows a waiting text and hides the waybill line; any other
			// value shows courier and waybill, each with a fallback text when the field is an
			// empty string.
			if (orderFrom.getIsOutOfStock() == 0) {
				holder.shopCompany.setText("未出库,请等待。");
				holder.shopOrderNum.setVisibility(View.GONE);
			} else {
				// Needed because a recycled row may come from an order whose waybill line was
				// hidden.
				holder.shopOrderNum.setVisibility(View.VISIBLE);
				if ("".equals(orderFrom.getCompany())) {
					holder.shopCompany.setText("快递公司：暂无");
				} else {
					// The server code is looked up in the map, so "yunda" shows its mapped display
					// name.
					holder.shopCompany.setText("快递公司：" + map.get(orderFrom.getCompany()));
				}
				if ("".equals(orderFrom.getOrderNum())) {
					holder.shopOrderNum.setText("快递单号：暂无");
				} else {
					holder.shopOrderNum.setText("快递单号：" + orderFrom.getOrderNum());
				}
			}
			holder.shopOrderId.setText("订单号：" + orderFrom.getBusinessNumber());
			return convertView;
		}

		private class ViewHolder {
			TextView shopName, shopCompany, shopOrderNum, shopOrderId;
		}

	}

	/**
	 * Builds the tracking URL from the tapped order: company "shentong" with orderNum "123" gives
	 * type=shentong&postid=123; the goods name becomes the page title.
	 */
	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MallOrderFromActivity.this, WebViewActivity.class);
			intent.putExtra("url",
					"http://m.kuaidi100.com/index_all.html?type=" + list.get(position).getCompany() + "&postid=" + list.get(position).getOrderNum());
			intent.putExtra("title", list.get(position).getName());
			startActivity(intent);
		}

	}
}
