/*
 * Lists hot ranks fetched from the server and keeps each rank's saved state in step with local
 * storage. initView starts one JSON request through initData. On success the list is parsed, each
 * Rank's saved flag is set from a LitePal query on SaveRank rows for the current uuid, and a
 * MyRanksAdapter is bound to the ListView. Tapping a row opens OptionsActivity for a result with
 * request code 10. When that screen returns 111 with a rank id, the rank's saved flag and collect
 * count change locally without fetching again. onDestroy clears the list and the image memory
 * cache.
 */
package net.solbevo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.solbevo.app.bean.Rank;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class HotRankActivity extends BaseActivity {
	ListView rankLv;
	/**
	 * Null until the request succeeds; the item listener and onActivityResult read it, and the
	 * adapter holds this same list object.
	 */
	List<Rank> ranks;
	RequestQueue mQueue;
	ProgressBar pb;
	MyRanksAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_hotrank);
		initView();
	}

	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.back_public);
		TextView title = (TextView) findViewById(R.id.titlename_public);
		pb = (ProgressBar) findViewById(R.id.pb_public);
		back.setOnClickListener(this);
		title.setText("热门榜单");
		mQueue = Volley.newRequestQueue(this);
		rankLv = (ListView) findViewById(R.id.hot_rank);
		rankLv.setOnItemClickListener(new myOnItemClickListener());
		pb.setVisibility(View.VISIBLE);
		initData();
	}
	/**
	 * 对收藏动态刷新
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the options screen (request 10) that return 111 are handled; a missing
		// id defaults to 0 and is skipped.
		if(requestCode == 10 && resultCode == 111){
			int rankId = data.getIntExtra("optionRankId", 0);
			if(rankId != 0){
				for(int i=0;i<ranks.size();i++){
					if(ranks.get(i).getRankId() == rankId){
						// The count moves against the current state: a saved rank with 5 collects
						// drops to 4 and becomes unsaved, while an unsaved one goes from 5 to 6
						// and becomes saved.
						if(ranks.get(i).isSave()){
							Rank rank = ranks.get(i);
							rank.setCollectCount(rank.getCollectCount() - 1);
							ranks.set(i,	rank);		
						}else {
							Rank rank = ranks.get(i);
							rank.setCollectCount(rank.getCollectCount() + 1);
							ranks.set(i, rank);
						}
						ranks.get(i).setSave(!ranks.get(i).isSave());
					}
				}
				// The adapter shares the list, so notifying it redraws the changed counts.
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void initData() {
		JsonObjectRequest jor = new JsonObjectRequest("https://app.hotlist.example/v2/hot_rank", null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				pb.setVisibility(View.GONE);
				if(response != null){
					ranks = PublicUtils.resolveJsonRankList(response, 0);
					if (ranks != null) {
						for (Rank rank : ranks) {
							// Runs one local query per rank for rows matching this user's uuid and
							// the rank id; any match marks the rank as saved.
							rank.setSave(DataSupport.where("uuid = ? and rankId = ?", PublicUtils.getUuid(HotRankActivity.this), rank.getRankId()+"").find(SaveRank.class).size() > 0);
						}
						// When parsing returns null, no adapter is bound and the list stays empty.
						adapter = new MyRanksAdapter(ranks, HotRankActivity.this);
						rankLv.setAdapter(adapter);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(HotRankActivity.this, "获取失败，请检查网络", Toast.LENGTH_SHORT).show();
				pb.setVisibility(View.GONE);
			}
		});
		mQueue.add(jor);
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
	private class MyRanksAdapter extends BaseAdapter{
		List<Rank> ranks;
		Context context;
		DisplayImageOptions options;
		public MyRanksAdapter(List<Rank> ranks,Context context) {
			this.ranks = ranks;
			this.context = context;
			options = PublicUtils.getDisplayImageOptions();
			mQueue = Volley.newRequestQueue(context);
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
			// Rows are recycled: the holder is built only when a row is first inflated, and its
			// views are filled again on every call.
			if(convertView == null){
				convertView = View.inflate(context, R.layout.gm_main_item, null);
				ViewHolder holder = new ViewHolder();
				holder.rankImage = (ImageView) convertView.findViewById(R.id.rank_item_iv);
				holder.titleTv = (TextView) convertView.findViewById(R.id.item_name);
				holder.browsesTv = (TextView) convertView.findViewById(R.id.rank_browses);
				holder.commentsTv = (TextView) convertView.findViewById(R.id.rank_comments);
				holder.collectsTv = (TextView) convertView.findViewById(R.id.rank_collects);
				convertView.setTag(holder);
			}
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.titleTv.setText(ranks.get(position).getTitle());
				// Concatenating with an empty string passes text to setText, because an int
				// argument would be treated as a resource id.
				holder.browsesTv.setText("" + ranks.get(position).getBrowseCount());
				holder.commentsTv.setText("" + ranks.get(position).getCommentCount());
				holder.collectsTv.setText("" + ranks.get(position).getCollectCount());
				holder.rankImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The image address is the fixed image host followed by the rank's relative image
				// path.
				ImageLoader.getInstance().displayImage("http://images.hotlist.example/" + ranks.get(position).getImageUrl(),holder.rankImage,options);
			return convertView;
		}
		private class ViewHolder{
			ImageView rankImage;
			TextView titleTv,browsesTv,commentsTv,collectsTv;
		}
		
	}

	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(HotRankActivity.this, OptionsActivity.class);
			// The rank id is sent as a string, the same as in the header fragment.
			intent.putExtra("rankId", ranks.get(position).getRankId() + "");
			intent.putExtra("rankImage", ranks.get(position).getImageUrl());
			// Request code 10 is the value onActivityResult checks for.
			startActivityForResult(intent, 10);
		}
	}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Skips the cleanup when the request never succeeded and the list is still null.
	if(ranks != null){
		ranks.clear();
		ImageLoader.getInstance().clearMemoryCache();
	}
	
}
}
