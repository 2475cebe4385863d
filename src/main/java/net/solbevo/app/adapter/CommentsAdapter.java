/*
 * List adapter that renders comments with the view-holder pattern: a row layout is inflated only
 * when there is no view to reuse, its child views are cached in the tag, and each bind fills name,
 * date text and content and loads the avatar through the shared ImageLoader with head-image
 * options.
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
import net.solbevo.app.bean.Comment;
import net.solbevo.app.utils.PublicUtils;

/**
 * 评论列表
 */
public class CommentsAdapter extends BaseAdapter {
	/**
	 * Held by reference, so changes to this list appear after notifyDataSetChanged on this
	 * adapter.
	 */
	List<Comment> list;
	Context context;
	DisplayImageOptions options;

	public CommentsAdapter(List<Comment> list, Context context) {
		this.list = list;
		this.context = context;
		this.options = PublicUtils.getDisplayImageHeadOptions();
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
		ViewHolder holder;
		// A null convertView means there is no row to reuse, so a new one is inflated and its
		// holder stored in the tag; reused rows read the holder back.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gm_comment_item, null);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.comment_head);
			holder.name = (TextView) convertView.findViewById(R.id.comment_name);
			holder.time = (TextView) convertView.findViewById(R.id.comment_time);
			holder.content = (TextView) convertView.findViewById(R.id.comment_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Comment comment = list.get(position);
		holder.name.setText(comment.getCommentUserName());
		holder.time.setText(comment.getData());
		holder.content.setText(comment.getCommentContent());
		// The avatar URL is the fixed image host followed by the comment's image path, e.g. the
		// host plus "a.jpg".
		ImageLoader.getInstance().displayImage("http://images.rank-service.example/" + comment.getCommentUserImage(), holder.head, options);
		return convertView;
	}

	/**
	 * Caches a row's child views so getView skips findViewById when the row is reused.
	 */
	private class ViewHolder {
		ImageView head;
		TextView name;
		TextView time;
		TextView content;
	}
}
