/*
 * Settings screen for image load mode, disk cache clearing, update checks, the about page and
 * logout. initView reads the stored load mode into the mode field and shows the cache size.
 * onClick then sends each tapped row to a dialog, a toast or another screen. The update check
 * fetches a version file through the Volley queue created in initView, and its response is handled
 * on the listener callback by compareVersion. The mode field and loadModeTv are shared by initView
 * and the load-mode dialog, so both must stay in step with the stored preference.
 */
package net.solbevo.app.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.UpdateService;
import net.solbevo.app.utils.PublicUtils;
import net.solbevo.app.utils.SharedPreferenceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	RequestQueue mQueue;
	TextView loadModeTv;
	TextView cacheSizeTv;

	/**
	 * Index order matters: position 0 and 1 are the values stored by setImageLoadMode and passed
	 * as the preselected item, so reordering changes what each stored number means.
	 */
	final String[] imageLoadeModes = { "总是自动加载", "仅在WIFI环境中自动加载" };
	/**
	 * Evaluated when the activity object is constructed, before onCreate, so the ImageLoader
	 * singleton must already have a disk cache by then.
	 */
	String CachePath = ImageLoader.getInstance().getDiskCache().getDirectory()
			.getPath();
	int mode;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_setting);
		initView();
	}

	private void initView() {

		mQueue = Volley.newRequestQueue(this);
		mode = SharedPreferenceUtils.getImageLoadMode(this);
		ImageView back = (ImageView) findViewById(R.id.back_public);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.titlename_public)).setText("设置中心");

		loadModeTv = ((TextView) findViewById(R.id.loadModeTv));
		cacheSizeTv = (TextView) findViewById(R.id.cacheSize);
		// Only mode 1 rewrites the label; for mode 0 the label keeps whatever text the layout
		// gives it.
		if (mode == 1)
			loadModeTv.setText("WIFI");

		cacheSizeTv.setText(PublicUtils.getDiskCacheSize(CachePath));

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		case R.id.setting_cache:
			// The label is set to a fixed zero string rather than measured again after
			// clearDiskCache.
			Toast.makeText(this, "清除成功", Toast.LENGTH_SHORT).show();
			ImageLoader.getInstance().clearDiskCache();
			cacheSizeTv.setText("0.00B");
			break;
		case R.id.setting_imageloadMode:
			imageLoadeDialog();
			break;
		case R.id.setting_feedBack:
			Toast.makeText(this, "正在施工...", Toast.LENGTH_SHORT).show();
			break;
		case R.id.setting_versionUp:
			CheckVersion();
			break;
		case R.id.setting_ibango:
			Intent intent = new Intent(this, AboutMeActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_loginout:
			// Logout needs confirmation only when logged in; otherwise a toast is shown and
			// nothing else happens.
			if (PublicUtils.getIsLogining(this)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle("确认退出？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										SharedPreferences sp = getSharedPreferences(
												"userInfo", MODE_PRIVATE);
										SharedPreferences.Editor editor = sp.edit();
										// Clears every key in the userInfo preferences, not just
										// the login flag, and only if that flag is set; the
										// activity finishes in both cases.
										if (sp.getBoolean("islogining", false)) {
											editor.clear();
											editor.commit();
											Toast.makeText(SettingActivity.this,
													"已退出", Toast.LENGTH_SHORT)
													.show();
										}
										finish();
									}
								});
				dialog.show();
			} else {
				Toast.makeText(this, "亲爱哒~,您都没登录。", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}
	}

	// 网络请求版本更新文件
	private void CheckVersion() {
		// The request runs asynchronously on mQueue; the error listener is empty, so a network
		// failure shows the user nothing.
		StringRequest sr = new StringRequest(
				"http://cdn.app-updates.example/android_app/android_version.txt",
				new Response.Listener<String>() {

					public void onResponse(String response) {
						compareVersion(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
					}
				});
		mQueue.add(sr);
	}

	private void compareVersion(String response) {
		try {
			// Expects a JSON object with an integer versionCode; for example, a local version of 3
			// and a remote one of 5 shows the dialog, while equal values show nothing. Malformed
			// text goes to the catch and only prints the trace.
			int versionCode = new JSONObject(response).getInt("versionCode");
			if (PublicUtils.getVersion(this) < versionCode) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle("有新版本，是否更新？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// 启动后台更新服务
										Intent updateIntent = new Intent(
												SettingActivity.this,
												UpdateService.class);
										startService(updateIntent);
									}
								});
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Preselects the current mode; a choice is saved first, then the label and the mode field are
	 * updated so that reopening the dialog shows the new choice.
	 */
	private void imageLoadeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle("请选择图片加载方式")
				.setSingleChoiceItems(imageLoadeModes, mode,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferenceUtils.setImageLoadMode(
										SettingActivity.this, which);
								dialog.dismiss();
								if (which == 0) {
									loadModeTv.setText("自动");
									mode = 0;
								} else if (which == 1) {
									loadModeTv.setText("WIFI");
									mode = 1;
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
