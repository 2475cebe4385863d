package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.bean.Media;
import net.solbevo.app.utils.PublicUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我关注的媒体，点击查看该媒体发布的榜单
 */
public class MyAttentionActivity extends BaseActivity {
	/**
	 * Shared by the list adapter and the item click handler, so list positions map directly to
	 * indexes here.
	 */
	List<Media> medias;
	MediaAdapter adapter;
	ProgressBar pb;
	View empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_myattention);
		findViewById(R.id.back_public).setOnClickListener(this);
		((TextView) findViewById(R.id.titlename_public)).setText("我的关注");
		pb = (ProgressBar) findViewById(R.id.pb_public);
		pb.setVisibility(View.VISIBLE);
		empty = findViewById(R.id.attention_empty);
		medias = new ArrayList<Media>();
		adapter = new MediaAdapter();
		ListView list = (ListView) findViewById(R.id.attention_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyAttentionActivity.this, AttMediaRanksActivity.class);
				// A plain ListView without header rows, so position is the index in medias.
				intent.putExtra("mediaId", medias.get(position).getMediaId());
				intent.putExtra("mediaName", medias.get(position).getMediaName());
				startActivity(intent);
			}
		});
		getData();
	}

	/**
	 * Fills medias once; the progress bar is hidden on both success and failure.
	 */
	private void getData() {
		RequestQueue mQueue = Volley.newRequestQueue(this);
		mQueue.add(new JsonObjectRequest("https://api.memberhub.example/v2/user/collect_media?mid=" + PublicUtils.getUuid(this), null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						pb.setVisibility(View.GONE);
						try {
							// A JSON null "ret" prints as "null", meaning nothing is followed, and
							// the list stays empty.
							if (!"null".equals(response.get("ret").toString())) {
								JSONArray ja = response.getJSONArray("ret");
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = ja.getJSONObject(i);
									Media media = new Media();
									media.setMediaId(jo.getInt("mediaId"));
									media.setMediaName(jo.getString("mediaName"));
									media.setLogoUrl(jo.getString("logoUrl"));
									media.setRanksNum(jo.getInt("ranksNum"));
									medias.add(media);
								}
							}
						} catch (Exception e) {
							// A parse error keeps the items added before it, and the empty view
							// and list are still updated below.
							e.printStackTrace();
						}
						// The empty view shows only after a successful response; on network error
						// it stays hidden.
						empty.setVisibility(medias.size() == 0 ? View.VISIBLE : View.GONE);
						adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The toast is the only failure signal; no retry is made.
						pb.setVisibility(View.GONE);
						Toast.makeText(MyAttentionActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
					}
				}));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		}
	}

	private class MediaAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return medias.size();
		}

		@Override
		public Object getItem(int position) {
			return medias.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and every field below is set again on each call so recycled rows
			// show no stale data.
			if (convertView == null) {
				convertView = View.inflate(MyAttentionActivity.this, R.layout.gm_attention_item, null);
			}
			Media media = medias.get(position);
			((TextView) convertView.findViewById(R.id.attention_name)).setText(media.getMediaName());
			((TextView) convertView.findViewById(R.id.attention_ranks)).setText("榜单：" + media.getRanksNum());
			// logoUrl is a path relative to the image host.
			ImageLoader.getInstance().displayImage("http://images.rankapp.example/" + media.getLogoUrl(),
					(ImageView) convertView.findViewById(R.id.attention_logo), PublicUtils.getDisplayImageHeadOptions());
			return convertView;
		}
	}
}
