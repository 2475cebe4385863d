/*
 * Main screen with four tab pages in a custom ViewPager; tab label clicks call setCurrentItem, and
 * page changes call selectTab, which recolors the labels. The fragments array is built once in
 * onCreate and shared with the inner adapter, which hands those instances out by position. The
 * adapter also gives each TypeFragment it instantiates a reference to this pager.
 */
package net.solbevo.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.solbevo.app.home.FoundFragment;
import net.solbevo.app.home.MallExchangeFragment;
import net.solbevo.app.home.TypeFragment;
import net.solbevo.app.home.UserCenterFragment;
import net.solbevo.app.utils.MyViewPager;

/**
 * 主页面：发现、分类、商城、我的 四个标签
 */
public class MainActivity extends BaseActivity {
	/**
	 * The order of these ids must match the order of fragments, since tab index i selects page i.
	 */
	static final int[] tabs = new int[]{R.id.main_tab_found, R.id.main_tab_type, R.id.main_tab_mall, R.id.main_tab_user};
	static final int red = Color.parseColor("#FD6162");
	static final int darkgrey = Color.parseColor("#1b1b1b");
	MyViewPager mPager;
	Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_mainactivity);
		mPager = (MyViewPager) findViewById(R.id.main_viewpager);
		fragments = new Fragment[]{new FoundFragment(), new TypeFragment(), new MallExchangeFragment(), new UserCenterFragment()};
		// Keeping length - 1 pages offscreen means all four pages stay alive once created, so
		// switching tabs does not destroy and rebuild them.
		mPager.setOffscreenPageLimit(fragments.length - 1);
		mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		for (int tab : tabs) {
			findViewById(tab).setOnClickListener(this);
		}
		// Page 0 is shown first, so its label is highlighted by hand; no page-change event fires
		// for the initial page.
		selectTab(0);
	}

	/**
	 * Colors the label at position red and the rest dark grey; e.g. position 2 makes only
	 * main_tab_mall red.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			((TextView) findViewById(tabs[i])).setTextColor(i == position ? red : darkgrey);
		}
	}

	@Override
	public void onClick(View v) {
		// Maps the clicked view's id to its index in tabs; a view whose id is not in tabs matches
		// nothing and is ignored.
		for (int i = 0; i < tabs.length; i++) {
			if (v.getId() == tabs[i]) {
				mPager.setCurrentItem(i);
			}
		}
	}

	private class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances made in onCreate; FragmentPagerAdapter only calls this when
			// its FragmentManager has no fragment for the position yet.
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			// 重建后恢复的分类页不经 getItem，也要拿到外层的 ViewPager
			if (fragment instanceof TypeFragment) {
				((TypeFragment) fragment).parentViewPager = mPager;
			}
			return fragment;
		}
	}
}
