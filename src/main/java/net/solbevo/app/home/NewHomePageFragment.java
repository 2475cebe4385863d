/*
 * Builds the home screen: a slide banner on top and eight category rows, each with a title and a
 * horizontal list of ranks. On view creation it creates the lists, wires up the views, then sends
 * requests for the slides, the home data and a version file on one Volley queue. The home response
 * fills HomeList, and initData then matches each entry to its row by index. Scrolling near the end
 * of a row loads and appends the next page. A scheduler moves the banner on every three seconds
 * through a main-thread Handler. Pull-to-refresh repeats the slide and home requests.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.solbevo.app.OptionsActivity;
import net.solbevo.app.R;
import net.solbevo.app.SearchActivity;
import net.solbevo.app.TypeRankActivity;
import net.solbevo.app.UpdateService;
import net.solbevo.app.adapter.HomeHeaderPagerAdapter;
import net.solbevo.app.adapter.HomeTypeAdapter;
import net.solbevo.app.bean.MySlide;
import net.solbevo.app.bean.MyType;
import net.solbevo.app.bean.NewHome;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.utils.MyViewPager;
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

/******
 * 
 * NewHomePageFragment首页
 * 
 *****/
public class NewHomePageFragment extends Fragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	/**
	 * The two arrays line up by index: entry i of type is a category's title view and entry i of
	 * typeList is that category's list. Their length of eight sets how many rows initView builds
	 * and how many entries initData reads.
	 */
	static final int[] type={R.id.homeTypeMingXing,R.id.homeTypeChuangYi,R.id.homeTypeFuShi,R.id.homeTypeYinShi,R.id.homeTypeYunDong,R.id.homeTypeWenYi,R.id.homeTypeLvYou,R.id.homeTypeJiaJu};
	static final int[] typeList={R.id.homeTypeMingXingList,R.id.homeTypeChuangYiList,R.id.homeTypeFuShiList,R.id.homeTypeYinShiList,R.id.homeTypeYunDongList,R.id.homeTypeWenYiList,R.id.homeTypeLvYouList,R.id.homeTypeJiaJuList};
	/**
	 * AdapterList, HomeList, PageScroll, isScroll, typeTv and typeListLv are parallel lists, all
	 * indexed by the row position i from 0 to 7.
	 */
	List<HomeTypeAdapter> AdapterList;
	List<NewHome> HomeList;
	List<Integer> PageScroll;	//记录每种分类的页数
	/**
	 * isScroll is set false while a next-page request for that row is pending, so scroll events
	 * during the wait send no second request.
	 */
	List<Boolean> isScroll;	//判断是否能刷新每种分类
	List<TextView> typeTv;
	/**
	 * Assigned from outside this class. The row touch listeners call it on every down and up
	 * event, so it must be set before the user touches a row.
	 */
	public MyViewPager parentViewPager;
	List<RecyclerView> typeListLv;
	Context context;
	private ScheduledExecutorService scheduledExecutorService;  
    
    /**
     * Written by ViewPagerTask on the executor thread and read by handler on the main thread.
     */
    private int currentItem = 0; 
    List<MySlide> slideList;
    ViewPager mPager;
    HomeHeaderPagerAdapter pagerAdapter;
	View view;
	RequestQueue mQueue;
	DisplayImageOptions options;
	SwipeRefreshLayout swip;
	/**
	 * Screen width in pixels, used only to shift the even rows by a third in initData.
	 */
	int width;
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.gm_new_homep, container,false);
		context=getActivity();
		// A new queue is made on each view creation and shared by every request in this fragment.
		mQueue = Volley.newRequestQueue(context);
		options=PublicUtils.getDisplayImageOptions();
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// initView must run first, because it creates the lists and adapter that the callbacks of
		// initSlide and getData fill.
		initView();
		initSlide();
		getData();
		CheckVersion();
		return view;
	}
	/**
	 * Runs after homeStrToJson has filled HomeList. It loops over the eight title views, so
	 * HomeList must hold at least eight entries, entry i for row i, or get(i) throws. Each row
	 * starts at page 1 with loading allowed.
	 */
	private void initData(){
		
		for(int i=0;i<typeTv.size();i++){
			isScroll.add(true);
			PageScroll.add(1);
			// The regex removes each carriage-return plus line-feed pair from the category name
			// sent by the server.
			typeTv.get(i).setText(HomeList.get(i).getTypeName().replaceAll("\\r\\n", ""));
			HomeTypeAdapter adapter=new HomeTypeAdapter(getActivity(), HomeList.get(i).getList());
			AdapterList.add(adapter);
			// The listener keeps the row index, so a click looks up the item in this row's
			// HomeList entry.
			adapter.setOnItemClickLitener(new MyOnItemClickListener(i));
			typeListLv.get(i).setAdapter(adapter);
		}
		// Posted to the main thread to run 500 ms later. Rows 0, 2, 4 and 6 are scrolled by
		// width/3 (on a 1080 px screen that is 360 px), which offsets them from the odd rows.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				for(int i=0;i<typeTv.size();i++){
					if(i%2==0){
						typeListLv.get(i).scrollBy(width/3, 0);
					}
				}
			}
		}, 500);
		

	}

	private void getData(){
		//首页
		JsonObjectRequest jor=new JsonObjectRequest("https://app.rankapp.example/v2/index", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The per-row lists are cleared before parsing because initData adds to them.
				// Without this, a refresh would push them past eight entries and break the index
				// match with the row views.
				HomeList.clear();
				isScroll.clear();
				PageScroll.clear();
				AdapterList.clear();
				if(response!=null){
					homeStrToJson(response);
					initData();
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On success the spinner is stopped in homeStrToJson. Here it is stopped on a
				// failed request.
				swip.setRefreshing(false);
				Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
			}
		});
		mQueue.add(jor);
	}
	private void homeStrToJson(JSONObject retJo){
		try {
			// The spinner is stopped first, so it stops even when parsing then throws.
			swip.setRefreshing(false);
			// A JSON null under "ret" prints as "null", which leads to the failure toast instead
			// of parsing.
			if(!retJo.get("ret").toString().equals("null")){//判断网络数据有没有问题
				JSONArray ja=retJo.getJSONArray("ret");
				
				int len=ja.length();
				for(int i=0;i<len;i++){
					JSONObject jo=ja.getJSONObject(i);
					NewHome newHome=new NewHome();
					newHome.setTypeId(jo.getInt("typeId"));
					newHome.setTypeName(jo.getString("typeName"));
					
					//解析里面的RankList数组
					JSONArray rankJa=jo.getJSONArray("rankList");
					int rankLen=rankJa.length();
					// When rankList is empty, setList is skipped, and the entry keeps whatever
					// list NewHome starts with.
					if(rankJa!=null&&rankLen!=0){
						List<Rank> listRank=new ArrayList<Rank>();
						for(int j=0;j<rankLen;j++){
							JSONObject rankJo=rankJa.getJSONObject(j);
							Rank rank=new Rank();
							rank.setRankId(rankJo.getInt("rankId"));
							rank.setTitle(rankJo.getString("title"));
							rank.setImageUrl(rankJo.getString("imageUrl"));
							listRank.add(rank);
						}
						newHome.setList(listRank);
					}
					//结束
					HomeList.add(newHome);
				}
			}else{
				Toast.makeText(context, "数据加载失败，请下拉刷新", Toast.LENGTH_SHORT).show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Bound to the looper of the thread that builds the fragment. ViewPagerTask posts here so that
	 * setCurrentItem runs on that thread and not on the executor.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           mPager.setCurrentItem(currentItem); 
       }
   };

   boolean isStopThread=true;	//控制广告页是否自动轮播
   /** 
    * 定时切换广告图片 
    */  
   private class ViewPagerTask implements Runnable{  
       @Override  
       public void run() {  
    	   // The size check keeps the modulo off zero when no slides have loaded. The modulo wraps
    	   // the index: with 3 slides, 2 becomes 0.
    	   if(isStopThread && slideList.size() > 0){
    		   currentItem = (currentItem + 1)%slideList.size();  
               handler.obtainMessage().sendToTarget();  
    	   }
       }  

   }  
	
	
	private void initSlide(){
		//获取广告页
		JsonObjectRequest jor=new JsonObjectRequest("https://app.rankapp.example/v2/slide", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// slideList is the same list object handed to pagerAdapter in initView, so
				// refilling it in place and notifying updates the banner.
				slideList.clear();
				if(response!=null){
					
					resolveJsonSlide(response);
					pagerAdapter.notifyDataSetChanged();
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
			}
		});
		mQueue.add(jor);
	}
	/**
	 * Fills slideList with MySlide items from the "ret" array. A bad item ends the loop, and the
	 * slides before it are kept.
	 */
	private void resolveJsonSlide(JSONObject jsonObject){
		try {
			if(!jsonObject.get("ret").toString().equals("null")){
				JSONArray ja=jsonObject.getJSONArray("ret");
				int len=ja.length();
				for(int i=0;i<len;i++){
					JSONObject jo=ja.getJSONObject(i);
					MySlide slide=new MySlide();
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
	private void initView() {
		HomeList=new ArrayList<NewHome>();
		slideList=new ArrayList<MySlide>();
		typeTv=new ArrayList<TextView>();
		typeListLv = new ArrayList<RecyclerView>();
		isScroll=new ArrayList<Boolean>();
		PageScroll=new ArrayList<Integer>();
		AdapterList=new ArrayList<HomeTypeAdapter>();
		mPager=(ViewPager)view.findViewById(R.id.home_page_header);
		//刷新UI
		swip=(SwipeRefreshLayout)view.findViewById(R.id.swip);
		//搜索
		view.findViewById(R.id.gmNewSearch).setOnClickListener(this);
		swip.setOnRefreshListener(this);
		swip.setColorSchemeResources(R.color.gm_new_yellow, R.color.gm_yanghong, R.color.gm_green);
		//两种排名
		LinearLayout homeLeft=(LinearLayout)view.findViewById(R.id.home_rank_left);
		LinearLayout homeRight=(LinearLayout)view.findViewById(R.id.home_rank_right);
		homeLeft.setOnClickListener(this);
		homeRight.setOnClickListener(this);
		
		// The adapter gets the slideList reference, which initSlide later refills.
		pagerAdapter=new HomeHeaderPagerAdapter(getActivity().getSupportFragmentManager(),slideList);
		CirclePageIndicator mIndicator=(CirclePageIndicator) view.findViewById(R.id.home_CircelIndicator);
		mPager.setAdapter(pagerAdapter);
		mIndicator.setViewPager(mPager);
		// Turns pull-to-refresh off while the banner is being dragged or settling, and on again
		// when it is idle. This keeps a horizontal swipe from starting a refresh.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			    //ViewPager滑动时禁用下拉刷新，空闲(0)时恢复
			    enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);  
				
			}
			protected void enableDisableSwipeRefresh(boolean enable) {
		        if (swip != null) {
		            swip.setEnabled(enable);
		        }
		    }
		});
		
		
		//控制listview刷新
		
		for(int i=0;i<type.length;i++){
			
			// Each title is clickable; onClick maps its view id to a category.
			typeTv.add((TextView)view.findViewById(type[i]));
			typeTv.get(i).setOnClickListener(this);
			RecyclerView twv=(RecyclerView)view.findViewById(typeList[i]);
			LinearLayoutManager layout=new LinearLayoutManager(getActivity());
			layout.setOrientation(LinearLayoutManager.HORIZONTAL);
			twv.setLayoutManager(layout);
			// The listener gets the row index i, which it uses to read HomeList, isScroll and
			// PageScroll for this row.
			twv.setOnScrollListener(new MyOnScrollListener(i));
			typeListLv.add(twv);
			
			//事件分发：触摸横向列表时禁止父ViewPager拦截
			typeListLv.get(i).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On touch-down, the parent pager is told not to intercept, so a horizontal
					// drag stays in the row. Touch-up hands control back. Returning false lets the
					// RecyclerView still handle the event.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						parentViewPager.requestDisallowInterceptTouchEvent(true); 
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						
						parentViewPager.requestDisallowInterceptTouchEvent(false); 
					}
					return false;
				}
			});
		}
		
		
		//开启广告页
		/** 
        *通过定时器执行ViewPagerTask 
        */  
	    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
	   // The first banner step comes after 3 seconds, then each step starts 3 seconds after the
	   // last one ends.
	   scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 3, 3, TimeUnit.SECONDS);  
	}
	/**
	 * tid is the 0-based row index, while the server category is tid+1. For example, row 2 on page
	 * 1 requests category 3 with pn=2. A null result leaves isScroll false, so that row never asks
	 * again. An error sets it true so a later scroll can retry.
	 */
	private void upadateTypeData(final int tid){
		int page = PageScroll.get(tid) + 1;
		String url = "https://app.rankapp.example/v2/ranks/" + (tid + 1) + "?pn="+ page;

		JsonObjectRequest jor  = new JsonObjectRequest(url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						List<Rank> tempRanks = PublicUtils
								.resolveJsonRankList(response, 0);//判断是否为空
						if (tempRanks != null) {
							//可以刷新
							isScroll.set(tid,true);
							// The page count goes up only on success, so a failed page is asked
							// for again next time.
							PageScroll.set(tid, PageScroll.get(tid)+1);
							for(Rank rank : tempRanks){
								// New ranks are appended to the row's list in HomeList, then that
								// row's adapter is notified.
								HomeList.get(tid).getList().add(rank);
							}
							AdapterList.get(tid).notifyDataSetChanged();
						}else{
							//不可以刷新
							Toast.makeText(getActivity(), "木有了", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// 允许再次加载
						isScroll.set(tid, true);
						Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jor);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops further banner steps; onCreateView creates a new executor through initView.
		scheduledExecutorService.shutdown();//停止轮播，建视图时重开
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onClick(View v) {
		// The two rank panels, search and the eight category titles each open their own activity.
		switch (v.getId()) {
		case R.id.home_rank_left:
			Intent intent1= new Intent(context, net.solbevo.app.HotRankActivity.class);
			startActivity(intent1);
			break;
		case R.id.home_rank_right:
			Intent intent2 = new Intent(context, net.solbevo.app.ChoicenessShopsActivity.class);
			startActivity(intent2);
			break;
		case R.id.gmNewSearch:
			Intent intent=new Intent(context,SearchActivity.class);
			startActivity(intent);
			break;
		// The category ids 1 to 8 follow the order of the type array, so they match the tid+1 used
		// in upadateTypeData.
		case R.id.homeTypeMingXing:
			MyType myType = new MyType();
			myType.setTypeId(1);
			myType.setTypeName("明星娱乐");
			Intent intent3 = new Intent(context, TypeRankActivity.class);
			intent3.putExtra("type", myType);
			startActivity(intent3);
			break;
		case R.id.homeTypeChuangYi:
			MyType myType2 = new MyType();
			myType2.setTypeId(2);
			myType2.setTypeName("创意设计");
			Intent intent4 = new Intent(context, TypeRankActivity.class);
			intent4.putExtra("type", myType2);
			startActivity(intent4);
			break;
		case R.id.homeTypeFuShi:
			MyType myType3 = new MyType();
			myType3.setTypeId(3);
			myType3.setTypeName("服饰美容");
			Intent intent5 = new Intent(context, TypeRankActivity.class);
			intent5.putExtra("type", myType3);
			startActivity(intent5);
			
			break;
		case R.id.homeTypeYinShi:
			MyType myType4 = new MyType();
			myType4.setTypeId(4);
			myType4.setTypeName("饮食特产");
			Intent intent6 = new Intent(context, TypeRankActivity.class);
			intent6.putExtra("type", myType4);
			startActivity(intent6);
			break;
		case R.id.homeTypeYunDong:
			MyType myType5 = new MyType();
			myType5.setTypeId(5);
			myType5.setTypeName("运动户外");
			Intent intent7 = new Intent(context, TypeRankActivity.class);
			intent7.putExtra("type", myType5);
			startActivity(intent7);
			break;
		case R.id.homeTypeWenYi:
			MyType myType6 = new MyType();
			myType6.setTypeId(6);
			myType6.setTypeName("文艺活动");
			Intent intent8 = new Intent(context, TypeRankActivity.class);
			intent8.putExtra("type", myType6);
			startActivity(intent8);
			break;
		case R.id.homeTypeLvYou:
			MyType myType7 = new MyType();
			myType7.setTypeId(7);
			myType7.setTypeName("旅游休闲");
			Intent intent9 = new Intent(context, TypeRankActivity.class);
			intent9.putExtra("type", myType7);
			startActivity(intent9);
			break;
		case R.id.homeTypeJiaJu:
			MyType myType8 = new MyType();
			myType8.setTypeId(8);
			myType8.setTypeName("家居办公");
			Intent intent10 = new Intent(context, TypeRankActivity.class);
			intent10.putExtra("type", myType8);
			startActivity(intent10);
			break;
		}
	}

	private class MyOnScrollListener extends RecyclerView.OnScrollListener{
		int item;
		public MyOnScrollListener(int i){
			item = i;
		}
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// A new page is asked for only when the first child on screen sits exactly at list
			// size minus 5. For example, with 20 ranks it fires when item 15 is the first visible
			// one.
			if(isScroll.get(item)){
				//可以刷新
				if(HomeList.get(item).getList().size()-5==recyclerView.getChildPosition(recyclerView.getChildAt(0))){
					//不能刷新
					isScroll.set(item, false);
					upadateTypeData(item);
				}
			}
		}
		
	}
	
	/**
	 * On click, opens OptionsActivity with the clicked rank's id as a string and its image URL,
	 * both looked up by row and position.
	 */
	private class MyOnItemClickListener implements HomeTypeAdapter.OnItemClickLitener{
		int item;
		public MyOnItemClickListener(int item){
			this.item = item;
		}
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(context,OptionsActivity.class);
			intent.putExtra("rankId", HomeList.get(item).getList().get(position).getRankId()+"");
			intent.putExtra("rankImage",HomeList.get(item).getList().get(position).getImageUrl());
			startActivity(intent);
		}
	}
	/**
	 * Fetches a text file, logs it and passes it to compareVersion. A failed request is ignored
	 * with no message.
	 */
	private void CheckVersion() {
		StringRequest sr = new StringRequest(
				"http://cdn.rankapp.example/android_app/android_version.txt",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i("TAG", response);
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
	 * Expects the response to be JSON with an integer "versionCode". The dialog appears only when
	 * the installed version is lower. Confirming starts UpdateService; cancelling just closes the
	 * dialog. Bad JSON is printed and no dialog is shown.
	 */
	private void compareVersion(String response) {
		try {
			JSONObject jo = new JSONObject(response);
			int versionCode = jo.getInt("versionCode");
			if (PublicUtils.getVersion(context) < versionCode) {
			AlertDialog.Builder dialog=new AlertDialog.Builder(context).setTitle("有新版本，是否更新？")
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent updateIntent=new Intent(context, UpdateService.class);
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
	public void onDestroy() {
		super.onDestroy();
		// Null checks keep this from throwing if the lists were never created.
		if(HomeList!=null)HomeList.clear();
		if(typeListLv!=null)typeListLv.clear();
		if(typeTv!=null)typeTv.clear();
		if(slideList!=null)slideList.clear();
	}
	/**
	 * Sends both requests again. Only the home request's success or error path stops the spinner,
	 * so a failed slide request alone leaves it to getData.
	 */
	@Override
	public void onRefresh() {
		//刷新轮播条及数据
		initSlide();
		getData();
		
	}

}
