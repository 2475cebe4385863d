/*
 * Tests MainActivity's discover tab against the backend. It loads five ranks and three slides,
 * pages in fives by pull-up to 42 ranks, and ends with a "没有了" toast. A row opens OptionsActivity.
 * Accepting the update dialog starts UpdateService, whose run ends in an installer intent for a
 * non-empty file. Destroying the activity stops its slide timer thread.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The discover tab, MainActivity's first page. */
public class FoundTest extends AppTestBase {

	@Test
	public void slidesAndPagedRanksOpenARankAndTheUpdateIsFetched() {
		MainActivity main = start(MainActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.main_ranklist);
		ListView list = ptr.getRefreshableView();
		waitFor("the first page", () -> rows(ptr) == 5);
		waitFor("the slides", () -> ((ViewPager) main.findViewById(R.id.home_page_header)).getAdapter().getCount() == 3);
		assertEquals("最难忘的校园活动", text(row(list, 2), R.id.item_name));

		pullUp(ptr);
		// A pull-up from the end adds the second page of five, giving 10 rows.
		waitFor("the second page", () -> rows(ptr) == 10);

		clickItem(list, 2);
		OptionsActivity options = next(main, OptionsActivity.class);
		// The rank id reaches OptionsActivity as a string extra.
		assertEquals("42", options.getIntent().getStringExtra("rankId"));

		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本，是否更新？", shadowOf(update).getTitle().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the update service", () -> shadowOf(main).peekNextStartedService() != null);
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The service is built and driven by hand with flags 0 and start id 1, because Robolectric
		// only records startService calls.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		waitFor("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at a downloaded file that has content.
		assertTrue(new File(Uri.parse(install.getDataString()).getPath()).length() > 0);
	}

	@Test
	public void closingTheMainScreenEndsItsSlideTimer() {
		// Built without track so the test can destroy it itself. settle gives the slide timer time
		// to start.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		long running = timers();
		c.pause().stop().destroy();
		// A drop is required rather than zero, since other scheduled executors may still be alive
		// in the JVM.
		waitFor("the slide timer to end", () -> timers() < running);
	}

	private static long timers() {
		// Counts live threads whose stacks contain a ScheduledThreadPoolExecutor frame, as a rough
		// measure of running timers.
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
	}

	@Test
	public void pagingEndsWithNoMore() {
		MainActivity main = start(MainActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.main_ranklist);
		waitFor("the first page", () -> rows(ptr) == 5);
		for (int page = 2; page <= 9; page++) {
			// Pages 2 to 8 give 10 to 40 rows. Page 9 gives min(45, 42) = 42, so the last page
			// holds only two.
			int expected = Math.min(page * 5, 42);
			pullUp(ptr);
			waitFor("page " + page, () -> rows(ptr) == expected);
		}
		pullUp(ptr);
		waitFor("the end", () -> "没有了".equals(toast()));
		assertEquals(42, rows(ptr));
		// At the end, pulling up is disabled and only pull-down refresh remains.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
	}
}
