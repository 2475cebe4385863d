/*
 * Groups static helpers for the app. They read and write the member's fields in the "userInfo"
 * preferences, build Universal Image Loader options, and turn server JSON into Rank lists. They
 * also report the installed versionCode, the PNG bytes of a bitmap and a readable cache size, and
 * check a phone-number format. Credit is held in the same preferences. reduceUserCredit reads it,
 * subtracts and writes it back, and sends nothing itself.
 */
package net.solbevo.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.R;
import net.solbevo.app.bean.Rank;
import net.solbevo.app.bean.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共方法：用户信息、图片加载参数、榜单列表解析等
 */
public class PublicUtils {

	/**
	 * Every user field lives in one private "userInfo" file, so these keys must match the ones the
	 * writer uses.
	 */
	private static SharedPreferences getUserSp(Context context) {
		return context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/**
	 * 当前登录用户的 id（memberId），未登录时为空字符串
	 */
	public static String getUuid(Context context) {
		return getUserSp(context).getString("uuid", "");
	}

	public static boolean getIsLogining(Context context) {
		return getUserSp(context).getBoolean("islogining", false);
	}

	/**
	 * Each missing key falls back to an empty string or 0, so a logged-out user still yields a
	 * User with blank fields rather than null.
	 */
	public static User getUserInfo(Context context) {
		SharedPreferences sp = getUserSp(context);
		User user = new User();
		user.setNickName(sp.getString("nickName", ""));
		user.setCredit(sp.getInt("credit", 0));
		user.setGender(sp.getString("gender", ""));
		user.setHeaderUrl(sp.getString("headerUrl", ""));
		user.setCity(sp.getString("city", ""));
		user.setRealName(sp.getString("realName", ""));
		user.setCellPhone(sp.getString("cellPhone", ""));
		user.setAddress(sp.getString("address", ""));
		return user;
	}

	public static int getUserCredit(Context context) {
		return getUserSp(context).getInt("credit", 0);
	}

	public static void updateUserCredit(Context context, int credit) {
		// commit writes synchronously on the calling thread.
		getUserSp(context).edit().putInt("credit", credit).commit();
	}

	/**
	 * 兑换商品后扣除本地积分
	 */
	public static void reduceUserCredit(Context context, int credit) {
		// For example, 500 stored credits minus an item costing 120 leaves 380 stored.
		updateUserCredit(context, getUserCredit(context) - credit);
	}

	public static DisplayImageOptions getDisplayImageOptions() {
		// RGB_565 uses two bytes per pixel and has no alpha, which halves bitmap memory compared
		// with ARGB_8888. Results are cached both in memory and on disk.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 头像的加载参数，加载失败时显示默认头像
	 */
	public static DisplayImageOptions getDisplayImageHeadOptions() {
		return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.gm_default_head)
				.showImageOnFail(R.drawable.gm_default_head).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 解析服务器返回的榜单列表
	 * @param taget 1 表示重排的榜单，需读取重排 id
	 * @return 没有数据（ret 为 null）时返回 null
	 */
	public static List<Rank> resolveJsonRankList(JSONObject response, int taget) {
		try {
			// A JSON null in "ret" stringifies to "null", which marks the no-data case. A missing
			// "ret" throws and also ends in null through the catch.
			if ("null".equals(response.get("ret").toString())) {
				return null;
			}
			JSONArray ja = response.getJSONArray("ret");
			List<Rank> ranks = new ArrayList<Rank>();
			// One malformed item throws and aborts the whole list, so the method returns null
			// rather than a partial list.
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Rank rank = new Rank();
				rank.setRankId(jo.getInt("rankId"));
				rank.setTitle(jo.getString("title"));
				rank.setImageUrl(jo.getString("imageUrl"));
				rank.setBrowseCount(jo.getInt("browseCount"));
				rank.setCommentCount(jo.getInt("commentCount"));
				rank.setCollectCount(jo.getInt("collectCount"));
				// Only taget 1 reads rearrangerId. For any other value the key need not exist and
				// the field stays unset.
				if (taget == 1) {
					rank.setRearrangerId(jo.getInt("rearrangerId"));
				}
				ranks.add(rank);
			}
			return ranks;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<Rank> resolveJsonRankList(String response, int taget) {
		try {
			// Text that is not valid JSON also returns null, so callers get the same null for no
			// data and for a parse failure.
			return resolveJsonRankList(new JSONObject(response), taget);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 当前安装的版本号
	 */
	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name yields 0 instead of an exception.
			return 0;
		}
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 图片缓存目录的大小，如 "1.25MB"
	 */
	public static String getDiskCacheSize(String dirPath) {
		double size = getFileSize(new File(dirPath));
		String[] units = {"B", "KB", "MB", "GB"};
		int unit = 0;
		// For example, 1,310,720 bytes divides to 1280 KB and then to 1.25 MB. Division stops at
		// GB, so larger sizes show as thousands of GB.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.00").format(size) + units[unit];
	}

	private static long getFileSize(File file) {
		// Files, and paths that do not exist (length 0), are counted directly. Directories are
		// summed recursively.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// listFiles returns null on an I/O error, and such a directory then counts as 0.
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	/**
	 * 是否为手机号
	 */
	public static boolean matches(String phone) {
		// Accepts exactly 11 digits that start with 1 followed by 3, 4, 5, 7 or 8. A null argument
		// throws NullPointerException.
		return phone.matches("^1[34578]\\d{9}$");
	}
}
