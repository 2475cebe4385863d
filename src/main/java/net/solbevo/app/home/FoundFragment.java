/*
 * Builds the home discovery screen: a pull-to-refresh list of ranks fetched page by page with
 * Volley, topped by a header with a slide carousel and two shortcut buttons. onCreateView wires
 * the views, then requests slides, the first rank page and a version check. Each rank page is
 * appended to the shared ranks list, or replaces it after a pull-down, and matched against local
 * SaveRank rows to set the saved flag. A scheduler thread advances the carousel every three
 * seconds through a main-thread Handler.
 */
package net.solbevo.app.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.solbevo.app.ChoicenessShopsActivity;
import net.solbevo.app.HotRankActivity;
import net.solbevo.app.OptionsActivity;
import net.solbevo.app.R;
import net.solbevo.app.SearchActivity;
import net.solbevo.app.UpdateService;
import net.solbevo.app.adapter.HomeHeaderPagerAdapter;
import net.solbevo.app.bean.MySlide;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 *         首页“发现”Fragment，第一页面
 */
public class FoundFragment extends Fragment implements View.OnClickListener {
	View view;
	PullToRefreshListView rankList;
	MyRanksAdapter adapter;
	Context context;
	ListView list;
	RequestQueue mQueue;
	HomeHeaderPagerAdapter pagerAdapter;//viewPager 的适配器
	int page = 1;//加载第几页，1表示最新的
	boolean pullTaget = false;//表示是否属于下拉扫描，默认非
	List<Rank> ranks;//存放服务器返回的榜单
	boolean isStopThread = true;//标记轮播是否继续，onDestroy 后为 false
	ViewPager mPager;//轮播图Viewpager
	/**
	 * Written by the scheduler thread in ViewPagerTask and read by the handler on the main thread.
	 */
	private int currentItem; //当前页面
	private ScheduledExecutorService scheduledExecutorService;//线程池
	List<MySlide> slideList;//轮播图
	List<SaveRank> saveRanks;//已经收藏过的榜单从本地数据库读取

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gm_found, container, false);
		context = getActivity();
		mQueue = Volley.newRequestQueue(context);
		PublicUtils.getUuid(context);
		// initView must come first: it creates slideList, pagerAdapter and list, which initSlide
		// and initData use, and initData must attach the adapter before getData's response calls
		// notifyDataSetChanged.
		initView();
		initSlide();
		initData();
		getData(page);
		CheckVersion();
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to request code 10, used when the item click listener opens OptionsActivity,
		// paired with result code 111.
		if(requestCode ==10 && resultCode ==111) {
			int rankId = data.getIntExtra("optionRankId",0);
			if(rankId != 0) {
				// Every rank with a matching id is updated, so duplicates in the list are each
				// toggled.
				for(int i=0;i<ranks.size();i++) {
					if(ranks.get(i).getRankId() == rankId) {
						// The count moves opposite to the current flag: a saved rank with 12
						// collects drops to 11 and becomes unsaved, an unsaved one rises to 13 and
						// becomes saved.
						if(ranks.get(i).isSave()) {
							Rank rank = ranks.get(i);
							rank.setCollectCount(rank.getCollectCount() - 1);
							ranks.set(i,rank);
						} else {
							Rank rank = ranks.get(i);
							rank.setCollectCount(rank.getCollectCount() + 1);
							ranks.set(i,rank);
						}
						ranks.get(i).setSave(!ranks.get(i).isSave());
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * 初始化控件
	 */
	private void initView() {
		ranks = new ArrayList<>();
		slideList = new ArrayList<>();
		view.findViewById(R.id.gmSearch).setOnClickListener(this);
		rankList = (PullToRefreshListView) view.findViewById(R.id.main_ranklist);
		rankList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		rankList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				System.out.println("onPullDownToRefresh.........");
				String label = DateUtils.formatDateTime(
						context.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down always reloads from page 1; pullTaget tells the response handler to
				// clear the old list first.
				page = 1;
				pullTaget = true;
				getData(page);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				System.out.println("OnPullUpToRefresh...........");
				pullTaget = false;
				page++;
				getData(page);

			}
		});
		rankList.setOnItemClickListener(new myOnItemClickListener());
		list = rankList.getRefreshableView();
		registerForContextMenu(list);
		View headerView = View.inflate(context, R.layout.gm_homepage_header, null);
		mPager = (ViewPager) headerView.findViewById(R.id.home_page_header);
		LinearLayout homeLeft = (LinearLayout) headerView.findViewById(R.id.home_rank_left);
		LinearLayout homeRight = (LinearLayout) headerView.findViewById(R.id.home_rank_right);
		homeLeft.setOnClickListener(this);//热门榜单
		homeRight.setOnClickListener(this);//精品店铺
		// The adapter holds the same slideList instance that resolveJsonSlide fills, so notifying
		// it is enough to show new slides.
		pagerAdapter = new HomeHeaderPagerAdapter(getActivity().getSupportFragmentManager(), slideList);
		CirclePageIndicator mIndicator = (CirclePageIndicator) headerView.findViewById(R.id.home_CircelIndicator);
		mPager.setAdapter(pagerAdapter);
		mIndicator.setViewPager(mPager);
		list.addHeaderView(headerView);
		scheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		// ViewPagerTask first runs after 3 seconds and then 3 seconds after each run ends.
		scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 3, 3,
				TimeUnit.SECONDS);
	}

	/**
	 * 初始化轮播图
	 */
	private void initSlide() {
		// On failure only a toast is shown and slideList stays empty, which ViewPagerTask treats
		// as nothing to rotate.
		StringRequest sr = new StringRequest("https://app.rankapp.example/v2/slide",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i("TAG", response);
						resolveJsonSlide(response);
						pagerAdapter.notifyDataSetChanged();

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(sr);
	}

	/**
	 * 解析slide 服务器返回的数据
	 * @param response
	 */
	private void resolveJsonSlide(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// A JSON null for ret prints as "null", so parsing is skipped when no slides are sent;
			// a missing ret key throws and lands in the catch.
			if(!jsonObject.get("ret").toString().equals("null")) {
				JSONArray ja  = jsonObject.getJSONArray("ret");
				int len = ja.length();
				// Slides are appended in server order; a missing or mistyped field throws, keeping
				// slides already added and dropping the rest.
				for(int i =0;i<len;i++) {
					JSONObject jo = ja.getJSONObject(i);
					MySlide slide = new MySlide();
					slide.setAppSideId(jo.getInt("appSideId"));
					slide.setDesc(jo.getString("descriptionText"));
					slide.setImageUrl(jo.getString("imgUrl"));
					slide.setLink(jo.getString("link"));
					slide.setRankId(jo.getInt("rankId"));
					slide.setSort(jo.getInt("sort"));
					slide.setTitle(jo.getString("title"));
					slideList.add(slide);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		adapter = new MyRanksAdapter(ranks, context);
		list.setAdapter(adapter);
	}

	/**
	 * The parameter shadows the page field, so the error listener must use FoundFragment.this.page
	 * to change the field.
	 */
	private void getData(int page) {
		JsonObjectRequest jor = new JsonObjectRequest("https://app.rankapp.example/v3/index?pn=" + page, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				List<Rank> tempRanks = PublicUtils.resolveJsonRankList(response, 0);
				// Every response first enables pull-up, which starts disabled in initView; the
				// else branch turns it off again.
				rankList.setMode(PullToRefreshBase.Mode.BOTH);
				// A null list is treated as the end of the data: a toast is shown and pull-up is
				// disabled.
				if(tempRanks != null) {
					saveRanks = DataSupport.where("uuid = ?", PublicUtils.getUuid(context)).find(SaveRank.class);
					// After a pull-down the old ranks are dropped before the new page is added, so
					// the list holds only page 1.
					if(pullTaget){
						ranks.clear();
						Toast.makeText(context, "刷新成功", Toast.LENGTH_SHORT).show();
						pullTaget = false;
						rankList.setMode(PullToRefreshBase.Mode.BOTH);
					}
					for(Rank r : tempRanks) {
						ranks.add(r);
					}
					int lenRanks = ranks.size();//已加载的所有榜单
					int lenSaveRanks = saveRanks.size();//本地收藏过的榜单
					// Every loaded rank is rechecked against every saved row, not just the new
					// page: 40 ranks and 5 saved rows make 200 comparisons. A match only sets the
					// flag to true; nothing here resets it.
					for(int i=0;i<lenRanks;i++) {
						for(int j=0;j<lenSaveRanks;j++) {
							if(ranks.get(i).getRankId() == saveRanks.get(j).getRankId()) { //表示该榜单已经收藏过
								Rank rank = ranks.get(i);
								rank.setSave(true);
								ranks.set(i,rank);
							}
						}
					}
					adapter.notifyDataSetChanged();
					rankList.onRefreshComplete();
				} else {
					Toast.makeText(context, "没有了", Toast.LENGTH_SHORT).show();
					rankList.onRefreshComplete();
					rankList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "获取榜单失败", Toast.LENGTH_SHORT).show();
				// Only a failed pull-up rolls the page back: if page 3 fails it returns to 2, so
				// the next pull-up asks for page 3 again. A failed refresh keeps page 1.
				if(!pullTaget) FoundFragment.this.page--;
				rankList.onRefreshComplete();
			}
		});
		mQueue.add(jor);
	}

	/**
	 * 检测版本号
	 */
	private void CheckVersion() {
		StringRequest sr =  new StringRequest("http://cdn.rankapp.example/android_app/android_version.txt",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						compareVersion(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		mQueue.add(sr);
	}

	/**
	 * 对比
	 * @param response 服务器返回的数据（是string类型）,需转换为json
	 */
	private void compareVersion(String response) {
		try {
			// The response must be a JSON object with an integer versionCode; anything else throws
			// JSONException, which is printed and skips the dialog.
			int versionCode = new JSONObject(response).getInt("versionCode");
			// A dialog appears only when the installed version is strictly lower, e.g. installed 7
			// against server 8; equal versions show nothing.
			if (PublicUtils.getVersion(context)< versionCode) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("有新版本，是否更新？").setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 开启更新服务UpdateService
						Intent updateIntent = new Intent(context, UpdateService.class);
						context.startService(updateIntent);
					}
				});
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gmSearch:
				Intent intent = new Intent(context,SearchActivity.class);
				startActivity(intent);
				break;
			case R.id.home_rank_left:
				Intent intent1 = new Intent(context,HotRankActivity.class);
				startActivity(intent1);
				break;
			case R.id.home_rank_right:
				Intent intent2 = new Intent(context,ChoicenessShopsActivity.class);
				startActivity(intent2);
				break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scheduledExecutorService.shutdown();//轮播线程随视图结束，建视图时重开
	}

	@Override
	public void onDestroy() {
		isStopThread = false;//停止轮播
		// The memory image cache is cleared only when ranks were loaded; an empty list skips it.
		if (ranks != null) {
			if (ranks.size() != 0) {
				ImageLoader.getInstance().clearMemoryCache();
				ranks.clear();
			}
		}
		super.onDestroy();
	}

	/**
	 * Binds each Rank to a recycled row through a ViewHolder kept in the row's tag, so
	 * findViewById runs only when a row is first inflated.
	 */
	private class MyRanksAdapter extends BaseAdapter {
		List<Rank> ranks;
		Context context;
		DisplayImageOptions options;

		public MyRanksAdapter(List<Rank> ranks, Context context) {
			this.ranks = ranks;
			this.context = context;
			options = PublicUtils.getDisplayImageOptions();
			// Assigns the outer fragment's mQueue, so requests made after the adapter is built go
			// to this new queue.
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gm_main_item, null);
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
			// Counts are joined to an empty string so setText gets text; an int argument would be
			// read as a resource id.
			holder.browsesTv.setText(ranks.get(position).getBrowseCount() + "");
			holder.commentsTv.setText(ranks.get(position).getCommentCount() + "");
			holder.collectsTv.setText(ranks.get(position).getCollectCount() + "");

			holder.rankImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The stored image value is a path appended to a fixed image host, then loaded with
			// the shared display options.
			ImageLoader.getInstance().displayImage(
					"http://images.rankapp.example/" + ranks.get(position).getImageUrl(),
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

	/**
	 * Created without a Looper argument, the Handler binds to the thread building the fragment, so
	 * setCurrentItem runs there and not on the scheduler thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mPager.setCurrentItem(currentItem);
		}
	};

	private class ViewPagerTask implements Runnable{
		@Override
		public void run() {
			if(isStopThread && slideList.size() > 0){	//Fragment 销毁后或轮播图未加载时不轮播
					// Wraps around: with 3 slides the item goes 0, 1, 2, 0; the size check also
					// prevents a modulo by zero.
					currentItem = (currentItem + 1) % slideList.size();
					handler.obtainMessage().sendToTarget();
			}
		}

	}

	private class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Positions 0 and 1 are treated as non-rank rows, so position 2 maps to ranks index 0
			// and position 5 to index 3.
			if(position-2>=0){
				Intent intent = new Intent(context, OptionsActivity.class);
				// The rankId is sent as a string, and request code 10 routes the result back to
				// onActivityResult.
				intent.putExtra("rankId", ranks.get(position-2).getRankId()+"");
				intent.putExtra("rankImage",ranks.get(position-2).getImageUrl());
				startActivityForResult(intent,10);
			}
		}

	}
}
