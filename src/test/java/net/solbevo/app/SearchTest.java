/*
 * Drives the search screen against the in-process backend. A submitted keyword must be stored as a
 * SearchResult note, close the search screen and open a result list that the backend fills in
 * pages. The shared search helper does the typing and waits for the first page, so each test
 * starts from a listed result.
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

import net.solbevo.app.bean.SearchResult;

import org.junit.Test;
import org.litepal.crud.DataSupport;

public class SearchTest extends AppTestBase {

	private static final String KW = "最受欢迎";

	/**
	 * Types KW, submits it and returns the result list once it holds 5 rows, which is
	 * Backend.PAGE, one backend page. The search screen must already be finishing when the result
	 * screen opens.
	 */
	private static PullToRefreshListView search(SearchActivity search) {
		type(search, R.id.seach_keyword_ed, KW);
		click(search, R.id.search);
		assertTrue(search.isFinishing());
		SearchResultActivity result = next(search, SearchResultActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) result.findViewById(R.id.result_ranklist);
		waitFor("the first page", () -> rows(ptr) == 5);
		return ptr;
	}

	@Test
	public void aKeywordFromDiscoverIsSavedAndItsRanksListed() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.gmSearch);
		PullToRefreshListView ptr = search(next(main, SearchActivity.class));
		assertEquals(KW, DataSupport.findAll(SearchResult.class).get(0).getNote());
		ListView list = ptr.getRefreshableView();
		assertEquals("最受欢迎的猫咪品种", text(row(list, 1), R.id.item_name));
	}

	@Test
	public void historyListsTheKeywordOnceAndClears() {
		// Searching twice for the same keyword must still leave one history entry, as checked
		// below.
		search(start(SearchActivity.class));
		search(start(SearchActivity.class));
		SearchActivity again = start(SearchActivity.class);
		ListView history = (ListView) again.findViewById(R.id.recordLv);
		// The adapter count includes the footer that holds the clear button, so the footer is
		// subtracted to count only keywords.
		assertEquals(1, history.getAdapter().getCount() - history.getFooterViewsCount());
		assertEquals(KW, text(row(history, 0), R.id.record_item));
		assertEquals(View.GONE, again.findViewById(R.id.noRecord).getVisibility());
		// the footer row around the clear button is no keyword
		history.performItemClick(row(history, 1), 1, 1);
		assertNull(shadowOf(again).getNextStartedActivity());

		click(again, R.id.clearSearchHistory);
		assertEquals(0, DataSupport.findAll(SearchResult.class).size());
		assertEquals(View.VISIBLE, again.findViewById(R.id.noRecord).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.yesRecord).getVisibility());
	}

	@Test
	public void anEmptyKeywordIsRefused() {
		SearchActivity search = start(SearchActivity.class);
		click(search, R.id.search);
		assertEquals("搜索条件不能为空", toast());
		assertNull(shadowOf(search).getNextStartedActivity());
		assertEquals(0, DataSupport.findAll(SearchResult.class).size());
		assertFalse(search.isFinishing());
	}

	@Test
	public void resultPagingEndsWithNoMore() {
		PullToRefreshListView ptr = search(start(SearchActivity.class));
		pullUp(ptr);
		// Page 2 adds the last 2 matches (5 + 2 = 7). Page 3 then starts past the end, so the
		// backend returns null for it, the app toasts 没有了 and the row count stays at 7.
		waitFor("the second page", () -> rows(ptr) == 7);
		pullUp(ptr);
		waitFor("the end", () -> "没有了".equals(toast()));
		assertEquals(7, rows(ptr));
	}
}
