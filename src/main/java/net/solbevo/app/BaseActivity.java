/*
 * Base activity that reports each page's resume and pause to MobclickAgent and gives subclasses an
 * empty click handler to override.
 */
package net.solbevo.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 所有页面的基类：统计页面访问，子类处理各自的点击事件
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
