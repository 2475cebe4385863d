/*
 * Opens rank 1 as the logged-in member and reaches CommentRelease through the page footer's input.
 * A published comment must finish the screen with result 12 and a serialized Comment, and must
 * appear first in the server's comment list for the rank.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import net.solbevo.app.bean.Comment;
import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;

/** Commenting on a rank from its detail page. */
public class RankCommentTest extends AppTestBase {

	@Test
	public void aCommentWrittenFromTheRankPageReachesTheServerAndIsHandedBack() throws Exception {
		CommentRelease release = release();
		// The screen is opened for a plain rank, so "taget" is false and "rankId" carries 1.
		assertFalse(release.getIntent().getBooleanExtra("taget", true));
		assertEquals(1, release.getIntent().getIntExtra("rankId", 0));
		type(release, R.id.comment_release, "每部都想看");
		click(release, R.id.comment_fabu);
		waitFor("the release to finish", release::isFinishing);
		assertEquals(12, shadowOf(release).getResultCode());
		Comment comment = (Comment) shadowOf(release).getResultIntent().getSerializableExtra("comment");
		assertEquals("每部都想看", comment.getCommentContent());
		assertEquals("榜友", comment.getCommentUserName());
		JSONObject first = new JSONObject(Backend.call("GET", "/rank/1/comments", null)).getJSONArray("ret").getJSONObject(0);
		assertEquals("每部都想看", first.getString("commentBody"));
		assertEquals("10001", first.getString("memberId"));
	}

	@Test
	public void anEmptyRankCommentIsRefused() {
		CommentRelease release = release();
		click(release, R.id.comment_fabu);
		assertEquals("评论心得不能为空哦！", toast());
		settle();
		assertFalse(release.isFinishing());
		// No POST went out, so the empty comment stopped before the server.
		assertTrue(Backend.requests().stream().noneMatch(r -> r.startsWith("POST")));
	}

	@Test
	public void publishIsHeldWhileItsRequestIsPendingAndFreedByAFailure() throws Exception {
		CommentRelease release = release();
		type(release, R.id.comment_release, "再看一遍");
		// With the backend stopped the request fails. Publish can then be seen disabled while
		// pending and enabled again afterwards.
		Backend.stop();
		click(release, R.id.comment_fabu);
		assertFalse(release.findViewById(R.id.comment_fabu).isEnabled());
		waitFor("the failure", () -> "发布失败".equals(toast()));
		Backend.start();
		click(release, R.id.comment_fabu);
		waitFor("the release to finish", release::isFinishing);
		// split with limit -1 keeps trailing empty parts, so parts minus one is the number of
		// times the text occurs. For example "a再看一遍b" splits into 2 parts, giving 1, so the failed
		// attempt left no copy.
		assertEquals(1, new JSONObject(Backend.call("GET", "/rank/1/comments", null)).getJSONArray("ret").toString().split("再看一遍", -1).length - 1);
	}

	private CommentRelease release() {
		loginSeedMember();
		OptionsActivity rank = openRank(1);
		waitFor("the options", () -> ((ListView) rank.findViewById(R.id.option_lv)).getAdapter() != null);
		click(rank, R.id.foot_comment_input);
		return next(rank, CommentRelease.class);
	}
}
