/*
 * Opens the hot shops from MainActivity's discover header and tests the collect button. Logged
 * out, it opens LoginDialog, leaves the count at 12 and sends no collect request. Logged in, each
 * tap toggles a SaveShop row in LitePal and the shown and server counts. Credit is granted only
 * for the first collect.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import net.solbevo.app.bean.SaveShop;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.backend.Backend;

import org.junit.Test;
import org.litepal.crud.DataSupport;

/** The hot shops, opened from the discover tab's header. */
public class ChoicenessShopsTest extends AppTestBase {

	private ChoicenessShopsActivity shops;
	private ListView list;

	private void openHotShops() {
		MainActivity main = start(MainActivity.class);
		waitFor("the discover header", () -> main.findViewById(R.id.home_rank_right) != null);
		click(main, R.id.home_rank_right);
		shops = next(main, ChoicenessShopsActivity.class);
		list = (ListView) shops.findViewById(R.id.shop_cart_list);
		// The list has loaded once it shows the backend's three hot shops.
		waitFor("the hot shops", () -> list.getAdapter().getCount() == 3);
	}

	private View row(int position) {
		return row(list, position);
	}

	private static boolean serverCollects(int n) {
		// Looks for the count as raw text in the backend's hot-shop JSON, so it relies on the
		// "key":value form with no spaces.
		return Backend.call("GET", "/v2/hot_shop", null).contains("\"collectCount\":" + n);
	}

	private static int saved() {
		// Counts local SaveShop rows for member 10001 and shop 101, the shop shown in row 0.
		return DataSupport.where("uuid = ? and shopId = ?", "10001", "101").find(SaveShop.class).size();
	}

	@Test
	public void collectingWhileLoggedOutAsksToLogIn() {
		openHotShops();
		assertEquals("清爽防晒喷雾 SPF50", text(row(0), R.id.choi_shopping_name));
		assertEquals("\uffe589.5", text(row(0), R.id.choi_shopping_price));
		click(row(0), R.id.choi_shopping_collect);
		next(shops, LoginDialog.class);
		assertEquals("12", text(row(0), R.id.choi_shopping_collect_num));
		assertTrue(Backend.requests().stream().noneMatch(r -> r.contains("collect_shop")));
	}

	@Test
	public void collectTogglesTheLocalShopAndTheServerCountAndCreditsOnce() {
		loginSeedMember();
		openHotShops();
		click(row(0), R.id.choi_shopping_collect);
		assertEquals(1, saved());
		assertEquals("13", text(row(0), R.id.choi_shopping_collect_num));
		// 500 seeded credits plus 2 for a collect gives 502. The check waits because the credit
		// request runs asynchronously.
		waitFor("the collect credit", () -> Backend.credit("10001") == 502);
		assertTrue(serverCollects(13));
		assertTrue(Backend.call("GET", "/user/credit/record?mid=10001", null).contains("收藏商品"));

		click(row(0), R.id.choi_shopping_collect);
		assertEquals(0, saved());
		assertEquals("12", text(row(0), R.id.choi_shopping_collect_num));
		waitFor("the server count", () -> serverCollects(12));
		// settle lets any request from the second tap finish, so the 502 check shows that
		// uncollecting neither refunds nor grants credit.
		settle();
		assertEquals(502, Backend.credit("10001"));
	}
}
