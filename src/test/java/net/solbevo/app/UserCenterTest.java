/*
 * Covers the user tab: the member's credit and the mall page, the three MyRankActivity tabs,
 * paging across a failed load, collected media and shops, and the toasts shown when nobody is
 * logged in. Most tests log in the seed member 10001, then change that member's state directly
 * through Backend.call, which skips the request log. Only then do they open the screens that read
 * the state back over the network.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.solbevo.app.bean.Rank;
import net.solbevo.app.user.UserShoppingCart;
import net.solbevo.backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UserCenterTest extends AppTestBase {

	private MainActivity centre() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.main_tab_user);
		return main;
	}

	/** The list of a tab of MyRankActivity, once its view is there. */
	private static PullToRefreshListView tab(MyRankActivity a, int tab) {
		// Fragments without a view yet are skipped. A null result therefore means the tab is not
		// shown yet, and rank() keeps polling.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt("taget") == tab && f.getView() != null) return (PullToRefreshListView) f.getView().findViewById(R.id.my_ranklist);
		return null;
	}

	/**
	 * Opens the tab, waits for its single row and returns the Rank behind it. That row comes right
	 * after the list's headers, so the header count is its adapter index.
	 */
	private static Rank rank(MyRankActivity a, int tab) {
		click(a, MyRankActivity.tabs[tab]);
		waitFor("tab " + tab, () -> tab(a, tab) != null && rows(tab(a, tab)) == 1);
		ListView list = tab(a, tab).getRefreshableView();
		return (Rank) list.getAdapter().getItem(list.getHeaderViewsCount());
	}

	@Test
	public void centreShowsTheServerCreditAndOpensTheMall() {
		loginSeedMember();
		// Credit type 4 adds GAIN[4] = 10, counted once per member, type and id. The 510 expected
		// below is therefore the seed credit of 500 plus 10.
		Backend.call("POST", "/v2/user/credit/add", "mid=10001&type=4&id=1");
		MainActivity main = centre();
		waitFor("the credit", () -> "积分：510".equals(text(main, R.id.center_score)));
		assertEquals("榜友", text(main, R.id.center_name));
		click(main, R.id.center_mall);
		WebViewActivity web = next(main, WebViewActivity.class);
		assertEquals("积分商城", text(web, R.id.titlename_public));
		assertEquals("https://mall.rankhub.example/v2/exchange?mid=10001", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void myRanksListTheCollectedRearrangedAndVotedRanks() {
		loginSeedMember();
		Backend.call("POST", "/v2/user/collect_rank", "mid=10001&rankId=3");
		// The backend numbers new arrangements from a counter that starts at 500 unless a seeded
		// id is higher. This first arrangement is 501, read back below as rearrangerId.
		Backend.call("POST", "/v2/rank/1/arrange", "mid=10001&optionId=4,3,2,1");
		// An up-vote puts the rank of option 5 into the voted tab, where rank 2 is expected.
		Backend.call("POST", "/v2/rank/option/5/up", "mid=10001");
		MainActivity main = centre();
		click(main, R.id.center_manage);
		MyRankActivity ranks = next(main, MyRankActivity.class);
		assertEquals(3, rank(ranks, 0).getRankId());
		assertEquals(501, rank(ranks, 1).getRearrangerId());
		assertEquals(2, rank(ranks, 2).getRankId());
	}

	@Test
	public void myCollectedRanksPageOnAfterAFailedLoadAndDropAnAnswerAfterLeaving() {
		loginSeedMember();
		ActivityController<MyRankActivity> c = Robolectric.buildActivity(MyRankActivity.class);
		// The ranks are collected before setup. With 6 collected and pages of 5, page 1 fills 5
		// rows and page 2 holds 1.
		collectSix();
		c.setup();
		PullToRefreshListView ptr = tab(c.get(), 0);
		waitFor("the first page", () -> rows(ptr) == 5);
		// Stopping the server makes the next page fail, and the app shows the 请检查网络 toast.
		Backend.stop();
		pullUp(ptr);
		waitFor("the failure", () -> "请检查网络".equals(toast()));
		// Restarting reloads the seed and empties every collection, so the six ranks must be
		// collected again before the retry.
		Backend.start();
		collectSix();
		pullUp(ptr);
		waitFor("the second page", () -> rows(ptr) == 6);
		// the answer to a load that the closed page left behind is dropped
		Backend.stop();
		pullUp(ptr);
		c.pause().stop().destroy();
		settle();
		// The 请检查网络 toast stays the only one; the failure that arrives after destroy adds none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private static void collectSix() {
		// Each call toggles the collection. A second run without a backend restart in between
		// would un-collect all six.
		for (int i = 1; i <= 6; i++) Backend.call("POST", "/v2/user/collect_rank", "mid=10001&rankId=" + i);
	}

	@Test
	public void myMediaAndShopsListWhatTheMemberCollected() {
		loginSeedMember();
		Backend.call("POST", "/v2/user/collect_media", "mid=10001&mediaId=2");
		Backend.call("POST", "/v2/user/collect_shop", "mid=10001&shopId=102");
		MainActivity main = centre();
		click(main, R.id.center_guanzhu);
		MyAttentionActivity media = next(main, MyAttentionActivity.class);
		ListView list = (ListView) media.findViewById(R.id.attention_list);
		waitFor("the media", () -> list.getAdapter().getCount() == 1);
		clickItem(list, 0);
		AttMediaRanksActivity att = next(media, AttMediaRanksActivity.class);
		// The media row passes its id and name as extras to AttMediaRanksActivity.
		assertEquals(2, att.getIntent().getIntExtra("mediaId", 0));
		assertEquals("生活家", att.getIntent().getStringExtra("mediaName"));

		click(main, R.id.center_shopping);
		UserShoppingCart shops = next(main, UserShoppingCart.class);
		ListView shopList = (ListView) shops.findViewById(R.id.shop_cart_list);
		waitFor("the shops", () -> shopList.getAdapter().getCount() == 1);
		assertEquals("轻量竞速跑鞋", text(row(shopList, 0), R.id.choi_shopping_name));
	}

	@Test
	public void loggedOutTheMemberEntriesAskToLogIn() {
		MainActivity main = centre();
		int[] ids = {R.id.center_manage, R.id.center_guanzhu, R.id.center_shopping};
		for (int i = 0; i < 3; i++) {
			click(main, ids[i]);
			// Each click must add exactly one toast and start nothing. The count check stops a
			// click from passing on the previous click's toast.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals("请登陆~", toast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}
}
