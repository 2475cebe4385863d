/*
 * Tests CommentOptionsActivity against the backend: an option's comments load, tapping one
 * prefills "@name  ", and a reply is posted and shown first. An option with a shop shows it above
 * the comments, where collecting stores it locally and on the server. An empty comment is refused
 * without any POST. When logged out, LoginDialog and LoginActivity return result code 12, after
 * which the pending comment is posted. Checks cover the screen, the stored comments and the
 * member's credit.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import net.solbevo.app.bean.SaveShop;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.login.LoginDialog;
import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** An option's comments and its shop. */
public class CommentOptionsTest extends AppTestBase {

	@Test
	public void anOptionsCommentsOpenAndAReplyToACommenterIsPostedFirst() throws Exception {
		loginSeedMember();
		OptionsActivity rank = openRank(1);
		ListView options = (ListView) rank.findViewById(R.id.option_lv);
		// An adapter on the options list means the rank's data has arrived.
		waitFor("the options", () -> options.getAdapter() != null);
		// Tapping a row's description opens that option's comments, and the option id is checked
		// next.
		click(row(options, 1), R.id.optionDesc);
		CommentOptionsActivity comments = next(rank, CommentOptionsActivity.class);
		assertEquals(1, comments.getIntent().getIntExtra("optionId", 0));
		ListView list = comments(comments);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("榜友", text(row(list, 0), R.id.comment_name));
		assertTrue(text(row(list, 0), R.id.comment_content).startsWith("期待了好久！"));

		clickItem(list, 0);
		// Tapping a comment prefills "@", the commenter's name and two spaces.
		assertEquals("@榜友  ", text(comments, R.id.foot_comment_input));
		write(comments, "@榜友  同感");
		click(comments, R.id.foot_reset);
		// Two rows are the seeded comment plus the new one, and the new one is asserted at the
		// top.
		waitFor("the posted comment", () -> list.getAdapter().getCount() == 2);
		assertEquals("@榜友  同感", text(row(list, 0), R.id.comment_content));
		assertEquals("", text(comments, R.id.foot_comment_input));
		// The backend's first stored comment for option 1 must be the reply just sent.
		assertEquals("@榜友  同感", firstComment("/v2/rank/option/1/comment").getString("commentBody"));
		// 500 seeded credits plus 5 for a comment gives 505.
		waitFor("the comment credit", () -> Backend.credit("10001") == 505);
	}

	@Test
	public void anOptionsShopShowsAboveTheCommentsAndCollectingItIsStored() throws Exception {
		loginSeedMember();
		// Option 33 has a shop, which takes row 0 above any comments.
		ListView list = comments(open(33));
		View shop = row(list, 0);
		assertEquals("清爽防晒喷雾 SPF50", text(shop, R.id.shops_name));
		assertEquals("￥89.5", text(shop, R.id.shops_pic));
		click(shop, R.id.shop_collect);
		assertEquals("13", text(shop, R.id.shop_collectNums));
		// getCreatedFromResId confirms that the button's icon switched to the collected drawable.
		assertEquals(R.drawable.gm_icon_like_in, shadowOf(((ImageView) shop.findViewById(R.id.shop_collect)).getDrawable()).getCreatedFromResId());
		assertEquals(1, DataSupport.where("uuid = ? and shopId = ?", "10001", "101").find(SaveShop.class).size());
		waitFor("the collect credit", () -> Backend.credit("10001") == 502);
		// The server's collect list for member 10001 must start with shop 101.
		assertEquals("101", new JSONObject(Backend.call("GET", "/v2/user/collect_shop?mid=10001", null)).getJSONArray("ret").getJSONObject(0).getString("shopId"));
	}

	@Test
	public void anEmptyCommentIsRefused() {
		loginSeedMember();
		CommentOptionsActivity comments = open(1);
		comments(comments);
		click(comments, R.id.foot_reset);
		assertEquals("评论不能为空~", toast());
		// settle lets any request that was started arrive before checking that no POST was sent.
		settle();
		assertTrue(Backend.requests().stream().noneMatch(r -> r.startsWith("POST")));
	}

	@Test
	public void loggedOutTheInputOpensLoginDialogAndTheLoginItHandsBackPostsTheComment() throws Exception {
		CommentOptionsActivity comments = open(1);
		ListView list = comments(comments);
		write(comments, "画面震撼");
		// Logged out, tapping the input starts LoginDialog for a result instead of posting.
		click(comments, R.id.foot_comment_input);
		IntentForResult toDialog = shadowOf(comments).getNextStartedActivityForResult();
		assertEquals(LoginDialog.class.getName(), toDialog.intent.getComponent().getClassName());

		LoginDialog dialog = track(Robolectric.buildActivity(LoginDialog.class, toDialog.intent).setup());
		click(dialog, R.id.loginBtn);
		IntentForResult toLogin = shadowOf(dialog).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		// The member is stored before LoginActivity's result is delivered, matching what a real
		// login leaves behind.
		loginSeedMember();
		// Result code 12 from LoginActivity makes the dialog finish with 12 as its own result.
		shadowOf(dialog).receiveResult(toLogin.intent, 12, new Intent());
		assertTrue(dialog.isFinishing());
		assertEquals(12, shadowOf(dialog).getResultCode());

		// Handing 12 back to the comments screen posts the text typed before login.
		shadowOf(comments).receiveResult(toDialog.intent, 12, null);
		waitFor("the posted comment", () -> list.getAdapter().getCount() == 2);
		assertEquals("画面震撼", firstComment("/v2/rank/option/1/comment").getString("commentBody"));
	}

	private CommentOptionsActivity open(int optionId) {
		Intent intent = new Intent(context, CommentOptionsActivity.class).putExtra("optionId", optionId);
		return track(Robolectric.buildActivity(CommentOptionsActivity.class, intent).setup());
	}

	private static ListView comments(CommentOptionsActivity a) {
		ListView list = (ListView) a.findViewById(R.id.comments_list);
		// Rows are counted only once there is an adapter and the progress bar is hidden.
		waitFor("the comments", () -> list.getAdapter() != null && !a.findViewById(R.id.pb_public).isShown());
		return list;
	}

	/** Types into the comment field as the user does, the field holding the focus (kept by Robolectric in its shadow). */
	private static void write(CommentOptionsActivity a, String text) {
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.foot_comment_input));
		type(a, R.id.foot_comment_input, text);
	}

	private static JSONObject firstComment(String path) throws Exception {
		// Returns the first entry of the "ret" array the backend gives for the path.
		return new JSONObject(Backend.call("GET", path, null)).getJSONArray("ret").getJSONObject(0);
	}
}
