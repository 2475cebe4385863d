/*
 * Keeps the image-loading mode as an int in the private "setting" preferences. An unset mode reads
 * as 0, and the setter stores any int without checking it.
 */
package net.solbevo.app.utils;

import android.content.Context;

/**
 * 设置项：图片加载方式 0 总是自动加载，1 仅在WIFI环境中自动加载
 */
public class SharedPreferenceUtils {

	public static int getImageLoadMode(Context context) {
		return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("imageLoadMode", 0);
	}

	public static void setImageLoadMode(Context context, int mode) {
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("imageLoadMode", mode).commit();
	}
}
