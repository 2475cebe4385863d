/*
 * Shows the RankOption list passed in the intent as swipeable PowerPointFragment pages with a
 * circle indicator. Each page receives its option and its 1-based number through arguments.
 * Analytics sessions are reported in onResume and onPause.
 */
package net.solbevo.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.solbevo.app.bean.RankOption;
import com.viewpagerindicator.CirclePageIndicator;

public class PowerPointActivity extends FragmentActivity {

	
	List<RankOption> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powerpointview);
		
		// The intent must carry this list, because the adapter reads it both for the page count
		// and for each page's option.
		list = (List<RankOption>) getIntent().getSerializableExtra("power");
		
		ViewPager pager = (ViewPager) findViewById(R.id.powerpoint_pager);
		pagerAdapter adapter = new pagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
		mIndicator.setViewPager(pager);
		
		
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 旋转屏幕时新的页面还要用意图里的这个列表
		if (isFinishing()) {
			list.clear();
		}
	}

	private class pagerAdapter extends FragmentPagerAdapter{

		public pagerAdapter(FragmentManager fm) {
			super(fm);
	
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only for pages it has not created yet; position 0
			// gets nums 1, and position 2 gets nums 3.
			Fragment f = new PowerPointFragment();
			Bundle b = new Bundle();
			b.putSerializable("object", list.get(position));
			b.putInt("nums", (position+1));
			f.setArguments(b);
			return f;
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
	}
}
