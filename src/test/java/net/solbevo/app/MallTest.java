/*
 * Runs the credit mall against five goods listed with ids 1 to 5: a mug at 300 credits and a
 * speaker at 2000, both on sale, a top-up card not yet started, and two goods that have ended, the
 * last with no stock. Most tests log in the member with 500 credits, open the mall tab and wait
 * for the five rows. From there they reach a good's detail by its id, then the pay screen and the
 * address form. Credit is checked both on the server and in the "userInfo" preferences.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.solbevo.app.integralmall.*;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The credit mall: MainActivity's third tab and the screens it opens. */
public class MallTest extends AppTestBase {

	@Test
	public void goodsShowTheirStatesAndOpenTheirDetail() {
		loginSeedMember();
		MainActivity main = mall();
		assertEquals("500", text(main, R.id.creditTv));
		ListView list = goods(main).getRefreshableView();
		// Each row lists name, price, stock and sale state. The state picks the background
		// drawable checked below, and both on-sale goods share one.
		String[][] rows = {{"榜单定制马克杯", "300积分", "剩余10件", "换购中"}, {"便携蓝牙音箱", "2000积分", "剩余5件", "换购中"},
				{"10元话费充值卡", "100积分", "剩余50件", "未开始"}, {"限量帆布包", "200积分", "剩余3件", "已结束"}, {"电影兑换券", "150积分", "剩余0件", "已结束"}};
		int[] backgrounds = {R.drawable.gm_mall_shop_state_hasstart, R.drawable.gm_mall_shop_state_hasstart,
				R.drawable.gm_mall_shop_state_nostart, R.drawable.gm_mall_shop_state_hasend, R.drawable.gm_mall_shop_state_hasend};
		for (int i = 0; i < 5; i++) {
			// Row positions are offset by 2, so position i + 2 holds the good at index i. This
			// matches good(), which clicks goodId + 1 for ids starting at 1.
			View row = row(list, i + 2);
			int[] ids = {R.id.mall_shop_name, R.id.mall_shop_credit, R.id.mall_shop_number, R.id.mall_shop_state};
			for (int j = 0; j < 4; j++) {
				assertEquals(rows[i][j], text(row, ids[j]));
			}
			assertEquals(backgrounds[i], shadowOf(row.findViewById(R.id.mall_shop_state).getBackground()).getCreatedFromResId());
		}
		MallShopInfoActivity shop = good(main, 1);
		assertEquals("榜单定制马克杯", text(shop, R.id.shop_info_name));
		assertEquals("兑换(需要300积分)", text(shop, R.id.shop_buy));
	}

	@Test
	public void exchangeWithAnAddressOrdersTheGoodAndTakesItsCredit() throws Exception {
		loginSeedMember();
		MainActivity main = mall();
		MallDeliveryAddressActivity form = next(menu(main, R.id.pop_my_address), MallDeliveryAddressActivity.class);
		address(form, "张三", "13900001111", "杭州市西湖路1号");
		// The form finishes only after the address is accepted, so waiting for that makes sure the
		// address is stored before buying.
		waitFor("the address", form::isFinishing);

		MallShopInfoActivity shop = good(main, 1);
		click(shop, R.id.shop_buy);
		MallPayActivity pay = next(shop, MallPayActivity.class);
		assertEquals("张三", text(pay, R.id.truename));
		click(pay, R.id.payBtn);
		waitFor("the order", pay::isFinishing);
		assertEquals("支付完成", toast());
		// 500 credits minus the mug's 300 leaves 200, on the server and in the preferences alike.
		assertEquals(200, Backend.credit("10001"));
		assertEquals(200, context.getSharedPreferences("userInfo", 0).getInt("credit", 0));
		JSONObject good = new JSONObject(Backend.call("GET", "/v2/credit/store", null)).getJSONArray("ret").getJSONObject(0);
		// The mug's stock drops from 10 to 9.
		assertEquals(9, good.getInt("inStockCount"));

		MallOrderFromActivity orders = next(menu(main, R.id.pop_my_shop), MallOrderFromActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.orderfrom_List);
		waitFor("the orders", () -> list.getAdapter().getCount() == 1);
		assertEquals("榜单定制马克杯", text(row(list, 0), R.id.order_shop_name));
	}

	@Test
	public void aLoginAskedForByTheMenuGoesOnToTheAddressForm() {
		MainActivity main = menu(mall(), R.id.pop_my_address);
		// With no logged-in member, the menu entry opens LoginDialog for a result instead of the
		// form.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginDialog.class.getName(), login.intent.getComponent().getClassName());
		// Returning result code 12, the code a successful login sets, lets MainActivity go on to
		// the address form it was asked for.
		shadowOf(main).receiveResult(login.intent, 12, null);
		next(main, MallDeliveryAddressActivity.class);
	}

