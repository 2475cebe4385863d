/*
 * Splash screen that waits two seconds on a background thread, then either goes straight to
 * MainActivity or, on first launch, shows a four-page intro pager. The "isTrue" flag in the
 * "isLauncher" preferences records that the intro was already shown. The first run sets that flag
 * and messages the handler, so the pager is built on the main thread. onCreate also starts the
 * isUninstall service, enables the push agent and makes the bars translucent on KitKat and later;
 * onResume and onPause report to the analytics agent.
 */
package net.solbevo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class LaunchActivity extends FragmentActivity{
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * Any message builds the pager on the main thread; only the first-launch path sends one.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			initView();
		};
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.launcher);
    	//设置透明状态栏
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	Window window = getWindow();
        	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
        	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
        }
    	sp = getSharedPreferences("isLauncher", MODE_PRIVATE);
    	isUninstallService();
    	editor = sp.edit();
    	PushAgent mPushAgent = PushAgent.getInstance(this);
    	mPushAgent.enable();
    	new Thread(){
			public void run() {
				try {
					// The sleep blocks only this worker thread, so the splash stays visible
					// without freezing the UI.
					Thread.sleep(2000);
					if(sp.getBoolean("isTrue", false)){
						Intent intent = new Intent(LaunchActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
					}else{
						editor.putBoolean("isTrue", true);
						// commit writes the flag synchronously before the pager is shown, so the
						// next launch skips the intro.
						editor.commit();
						handler.sendEmptyMessage(0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			};
		}.start();
    }
   private void isUninstallService() {
		Intent intent = new Intent(this,isUninstall.class);
		startService(intent);
	}
private void initView() {
	ViewPager mPager = (ViewPager) findViewById(R.id.launcerViewPager);
	mPager.setAdapter(new mFragmentPagerAdapter(getSupportFragmentManager()));
	
}
private class mFragmentPagerAdapter extends FragmentPagerAdapter{
	/**
	 * The page order and count come from this array; getItem(2) shows the third drawable.
	 */
	int[] images = {R.drawable.pp1,R.drawable.pp2,R.drawable.pp3,R.drawable.pp4};
	
	public mFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int arg0) {
		Fragment f = new LauncherItem();
		Bundle b = new Bundle();
		// LauncherItem gets the drawable id through the "image" argument.
		b.putInt("image",images[arg0]);
		f.setArguments(b);
		return f;
	}

	@Override
	public int getCount() {
		return images.length;
	}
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
