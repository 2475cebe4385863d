package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.solbevo.app.utils.Contents;
import net.solbevo.backend.Backend;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the backend replacement (stubs/backend), fresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context context;
	/**
	 * Static so the static start, next and track helpers can record controllers; it is emptied
	 * after each test.
	 */
	private static final List<ActivityController<?>> built = new ArrayList<>();

	@Before
	public void startBackend() {
		Backend.start();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void resetSingletons() {
		// destroyed, so that their timers (the discover tab's slides) stop
		for (int i = built.size() - 1; i >= 0; i--) {
			// Torn down newest first, through pause and stop, in lifecycle order.
			built.get(i).pause().stop().destroy();
		}
		built.clear();
		// the app's Application is made anew for every test, these live on in the JVM
		ImageLoader.getInstance().destroy();
		// Static, so sent requests would otherwise carry into the next test.
		WXAPIFactory.sentReqs.clear();
		// These are static flags shared between screens; a leftover true would change
		// WXEntryActivity's path in the next test.
		Contents.isWXLogin = Contents.shareWebView = Contents.isResetShare = Contents.isWXSceneTimeline = Contents.isBuy = false;
		Contents.shareRankId = 0;
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	/** Runs the main looper, moving its clock on, until the condition holds (the server answers on other threads). */
	protected static void waitFor(String what, BooleanSupplier done) {
		// Waits at most 15 s of wall time.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Moves the looper clock 50 ms so delayed posts run; the sleep gives server threads
			// time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs whatever the last answer posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the requests in flight come back. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 700;
		// Waits a fixed 700 ms of wall time, pumping the looper throughout.
		waitFor("time", () -> System.currentTimeMillis() > end);
	}

	protected static <T extends Activity> T start(Class<T> activity) {
		return track(Robolectric.buildActivity(activity).setup());
	}

	/** Builds the activity that {@code from} started last, checking that it is of the expected class. */
	protected static <T extends Activity> T next(Activity from, Class<T> activity) {
		// Consumes the intent, so each started activity is returned once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return track(Robolectric.buildActivity(activity, intent).setup());
	}

	/** Opens a rank's detail page as the app's lists do. */
	protected OptionsActivity openRank(int rankId) {
		// rankId goes as a String extra, not an int.
		Intent intent = new Intent(context, OptionsActivity.class).putExtra("rankId", rankId + "").putExtra("rankImage", "rank/" + rankId + ".jpg");
		return track(Robolectric.buildActivity(OptionsActivity.class, intent).setup());
	}

	protected static <T extends Activity> T track(ActivityController<T> controller) {
		built.add(controller);
		return controller.get();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static void type(Activity a, int id, String text) {
		type(a.getWindow().getDecorView(), id, text);
	}

	protected static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	protected static void click(View root, int id) {
		// performClick is true only when a click listener ran.
		assertTrue(root.findViewById(id).performClick());
	}

	/** The view a list shows for a position. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static void clickItem(ListView list, int position) {
		// The row id is taken to equal the position.
		list.performItemClick(row(list, position), position, position);
	}

	/** Rows of a pull-to-refresh list, without its loading header and footer. */
	protected static int rows(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// With no adapter yet, this counts as 0 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Pulls the list up from its end, as a finger does, to load the next page. */
	protected static void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// Scrolls to the last data row so the list is at its end before pulling.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 40 px each drag 400 px up over 100 ms, then the finger lifts at 120 ms.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/** Logs the seeded member in, as LoginActivity stores a member. */
	protected void loginSeedMember() {
		// Keys must match those PublicUtils reads; commit makes sure they are on disk before an
		// activity starts.
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("uuid", "10001")
				.putBoolean("islogining", true).putString("nickName", "榜友").putInt("credit", 500)
				.putString("gender", "帅哥").putString("headerUrl", "head/10001.png").putString("address", "")
				.putString("cellPhone", "").putString("realName", "").putString("age", "").putString("city", "").commit();
	}
}
