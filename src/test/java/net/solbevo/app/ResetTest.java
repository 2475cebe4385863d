/*
 * Reorders rank 1's options on ResetActivity and publishes them as the member's arrangement. The
 * arrangement then opens as a new OptionsActivity under its own id. The plain rank's page stays
 * open and is shared afterwards to check that it still earns the plain share credit.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.solbevo.app.wxapi.WXEntryActivity;

import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rearranging a rank's options and publishing the arrangement. */
public class ResetTest extends AppTestBase {

	@Test
	public void aDraggedAndTrimmedArrangementIsPublishedAndOpensInItsNewOrder() throws Exception {
		loginSeedMember();
		OptionsActivity rank = openRank(1);
		waitFor("the options", () -> ((ListView) rank.findViewById(R.id.option_lv)).getAdapter() != null);
		click(rank, R.id.option_foot_reset);
		ResetActivity reset = next(rank, ResetActivity.class);
		DragSortListView dslv = (DragSortListView) reset.findViewById(R.id.dslv);
		assertEquals(4, dslv.getInputAdapter().getCount());
		// Starting from options A B C D, moving A to index 2 gives B C A D, and removing index 3
		// drops D, leaving B C A. B is 江湖夜雨十年灯, and A is 星际远航, the rank's first option.
		dslv.moveItem(0, 2);
		dslv.removeItem(3);
		waitFor("the removal", () -> dslv.getInputAdapter().getCount() == 3);
		assertEquals("江湖夜雨十年灯", text(dslv.getInputAdapter().getView(0, null, dslv), R.id.reset_item_name));

		click(reset, R.id.reset_publish);
		waitFor("the arranged rank", () -> shadowOf(reset).peekNextStartedActivity() != null);
		OptionsActivity arranged = next(reset, OptionsActivity.class);
		assertTrue(reset.isFinishing());
		JSONObject mine = new JSONObject(Backend.call("GET", "/v2/user/arrange?mid=10001", null)).getJSONArray("ret").getJSONObject(0);
		assertEquals(1, mine.getInt("rankId"));
		// The arranged page receives the arrangement id as a string under "rankId" and 1 under
		// "taget", unlike a plain rank.
		assertEquals(String.valueOf(mine.getInt("arrangeId")), arranged.getIntent().getStringExtra("rankId"));
		assertEquals(1, arranged.getIntent().getIntExtra("taget", 0));

		ListView list = (ListView) arranged.findViewById(R.id.option_lv);
		waitFor("the arranged options", () -> list.getAdapter() != null);
		// The header plus the three kept options, in the new order.
		assertEquals(4, list.getAdapter().getCount());
		String[] order = {"江湖夜雨十年灯", "熊猫快递员", "星际远航"};
		for (int i = 0; i < 3; i++) {
			assertEquals(order[i], text(row(list, i + 1), R.id.optionName));
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The arranged page shows a share prompt when it opens.
		assertNotNull("no share prompt", prompt);
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("重排完成之后首次分享朋友圈"));

		// the plain rank's page, still open behind, is shared as a plain rank
		int credit = Backend.credit("10001");
		click(rank, R.id.share_public);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("the WeChat request", () -> !WXAPIFactory.sentReqs.isEmpty());
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// errCode keeps its default of 0, the success code.
		Robolectric.buildActivity(WXEntryActivity.class, WXAPIFactory.responseIntent(context, WXEntryActivity.class, resp)).setup();
		waitFor("the share credit", () -> Backend.credit("10001") != credit);
		// Sharing the plain rank earns the same 10 credits as in OptionsTest.
		assertEquals(credit + 10, Backend.credit("10001"));
	}
}
