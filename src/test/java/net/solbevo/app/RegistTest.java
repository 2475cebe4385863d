/*
 * Runs registration through RegistActivity. code() asks the server to check the phone and send an
 * SMS, then reads that code back from the backend, and fill() submits the rest of the form. A
 * successful run creates member 10002, logs it in locally and opens the profile screen. A taken
 * account or any bad field leaves no member, which is checked by logging in with the test phone
 * and password.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.login.RegistActivity;
import net.solbevo.app.user.UserInformationActivity;
import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;

public class RegistTest extends AppTestBase {
	static final String PHONE = "13900001111";

	/**
	 * Returns the latest SMS code the backend holds for the phone, waiting first until one exists.
	 */
	private String code(RegistActivity r, String phone) {
		type(r, R.id.ibangoRegistName, phone);
		click(r, R.id.ibangoCodeBtn);
		waitFor("the SMS", () -> Backend.lastSmsCode(phone) != null);
		return Backend.lastSmsCode(phone);
	}

	private void fill(RegistActivity r, String code, String pass, String rePass, String nick) {
		type(r, R.id.ibangoCodeTv, code);
		type(r, R.id.ibangoRegistPass, pass);
		type(r, R.id.ibangoRegistRePass, rePass);
		type(r, R.id.ibangoNickName, nick);
		click(r, R.id.registOk);
	}

	private static String login() throws Exception {
		// "ret" is rendered as text, so a missing member can be checked as the string "null".
		return new JSONObject(Backend.call("POST", "/v2/user/login", "account=" + PHONE + "&password=pw1234")).get("ret").toString();
	}

	@Test
	public void smsCodeRegistersTheMemberAndOpensTheProfile() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.ibangoRegistBtn);
		RegistActivity regist = next(login, RegistActivity.class);
		String code = code(regist, PHONE);
		// The first request checks the account before any SMS is sent.
		assertTrue(Backend.requests().get(0).endsWith("/v2/user/valiy_account"));
		fill(regist, code, "pw1234", "pw1234", "新人");
		waitFor("the profile", () -> shadowOf(regist).peekNextStartedActivity() != null);
		UserInformationActivity info = next(regist, UserInformationActivity.class);
		assertTrue(info.getIntent().getBooleanExtra("registType", false));
		assertEquals("10002", new JSONObject(login()).getString("memberId"));
		SharedPreferences user = context.getSharedPreferences("userInfo", 0);
		assertEquals("10002", user.getString("uuid", ""));
		assertEquals("新人", user.getString("nickName", ""));
		assertTrue(user.getBoolean("islogining", false));
		// Both the login and registration screens finish once the profile opens.
		assertTrue(regist.isFinishing() && login.isFinishing());
	}

	@Test
	public void aTakenAccountGetsNoSms() {
		RegistActivity regist = start(RegistActivity.class);
		// 13800138000 is the account LoginTest logs in as member 10001, so the check stops the
		// SMS.
		type(regist, R.id.ibangoRegistName, "13800138000");
		click(regist, R.id.ibangoCodeBtn);
		waitFor("the answer", () -> "账号已存在".equals(toast()));
		settle();
		assertNull(Backend.lastSms("13800138000"));
		// The account check is the only request; the request list doubles as the failure message.
		assertEquals(Backend.requests().toString(), 1, Backend.requests().size());
	}

	@Test
	public void badFieldsAndAWrongCodeCreateNoMember() throws Exception {
		RegistActivity regist = start(RegistActivity.class);
		// The empty-phone check runs before any request.
		click(regist, R.id.ibangoCodeBtn);
		assertEquals("手机号不能为空", toast());
		String code = code(regist, PHONE);
		// Each case is phone, code, password, repeat, nickname and expected toast. The wrong-code
		// case picks a code that differs from the real one, and the 13900002222 case shows a code
		// holds only for the phone it was sent to.
		String[][] cases = {{"", code, "pw1234", "pw1234", "新人", "手机号不能为空"}, {"1390000111", code, "pw1234", "pw1234", "新人", "手机号格式不符"},
				{PHONE, code.equals("0000") ? "1111" : "0000", "pw1234", "pw1234", "新人", "验证码不符"},
				{"13900002222", code, "pw1234", "pw1234", "新人", "验证码不符"}, {PHONE, code, "", "", "新人", "密码不能为空"},
				{PHONE, code, "pw1234", "pw4321", "新人", "两次密码不一致"}, {PHONE, code, "pw1234", "pw1234", "", "昵称不能为空"}};
		for (String[] c : cases) {
			type(regist, R.id.ibangoRegistName, c[0]);
			fill(regist, c[1], c[2], c[3], c[4]);
			assertEquals(c[5], toast());
		}
		settle();
		// The two requests are those made by code(); none of the seven cases reached the server.
		assertEquals(Backend.requests().toString(), 2, Backend.requests().size());
		assertEquals("null", login());
		assertTrue(context.getSharedPreferences("userInfo", 0).getAll().isEmpty());
	}
}
