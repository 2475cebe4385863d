/*
 * Exercises OptionsActivity for rank 1. Its list holds a header at position 0, options at 1 to 4
 * and a footer of related ranks at 5. Actions by the logged-in member are checked in three places:
 * the list's own text, the LitePal tables, and the server as read back through Backend.call.
 * Credit awards are counted up from the member's 500.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import net.solbevo.app.bean.SaveMedia;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.bean.Ticket;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.app.wxapi.WXEntryActivity;
import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A rank's detail page: votes, collecting, following, related ranks, sharing. */
public class OptionsTest extends AppTestBase {

	@Test
	public void optionsShowTheirCountsAndAnUpVoteSwitchedToDownReachesServerAndTicket() throws Exception {
		loginSeedMember();
		ListView list = options(openRank(1));
		assertEquals(6, list.getAdapter().getCount());
		View row = row(list, 1);
		assertEquals("星际远航", text(row, R.id.optionName));
		// The first option starts at 207 up-votes and 10 down-votes.
		assertEquals("207", text(row, R.id.good_tv));
		assertEquals("10", text(row, R.id.bad_tv));

		click(row, R.id.good_layout);
		// An up-vote earns 2 credits, taking 500 to 502.
		waitFor("the up-vote credit", () -> Backend.credit("10001") == 502);
		assertEquals("208", text(row(list, 1), R.id.good_tv));
		assertEquals("208/10", serverVotes());
		// The member's ticket for option 1 records the up-vote as a true tag.
		assertTrue(ticket().isTag());

		// Switching to a down-vote moves one count across: 208/10 becomes 207/11, on screen and on
		// the server, and the ticket's tag turns false.
		click(row(list, 1), R.id.bad_layout);
		row = row(list, 1);
		assertEquals("207", text(row, R.id.good_tv));
		assertEquals("11", text(row, R.id.bad_tv));
		waitFor("the down vote", () -> serverVotes().equals("207/11"));
		assertFalse(ticket().isTag());
		// After pending work settles the credit is still 502, so changing a vote earns nothing
		// more.
		settle();
		assertEquals(502, Backend.credit("10001"));
	}

	@Test
	public void collectingTheRankAndFollowingItsMediaAreStoredLocallyAndOnTheServer() throws Exception {
		loginSeedMember();
		OptionsActivity a = openRank(1);
		ListView list = options(a);
		click(a, R.id.optionHeadCollect);
		assertEquals("已收藏", text(a, R.id.optionHeadCollect));
		assertEquals(1, DataSupport.where("uuid = ? and rankId = ?", "10001", "1").find(SaveRank.class).size());
		// Collecting sets result code 111 with the rank id for the screen that opened this one.
		assertEquals(111, shadowOf(a).getResultCode());
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("optionRankId", 0));
		// Collecting also earns 2 credits, taking 500 to 502.
		waitFor("the collect credit", () -> Backend.credit("10001") == 502);
		assertEquals(1, ret("/v2/user/collect_rank?mid=10001").getJSONObject(0).getInt("rankId"));

		click(a, R.id.optionHeadCollect);
		assertEquals("收藏", text(a, R.id.optionHeadCollect));
		assertTrue(DataSupport.where("uuid = ? and rankId = ?", "10001", "1").find(SaveRank.class).isEmpty());
		// An empty collection comes back with "ret" as null, so the whole body is compared.
		waitFor("the rank leaving the server's collection", () -> Backend.call("GET", "/v2/user/collect_rank?mid=10001", null).equals("{\"ret\":null}"));

