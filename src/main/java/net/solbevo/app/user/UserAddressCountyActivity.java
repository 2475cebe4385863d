/*
 * Second step of address picking: lists the counties of the city whose index arrives in the intent
 * and marks the county passed in, if any. Tapping a row moves the mark, puts the county name in
 * the result and finishes with result code 1. The bList flags run parallel to citys and are read
 * by the adapter for each row.
 */
package net.solbevo.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.utils.ChinaCityUtil;

public class UserAddressCountyActivity extends BaseActivity implements
		View.OnClickListener {

	String[] citys;
	MyAdapter adapter;
	List<Boolean> bList;
	String userCounty;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_ageandprofe);
		initView();
	}

	private void initView() {
		// Defaults to index 0 when no position extra is given, so the first city's counties are
		// shown.
		int position = getIntent().getIntExtra("position", 0);
		userCounty = getIntent().getStringExtra("userCounty");
		ImageView back = (ImageView) findViewById(R.id.back_public);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.titlename_public)).setText("选择地区");
		ListView addressList = (ListView) findViewById(R.id.ageAndProfeList);
		addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The mark is updated before finishing, although the screen closes right after.
				for (int i = 0; i < bList.size(); i++) {
					if (position == i) {
						bList.set(position, true);
					} else {
						bList.set(i, false);
					}
				}
				adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("county", citys[position]);
				// Result code 1 is the value the city screen checks before building the full
				// address.
				setResult(1, intent);
				finish();
			}
		});

		// The array holds county names for the chosen city, despite the field name.
		citys = ChinaCityUtil.getCounty(ChinaCityUtil.initCounty(), position);
		bList = new ArrayList<Boolean>();
		// Marks every county equal to the passed name; for an empty or null name, no row starts
		// checked.
		if (!"".equals(userCounty) && userCounty != null) {
			for (int i = 0; i < citys.length; i++) {
				if (userCounty.equals(citys[i])) {
					bList.add(true);
				} else {
					bList.add(false);
				}
			}
		} else {
			for (int i = 0; i < citys.length; i++) {
				bList.add(false);
			}
		}
		adapter = new MyAdapter();
		addressList.setAdapter(adapter);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {

		public int getCount() {
			return citys.length;
		}

		public Object getItem(int position) {
			return citys[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(UserAddressCountyActivity.this,
						R.layout.gm_address_item, null);
				holder.addressTv = (TextView) convertView
						.findViewById(R.id.addressName);
				holder.image = (ImageView) convertView
						.findViewById(R.id.chooseTure);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.addressTv.setText(citys[position]);
			if (bList.get(position))
				holder.image.setVisibility(View.VISIBLE);
			else
				holder.image.setVisibility(View.GONE);

			return convertView;
		}

		private class ViewHolder {
			TextView addressTv;
			ImageView image;
		}
	}
}
