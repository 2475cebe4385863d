package net.solbevo.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class HotRankTest extends AppTestBase {

	@Test
	public void hotRanksListTheMostBrowsedAndARowOpensItsRank() {
		MainActivity main = start(MainActivity.class);
		waitFor("the discover header", () -> main.findViewById(R.id.home_rank_left) != null);
		click(main, R.id.home_rank_left);
		HotRankActivity hot = next(main, HotRankActivity.class);
		ListView list = (ListView) hot.findViewById(R.id.hot_rank);
		waitFor("the hot ranks", () -> list.getAdapter() != null);
		assertEquals(10, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("最舒服的办公椅", text(first, R.id.item_name));
		assertEquals("3177", text(first, R.id.rank_browses));
		assertEquals(View.GONE, hot.findViewById(R.id.pb_public).getVisibility());

		clickItem(list, 1);
		assertEquals("42", next(hot, OptionsActivity.class).getIntent().getStringExtra("rankId"));
	}
}
