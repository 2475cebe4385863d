/*
 * Screen with three tabbed pages of the user's ranks: collected, re-arranged and voted. The pager
 * adapter builds a fresh MyRankItemFragment per position, passing the position as the "taget"
 * argument, and tab clicks and page swipes both lead to selectTab recoloring the labels. The same
 * click handler also closes the screen from the back button.
 */
package net.solbevo.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

/**
 * 我的榜单：收藏的、重排的、投过票的
 */
public class MyRankActivity extends BaseActivity {
	/**
	 * This order defines the page indexes 0, 1 and 2 that are passed to the fragments as "taget".
	 */
	static final int[] tabs = new int[]{R.id.myrank_tab_collect, R.id.myrank_tab_reset, R.id.myrank_tab_voted};
	static final int red = Color.parseColor("#FD6162");
	static final int darkgrey = Color.parseColor("#1b1b1b");
	ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_myrank);
		findViewById(R.id.back_public).setOnClickListener(this);
		((TextView) findViewById(R.id.titlename_public)).setText("我的榜单");
		mPager = (ViewPager) findViewById(R.id.myrank_pager);
		mPager.setAdapter(new MyRankPagerAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		for (int tab : tabs) {
			findViewById(tab).setOnClickListener(this);
		}
		// Highlights the first label by hand, since no page-change event fires for the initial
		// page.
		selectTab(0);
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			((TextView) findViewById(tabs[i])).setTextColor(i == position ? red : darkgrey);
		}
	}

	@Override
	public void onClick(View v) {
		// There is no return after finish, so the loop below still runs; the back id matches no
		// tab and changes nothing.
		if (v.getId() == R.id.back_public) {
			finish();
		}
		for (int i = 0; i < tabs.length; i++) {
			if (v.getId() == tabs[i]) {
				mPager.setCurrentItem(i);
			}
		}
	}

	private class MyRankPagerAdapter extends FragmentPagerAdapter {

		public MyRankPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter keeps fragments it has already added, so this runs at most once
			// per position for a given FragmentManager.
			Fragment f = new MyRankItemFragment();
			Bundle b = new Bundle();
			b.putInt("taget", position);//0 收藏，1 重排，2 投过票
			f.setArguments(b);
			return f;
		}

		@Override
		public int getCount() {
			// The page count is tied to the number of tab labels, three.
			return tabs.length;
		}
	}
}
