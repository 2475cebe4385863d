/*
 * Shows one of three per-user rank lists, chosen by the taget argument, in a list that loads more
 * rows when pulled up. Each pull-up bumps the page counter and fetches that page as JSON. The
 * response listener appends the parsed Rank objects to the list the adapter also holds and
 * refreshes it, while a failed request rolls the page back. For list 0 the user's SaveRank rows
 * are wiped on start and rewritten from every page fetched. Tapping a row opens OptionsActivity
 * with that rank's id and image, and requests are tagged with the fragment so they can be dropped
 * when the view goes away.
 */
package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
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

public class MyRankItemFragment extends Fragment{
	
	View view;
	List<Rank> ranks;
	private MyRanksAdapter adapter;
	private RequestQueue mQueue;
	PullToRefreshListView ranklist;
	ListView list;
	/**
	 * Values 0, 1 and 2 each pick an endpoint segment in getData; 0 also mirrors fetched ids into
	 * SaveRank, and 1 changes which id is passed on click.
	 */
	private int taget;
	
	LinearLayout empty;

	/**
	 * Last page requested, starting at 1; it is incremented before each pull-up fetch and
	 * decremented when that fetch fails, so the next pull asks for the same page again.
	 */
	int page = 1;
	String condition;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
			
			view = inflater.inflate(R.layout.gm_myrankitemfragment, container, false);
		
