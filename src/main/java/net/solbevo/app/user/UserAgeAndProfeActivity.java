/*
 * One list screen picks either an age group or a profession, chosen by the taget extra: 2 for age,
 * 3 for profession. initView wires the views and the tap handler, then initData sets the title and
 * the adapter for the chosen array. A tap returns the picked text under "age" or "profession" with
 * result code 2 or 3 and finishes.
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

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;

public class UserAgeAndProfeActivity extends BaseActivity {

	ListView lv;
	TextView title;
	/**
	 * Read once in initView and reused by initData and the tap handler, so both must agree on 2
	 * and 3.
	 */
	int taget;

	final String[] ages = { "60后", "70后", "80后", "85后", "90后", "95后", "10后" };
	final String[] professions = { "学生汪", "IT汪", "手艺汪", "内务汪", "商务汪", "销售汪",
			"创业汪", "公务猿", "搬砖汗", "家里蹲" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_ageandprofe);

		initView();
	}

	private void initView() {
		taget = getIntent().getIntExtra("taget", 0);
		ImageView back = (ImageView) findViewById(R.id.back_public);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		lv = (ListView) findViewById(R.id.ageAndProfeList);
		title = (TextView) findViewById(R.id.titlename_public);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				// For any other taget no result is set, but the activity still finishes.
				if (taget == 2) {// 2为年龄，3为职业
					data.putExtra("age", ages[position]);
					setResult(2, data);
				} else if (taget == 3) {
					data.putExtra("profession", professions[position]);
					setResult(3, data);
				}
				finish();
			}
		});

		initData();
	}

	private void initData() {
		// With a taget other than 2 or 3, no adapter is set and the list stays empty.
		MyAdapter adapter = null;
		if (taget == 2) {
			title.setText("选择年龄");
			adapter = new MyAdapter(ages);
		} else if (taget == 3) {
			title.setText("选择职业");
			adapter = new MyAdapter(professions);
		}
		if (adapter != null) {
			lv.setAdapter(adapter);
		}

	}

	private class MyAdapter extends BaseAdapter {
		String[] list = null;

		public MyAdapter(String[] list) {
			this.list = list;
		};

		public int getCount() {
			return list.length;
		}

		public Object getItem(int position) {
			return list[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the holder, and only the text changes per position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(UserAgeAndProfeActivity.this,
						R.layout.gm_ageandprofe_item, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.ageandprofe_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list[position]);
			return convertView;
		}

		private class ViewHolder {
			TextView name;
		}
	}
}
