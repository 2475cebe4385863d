package net.solbevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URL;

import net.solbevo.app.user.*;
import net.solbevo.app.utils.PublicUtils;
import net.solbevo.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The profile: UserInformationActivity and the screens it opens. */
public class UserInformationTest extends AppTestBase {

	@Test
	public void editedProfileAndPortraitAreSavedOnTheServerAndStored() throws Exception {
		loginSeedMember();
		MainActivity main = start(MainActivity.class);
		click(main, R.id.main_tab_user);
		click(main, R.id.center_message);
		UserInformationActivity info = next(main, UserInformationActivity.class);
		assertEquals("榜友", text(info, R.id.user_name));
		// The seed member starts with 500 credit.
		assertEquals("500", text(info, R.id.user_points));

		click(info, R.id.user_name_layout);
		UserChangeNameActivity name = next(info, UserChangeNameActivity.class);
		type(name, R.id.userChangeName, "新榜友");
		click(name, R.id.back_public);
		// The new name comes back only through the result handed back by back().
		back(info, name);
		assertEquals("新榜友", text(info, R.id.user_name));

		click(info, R.id.user_sex_layout);
		Dialog sex = ShadowDialog.getLatestDialog();
		// Picking a sex closes its dialog at once.
		assertTrue(sex.findViewById(R.id.sex_girl).performClick());
		assertFalse(sex.isShowing());
		assertEquals("美女", text(info, R.id.user_sex));

		// Age row 2 is 80后 and profession row 1 is IT汪.
		pick(info, R.id.user_age_layout, 2);
		assertEquals("80后", text(info, R.id.user_age));
		pick(info, R.id.user_profession_layout, 1);
		assertEquals("IT汪", text(info, R.id.user_profession));

		click(info, R.id.user_address_layout);
		UserAddressCityActivity province = next(info, UserAddressCityActivity.class);
		// Province row 10, then city row 0, give the address.
		clickItem((ListView) province.findViewById(R.id.ageAndProfeList), 10);
		UserAddressCountyActivity city = next(province, UserAddressCountyActivity.class);
		clickItem((ListView) city.findViewById(R.id.ageAndProfeList), 0);
		back(province, city);
		back(info, province);
		assertEquals("浙江 杭州", text(info, R.id.user_address));

		click(info, R.id.user_image_layout);
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chosen photo's URI leads to a crop request, and the crop's "data" bitmap becomes the
		// portrait.
		shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/1")));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		click(info, R.id.user_info_save);
		waitFor("the save", info::isFinishing);
		assertEquals("更新成功", toast());
		JSONObject m = new JSONObject(Backend.call("POST", "/v2/user/login", "account=13800138000&password=123456")).getJSONObject("ret");
		assertEquals("新榜友", m.getString("nickName"));
		// Gender 2 on the server is stored locally as 美女.
		assertEquals(2, m.getInt("gender"));
		assertEquals("浙江 杭州", m.getString("city"));
		assertEquals("80后", m.getString("age"));
		assertEquals("IT汪", m.getString("profession"));
		byte[] uploaded = new URL("http://images.service.example/" + m.getString("headerUrl")).openStream().readAllBytes();
		// The server keeps exactly the bytes Bitmap2Bytes makes of the cropped photo.
		assertArrayEquals(PublicUtils.Bitmap2Bytes(photo), uploaded);
		SharedPreferences sp = context.getSharedPreferences("userInfo", 0);
		assertEquals("新榜友", sp.getString("nickName", ""));
		assertEquals("美女", sp.getString("gender", ""));
		assertEquals("浙江 杭州", sp.getString("city", ""));
		assertEquals(m.getString("headerUrl"), sp.getString("headerUrl", ""));
		assertEquals("80后", sp.getString("age", ""));
		assertEquals("IT汪", sp.getString("profession", ""));
	}

	@Test
	public void creditRecordsListTheMembersRecordsNewestFirst() {
		loginSeedMember();
		UserInformationActivity info = start(UserInformationActivity.class);
		click(info, R.id.user_points_layout);
		UserCreditRecordActivity records = next(info, UserCreditRecordActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) records.findViewById(R.id.record_list);
		waitFor("the records", () -> rows(ptr) == 2);
		ListView list = ptr.getRefreshableView();
		// Newest first: the +10 share comes after the +490 registration award, 500 in all.
		String[][] expected = {{"+10", "分享榜单"}, {"+490", "注册奖励"}};
		for (int i = 0; i < 2; i++) {
			View row = row(list, i + list.getHeaderViewsCount());
			assertEquals(expected[i][0], text(row, R.id.record_credit));
			assertEquals(expected[i][1], text(row, R.id.record_type));
		}
	}

	@Test
	public void anEmptyNameIsRefused() {
		UserChangeNameActivity name = start(UserChangeNameActivity.class);
		type(name, R.id.userChangeName, "");
		click(name, R.id.back_public);
		assertEquals("无效的昵称，请重新填写", toast());
		assertFalse(name.isFinishing());
	}

	@Test
	public void nothingChangedSendsNothingAndARefusedSaveKeepsTheStoredUser() {
		loginSeedMember();
		UserInformationActivity info = start(UserInformationActivity.class);
		click(info, R.id.user_info_save);
		settle();
		// Saving with nothing changed sends no update.
		assertFalse(Backend.requests().toString().contains("/v2/user/update"));

		// An unknown uuid makes the server refuse the update, so the stored gender stays the
		// seed's 帅哥.
		context.getSharedPreferences("userInfo", 0).edit().putString("uuid", "99999").commit();
		click(info, R.id.user_sex_layout);
		ShadowDialog.getLatestDialog().findViewById(R.id.sex_null).performClick();
		click(info, R.id.user_info_save);
		waitFor("the answer", () -> "个人信息更新失败".equals(toast()));
		assertFalse(info.isFinishing());
		assertEquals("帅哥", context.getSharedPreferences("userInfo", 0).getString("gender", ""));

		// a portrait upload that cannot reach the server says so and closes the progress
		click(info, R.id.user_image_layout);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/1")));
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		Backend.stop();
		click(info, R.id.user_info_save);
		waitFor("the failure", () -> "头像上传失败...".equals(toast()));
		// After a failed upload the progress dialog is closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Picks a row of UserAgeAndProfeActivity opened from the profile. */
	private static void pick(UserInformationActivity info, int layout, int row) {
		click(info, layout);
		UserAgeAndProfeActivity list = next(info, UserAgeAndProfeActivity.class);
		clickItem((ListView) list.findViewById(R.id.ageAndProfeList), row);
		back(info, list);
	}

	/** Hands the result of a finished activity back to the one that started it. */
	private static void back(Activity caller, Activity done) {
		// The result is handed over only once done has finished, under its own intent, which is
		// the intent the caller started.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}
}