		View header = row(list, 0);
		click(header, R.id.AttentionMedia);
		assertEquals("已关注", text(header, R.id.AttentionMedia));
		assertEquals(1, DataSupport.where("uuid = ? and mediaId = ?", "10001", "1").find(SaveMedia.class).size());
		// Following the media earns another 2, taking 502 to 504.
		waitFor("the follow credit", () -> Backend.credit("10001") == 504);
		assertEquals(1, ret("/v2/user/collect_media?mid=10001").getJSONObject(0).getInt("mediaId"));
	}

	@Test
	public void theMediaOfARankTheServerDoesNotKnowOpensNothing() {
		loginSeedMember();
		// Rank 999 is unknown to the server, so only the adapter is awaited, with no option rows
		// required.
		OptionsActivity a = openRank(999);
		ListView list = (ListView) a.findViewById(R.id.option_lv);
		waitFor("the empty rank", () -> list.getAdapter() != null);
		View header = row(list, 0);
		click(header, R.id.autherImage);
		click(header, R.id.auther);
		click(header, R.id.AttentionMedia);
		// Clicks on the author image, name and follow button start no activity and store no media.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertTrue(DataSupport.findAll(SaveMedia.class).isEmpty());
	}

	@Test
	public void aRelatedRankOpensItsDetail() {
		OptionsActivity a = openRank(1);
		ListView list = options(a);
		// Position 5 is the footer holding the related ranks.
		View foot = row(list, 5);
		assertEquals("最下饭的情景喜剧", text(foot, R.id.relatedTitle0));
		click(foot, R.id.relatedImage0);
		OptionsActivity related = next(a, OptionsActivity.class);
		// Opening a related rank finishes the current page instead of stacking the new one on it.
		assertTrue(a.isFinishing());
		ListView relatedList = options(related);
		assertEquals("最下饭的情景喜剧", text(row(relatedList, 0), R.id.title));
	}

	@Test
	public void sharingToMomentsSendsATimelineRequestAndTheCallbackCreditsThatRank() {
		loginSeedMember();
		OptionsActivity a = openRank(1);
		options(a);
		click(a, R.id.share_public);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("朋友", choice.getListView().getAdapter().getItem(0));
		assertEquals("朋友圈", choice.getListView().getAdapter().getItem(1));
		// Item 1 is the timeline entry; item 0 sends to a friend.
		shadowOf(choice).clickOnItem(1);
		waitFor("the WeChat request", () -> !WXAPIFactory.sentReqs.isEmpty());
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://m.rankapp.example/bang/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = 0;
		Robolectric.buildActivity(WXEntryActivity.class, WXAPIFactory.responseIntent(context, WXEntryActivity.class, resp)).setup();
		// A share reported as successful earns 10 credits, taking 500 to 510.
		waitFor("the share credit", () -> Backend.credit("10001") == 510);
		// Repeating the share credit for the same type and rank leaves 510, so each rank is
		// credited once.
		Backend.call("POST", "/v2/user/credit/add", "mid=10001&type=4&id=1");
		assertEquals("credited once per rank", 510, Backend.credit("10001"));
	}

	@Test
	public void votingLoggedOutOpensTheLoginDialog() throws Exception {
		OptionsActivity a = openRank(1);
		ListView list = options(a);
		click(row(list, 1), R.id.good_layout);
		next(a, LoginDialog.class);
		settle();
		// Votes stay at 207/10 and no ticket is stored, so nothing was recorded without a login.
		assertEquals("207/10", serverVotes());
		assertTrue(DataSupport.findAll(Ticket.class).isEmpty());
	}

	private static ListView options(OptionsActivity a) {
		ListView list = (ListView) a.findViewById(R.id.option_lv);
		// More than two items means option rows have arrived along with the header and footer.
		waitFor("the options", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return list;
	}

	private static String serverVotes() {
		try {
			JSONObject o = new JSONObject(Backend.call("GET", "/v2/rank/1", null)).getJSONObject("ret").getJSONArray("option").getJSONObject(0);
			// Returns "up/down" for the first option of rank 1, such as "207/10" before any vote.
			return o.getInt("upvoteCount") + "/" + o.getInt("downvoteCount");
		} catch (Exception e) {
			// Checked JSON exceptions are rethrown unchecked, so the method can be called inside
			// the lambdas passed to waitFor.
			throw new AssertionError(e);
		}
	}

	private static Ticket ticket() {
		List<Ticket> t = DataSupport.where("uuid = ? and optionId = ?", "10001", "1").find(Ticket.class);
		// Exactly one ticket exists per member and option, so switching a vote must update it
		// rather than add a row.
		assertEquals(1, t.size());
		return t.get(0);
	}

	private static org.json.JSONArray ret(String path) throws Exception {
		return new JSONObject(Backend.call("GET", path, null)).getJSONArray("ret");
	}
}
