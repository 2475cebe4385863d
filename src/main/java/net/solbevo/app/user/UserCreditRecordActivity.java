/*
 * Shows the current user's credit history in a list. onCreate builds the views and adapter, then
 * getData sends one Volley request keyed by PublicUtils.getUuid. strToJson parses the reply into
 * the shared list field, after which the adapter is notified and the progress bar hidden.
 * MyAdapter reads that same list on every count and row lookup, so the list must be filled before
 * notifyDataSetChanged. Pull-to-refresh is turned off, so the screen loads once per creation.
 */
package net.solbevo.app.user;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.bean.CreditRecord;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCreditRecordActivity extends BaseActivity {

	PullToRefreshListView recordList;
	RequestQueue mQueue;//请求队列
	/**
	 * Filled only by strToJson and read directly by MyAdapter; rows are appended and never
	 * cleared.
	 */
	List<CreditRecord> list;//积分记录数据
	ProgressBar pb;//进度条
	MyAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_credit_record);
		// initView must run first: it creates mQueue, list, pb and adapter, which getData and its
		// callbacks use.
		initView();
		getData();
	}

	private void initView() {

		mQueue = Volley.newRequestQueue(this);
		list = new ArrayList<CreditRecord>();

		ImageView back = (ImageView)findViewById(R.id.back_public);
		TextView title = (TextView)findViewById(R.id.titlename_public);
		pb = (ProgressBar)findViewById(R.id.pb_public);
		// Stays visible until either the success or the error callback hides it.
		pb.setVisibility(View.VISIBLE);

		recordList = (PullToRefreshListView) findViewById(R.id.record_list);

		// With pulling disabled, neither refresh callback below is triggered unless the mode is
		// changed later.
		recordList.setMode(PullToRefreshBase.Mode.DISABLED);

		recordList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

				// 更新最后刷新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {



			}
		});

		title.setText("积分获得记录");
		back.setOnClickListener(this);

		// The adapter goes on the inner ListView returned by getRefreshableView, not on the
		// pull-to-refresh wrapper.
		ListView listView = recordList.getRefreshableView();
		registerForContextMenu(listView);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

	}

	private void getData() {
		// No method argument makes this a GET. Volley delivers both callbacks on the main thread,
		// so they may touch views directly.
		StringRequest sr = new StringRequest("https://app.service.example/user/credit/record?mid="+PublicUtils.getUuid(this), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				// Parsing comes first so that notifyDataSetChanged sees the newly added rows.
				strToJson(response);
				adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(UserCreditRecordActivity.this, "连接失败，请检查网络", Toast.LENGTH_SHORT).show();
				pb.setVisibility(View.GONE);
			}
		});
		mQueue.add(sr);
	}

	/**
	 * "ret" holds either JSON null, whose toString is "null", or an array of objects with credit,
	 * task and createdAt. A missing key or malformed item throws into the catch. Rows added before
	 * the failure stay in the list.
	 */
	private void strToJson(String response) {

		try {
			JSONObject joRet = new JSONObject(response);

			if(!"null".equals(joRet.get("ret").toString())) {
				JSONArray ja = joRet.getJSONArray("ret");
				int len = ja.length();
				for(int i=0; i<len; i++) {
					JSONObject jo = ja.getJSONObject(i);
					CreditRecord cr = new CreditRecord();
					cr.setCredit(jo.getInt("credit"));
					cr.setCreditType(jo.getString("task"));
					cr.setData(jo.getString("createdAt"));
					list.add(cr);
				}
			}else {
				Toast.makeText(this, "木有记录", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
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
	//--------------------------------------设置适配器---------------------------------//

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
			// The row position doubles as the item id, since records carry no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A new row view is inflated only when there is none to recycle; otherwise the cached
			// holder avoids repeated findViewById calls.
			if (convertView == null) {

				convertView = View.inflate(UserCreditRecordActivity.this,R.layout.user_credit_record_item, null);
				holder = new ViewHolder();

				holder.recordCredit = (TextView)convertView.findViewById(R.id.record_credit);
				holder.recordData = (TextView)convertView.findViewById(R.id.record_data);
				holder.recordType = (TextView)convertView.findViewById(R.id.record_type);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CreditRecord record = list.get(position);
			holder.recordType.setText(record.getCreditType());
			// Drops the last nine characters of the timestamp and turns every "T" into a space, so
			// a date and time joined by "T" display with a space.
			holder.recordData.setText(
					record.getData().
					substring(0, record.getData().length()-9).
					replaceAll("T", " "));
			// Positive amounts get an explicit plus sign, for example 5 becomes "+5". Zero and
			// negatives print as they are, for example "0" and "-3".
			if(record.getCredit() > 0) {
				holder.recordCredit.setText("+"+record.getCredit());
			}else {
				holder.recordCredit.setText(record.getCredit()+"");
			}

			return convertView;
		}

		private class ViewHolder {
			TextView recordType,recordData,recordCredit;
		}
	}

}
