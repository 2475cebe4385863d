package net.solbevo.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.function.BooleanSupplier;

import net.solbevo.app.LaunchActivity;
import net.solbevo.app.MainActivity;
import net.solbevo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the backend replacement, then the app under Robolectric from
 * LaunchActivity, through the first-run guide into MainActivity, and prints what its first screen shows.
 * Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		try {
			Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
			ViewPager guide = (ViewPager) launch.findViewById(R.id.launcerViewPager);
			waitFor(() -> guide.getAdapter() != null);
			System.out.println("== LaunchActivity: first-run guide, " + guide.getAdapter().getCount() + " pages");
			guide.setCurrentItem(guide.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			clickLastGuidePage(guide);
			Intent next = shadowOf(launch).getNextStartedActivity();
			System.out.println("== guide finished, starting " + next.getComponent().getShortClassName());
			Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			ListView ranks = ((PullToRefreshListView) main.findViewById(R.id.main_ranklist)).getRefreshableView();
			waitFor(() -> ranks.getAdapter().getCount() > ranks.getHeaderViewsCount() + ranks.getFooterViewsCount());
			System.out.println("== MainActivity, first tab");
			View page = ranks;
			while (!(page.getParent() instanceof ViewPager)) {
				page = (View) page.getParent();
			}
			for (int tab : new int[]{R.id.main_tab_found, R.id.main_tab_type, R.id.main_tab_mall, R.id.main_tab_user}) {
				System.out.print("[" + ((TextView) main.findViewById(tab)).getText() + "] ");
			}
			System.out.println();
			dump(page, "  ");
		} finally {
			Backend.stop();
		}
	}

	private static void clickLastGuidePage(ViewPager guide) {
		for (int i = 0; i < guide.getChildCount(); i++) {
			View image = guide.getChildAt(i).findViewById(R.id.launcher_image);
			if (image != null && image.hasOnClickListeners()) {
				image.performClick();
			}
		}
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		} else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
			System.out.println(indent + "(slides: " + ((ViewPager) v).getAdapter().getCount() + ")");
		} else if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println(indent + "row " + i + ":");
				dump(adapter.getView(i, null, (ViewGroup) v), indent + "  ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