		return view;
	}
	
	
	private String uuid;
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		taget = this.getArguments().getInt("taget");	
		uuid = PublicUtils.getUuid(getActivity());
		mQueue = Volley.newRequestQueue(getActivity());
		ranks = new ArrayList<Rank>();
		ranklist = (PullToRefreshListView) view.findViewById(R.id.my_ranklist);
		empty = (LinearLayout) view.findViewById(R.id.empty);
		// Only pulling from the bottom is enabled, so onPullDownToRefresh stays empty and every
		// refresh means loading the next page.
		ranklist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ranklist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				page ++;
				getData(page);
				
			}
			
		});
		list = ranklist.getRefreshableView();
		registerForContextMenu(list);
		
		// The adapter keeps this same list instance, so appending to ranks and calling
		// notifyDataSetChanged is enough to show new pages.
		adapter = new MyRanksAdapter(ranks);
		list.setAdapter(adapter);
		ranklist.setOnItemClickListener(new listOnItemClickListener());
		
		
		
		// Deleted before the first fetch so that this user's SaveRank rows hold only ids returned
		// from this load onward.
		if(taget == 0){
			DataSupport.deleteAll(SaveRank.class, "uuid = ?", uuid);
		}
		getData(page);
	}
	
	
	/**
	 * The parameter shadows the page field: the URL uses the parameter, while the error listener
	 * reaches the field through MyRankItemFragment.this. Example: a pull moves page from 1 to 2,
	 * the request fails, page drops back to 1, and the next pull requests 2 again.
	 */
	private void getData(int page) {
		
		// Only 0, 1 and 2 assign condition; any other value leaves it as set by an earlier call,
		// or null on the first call.
		switch(taget){
			case 0:{
				
				condition = "collect_rank";
			
			}break;
			case 1:{
				condition = "arrange";
			}break;
			case 2:{
				condition = "voted_rank";
			}break;
		}
		// The user's uuid is sent as mid and the page number as pn.
		String url = "https://app.backend.example/v2/user/"+condition+"?mid="+uuid+"&pn="+page;
		
		
		
		JsonObjectRequest jor = new JsonObjectRequest(url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						
						// The code below treats a null result as no further rows.
						List<Rank> tempList = PublicUtils.resolveJsonRankList(response, taget);
						// For list 0 each fetched rank id is also saved locally under this user's
						// uuid, one page at a time.
						if(taget == 0 && tempList != null){
							for (int i = 0; i < tempList.size(); i++) {
								SaveRank rank = new SaveRank();
								rank.setUuid(uuid);
								rank.setRankId(tempList.get(i).getRankId());
								rank.save();
							}
						}
						
						// With nothing fetched and nothing shown yet, the empty view appears; a
						// null result after earlier pages only shows a short toast.
						// onRefreshComplete runs on every path to stop the loading footer.
						if(tempList == null && ranks.size() == 0){
							empty.setVisibility(View.VISIBLE);
							ranklist.onRefreshComplete();
						}else{
						if(tempList != null){
						for(Rank rank : tempList){
							ranks.add(rank);
						}
						}
						if(tempList == null) Toast.makeText(getActivity(), "没有了", Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
						ranklist.onRefreshComplete();
						}
						
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Undoes the increment made by the pull so the same page is retried.
						MyRankItemFragment.this.page--;
						ranklist.onRefreshComplete();
						Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
					}
				}
		);
		// Tagging with the fragment lets onDestroyView cancel this request through
		// cancelAll(this).
		jor.setTag(this);
		mQueue.add(jor);

		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 视图没了就不再接收回复，下次建视图时重建队列
		mQueue.cancelAll(this);
		mQueue.stop();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The image loader is a shared singleton, so this clears its memory cache for every screen
		// that uses it; the rank list is emptied too.
		ImageLoader.getInstance().clearMemoryCache();
		if(ranks != null) ranks.clear();
	}
	
	
	private class listOnItemClickListener implements android.widget.AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the pull-to-refresh list counts its header as position 0
			if(position -1 >= 0){
			Intent intent = new Intent(getActivity(),OptionsActivity.class);
			// List 1 sends the rearranger id plus a taget extra of 1, and the other lists send the
			// rank id; either id is turned into a string by concatenating an empty string.
			if(taget == 1){
				intent.putExtra("taget", 1);
			intent.putExtra("rankId", ranks.get(position -1).getRearrangerId()+"" );
			}else{
				intent.putExtra("rankId", ranks.get(position -1).getRankId()+"" );
			}
			intent.putExtra("rankImage", ranks.get(position -1).getImageUrl());
			startActivity(intent);
			}
			
		}
		
	}
	
	
	/**
	 * Binds rank rows into gm_main_item views, reusing recycled views through a ViewHolder kept as
	 * the view tag, so findViewById runs only when a row is first inflated.
	 */
	private class MyRanksAdapter extends BaseAdapter {

		List<Rank> ranks;

		DisplayImageOptions options;

		public MyRanksAdapter(List<net.solbevo.app.bean.Rank> ranks) {		
			this.ranks = ranks;
			options = PublicUtils.getDisplayImageOptions();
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

			// The position doubles as the item id; no rank id is used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.gm_main_item, null);

				holder = new ViewHolder();
				holder.rankImage = (ImageView) convertView
						.findViewById(R.id.rank_item_iv);
				holder.titleTv = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.browsesTv = (TextView) convertView
						.findViewById(R.id.rank_browses);
				holder.commentsTv = (TextView) convertView
						.findViewById(R.id.rank_comments);
				holder.collectsTv = (TextView) convertView
						.findViewById(R.id.rank_collects);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleTv.setText(ranks.get(position).getTitle());
			// The counts are numbers, so they are joined to an empty string; passing the bare int
			// would make setText treat it as a resource id.
			holder.browsesTv.setText(ranks.get(position).getBrowseCount() + "");
			holder.commentsTv.setText(ranks.get(position).getCommentCount()
					+ "");
			holder.collectsTv
					.setText(ranks.get(position).getCollectCount() + "");

			holder.rankImage
					.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);

			// The image path from the rank is joined to the image host to form the full address.
			ImageLoader.getInstance().displayImage(
					"http://images.backend.example/" + ranks.get(position).getImageUrl(),
					holder.rankImage, options);
			return convertView;
		}

		private class ViewHolder {
			ImageView rankImage;
			TextView titleTv;
			TextView browsesTv;
			TextView commentsTv;
			TextView collectsTv;

		}
	}
	

}
