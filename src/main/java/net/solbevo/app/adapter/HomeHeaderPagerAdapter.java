/*
 * Pager adapter for the home carousel: each page is a new HomeHeaderFragment carrying its MySlide
 * as the serialized "Slide" argument, and the page count is the slide list size.
 */
package net.solbevo.app.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import net.solbevo.app.HomeHeaderFragment;
import net.solbevo.app.bean.MySlide;

/**
 * 首页轮播图，每张图一个 HomeHeaderFragment
 */
public class HomeHeaderPagerAdapter extends FragmentStatePagerAdapter {
	List<MySlide> slides;

	public HomeHeaderPagerAdapter(FragmentManager fm, List<MySlide> slides) {
		super(fm);
		this.slides = slides;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentStatePagerAdapter drops offscreen fragments and calls this again when they
		// return, so each call must build a complete fragment.
		Fragment f = new HomeHeaderFragment();
		Bundle b = new Bundle();
		b.putSerializable("Slide", slides.get(position));
		f.setArguments(b);
		return f;
	}

	@Override
	public int getCount() {
		return slides.size();
	}
}
