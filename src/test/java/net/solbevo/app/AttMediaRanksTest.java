/*
 * Opens rank 22, follows its author link to that media's ranks, and pages the list by pull-up
 * gestures. The first page holds five rows. A pull while the backend is stopped fails with a
 * toast, the next pull brings two more, and a further pull ends with the "没有了" toast.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;


import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.solbevo.backend.Backend;

import org.junit.Test;

/** A media's ranks, opened from the author on a rank's page. */
public class AttMediaRanksTest extends AppTestBase {

	@Test
	public void theAuthorOfARankListsItsMediasRanksPagedToTheEnd() {
		OptionsActivity rank = openRank(22);
		waitFor("the media", () -> "玩车族".equals(text(rank, R.id.auther)));
		click(rank, R.id.auther);
		AttMediaRanksActivity media = next(rank, AttMediaRanksActivity.class);
		assertEquals(3, media.getIntent().getIntExtra("mediaId", 0));
		assertEquals("玩车族", text(media, R.id.titlename_public));
		PullToRefreshListView ptr = (PullToRefreshListView) media.findViewById(R.id.mediaRankList);
		waitFor("the first page", () -> rows(ptr) == 5);
		assertEquals("自驾游必备装备", text(row(ptr.getRefreshableView(), 1), R.id.item_name));
		// a failed load leaves the next one at the same page
		Backend.stop();
		pullUp(ptr);
		waitFor("the failure", () -> "请检查网络".equals(toast()));
		Backend.start();
		pullUp(ptr);
		// Seven rows means the two-row second page arrived after the failed attempt, with no page
		// skipped.
		waitFor("the second page", () -> rows(ptr) == 7);
		pullUp(ptr);
		waitFor("the end", () -> "没有了".equals(toast()));
		assertEquals(7, rows(ptr));
		// After the end is reached, only pulling down from the top remains enabled.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
	}
}
