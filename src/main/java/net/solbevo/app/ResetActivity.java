/*
 * Lets the user reorder or drop the options of a ranking and send the new order to the server. The
 * option list comes in as a serialized intent extra. The drop and remove listeners edit it in
 * place and then notify the adapter. Publishing joins the option ids in their current order into a
 * comma-separated string and posts it with the stored user id. On success it opens OptionsActivity
 * for the rank id read from the response.
 */
package net.solbevo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solbevo.app.adapter.ResetAdapter;
import net.solbevo.app.bean.RankOption;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class ResetActivity extends BaseActivity {
	/**
	 * Handed to ResetAdapter and changed in place by the drag listeners. Its order at publish time
	 * is the order sent.
	 */
	List<RankOption> list;
	private DragSortController mController;
	ResetAdapter adapter;
	SharedPreferences sp;
	/**
	 * Rank being arranged, used in the request path; 0 when the extra is missing.
	 */
	int rankId;
	ProgressBar pb;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_reset);
		initView();

	}

	private void initView() {
		// With no options there is nothing to arrange, so an absent or empty extra closes the
		// screen before any view is wired.
		list = (List<RankOption>) getIntent().getSerializableExtra("optionInfo");
		if (list == null || list.size() == 0) {
			finish();
		} else {

			// These preferences supply the uuid sent as mid in getParams.
			sp = getSharedPreferences("userInfo", MODE_PRIVATE);
			rankId = getIntent().getIntExtra("rankId", 0);
			mQueue = Volley.newRequestQueue(this);
			ImageView back = (ImageView) findViewById(R.id.reset_back);
			back.setOnClickListener(this);
			TextView publish = (TextView) findViewById(R.id.reset_publish);
			publish.setOnClickListener(this);
			pb = (ProgressBar) findViewById(R.id.reset_pb);
			DragSortListView resetList = (DragSortListView) this.findViewById(R.id.dslv);
			// One controller serves as both float view manager and touch listener, so it handles
			// drags from the handle and fling removal.
			mController = buildController(resetList);
			resetList.setFloatViewManager(mController);
			resetList.setOnTouchListener(mController);
			resetList.setDragEnabled(true);
			resetList.setDropListener(onDrop);
			resetList.setRemoveListener(onRemove);
			adapter = new ResetAdapter(list, this);
			resetList.setAdapter(adapter);
		}

	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			if (from != to) {
				// Removes at from, then reinserts at to in the shortened list. For example, from 0
				// to 2 on [A,B,C] gives [B,C] and then [B,C,A].
				list.add(to, list.remove(from));
				adapter.notifyDataSetChanged();
			}

		}
	};
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			list.remove(which);
			// Removing the last option leaves nothing to publish, so the screen closes.
			if (list.size() == 0) {
				finish();
			}
			adapter.notifyDataSetChanged();
		}

	};

	/**
	 * Drags start from the drag_handle view. Both sorting and removal are switched on, so drop and
	 * remove events reach the listeners above.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		// 拖动开始方式与删除方式
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		return controller;
	}

	public DragSortController getController() {
		return mController;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_back:
			finish();
			break;
		case R.id.reset_publish:
			// The bar stays visible until one of the response callbacks hides it.
			pb.setVisibility(View.VISIBLE);
			Toast.makeText(this, "\u6b63\u5728\u53d1\u8868...", Toast.LENGTH_SHORT).show();
			StringBuilder sb = new StringBuilder();
			// Ids are joined in display order with a trailing comma, which the substring cuts. For
			// example, ids 7, 3, 9 build "7,3,9," and are sent as "7,3,9".
			for (RankOption option : list) {
				sb.append(option.getOptionId() + ",");
			}
			String result = sb.substring(0, sb.length() - 1);

			resetPublish(result);
			break;
		}

	}

	private void resetPublish(final String result) {
		// POSTs the order as form fields taken from getParams. Volley runs both callbacks on the
		// main thread, so they can touch views directly.
		StringRequest sr = new StringRequest(Request.Method.POST, "https://api.ranks.example/v2/rank/" + rankId + "/arrange",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						pb.setVisibility(View.GONE);
						Toast.makeText(ResetActivity.this, "\u53d1\u8868\u6210\u529f", Toast.LENGTH_SHORT).show();
						// The response's ret field is used as the rank id to open next, or 0 if
						// parsing fails.
						int ResetRankId = strToJson(response);
						Intent intent = new Intent(ResetActivity.this, OptionsActivity.class);
						intent.putExtra("taget", 1);
						intent.putExtra("rankId", ResetRankId + "");// 当前榜的rankId
						// The first option after reordering supplies the image passed on as the
						// rank image.
						intent.putExtra("rankImage", list.get(0).getOptionImageUrl());
						intent.putExtra("prompt", 100);
						startActivity(intent);
						// Closing after success keeps the arranging screen off the back stack.
						finish();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ResetActivity.this, "\u53d1\u8868\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT).show();
						pb.setVisibility(View.GONE);
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mid", sp.getString("uuid", ""));
				map.put("optionId", result);
				return map;

			}

		};
		mQueue.add(sr);

	}

	/**
	 * Parses the body as JSON and reads the integer ret. Any parse error or missing key is
	 * printed, and 0 is returned.
	 */
	private int strToJson(String response) {
		int ret = 0;
		try {
			JSONObject json = new JSONObject(response);
			ret = json.getInt("ret");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
