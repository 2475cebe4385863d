/*
 * Reuses the curated-shops screen for the user's collected items by setting its URL, title and
 * empty-list text before the parent onCreate runs.
 */
package net.solbevo.app.user;

import android.os.Bundle;

import net.solbevo.app.ChoicenessShopsActivity;
import net.solbevo.app.utils.PublicUtils;

/**
 * 我收藏的商品，与精选商品同一页面
 */
public class UserShoppingCart extends ChoicenessShopsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		shopsUrl = "https://api.memberhub.example/v2/user/collect_shop?mid=" + PublicUtils.getUuid(this);
		shopsTitle = "我的收藏";
		emptyTip = "还没有收藏的商品";
		// The fields are set before this call so they are already in place when the parent's setup
		// runs.
		super.onCreate(savedInstanceState);
	}
}
