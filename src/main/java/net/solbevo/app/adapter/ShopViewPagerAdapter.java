/*
 * Pager adapter with one OptionsShopFragment per shop: each fragment receives its Shop serialized
 * as "shop" plus the rankId, and the page count is the shop list size.
 */
package net.solbevo.app.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import net.solbevo.app.OptionsShopFragment;
import net.solbevo.app.bean.Shop;

/**
 * 选项关联的商品，每个商品一个 OptionsShopFragment
 */
public class ShopViewPagerAdapter extends FragmentPagerAdapter {
	List<Shop> shops;
	int rankId;

	public ShopViewPagerAdapter(FragmentManager fm, List<Shop> shops, int rankId) {
		super(fm);
		this.shops = shops;
		this.rankId = rankId;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = new OptionsShopFragment();
		Bundle b = new Bundle();
		b.putSerializable("shop", shops.get(position));
		// Every page gets the same rankId given to the constructor, whatever its position.
		b.putInt("rankId", rankId);
		f.setArguments(b);
		return f;
	}

	@Override
	public int getCount() {
		return shops.size();
	}
}
