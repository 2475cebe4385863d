/*
 * Works the categories tab through its rows of type rank lists, a category label that opens
 * TypeRankActivity, and sideways paging of a row. It also checks callbacks that arrive after the
 * screen is recreated or destroyed. The main field is set by each test that starts MainActivity,
 * so later clicks in that test go to the screen it started.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.solbevo.backend.Backend;
import net.solbevo.backend.Held;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The categories tab. */
public class TypeTest extends AppTestBase {

	private MainActivity main;

	/**
	 * Opens the tab and waits until row 1 holds 7 items: its first page of 5 plus a second page.
	 * Callers therefore start with both pages loaded.
	 */
	private RecyclerView typeTab() {
		main = start(MainActivity.class);
		click(main, R.id.main_tab_type);
		RecyclerView first = (RecyclerView) main.findViewById(R.id.homeTypeMingXingList);
		waitFor("type 1 with its second page", () -> first.getAdapter() != null && first.getAdapter().getItemCount() == 7);
		return first;
	}

	@Test
	public void typeRowsFillAndALabelOpensItsRanks() {
		RecyclerView first = typeTab();
		ViewGroup rows = (ViewGroup) first.getParent();
		// 32 children: the list for type t sits at position 2t - 1, so the loop below reads
		// positions 1, 3, ... 31 for the 16 types.
		assertEquals(32, rows.getChildCount());
		for (int t = 1; t <= 16; t++) {
			RecyclerView row = (RecyclerView) rows.getChildAt(2 * t - 1);
			// Types 1 and 9 are expected to reach a second page (7 items); every other type holds
			// 2.
			int expected = t == 1 || t == 9 ? 7 : 2;
			waitFor("type " + t, () -> row.getAdapter() != null && row.getAdapter().getItemCount() == expected);
		}
		assertEquals("最下饭的情景喜剧", text(first.getChildAt(0), R.id.type_item_title));

		click(main, R.id.homeTypeQiChe);
		TypeRankActivity type = next(main, TypeRankActivity.class);
		assertEquals("汽车", text(type, R.id.titlename_public));
		PullToRefreshListView ptr = (PullToRefreshListView) type.findViewById(R.id.main_ranklist);
		waitFor("the 汽车 ranks", () -> rows(ptr) == 5);
		clickItem(ptr.getRefreshableView(), 1);
		// Row 1 of the 汽车 list must open the options of rank 28.
		assertEquals("28", next(type, OptionsActivity.class).getIntent().getStringExtra("rankId"));
	}

	@Test
	public void aLabelOpensNothingBeforeItsTypeHasLoaded() {
		// With the backend stopped, the type never loads, so its label must start no activity.
		Backend.stop();
		main = start(MainActivity.class);
		click(main, R.id.homeTypeQiChe);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aRecreatedMainScreenKeepsItsTypeRowsTouchable() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		track(c);
		Backend.stop();
		c.recreate();
		View row = c.get().findViewById(R.id.homeTypeMingXingList);
		// The test passes if this touch on the recreated screen throws nothing.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void aFailureAnsweredAfterTheMainScreenClosedIsDropped() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		// Held.during keeps Backend.lock for the whole step. The app's requests reach the server
		// but get no answer until the screen is destroyed and the server stopped, and settle()
		// then runs whatever failure comes back, which must not crash.
		Held.during(() -> {
			c.setup().pause().stop().destroy();
			Backend.stop();
		});
		settle();
	}

	@Test
	public void scrollingARowToItsEndFindsNoMore() {
		RecyclerView first = typeTab();
		first.scrollBy(230, 0);
		waitFor("the end of type 1", () -> "木有了".equals(toast()));
		assertEquals(7, first.getAdapter().getItemCount());
		first.scrollBy(-230, 0);
		first.scrollBy(230, 0);
		settle();
		// Scrolling back and then to the end again must not ask for page 3 a second time, so
		// exactly one pn=3 request is logged.
		assertEquals(1, Backend.requests().stream().filter(r -> r.endsWith("/v2/ranks/1?pn=3")).count());
	}
}
