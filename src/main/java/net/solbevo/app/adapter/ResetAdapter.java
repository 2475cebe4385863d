/*
 * List adapter for the rank re-ordering screen: each row shows its 1-based position as "NO.n" and
 * the option's name. Recycled rows are reused, but their text views are looked up again on each
 * bind.
 */
package net.solbevo.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.solbevo.app.R;
import net.solbevo.app.bean.RankOption;

/**
 * 重排榜单的列表，按住 drag_handle 拖动排序
 */
public class ResetAdapter extends BaseAdapter {
	List<RankOption> list;
	Context context;

	public ResetAdapter(List<RankOption> list, Context context) {
		this.list = list;
		this.context = context;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gm_reset_item, null);
		}
		((TextView) convertView.findViewById(R.id.reset_item_number)).setText("NO." + (position + 1));
		((TextView) convertView.findViewById(R.id.reset_item_name)).setText(list.get(position).getOptionName());
		return convertView;
	}
}
