/*
 * Tests HotRankActivity, opened from the discover header. It lists ten ranks led by the most
 * browsed, and a row opens its rank. A second test saves rank 42 as collected in LitePal, then
 * opens it from row 1 several times and taps collect a set number of times. After each return it
 * checks that the row's collect count follows the final state.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import net.solbevo.app.bean.SaveRank;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class HotRankTest extends AppTestBase {

	@Test
	public void hotRanksListTheMostBrowsedAndARowOpensItsRank() {
		MainActivity main = start(MainActivity.class);
		waitFor("the discover header", () -> main.findViewById(R.id.home_rank_left) != null);
		click(main, R.id.home_rank_left);
		HotRankActivity hot = next(main, HotRankActivity.class);
		ListView list = (ListView) hot.findViewById(R.id.hot_rank);
		waitFor("the hot ranks", () -> list.getAdapter() != null);
		// Ten rows are expected. Row 0 shows 3177 browses, and the progress bar is gone once
		// loading ends.
		assertEquals(10, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("最舒服的办公椅", text(first, R.id.item_name));
		assertEquals("3177", text(first, R.id.rank_browses));
		assertEquals(View.GONE, hot.findViewById(R.id.pb_public).getVisibility());

		clickItem(list, 1);
		assertEquals("42", next(hot, OptionsActivity.class).getIntent().getStringExtra("rankId"));
	}

	@Test
	public void aRowsCollectCountFollowsTheRanksCollectStateOnLeavingItsPage() {
		loginSeedMember();
		SaveRank saved = new SaveRank();
		saved.setUuid("10001");
		saved.setRankId(42);
		saved.save();
		HotRankActivity hot = start(HotRankActivity.class);
		ListView list = (ListView) hot.findViewById(R.id.hot_rank);
		waitFor("the hot ranks", () -> list.getAdapter() != null);
		// Read while rank 42 is already saved as collected, so the shown count includes this
		// member's collect.
		int count = Integer.parseInt(text(row(list, 1), R.id.rank_collects));
		// One tap uncollects, giving count−1. Two taps then collect and uncollect, staying at
		// count−1. A final single tap collects, restoring count.
		assertEquals("uncollected", count - 1 + "", visit(hot, list, 1));
		assertEquals("collected and uncollected", count - 1 + "", visit(hot, list, 2));
		assertEquals("collected again", count + "", visit(hot, list, 1));
	}

	/** Opens the second row's rank, taps its collect button, goes back and returns the row's collect count. */
	private static String visit(HotRankActivity hot, ListView list, int collectTaps) {
		clickItem(list, 1);
		// The row starts OptionsActivity for a result, which carries the collect state back to the
		// list.
		ShadowActivity.IntentForResult started = shadowOf(hot).getNextStartedActivityForResult();
		OptionsActivity options = track(Robolectric.buildActivity(OptionsActivity.class, started.intent).setup());
		for (int i = 0; i < collectTaps; i++) {
			click(options, R.id.optionHeadCollect);
		}
		// The options screen's result code and intent are delivered as if it had finished and
		// returned.
		shadowOf(hot).receiveResult(started.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		return text(row(list, 1), R.id.rank_collects);
	}
}
