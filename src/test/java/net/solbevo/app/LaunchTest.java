/*
 * Drives the launch screen in two states of the "isLauncher" preference. With it unset, the guide
 * pager is shown and its last page leads to MainActivity, whose four tabs are then clicked. With
 * "isTrue" set, the guide is skipped.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import net.solbevo.app.utils.MyViewPager;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

	@Test
	public void firstRunShowsTheGuideThenMainActivityAndTheTabsSwitch() {
		LaunchActivity launch = start(LaunchActivity.class);
		assertTrue(shadowOf(launch).getNextStartedService().getComponent().getClassName().endsWith("isUninstall"));
		ViewPager guide = (ViewPager) launch.findViewById(R.id.launcerViewPager);
		waitFor("the guide", () -> guide.getAdapter() != null);
		assertEquals(4, guide.getAdapter().getCount());
		assertNull(shadowOf(launch).getNextStartedActivity());
		// Page 3 is the last of the four guide pages.
		guide.setCurrentItem(3);
		waitFor("the last page", () -> guide.getChildCount() > 0);
		// A ViewPager keeps neighbouring pages as children, and child index is not page index, so
		// the image is clicked on every child rather than on one position.
		for (int i = 0; i < guide.getChildCount(); i++) {
			guide.getChildAt(i).findViewById(R.id.launcher_image).performClick();
		}
		MainActivity main = next(launch, MainActivity.class);
		assertTrue(launch.isFinishing());

		MyViewPager tabs = (MyViewPager) main.findViewById(R.id.main_viewpager);
		int[] tabIds = {R.id.main_tab_found, R.id.main_tab_type, R.id.main_tab_mall, R.id.main_tab_user};
		// Tabs are clicked from last to first. Each click then moves away from the current page,
		// which starts at 0, and the final click lands back on page 0, where the rank list is
		// expected.
		for (int i = tabIds.length - 1; i >= 0; i--) {
			click(main, tabIds[i]);
			assertEquals(i, tabs.getCurrentItem());
		}
		assertTrue(main.findViewById(R.id.main_ranklist).isShown());
	}

	@Test
	public void laterRunGoesStraightToMainActivity() {
		// Marks the guide as already seen before the activity starts, so the pager never gets
		// pages.
		context.getSharedPreferences("isLauncher", 0).edit().putBoolean("isTrue", true).commit();
		LaunchActivity launch = start(LaunchActivity.class);
		waitFor("MainActivity", () -> shadowOf(launch).peekNextStartedActivity() != null);
		next(launch, MainActivity.class);
		assertEquals(0, ((ViewPager) launch.findViewById(R.id.launcerViewPager)).getChildCount());
	}
}
