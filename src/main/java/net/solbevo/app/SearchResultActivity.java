/*
 * Shows paged search results for a keyword and lets the user open a rank. The single list ranks
 * backs the adapter. Pulling down clears it and fetches page 1; pulling up raises pn and appends
 * the next page; a failed request steps pn back. Tapping the keyword reopens SearchActivity with
 * it. The code-10 result then decides in onActivityResult whether to fetch again. Every response,
 * success or failure, ends the refresh indicator.
 */
package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.adapter.MyRanksAdapter;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {
	String keyWord;
	PullToRefreshListView rankList;
	ListView list;
	List<Rank> ranks;
	TextView result_keyword;
	RequestQueue mQueue;
	MyRanksAdapter adapter;
	/**
	 * When false, initData skips fetching. onActivityResult clears it when the same keyword comes
	 * back.
	 */
	boolean mark = true;
	LinearLayout loadingLayout;
	/**
	 * Last page number requested, starting at 1.
	 */
	int pn = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_search_result_main);
		keyWord = getIntent().getStringExtra("searchKeyWord");
		mQueue = Volley.newRequestQueue(this);
		initView();
	}

	private void initView() {
		loadingLayout = (LinearLayout) findViewById(R.id.ResultloadingLayout);
		ranks = new ArrayList<Rank>();
		result_keyword = (TextView) findViewById(R.id.result_keyword);
		result_keyword.setText(keyWord);
		result_keyword.setOnClickListener(this);
		ImageView result_back = (ImageView) findViewById(R.id.result_back);
		result_back.setOnClickListener(this);
		ImageView result_home = (ImageView) findViewById(R.id.result_home);
		result_home.setOnClickListener(this);
		rankList = (PullToRefreshListView) findViewById(R.id.result_ranklist);
		// 设置下拉刷新和上拉加载
		rankList.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置监听的回调
		rankList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("onPullDownToRefresh.........");
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Clearing before the request leaves the list empty until page 1 arrives.
				ranks.clear();
				adapter.notifyDataSetChanged();
				pn = 1;
				// 请求数据
				getData(keyWord, 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("OnPullUpToRefresh...........");
				// The counter goes up before the request and the error callback lowers it. For
				// example, a failed fetch of page 3 leaves pn at 2, so the next pull-up asks for
				// page 3 again.
				pn ++;
				getData(keyWord,pn);
			}
		});
		rankList.setOnItemClickListener(new myItemClickListener());
		list = rankList.getRefreshableView();
		registerForContextMenu(list);
		// The adapter wraps ranks itself, so the callbacks append to it and then notify.
		adapter = new MyRanksAdapter(ranks, this);
		list.setAdapter(adapter);
		initData();
	}

	// 获取数据
	private void getData(final String kw, int pn) {
		kw.getBytes();
		/**
		 * 如果kw中有汉字,需要对其进行UTF-8编码
		 */
		String temp = null;
		try {
			// Encodes the keyword as UTF-8 form data: spaces become + and non-ASCII characters
			// become percent escapes.
			temp = URLEncoder.encode(kw, "UTF-8");
			JsonObjectRequest jor = new JsonObjectRequest("https://api.ranks.example/v2/search" + "?kw=" + temp + "&pn=" + pn, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							loadingLayout.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
							// A null parse result appends nothing and shows a toast instead.
							List<Rank> tempList = PublicUtils.resolveJsonRankList(response, 0);
							if (tempList != null) {

								for (Rank rank : tempList) {
									ranks.add(rank);
								}
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(SearchResultActivity.this, "\u6ca1\u6709\u4e86", Toast.LENGTH_SHORT).show();
							}

							// Runs on every success, so the pull indicator stops whether or not
							// rows were added.
							rankList.onRefreshComplete();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The field is qualified because the parameter pn of getData shadows
							// it.
							SearchResultActivity.this.pn--;
							loadingLayout.setVisibility(View.GONE);
							rankList.onRefreshComplete();
							Toast.makeText(SearchResultActivity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
						}
					});
			mQueue.add(jor);
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not reached; if it were, no request
			// would be queued.
			e.printStackTrace();
		}

	}

	private void initData() {
		// Loads page 1 from an empty list, but only when mark allows it.
		if (mark) {
			ranks.clear();
			pn = 1;
			getData(keyWord, pn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_back:
			finish();
			break;
		case R.id.result_keyword:
			Intent intent = new Intent(SearchResultActivity.this, SearchActivity.class);
			intent.putExtra("searchKeyWord", keyWord);
			startActivityForResult(intent, 0);
			break;
		case R.id.result_home:
			finish();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the image loader's memory cache and drops the loaded ranks.
		ImageLoader.getInstance().clearMemoryCache();
		if (ranks != null) {
			ranks.clear();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 10 comes from SearchActivity.intentTo. The same keyword keeps the current results.
		// A different one updates the title, and initData reloads from page 1.
		if (resultCode == 10) {
			if (data.getStringExtra("searchKeyWord").equals(keyWord)) {
				mark = false;
			} else {
				keyWord = data.getStringExtra("searchKeyWord");
				result_keyword.setText(keyWord);
				mark = true;
			}
			initData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 点击item项进入投票页面
	private class myItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The refreshable list counts one row before the results, so position p maps to
			// ranks[p - 1] and position 0 is ignored.
			if (position - 1 >= 0) {
				Intent intent = new Intent(SearchResultActivity.this, OptionsActivity.class);
				intent.putExtra("rankId", String.valueOf(ranks.get(position - 1).getRankId()));
				intent.putExtra("rankImage", ranks.get(position - 1).getImageUrl());
				startActivity(intent);
			}

		}

	}
}
