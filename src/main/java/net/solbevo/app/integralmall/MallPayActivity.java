/*
 * Confirms a credit-store redemption: it shows the price passed by the caller and the delivery
 * details from the stored user info, then POSTs an order for the item. The caller supplies the
 * "credit" and "shopId" extras, both defaulting to 0. onResume refreshes the contact fields each
 * time the screen returns, for example from the address editor opened by the set_address row. A
 * payBtn click checks the shown fields, disables the button and calls pay(); both Volley callbacks
 * enable it again and hide the progress bar.
 */
package net.solbevo.app.integralmall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.solbevo.app.BaseActivity;
import net.solbevo.app.R;
import net.solbevo.app.bean.User;
import net.solbevo.app.utils.Contents;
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

public class MallPayActivity extends BaseActivity {
	RequestQueue mQueue;
	/**
	 * Price in credits and item id, both read from the intent extras in initView.
	 */
	int credit, shopId;
	RelativeLayout setAddress;
	ProgressBar pb;
	TextView trueName, cellPhone, deliveryAddress, shopCredit, numCredit;
	Button payBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_mall_pay);
		initView();
	}

	private void initView() {
		credit = getIntent().getIntExtra("credit", 0);
		shopId = getIntent().getIntExtra("shopId", 0);
		mQueue = Volley.newRequestQueue(this);
		ImageView back = (ImageView) findViewById(R.id.back_public);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.titlename_public);
		title.setText("确认订单");
		setAddress = (RelativeLayout) findViewById(R.id.set_address);
		setAddress.setOnClickListener(this);
		pb = (ProgressBar) findViewById(R.id.pb_public);
		trueName = (TextView) findViewById(R.id.truename);
		cellPhone = (TextView) findViewById(R.id.cellphone);
		deliveryAddress = (TextView) findViewById(R.id.deliveryaddress);
		shopCredit = (TextView) findViewById(R.id.mshop_credit);
		// The same price fills both the item line and the total line.
		shopCredit.setText(credit + "积分");
		numCredit = (TextView) findViewById(R.id.mshop_credit_num);
		numCredit.setText(credit + "积分");
		payBtn = (Button) findViewById(R.id.payBtn);
		payBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		User user = PublicUtils.getUserInfo(this);
		// The three fields are filled only when name, phone and address are all non-empty;
		// otherwise only the phone view gets a prompt, so on first display the name stays empty
		// and the pay check rejects the tap.
		if (!user.getRealName().equals("")) {
			if (!"".equals(user.getCellPhone())) {
				if (!"".equals(user.getAddress())) {
					trueName.setText(user.getRealName());
					cellPhone.setText(user.getCellPhone());
					deliveryAddress.setText(user.getAddress());
				} else {
					cellPhone.setText("请完善收货信息");
				}
			} else {
				cellPhone.setText("请完善收货信息");
			}
		} else {
			cellPhone.setText("请完善收货信息");
		}
	}

	private void pay() {
		// POST to the item's order path; the member id is sent as a form field through getParams
		// below.
		StringRequest sr = new StringRequest(Request.Method.POST, "https://app.shopserver.example/v2/credit/store/" + shopId + "/order", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					// Only a "ret" whose string form is "true" counts as success.
					if (jo.getString("ret").equals("true")) {
						// Deducts the price from the locally stored credit and sets the shared
						// Contents.isBuy flag before closing the screen.
						PublicUtils.reduceUserCredit(MallPayActivity.this, credit);
						Toast.makeText(MallPayActivity.this, "支付完成", Toast.LENGTH_SHORT).show();
						Contents.isBuy=true;
						finish();
					} else {
						Toast.makeText(MallPayActivity.this, "兑换失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MallPayActivity.this, "兑换失败", Toast.LENGTH_SHORT).show();
				}
				// Runs after both the success and failure branches, so the button is usable again
				// whenever the screen stays open.
				pb.setVisibility(View.GONE);
				payBtn.setEnabled(true);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(MallPayActivity.this, "兑换失败，请检查网络", Toast.LENGTH_SHORT).show();
				payBtn.setEnabled(true);
				pb.setVisibility(View.GONE);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("mid", PublicUtils.getUuid(MallPayActivity.this));
				return map;
			}
		};
		mQueue.add(sr);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		case R.id.set_address:
			Intent intent = new Intent(this, MallDeliveryAddressActivity.class);
			startActivity(intent);
			break;
		case R.id.payBtn:
			// Checks the text shown in the views rather than the User object, so it relies on
			// onResume having filled them.
			if (!"".equals(trueName.getText().toString())) {
				if (!"".equals(cellPhone.getText().toString())) {
					if (!"".equals(deliveryAddress.getText().toString())) {
						pb.setVisibility(View.VISIBLE);
						payBtn.setEnabled(false);//下单中不再重复提交
						pay();
					} else {
						Toast.makeText(this, "请填写收货信息", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "请填写收货信息", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请填写收货信息", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
