/*
 * Builds, but does not send, a Volley POST that reports a credit-earning action to the server,
 * with the user uuid as mid, the action type and a related id as form parameters; the caller must
 * add it to a request queue. Responses and failures are only logged.
 */
package net.solbevo.app.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 增加积分的请求
 * type: 1 投票，2 评论，3 逛店铺，4 分享榜单到朋友圈，5 收藏榜单，6 收藏商品，7 分享重排的榜单到朋友圈，8 关注媒体
 */
public class AddCreditService {

	public static Request<?> addCredit(Context context, final String uuid, final int type, final int id) {
		return new StringRequest(Request.Method.POST, "https://app.rankapp.example/v2/user/credit/add", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i("TAG", "addCredit " + type + ":" + response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("TAG", "addCredit " + type + " 失败");
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley sends these as form fields of the POST body; e.g. type 2 with id 15 posts
				// type=2 and id=15.
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", uuid);
				map.put("type", type + "");
				map.put("id", id + "");
				return map;
			}
		};
	}
}