	@Test
	public void tooFewCreditsAreRefusedByTheDetailAndByTheServer() {
		loginSeedMember();
		// Good 2 costs 2000 credits and the member has 500, so the detail refuses before any pay
		// screen opens.
		MallShopInfoActivity shop = good(mall(), 2);
		click(shop, R.id.shop_buy);
		assertEquals("您所剩余积分不足", toast());
		assertNull(shadowOf(shop).getNextStartedActivity());

		Backend.call("POST", "/user/update/deliver_address", "mid=10001&realName=张三&cellphone=13900001111&address=杭州");
		// Raising only the local credit to 5000 lets the detail's check pass while the server
		// still holds 500. The refusal must then come from the order request.
		context.getSharedPreferences("userInfo", 0).edit().putInt("credit", 5000).putString("realName", "张三")
				.putString("cellPhone", "13900001111").putString("address", "杭州").commit();
		click(shop, R.id.shop_buy);
		MallPayActivity pay = next(shop, MallPayActivity.class);
		click(pay, R.id.payBtn);
		// The pay button stays disabled until the server answers, and the refusal enables it
		// again.
		assertFalse("no second order while the first is pending", pay.findViewById(R.id.payBtn).isEnabled());
		waitFor("the refusal", () -> "兑换失败".equals(toast()));
		assertTrue(pay.findViewById(R.id.payBtn).isEnabled());
		assertFalse(pay.isFinishing());
		assertEquals(500, Backend.credit("10001"));
		// Neither side's credit changes: the server keeps 500 and the preferences keep the 5000
		// set above.
		assertEquals(5000, context.getSharedPreferences("userInfo", 0).getInt("credit", 0));
	}

	@Test
	public void payingWithoutAnAddressAsksForOne() {
		loginSeedMember();
		MallShopInfoActivity shop = good(mall(), 1);
		click(shop, R.id.shop_buy);
		MallPayActivity pay = next(shop, MallPayActivity.class);
		// With no stored address, the phone field shows a prompt instead of a number.
		assertEquals("请完善收货信息", text(pay, R.id.cellphone));
		click(pay, R.id.payBtn);
		assertEquals("请填写收货信息", toast());
		settle();
		assertFalse(Backend.requests().toString().contains("/order"));
		click(pay, R.id.set_address);
		next(pay, MallDeliveryAddressActivity.class);
	}

	@Test
	public void addressFormRefusesEmptyFieldsAndABadPhone() {
		loginSeedMember();
		MallDeliveryAddressActivity form = start(MallDeliveryAddressActivity.class);
		// Each case is name, phone, address and the expected toast. A phone starting with 12 and
		// one with ten digits are both refused as badly formed.
		String[][] cases = {{"", "13900001111", "杭州", "收货人不能为空"}, {"张三", "", "杭州", "手机号码不能为空"},
				{"张三", "12900001111", "杭州", "手机号格式不对"}, {"张三", "1390000111", "杭州", "手机号格式不对"},
				{"张三", "13900001111", "", "收货地址不能为空"}};
		for (String[] c : cases) {
			// Toasts are reset per case so toast() reads the one from this attempt.
			ShadowToast.reset();
			address(form, c[0], c[1], c[2]);
			assertEquals(c[3], toast());
		}
		settle();
		assertFalse(form.isFinishing());
		// None of the five attempts sent the address to the server.
		assertFalse(Backend.requests().toString().contains("deliver_address"));
	}

	@Test
	public void goodsNotOnSaleOrSoldOutCannotBeBought() {
		loginSeedMember();
		MainActivity main = mall();
		// Goods 3, 4 and 5 show their state on the buy button, and a click shows a toast and opens
		// nothing; goods 4 and 5 have both ended.
		String[][] cases = {{"未开始", "该商品兑换未开始，请耐心等待"}, {"已结束", "该商品兑换已结束"}, {"已结束", "该商品兑换已结束"}};
		for (int i = 0; i < 3; i++) {
			MallShopInfoActivity shop = good(main, i + 3);
			assertEquals(cases[i][0], text(shop, R.id.shop_buy));
			ShadowToast.reset();
			click(shop, R.id.shop_buy);
			assertEquals(cases[i][1], toast());
			assertNull(shadowOf(shop).getNextStartedActivity());
		}
	}

	private static MainActivity mall() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.main_tab_mall);
		// Waits until the list holds all five goods, not only its fixed rows.
		waitFor("the goods", () -> rows(goods(main)) == 5);
		return main;
	}

	private static PullToRefreshListView goods(MainActivity main) {
		return (PullToRefreshListView) main.findViewById(R.id.mall_list);
	}

	private static MallShopInfoActivity good(MainActivity main, int goodId) {
		// Id 1 becomes position 2, the same row the first test reads as the mug.
		clickItem(goods(main).getRefreshableView(), goodId + 1);
		return next(main, MallShopInfoActivity.class);
	}

	/** Opens the mall's pop menu and clicks one of its entries. */
	private static MainActivity menu(MainActivity main, int entry) {
		click(main, R.id.mall_more);
		// The menu's entries are reached through the application's latest popup window, since the
		// popup is not part of the activity's own views.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
		return main;
	}

	private static void address(MallDeliveryAddressActivity form, String name, String phone, String address) {
		type(form, R.id.delivery_name, name);
		type(form, R.id.delivery_phone, phone);
		type(form, R.id.delivery_address, address);
		click(form, R.id.ok_address);
	}
}
