/*
 * List adapter for rank rows with the view-holder pattern: new rows inflate gm_main_item and cache
 * their views in the tag, and each bind writes the title and the browse, comment and collect
 * counts as text, then loads the cover image from a fixed host plus the rank's image path.
 */
package net.solbevo.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.solbevo.app.R;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.utils.PublicUtils;

/**
 * 榜单列表
 */
public class MyRanksAdapter extends BaseAdapter {
	/**
	 * Held by reference; getCount reads its size on every call, so it must not be null.
	 */
	List<Rank> ranks;
	Context context;
	DisplayImageOptions options;

	public MyRanksAdapter(List<Rank> ranks, Context context) {
		this.ranks = ranks;
		this.context = context;
		this.options = PublicUtils.getDisplayImageOptions();
	}

	@Override
	public int getCount() {
		return ranks.size();
	}

	@Override
	public Object getItem(int position) {
		return ranks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gm_main_item, null);
			holder = new ViewHolder();
			holder.rankImage = (ImageView) convertView.findViewById(R.id.rank_item_iv);
			holder.titleTv = (TextView) convertView.findViewById(R.id.item_name);
			holder.browsesTv = (TextView) convertView.findViewById(R.id.rank_browses);
			holder.commentsTv = (TextView) convertView.findViewById(R.id.rank_comments);
			holder.collectsTv = (TextView) convertView.findViewById(R.id.rank_collects);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Rank rank = ranks.get(position);
		holder.titleTv.setText(rank.getTitle());
		// Appending "" turns the int count into text; passing the int itself to setText would be
		// read as a string resource id.
		holder.browsesTv.setText(rank.getBrowseCount() + "");
		holder.commentsTv.setText(rank.getCommentCount() + "");
		holder.collectsTv.setText(rank.getCollectCount() + "");
		// Set on every bind so cover images fill the view and are cropped, whatever the layout's
		// default scale type.
		holder.rankImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage("http://images.rankapp.example/" + rank.getImageUrl(), holder.rankImage, options);
		return convertView;
	}

	/**
	 * Holds the five child views looked up once per inflated row.
	 */
	private class ViewHolder {
		ImageView rankImage;
		TextView titleTv;
		TextView browsesTv;
		TextView commentsTv;
		TextView collectsTv;
	}
}
