/*
 * Adds no behaviour to ViewPager and has only the attribute-set constructor, so it is meant to be
 * inflated from layouts.
 */
package net.solbevo.app.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主页面的 ViewPager，子页面中横向滑动的列表通过 requestDisallowInterceptTouchEvent 阻止其翻页
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
