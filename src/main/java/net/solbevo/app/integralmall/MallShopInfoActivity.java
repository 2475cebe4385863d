/*
 * Shows one credit-store item passed as the serializable "CreditShop" extra: its name, an HTML
 * description in a WebView, swipeable images, and a buy button whose label and action depend on
 * the item's status. Judging by the labels, status 1 is on sale, 2 not started and 3 ended.
 * Tapping buy on an item that is on sale checks login, stock and credit before it opens
 * MallPayActivity with the price and id. onResume and onPause report page timing to the analytics
 * agent.
 */
package net.solbevo.app.integralmall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.solbevo.app.R;
import net.solbevo.app.bean.CreditShop;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.app.utils.PublicUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class MallShopInfoActivity extends FragmentActivity implements View.OnClickListener {

	CreditShop shop;
	/**
	 * Split from the comma-separated sideImgUrl, so "a.jpg,b.jpg" gives two pager pages.
	 */
	String[] images;
	/**
	 * Cached status, read again by onClick.
	 */
	int state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_shop_info);
		initView();
	}

	private void initView() {
		// The extra must be present; the next line dereferences it.
		shop = (CreditShop) getIntent().getSerializableExtra("CreditShop");
		images = shop.getSideImgUrl().split(",");
		ImageView back = (ImageView) findViewById(R.id.back_public);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlename_public);
		title.setText("商品详情");

		TextView shopName = (TextView) findViewById(R.id.shop_info_name);
		Button shopBuybtn = (Button) findViewById(R.id.shop_buy);
		WebView shopConditions = (WebView) findViewById(R.id.shop_info_conditions);
		shopName.setText(shop.getName());
		// Renders the description as HTML with no base URL.
		shopConditions.loadDataWithBaseURL(null, shop.getDesc(), "text/html", "UTF-8", null);
		shopBuybtn.setOnClickListener(this);

		ViewPager pager = (ViewPager) findViewById(R.id.shop_info_pager);
		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
		CirclePageIndicator cIndicator = (CirclePageIndicator) findViewById(R.id.shop_info_CircelIndicator);
		pager.setAdapter(adapter);
		cIndicator.setViewPager(pager);
		state = shop.getStatus();
		// A status outside 1 to 3 leaves the button with its layout defaults.
		if (state == 2) {
			shopBuybtn.setBackgroundResource(R.color.info_save_null);
			shopBuybtn.setText("未开始");
		} else if (state == 3) {
			shopBuybtn.setBackgroundResource(R.color.info_save_null);
			shopBuybtn.setText("已结束");
		} else if (state == 1) {
			// An item on sale with no stock left gets the same ended label as status 3.
			if (shop.getInStockCount() <= 0) {
				shopBuybtn.setBackgroundResource(R.color.info_save_null);
				shopBuybtn.setText("已结束");
			} else {
				shopBuybtn.setBackgroundResource(R.color.gm_yellow);
				shopBuybtn.setText("兑换(需要" + shop.getCredit() + "积分)");
			}
		}

	}

	/**
	 * Makes one image fragment per path; the fragment manager keeps fragments it has already
	 * created, so getItem runs only for pages it does not yet hold.
	 */
	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = new MallShopInfoImageFragment();
			Bundle b = new Bundle();
			b.putString("imageUrl", images[position]);
			f.setArguments(b);
			return f;
		}

		@Override
		public int getCount() {
			return images.length;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		case R.id.shop_buy:
			if (state == 1) {
				if (PublicUtils.getIsLogining(this)) {
					if (shop.getInStockCount() <= 0) {
						Toast.makeText(this, "该商品兑换已结束", Toast.LENGTH_SHORT).show();
					} else {
						// Compares the locally stored credit, which MallPayActivity lowers after a
						// purchase, with the price: 50 stored against a price of 80 shows the
						// shortfall toast.
						if (PublicUtils.getUserCredit(this) < shop.getCredit()) {
							Toast.makeText(this, "您所剩余积分不足", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(this, MallPayActivity.class);
							intent.putExtra("credit", shop.getCredit());
							intent.putExtra("shopId", shop.getId());
							startActivity(intent);
						}
					}
				} else {
					// A guest is sent to the login screen instead, and no purchase starts.
					Intent intent = new Intent(this, LoginDialog.class);
					startActivity(intent);
				}

			} else if (state == 2) {
				Toast.makeText(this, "该商品兑换未开始，请耐心等待", Toast.LENGTH_SHORT).show();
			} else if (state == 3) {
				Toast.makeText(this, "该商品兑换已结束", Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the agent can time the page.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
