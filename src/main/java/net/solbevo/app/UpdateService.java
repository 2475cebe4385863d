/*
 * Started service that downloads the APK from APK_URL on a background thread into the app's
 * external files directory, then, back on the main thread via the handler, launches the system
 * installer. On an IO error it shows a failure toast instead, and it stops itself when the thread
 * ends either way.
 */
package net.solbevo.app;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本安装包并交给系统安装
 */
public class UpdateService extends Service {
	static final String APK_URL = "https://cdn.rankapp.example/android_app/solbevo.apk";
	/**
	 * Created on the main thread, so posted runnables run there, where toasts and startActivity
	 * are done.
	 */
	Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "正在下载新版本...", Toast.LENGTH_SHORT).show();
		new Thread() {
			public void run() {
				// Each start writes to the same solbevo.apk file, replacing any earlier download.
				final File apk = new File(getExternalFilesDir(null), "solbevo.apk");
				try (InputStream in = new URL(APK_URL).openStream(); OutputStream out = new FileOutputStream(apk)) {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					handler.post(new Runnable() {
						public void run() {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// Required because the activity is started from a service, which has
							// no task of its own.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(UpdateService.this, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					});
				}
				stopSelf();
			};
		}.start();
		// The service is not restarted if the process is killed mid-download.
		return START_NOT_STICKY;
	}
}
