/*
 * Shows the category home page: sixteen label-and-row pairs, each row a horizontal RecyclerView of
 * rank items. onCreateView binds the views first, then getData fetches every category;
 * homeStrToJson parses the reply into HomeList and initData binds one adapter per loaded category.
 * When a row nears its end, MyOnScrollListener calls upadateTypeData to append the next page.
 * HomeList, isScroll, PageScroll and AdapterList are parallel lists indexed by row position, and
 * the type and typeList IDs use the same index. Pull-to-refresh reruns getData, which clears and
 * rebuilds all four lists.
 */
package net.solbevo.app.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.OptionsActivity;
import net.solbevo.app.R;
import net.solbevo.app.TypeRankActivity;
import net.solbevo.app.adapter.HomeTypeAdapter;
import net.solbevo.app.bean.MyType;
import net.solbevo.app.bean.NewHome;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.utils.MyViewPager;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypeFragment extends Fragment  implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

	private View view;
	/**
	 * Its spinner stops in homeStrToJson or in the getData error listener.
	 */
	SwipeRefreshLayout swip;
	RequestQueue mQueue;
	/**
	 * Display width in pixels; initData shifts even rows by a third of it.
	 */
	int width;
	
	/**
	 * One entry per category in server order; entry i feeds label i and row i.
	 */
	List<NewHome> HomeList;
	List<TextView> typeTv;
	List<RecyclerView> typeListLv;
	public MyViewPager parentViewPager;
	/**
	 * Per-row gate for page loads: cleared when a load starts and set again when it ends, so each
	 * row has at most one scroll-driven request in flight.
	 */
	List<Boolean> isScroll; 
	/**
	 * Last page loaded per row; initData starts it at 1, so the first scroll load asks for page 2.
	 */
	List<Integer> PageScroll;
	List<HomeTypeAdapter> AdapterList;
	/**
	 * Label view IDs; entry i pairs with the RecyclerView ID typeList[i].
	 */
	static final int[] type = new int[]{
		R.id.homeTypeMingXing,R.id.homeTypeChuangYi,R.id.homeTypeFuShi,
		R.id.homeTypeYinShi,R.id.homeTypeYunDong,R.id.homeTypeWenYi,
		R.id.homeTypeLvYou,R.id.homeTypeJiaJu,R.id.homeTypeQiChe,
		R.id.homeTypeMuYin,R.id.homeTypeBaoJian,R.id.homeTypeYouXi,
		R.id.homeTypeZiRan,R.id.homeTypeQiYe,R.id.homeTypeChongWu,
		R.id.homeTypeXiaoYuan};
	static final int[] typeList = new int[]{
		R.id.homeTypeMingXingList,R.id.homeTypeChuangYiList,R.id.homeTypeFuShiList,
		R.id.homeTypeYinShiList,R.id.homeTypeYunDongList,R.id.homeTypeWenYiList,
		R.id.homeTypeLvYouList,R.id.homeTypeJiaJuList,R.id.homeTypeQiCheList,
		R.id.homeTypeMuYinList,R.id.homeTypeBaoJianList,R.id.homeTypeYouXiList,
		R.id.homeTypeZiRanList,R.id.homeTypeQiYeList,R.id.homeTypeChongWuList,
		R.id.homeTypeXiaoYuanList};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gm_type, container,false);
		// initView must run before getData, because the response callbacks use the lists and swip
		// that it creates.
		initView();
		getData();
		return view;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// A new queue is made on each view creation, since onDestroyView stops the previous one.
		mQueue = Volley.newRequestQueue(getActivity());
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		
		HomeList = new ArrayList<NewHome>();
		typeTv = new ArrayList<TextView>();
		typeListLv = new ArrayList<RecyclerView>();
		swip = (SwipeRefreshLayout) view.findViewById(R.id.swip);
		swip.setOnRefreshListener(this);
		swip.setColorSchemeResources(R.color.gm_new_yellow,R.color.gm_yanghong,
				R.color.gm_green);
		
		isScroll = new ArrayList<Boolean>();
		PageScroll = new ArrayList<Integer>();
		AdapterList = new ArrayList<HomeTypeAdapter>();
		
		for (int i = 0; i < type.length; i++) {
			typeTv.add((TextView) view.findViewById(type[i]));
			typeTv.get(i).setOnClickListener(this);
			RecyclerView twv = (RecyclerView) view.findViewById(typeList[i]);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
			linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			twv.setLayoutManager(linearLayoutManager);
			// The listener keeps the row index i, which it uses to index the parallel lists.
			twv.setOnScrollListener(new MyOnScrollListener(i));
			typeListLv.add(twv);
			typeListLv.get(i).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On ACTION_DOWN the parent pager is told not to intercept, so horizontal
					// drags reach the row; ACTION_UP releases it. Returning false lets the
					// RecyclerView still handle the event. parentViewPager is not assigned in this
					// class, so the owner must set it before any row is touched.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						parentViewPager.requestDisallowInterceptTouchEvent(true);
					}else if (event.getAction() == MotionEvent.ACTION_UP) {  
						parentViewPager.requestDisallowInterceptTouchEvent(false);  
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * The URL uses the 1-based row position, not the category's typeId: for tid 0 with PageScroll
	 * 1 it requests /ranks/1?pn=2. On success the ranks are appended and the gate reopens. A null
	 * parse result only shows a toast and leaves isScroll false, so that row asks for no more
	 * pages. A network error reopens the gate, so the next qualifying scroll retries.
	 */
	private void upadateTypeData(final int tid) {
		// PageScroll advances only on success, so a failed page is requested again.
		int page = PageScroll.get(tid)+1;
		String url = "https://app.rankhub.example/v2/ranks/"+(tid+1)+"?pn="+page;
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				List<Rank> tempRanks = PublicUtils.resolveJsonRankList(response,0);
				if (tempRanks != null) {
					isScroll.set(tid, true);
					PageScroll.set(tid, PageScroll.get(tid)+1);
					for (Rank rank : tempRanks) {
						HomeList.get(tid).getList().add(rank);
					}
					AdapterList.get(tid).notifyDataSetChanged();
				}else {
					Toast.makeText(getActivity(), "木有了", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isScroll.set(tid, true);
				Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		});
		// The tag lets onDestroyView cancel pending requests from this fragment.
		jor.setTag(this);
		mQueue.add(jor);
	}

	private void getData() {
		String url = "https://app.rankhub.example/v3/type";
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Clearing the lists before rebuilding makes a refresh replace the rows instead of
				// appending to them.
				HomeList.clear();
				isScroll.clear();
				PageScroll.clear();
				AdapterList.clear();
				if (response != null) {
					homeStrToJson(response);
					initData();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				swip.setRefreshing(false);
				Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
			}
		});
		jor.setTag(this);
		mQueue.add(jor);
	}

	private void initData() {
		// only as many types as were actually loaded
		int count = Math.min(typeTv.size(), HomeList.size());
		// Categories beyond sixteen are dropped, and labels beyond the loaded count keep their
		// layout text and get no adapter.
		for (int i = 0; i < count; i++) {
			isScroll.add(true);//初始化是否在下拉中
			PageScroll.add(1);//刷新到的记录点
			typeTv.get(i).setText(HomeList.get(i).getTypeName().replaceAll("\\r\\n", ""));
			HomeTypeAdapter adapter = new HomeTypeAdapter(getActivity(),HomeList.get(i).getList());
			AdapterList.add(adapter);
			adapter.setOnItemClickLitener(new MyOnItemClickListener(i));
			typeListLv.get(i).setAdapter(adapter);
		}
		//界面偏移
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < typeTv.size(); i++) {
					if (i%2 == 0) {
						typeListLv.get(i).scrollBy(width/3, 0);
					}
				}
			}
		}, 500);
	}

	/**
	 * Expects {"ret":[{typeId, typeName, rankList:[{rankId, title, imageUrl}]}]}. It stops the
	 * spinner first, whatever the outcome. A "ret" that prints as null shows a toast and adds
	 * nothing. Any JSON exception ends parsing early, keeping the categories already added, and
	 * initData then binds only those.
	 */
	private void homeStrToJson(JSONObject retJo) {
		try {
			swip.setRefreshing(false);
			if (!(retJo.get("ret").toString().equals("null"))) {
				JSONArray ja = retJo.getJSONArray("ret");
				int len = ja.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo = ja.getJSONObject(i);
					NewHome newHome = new NewHome();
					newHome.setTypeId(jo.getInt("typeId"));
					newHome.setTypeName(jo.getString("typeName"));
					JSONArray rankJa = jo.getJSONArray("rankList");
					int rankLen = rankJa.length();
					// An empty rankList adds the category without calling setList.
					if (rankJa != null && rankLen != 0) {
						List<Rank> listRank = new ArrayList<Rank>();
						for (int j = 0; j < rankLen; j++) {
							JSONObject rankJo = rankJa.getJSONObject(j);
							Rank rank = new Rank();
							rank.setRankId(rankJo.getInt("rankId"));
							rank.setTitle(rankJo.getString("title"));
							rank.setImageUrl(rankJo.getString("imageUrl"));
							listRank.add(rank);
						}
						newHome.setList(listRank);
					}
					HomeList.add(newHome);
				}
			}else {
				Toast.makeText(getActivity(), "数据加载失败，请下拉刷新", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 视图没了就不再接收回复，下次建视图时重建队列
		mQueue.cancelAll(this);
		mQueue.stop();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onRefresh() {
		getData();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < type.length; i++) {
			Log.i("TAG", i+"");
			// The i < HomeList.size() check ignores labels whose category has not loaded.
			if (v.getId() == type[i] && i < HomeList.size()) {
				Intent intent = new Intent(getActivity(),TypeRankActivity.class);
				MyType myType = new MyType();
				myType.setTypeId(HomeList.get(i).getTypeId());
				// The regex removes each CRLF pair, matching the label text set in initData.
				myType.setTypeName(HomeList.get(i).getTypeName().replaceAll("\\r\\n", ""));
				intent.putExtra("type", myType);
				startActivity(intent);
				break;
			}
		}
		
	}
	
	/**
	 * Looks up the tapped rank in HomeList by row index and adapter position, then passes its
	 * rankId as a string along with its image URL.
	 */
	private class MyOnItemClickListener implements HomeTypeAdapter.OnItemClickLitener{
		int item;
		public MyOnItemClickListener(int item) {
			this.item = item;
		}
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(getActivity(),OptionsActivity.class);
			intent.putExtra("rankId", HomeList.get(item).getList().get(position).getRankId()+"");
			intent.putExtra("rankImage",  HomeList.get(item).getList().get(position).getImageUrl());
			startActivity(intent);
		}
	}
	
	private class MyOnScrollListener extends RecyclerView.OnScrollListener{
		int item;
		public MyOnScrollListener(int i) {
			item = i;
		}
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// The check needs exact equality with list size minus five. With 20 items it fires
			// when adapter position 15 is the first visible child.
			if (isScroll.get(item) 
					&& HomeList.get(item).getList().size()-5 
					== recyclerView.getChildPosition(recyclerView.getChildAt(0))) {
				// The gate closes before the request, so further scroll callbacks do not start a
				// second load.
				isScroll.set(item, false);
				upadateTypeData(item);
			}
		}
	}

}
