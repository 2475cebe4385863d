/*
 * Covers three ways a login ends. An account-and-password login from the user tab writes the
 * member into the "userInfo" preferences and starts UserDataUpdate, which copies the server's
 * collections into LitePal tables. A WeChat login hands its code to WXEntryActivity, and
 * LoginActivity picks it up when it resumes. Refused input leaves the preferences empty.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.solbevo.app.bean.SaveMedia;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.bean.SaveShop;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.login.UserDataUpdate;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.wxapi.WXEntryActivity;
import net.solbevo.backend.Backend;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class LoginTest extends AppTestBase {

	private SharedPreferences user() {
		return context.getSharedPreferences("userInfo", 0);
	}

	/**
	 * Counts the LitePal rows of the given table that belong to member 10001, so the sync can be
	 * awaited table by table.
	 */
	private int local(Class<?> c) {
		return DataSupport.where("uuid = ?", "10001").find(c).size();
	}

	@Test
	public void loginFromTheUserCentreStoresTheMemberAndSyncsItsCollections() {
		// The collections are put on the server before the login, so the only way they reach the
		// local tables is the sync started after it.
		Backend.call("POST", "/v2/user/collect_rank", "mid=10001&rankId=3");
		Backend.call("POST", "/v2/user/collect_media", "mid=10001&mediaId=2");
		Backend.call("POST", "/v2/user/collect_shop", "mid=10001&shopId=102");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.main_tab_user);
		click(main, R.id.UserloginLayout);
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.ibangoLoginName, "13800138000");
		type(login, R.id.ibangoLoginPass, "123456");
		click(login, R.id.ibangoLoginBtn);
		waitFor("the login", () -> user().getBoolean("islogining", false));
		assertEquals("10001", user().getString("uuid", ""));
		assertEquals("榜友", user().getString("nickName", ""));
		assertEquals(500, user().getInt("credit", 0));
		// 12 is the result code LoginActivity sets on a successful login; MallTest feeds the same
		// code back to MainActivity.
		assertEquals(12, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		Intent sync = shadowOf(login).getNextStartedService();
		assertEquals(UserDataUpdate.class.getName(), sync.getComponent().getClassName());
		// Robolectric only records services that an activity starts, so the service is built from
		// the recorded intent and run by hand with start id 1.
		ServiceController<UserDataUpdate> service = Robolectric.buildService(UserDataUpdate.class, sync).create().startCommand(0, 1);
		waitFor("the local collections", () -> local(SaveRank.class) == 1 && local(SaveMedia.class) == 1 && local(SaveShop.class) == 1);
		assertEquals(3, DataSupport.where("uuid = ?", "10001").find(SaveRank.class).get(0).getRankId());
		assertEquals(2, DataSupport.where("uuid = ?", "10001").find(SaveMedia.class).get(0).getMediaId());
		assertEquals("102", DataSupport.where("uuid = ?", "10001").find(SaveShop.class).get(0).getShopId());

		// a later start of the same service fetches the ranks from the first page again
		service.startCommand(0, 2);
		// After the second start the ranks table still holds exactly one row for the member, so
		// the first page is not stored twice.
		waitFor("the ranks again", () -> local(SaveRank.class) == 1);
	}

	@Test
	public void wechatLoginAuthorizesTheCodeAndStoresTheNewMember() {
		// setup() runs the activity through create, start and resume, so the later pause and
		// resume make a second resume.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		click(c.get(), R.id.wxloginLayout);
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.sentReqs.get(0)).scope);
		assertTrue(Contents.isWXLogin);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "wxcode1";
		resp.errCode = 0;
		// WXEntryActivity is launched with the authorization response carrying code "wxcode1" and
		// errCode 0, the way WeChat hands it back.
		Robolectric.buildActivity(WXEntryActivity.class, WXAPIFactory.responseIntent(context, WXEntryActivity.class, resp)).setup();
		SharedPreferences wx = context.getSharedPreferences("loginwx", 0);
		assertTrue(wx.getBoolean("islogin", false));
		assertEquals("wxcode1", wx.getString("code", ""));

		// The second resume is what makes LoginActivity read the "loginwx" preferences and
		// exchange the stored code for a member.
		c.pause().resume();
		waitFor("the new member", () -> user().getBoolean("islogining", false));
		assertEquals("10002", user().getString("uuid", ""));
		assertEquals("微信用户10002", user().getString("nickName", ""));
		// The flag is back to false once the code has been used.
		assertFalse(wx.getBoolean("islogin", true));
		assertEquals(12, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordStoreNothing() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.ibangoLoginBtn);
		assertEquals("账号不能为空", toast());
		type(login, R.id.ibangoLoginName, "13800138000");
		click(login, R.id.ibangoLoginBtn);
		assertEquals("密码不能为空", toast());
		type(login, R.id.ibangoLoginPass, "654321");
		click(login, R.id.ibangoLoginBtn);
		waitFor("the refusal", () -> "登陆失败,请检查账号和密码".equals(toast()));
		// Only the wrong-password login reached the server; both empty-field checks stopped inside
		// the activity.
		assertEquals(1, Backend.requests().size());
		assertTrue(user().getAll().isEmpty());
		assertFalse(login.isFinishing());
	}
}
