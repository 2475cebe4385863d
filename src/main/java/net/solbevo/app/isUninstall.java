/*
 * Service with no behavior of its own; onBind returns null, so clients cannot bind to it.
 */
package net.solbevo.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 卸载监听服务（LaunchActivity 启动）
 */
public class isUninstall extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
