/*
 * Application start-up: initializes LitePal for the local database, then configures the global
 * ImageLoader with the shared default display options and a custom downloader. That downloader,
 * when the image load mode is 1, refuses network loads unless the active connection is Wi-Fi.
 */
package net.solbevo.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import net.solbevo.app.utils.PublicUtils;
import net.solbevo.app.utils.SharedPreferenceUtils;

import org.litepal.LitePalApplication;

/**
 * 初始化本地数据库和图片加载
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LitePalApplication.initialize(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(PublicUtils.getDisplayImageOptions())
				.imageDownloader(new ImageDownloader(this))
				.build();
		// ImageLoader is a singleton that must be initialized before any displayImage call, which
		// is why this runs in Application.onCreate.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 图片加载方式为“仅在WIFI环境中自动加载”时，非 WIFI 网络下不从网络加载图片
	 */
	private static class ImageDownloader extends BaseImageDownloader {

		public ImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
			// Only mode 1 restricts loading; any other value falls through to a normal network
			// fetch.
			if (SharedPreferenceUtils.getImageLoadMode(context) == 1) {
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// No active network counts as non-Wi-Fi, so the load fails with an IOException and
				// the image is not fetched.
				if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
					throw new IOException("仅在WIFI环境中自动加载图片");
				}
			}
			return super.getStreamFromNetwork(imageUri, extra);
		}
	}
}
