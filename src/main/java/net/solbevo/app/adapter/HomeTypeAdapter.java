/*
 * RecyclerView adapter for a horizontal row of ranks: each item shows the rank's title and an
 * image loaded from a fixed host plus the rank's image path, and a tap is forwarded to the
 * listener set with setOnItemClickLitener, if any. A null rank list yields zero items.
 */
package net.solbevo.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.solbevo.app.R;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.utils.PublicUtils;

/**
 * 分类中横向滑动的榜单列表
 */
public class HomeTypeAdapter extends RecyclerView.Adapter<HomeTypeAdapter.ViewHolder> {

	/**
	 * Callback for item taps; receives the item's root view and the position it was bound at.
	 */
	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	Context context;
	List<Rank> ranks;
	DisplayImageOptions options;
	OnItemClickLitener mOnItemClickLitener;

	public HomeTypeAdapter(Context context, List<Rank> ranks) {
		this.context = context;
		this.ranks = ranks;
		this.options = PublicUtils.getDisplayImageOptions();
	}

	/**
	 * May be set at any time, because clicks read the listener when they happen, so setting it
	 * after binding still takes effect.
	 */
	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gm_home_type_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		holder.title.setText(ranks.get(position).getTitle());
		ImageLoader.getInstance().displayImage("http://images.rankhub.example/" + ranks.get(position).getImageUrl(), holder.image, options);
		// A new listener is attached on each bind, replacing the one left from this recycled
		// view's previous position.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickLitener != null) {
					// Passes the position captured when this view was bound.
					mOnItemClickLitener.onItemClick(holder.itemView, position);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return ranks == null ? 0 : ranks.size();
	}

	/**
	 * Looks up the image and title views once, when the holder is created.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView title;

		public ViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.type_item_image);
			title = (TextView) itemView.findViewById(R.id.type_item_title);
		}
	}
}
