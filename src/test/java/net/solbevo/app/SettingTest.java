/*
 * Covers the settings screen reached from the user tab, and the image loader's load mode. The
 * first test runs one sequence on the same SettingActivity: clear the disk cache, pick WIFI mode,
 * check the version, open the about page, then log out. Each step sees the state the step before
 * it left. The second test shows that mode 1 holds image loads back until Wi-Fi is the active
 * network.
 */
package net.solbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;

import net.solbevo.app.setting.AboutMeActivity;
import net.solbevo.app.setting.SettingActivity;
import net.solbevo.app.utils.SharedPreferenceUtils;
import net.solbevo.backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SettingTest extends AppTestBase {

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void settingsClearTheCacheSetTheLoadModeCheckTheVersionAndLogOut() throws Exception {
		// A file of 3 << 20 = 3,145,728 bytes in the loader's disk cache shows as 3.0xMB. The
		// regex leaves the last digit open for anything else already cached.
		File img = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "img");
		Files.write(img.toPath(), new byte[3 << 20]);
		loginSeedMember();
		MainActivity main = start(MainActivity.class);
		// MainActivity checks for an update when it starts. Waiting for that dialog first lets the
		// start's check finish before the settings steps run.
		waitFor("the start's update check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(main, R.id.main_tab_user);
		click(main, R.id.center_setting);
		SettingActivity setting = next(main, SettingActivity.class);
		assertTrue(text(setting, R.id.cacheSize).matches("3\\.0\\dMB"));
		click(setting, R.id.setting_cache);
		assertEquals("0.00B", text(setting, R.id.cacheSize));
		assertFalse(img.exists());

		click(setting, R.id.setting_imageloadMode);
		// Item 1 of the load-mode dialog is the WIFI choice, stored as load mode 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals("WIFI", text(setting, R.id.loadModeTv));
		assertEquals(1, SharedPreferenceUtils.getImageLoadMode(context));

		click(setting, R.id.setting_versionUp);
		waitFor("the update dialog", () -> "有新版本，是否更新？".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		// The check goes over the network to the version file, which the backend builds from its
		// app record's versionCode.
		assertTrue(Backend.requests().contains("GET cdn.app-updates.example/android_app/android_version.txt"));

		click(setting, R.id.setting_ibango);
		next(setting, AboutMeActivity.class);

		click(setting, R.id.setting_loginout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出？", title(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Logging out empties the userInfo preferences and closes the screen.
		assertTrue(context.getSharedPreferences("userInfo", 0).getAll().isEmpty());
		assertTrue(setting.isFinishing());

		SettingActivity out = start(SettingActivity.class);
		click(out, R.id.setting_loginout);
		assertEquals("亲爱哒~,您都没登录。", toast());
		// Logged out, the button only toasts. No new dialog opens, so the latest dialog is still
		// the confirm dialog.
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wifiOnlyModeLoadsImagesOnlyOnWifi() {
		SharedPreferenceUtils.setImageLoadMode(context, 1);
		String url = "http://images.rankapp.example/rank/1.png";
		// In mode 1 with no Wi-Fi network, loadImageSync gives null and the backend logs no
		// request to an images host.
		assertNull(ImageLoader.getInstance().loadImageSync(url));
		assertFalse(Backend.requests().toString().contains("images."));
		// Making Wi-Fi the active network lets the same load reach the backend. For a path with no
		// upload, the backend answers an images host with a generated one-colour PNG.
		shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertNotNull(ImageLoader.getInstance().loadImageSync(url));
		assertTrue(Backend.requests().toString().contains("GET images.rankapp.example/rank/1.png"));
	}
}
