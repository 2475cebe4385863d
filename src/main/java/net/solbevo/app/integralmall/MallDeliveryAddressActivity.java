/*
 * Lets the user edit the delivery name, phone number and address for the points mall, then sends
 * them to the server and caches them locally. initView binds the views, and initData pre-fills
 * them from the stored user info. When the confirm button is tapped, onClick validates the fields
 * in order and copies the accepted values into the realName, cellPhone and address fields.
 * updateAddress then posts those fields. Only a "true" reply writes them to the "userInfo"
 * preferences and closes the screen.
 */
package net.solbevo.app.integralmall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.bean.User;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址界面
 */
public class MallDeliveryAddressActivity extends BaseActivity {

	RequestQueue mQueue;

	Context context;

	EditText deliveryName;
	EditText deliveryPhone;
	EditText deliveryAddress;

	/**
	 * Start empty; onClick fills them as each check passes, and both getParams and the success
	 * callback read them, so they must be set before updateAddress is called.
	 */
	String realName = "";
	String cellPhone = "";
	String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_mall_delivery_address);

		initView();
	}

	// 初始化界面资源
	private void initView() {
		context = this;

		mQueue = Volley.newRequestQueue(this);

		ImageView back = (ImageView) findViewById(R.id.back_public);
		TextView title = (TextView) findViewById(R.id.titlename_public);
		back.setOnClickListener(this);
		title.setText("修改地址");

		deliveryName = (EditText) findViewById(R.id.delivery_name);
		deliveryPhone = (EditText) findViewById(R.id.delivery_phone);
		deliveryAddress = (EditText) findViewById(R.id.delivery_address);

		Button deliveryBtn = (Button) findViewById(R.id.ok_address);
		deliveryBtn.setOnClickListener(this);

		initData();
	}

	/**
	 * 初始化界面的用户信息数据
	 */
	private void initData() {
		User user = PublicUtils.getUserInfo(this);
		// A stored value equal to "" leaves its field untouched, so the layout's hint stays
		// visible.
		if (!"".equals(user.getRealName())) {
			deliveryName.setText(user.getRealName());
			// Moves the cursor to the end of the pre-filled name, so typing appends instead of
			// inserting at the start.
			deliveryName.setSelection(user.getRealName().length());
		}

		if (!"".equals(user.getCellPhone())) {
			deliveryPhone.setText(user.getCellPhone());
		}

		if (!"".equals(user.getAddress())) {
			deliveryAddress.setText(user.getAddress());
		}
	}

	private void updateAddress() {
		// Sends the values as a form POST; the request runs on the queue created in initView, and
		// both callbacks arrive on the main thread.
		StringRequest sr = new StringRequest(Request.Method.POST,
				"https://app.shop.example/user/update/deliver_address", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject job = new JSONObject(response);
							// Only a "ret" of "true" counts as success. Any other value shows the
							// failure toast. A reply without "ret" throws a JSONException that is
							// only printed, so no toast appears and the screen stays open.
							if (job.getString("ret").equals("true")) {
								// 将用户详细信息保存到本地轻量级存储中
								SharedPreferences sp = MallDeliveryAddressActivity.this
										.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("realName", realName);
								editor.putString("cellPhone", cellPhone);
								editor.putString("address", address);

								// commit writes synchronously, so the new values are stored before
								// finish closes the screen.
								editor.commit();
								Toast.makeText(context, "保存成功",
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(context, "提交失败",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The screen stays open with the user's input intact, so they can tap
						// confirm again.
						Toast.makeText(context, "提交失败，请检查网络",
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", PublicUtils.getUuid(context));
				map.put("realName", realName);
				map.put("cellphone", cellPhone);
				map.put("address", address);
				return map;
			}
		};
		mQueue.add(sr);

	}

	/*
	 * onclick事件处理
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ok_address:
			// The checks run as name, phone present, phone format, then address, and the first
			// failure shows its toast. For example, with name "A" and a phone that matches
			// rejects, realName becomes "A", cellPhone keeps its old value and no request is sent.
			if (!deliveryName.getText().toString().equals("")) {
				realName = deliveryName.getText().toString();
				if (!deliveryPhone.getText().toString().equals("")) {
					if (PublicUtils.matches(deliveryPhone.getText().toString())) {
						cellPhone = deliveryPhone.getText().toString();
						if (!deliveryAddress.getText().toString().equals("")) {
							address = deliveryAddress.getText().toString();
							updateAddress();
						} else {
							Toast.makeText(context, "收货地址不能为空",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "手机号格式不对",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "手机号码不能为空",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "收货人不能为空", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.back_public:
			// Leaves without sending anything or touching the stored values.
			finish();
			break;
		}
	}
}
