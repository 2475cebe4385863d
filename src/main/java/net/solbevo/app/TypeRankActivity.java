/*
 * Loads ranking lists over HTTP with Volley, page by page, and shows them in a pull-to-refresh
 * list whose adapter holds the same ranks list the activity fills. The pull-down handler resets
 * the page to 1 and sets pullTaget, and the response handler then replaces the list instead of
 * appending to it. Each loaded rank is marked saved when its id matches a SaveRank row stored
 * through LitePal for this device's uuid. Tapping a row opens OptionsActivity, and its result
 * toggles that rank's saved flag and collect count in place.
 */
package net.solbevo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.solbevo.app.bean.MyType;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.litepal.crud.DataSupport;

public class TypeRankActivity extends BaseActivity {

	Context context;
	RequestQueue mQueue;
	MyType mType;
	TextView headerTypeName;
	PullToRefreshListView rankList;
	List<Rank> ranks;
	List<SaveRank> saveRanks;
	ListView list;
	MyRanksAdapter adapter;
	/**
	 * A tid of 0 means no type came with the intent, and getData then uses the general index
	 * endpoint instead of the per-type one; page is the next page number to request.
	 */
	int tid = 0, page = 1;
	LinearLayout loadingLayout;
	// true while a pull-down refresh is in progress, so the list is replaced instead of appended
	boolean pullTaget = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_main);

		context = this;

		mQueue = Volley.newRequestQueue(this);
		mType = (MyType) getIntent().getSerializableExtra("type");
		if (mType != null)
			tid = mType.getTypeId();

		// initView must run before initData because it assigns list, which initData attaches the
		// adapter to.
		initView();
		initData();
		getData(tid, page);

	}

	private void initView() {

		ranks = new ArrayList<Rank>();

		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		ImageView back_public = (ImageView) findViewById(R.id.back_public);
		back_public.setOnClickListener(this);
		TextView titlename_public = (TextView) findViewById(R.id.titlename_public);
		if (mType != null)
			titlename_public.setText(mType.getTypeName());

		rankList = (PullToRefreshListView) findViewById(R.id.main_ranklist);
		// BOTH allows pull-down to reload page 1 and pull-up to fetch the next page; the response
		// handler narrows this when a page comes back empty.
		rankList.setMode(Mode.BOTH);
		rankList.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("onPullDownToRefresh.........");
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				page = 1;
				pullTaget = true;
				getData(tid, page);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("OnPullUpToRefresh...........");
				pullTaget = false;
				page++;
				getData(tid, page);
			}
		});
		rankList.setOnItemClickListener(new myOnItemClickListener());
		list = rankList.getRefreshableView();
		registerForContextMenu(list);
	}

	private void initData() {

		adapter = new MyRanksAdapter(ranks, this);
		list.setAdapter(adapter);

	}

	/**
	 * Chooses the endpoint from tid and sends the request. The response appends the page to ranks,
	 * or replaces ranks first when pullTaget is set, then redraws the list.
	 */
	private void getData(int tid, int page) {
		String url;
		if (tid == 0) {
			url = "https://app.rankapp.example/index?page=" + page;
		} else {
			url = "https://app.rankapp.example/v2/ranks/" + tid + "?pn=" + page;
		}
		StringRequest sr = new StringRequest(url, new Listener<String>() {

			@Override
			public void onResponse(String response) {

				loadingLayout.setVisibility(View.GONE);
				// A null result is treated as the end of the data and goes to the else branch
				// below.
				List<Rank> tempRanks = PublicUtils.resolveJsonRankList(response, 0);
				if (tempRanks != null) {

					if (pullTaget) {
						ranks.clear();
						Toast.makeText(TypeRankActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
						pullTaget = false;
						// Restores pull-up after a refresh, in case an earlier empty page had
						// switched the mode to pull-down only.
						rankList.setMode(Mode.BOTH);
					}

					Iterator<Rank> it = tempRanks.iterator();
					while (it.hasNext()) {
						Rank rank = it.next();
						ranks.add(rank);
					}

					// Checks every rank against every saved row for this uuid, so the cost grows
					// with ranks times saved rows. A match only sets the flag to true and never
					// clears it.
					int lenRanks = ranks.size();
					saveRanks = DataSupport.where("uuid = ?", PublicUtils.getUuid(context)).find(SaveRank.class);
					int lenSaveRanks = saveRanks.size();
					for (int i = 0; i < lenRanks; i++) {
						for (int j = 0; j < lenSaveRanks; j++) {
							if (ranks.get(i).getRankId() == saveRanks.get(j).getRankId()) {
								Rank rank = ranks.get(i);
								rank.setSave(true);
								ranks.set(i, rank);
							}
						}
					}

					adapter.notifyDataSetChanged();
					rankList.onRefreshComplete();
				} else {
					Toast.makeText(TypeRankActivity.this, "没有了", Toast.LENGTH_SHORT).show();
					rankList.onRefreshComplete();
					// Leaves pull-down only, so no further page requests follow an empty result
					// until a refresh succeeds and re-enables BOTH.
					rankList.setMode(Mode.PULL_FROM_START);
				}

			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(TypeRankActivity.this, "获取榜单失败", Toast.LENGTH_SHORT).show();
				loadingLayout.setVisibility(View.GONE);
				// The refresh indicator is stopped on failure as well, so the list can be pulled
				// again.
				rankList.onRefreshComplete();
			}
		});
		mQueue.add(sr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_public:
			finish();
			break;

		default:
			break;
		}
	}

	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(TypeRankActivity.this, OptionsActivity.class);
			// Subtracts one from the list position to get the ranks index, so position 1 opens
			// ranks[0]; the id is passed as a string.
			intent.putExtra("rankId", ranks.get(position - 1).getRankId() + "");
			startActivityForResult(intent, 10);
		}
	}

	private class MyRanksAdapter extends BaseAdapter {

		/**
		 * This is the activity's own ranks list, so items added or cleared there appear here after
		 * notifyDataSetChanged.
		 */
		List<Rank> ranks;
		Context context;
		DisplayImageOptions options;

		public MyRanksAdapter(List<Rank> ranks, Context context) {
			this.ranks = ranks;
			this.context = context;
			this.options = PublicUtils.getDisplayImageOptions();
			mQueue = Volley.newRequestQueue(context);
		}

		@Override
		public int getCount() {
			return this.ranks.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row
			// is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gm_main_item, null);
				holder = new ViewHolder();

				holder.rankImage = (ImageView) convertView.findViewById(R.id.rank_item_iv);
				holder.titleTv = (TextView) convertView.findViewById(R.id.item_name);
				holder.browsesTv = (TextView) convertView.findViewById(R.id.rank_browses);
				holder.commentsTv = (TextView) convertView.findViewById(R.id.rank_comments);
				holder.collectsTv = (TextView) convertView.findViewById(R.id.rank_collects);
				holder.rank_collect_btn = (ImageView) convertView.findViewById(R.id.rank_collect_btn);
				holder.collectLayout = (LinearLayout) convertView.findViewById(R.id.rankCollectLayout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleTv.setText(ranks.get(position).getTitle());
			holder.browsesTv.setText(ranks.get(position).getBrowseCount() + "");
			holder.commentsTv.setText(ranks.get(position).getCommentCount() + "");
			holder.collectsTv.setText(ranks.get(position).getCollectCount() + "");
			holder.rankImage.setScaleType(ScaleType.CENTER_CROP);
			// getImageUrl is joined to a fixed image host prefix, so it is used as a path relative
			// to that host.
			ImageLoader.getInstance().displayImage("http://images.rankapp.example/" + ranks.get(position).getImageUrl(),
					holder.rankImage, options);

			return convertView;
		}

		private class ViewHolder {
			ImageView rankImage;
			TextView browsesTv;
			TextView commentsTv;
			TextView collectsTv;
			ImageView rank_collect_btn;
			TextView titleTv;
			LinearLayout collectLayout;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result with code 111 from the request sent by the item click is handled. An
		// optionRankId of 0 means no rank was reported, and nothing changes.
		if (requestCode == 10 && resultCode == 111) {
			int rankId = data.getIntExtra("optionRankId", 0);
			if (rankId == 0)
				return;
			for(int i = 0;i<ranks.size();i++) {
				if(ranks.get(i).getRankId() == rankId) {
					// Toggles the saved state and adjusts the count to match; for example, a saved
					// rank with 5 collects becomes unsaved with 4, and an unsaved one with 5
					// becomes saved with 6.
					if(ranks.get(i).isSave()){
						Rank rank = ranks.get(i);
						rank.setCollectCount(rank.getCollectCount()-1);
						ranks.set(i, rank);
					}else {
						Rank rank = ranks.get(i);
						rank.setCollectCount(rank.getCollectCount()+1);
						ranks.set(i, rank);
					}
					ranks.get(i).setSave(!ranks.get(i).isSave());
				}
			}
			adapter.notifyDataSetChanged();
		}

	}

	protected void onDestroy() {
		// The image memory cache is cleared only when ranks were loaded, and the list is emptied
		// before the activity is torn down.
		if (ranks != null && ranks.size() != 0) {
			ImageLoader.getInstance().clearMemoryCache();
			ranks.clear();
		}
		super.onDestroy();
	}

}
