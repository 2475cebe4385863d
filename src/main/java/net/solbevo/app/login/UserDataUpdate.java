/*
 * Refreshes the local database copies of the current user's collected ranks, media and shops each
 * time the service is started. The user id is read once into uuid, all saved ranks are deleted,
 * and then three independent requests go onto one Volley queue, so their responses may arrive in
 * any order. Ranks are fetched page by page until the parser returns null; media and shops come in
 * one request each and replace their old rows only when ret is not null. Network errors are
 * dropped by empty listeners.
 */
package net.solbevo.app.login;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import net.solbevo.app.bean.Rank;
import net.solbevo.app.bean.SaveMedia;
import net.solbevo.app.bean.SaveRank;
import net.solbevo.app.bean.SaveShop;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UserDataUpdate extends Service {
	
	RequestQueue mQueue;
	/**
	 * url is overwritten by updateMyRank and updateMyAttention just before each builds its
	 * request.
	 */
	String uuid,url;
	/**
	 * Next rank page to request; reset to 1 on each start.
	 */
	int page=1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mQueue = Volley.newRequestQueue(this);
		uuid = PublicUtils.getUuid(this);
		Log.i("TAG", "UserDataUpddate--onStartCommand");
		// Ranks are cleared here rather than per response, because paging adds rows across several
		// responses.
		DataSupport.deleteAll(SaveRank.class, "uuid = ?", uuid);
		page = 1;
		updateMyRank();
		updateMyAttention();
		updateMyShop();
		return super.onStartCommand(intent, flags, startId);
	}
	
	// fetches the collected ranks page by page until no list comes back
	private void updateMyRank(){
		url = "https://api.memberhub.example/v2/user/collect_rank?mid="+PublicUtils.getUuid(this)+"&pn="+page;
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("TAG", "rank");
				// A null list ends the paging. An empty but non-null list still advances the page
				// and triggers another request.
				List<Rank> tempList = PublicUtils.resolveJsonRankList(response, 0);
				if(tempList != null){
						for(int i=0;i<tempList.size();i++){
							SaveRank rank = new SaveRank();
							rank.setUuid(uuid);
							rank.setRankId(tempList.get(i).getRankId());
							rank.save();
						}
						// Example: page 1 returns 3 ranks, so 3 rows are saved, page becomes 2 and
						// the next request asks for pn=2.
						page++;
						updateMyRank();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		mQueue.add(jor);
	}
	
	private void updateMyAttention(){
		url = "https://api.memberhub.example/v2/user/collect_media?mid="+uuid;
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.i("TAG", "attention");
				try {
					// A null ret leaves the saved media untouched; otherwise this user's old rows
					// are deleted before the new list is saved.
					if(!"null".equals(jsonObject.get("ret").toString())){
						DataSupport.deleteAll(SaveMedia.class, "uuid = ?", uuid);
					JSONArray ja = jsonObject.getJSONArray("ret");
					for(int i=0;i<ja.length();i++){
						JSONObject jo = ja.getJSONObject(i);
						SaveMedia sMedia = new SaveMedia();
						sMedia.setMediaId(jo.getInt("mediaId"));
						sMedia.setUuid(uuid);
						sMedia.save();
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		mQueue.add(jor);
	}

	private void updateMyShop() {
		JsonObjectRequest jor = new JsonObjectRequest("https://api.memberhub.example/v2/user/collect_shop?mid="+uuid, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jo) {
				Log.i("TAG", "updateMyshop");
				try {
					if("null".equals(jo.getString("ret"))){
					}else{
						JSONArray ja = jo.getJSONArray("ret");
						// The array is read before the delete, so a ret that is not an array
						// throws and keeps the old shops.
						DataSupport.deleteAll(SaveShop.class, "uuid = ?",uuid);
						for(int i=0;i<ja.length();i++){
							JSONObject job = ja.getJSONObject(i);
							SaveShop sShop = new SaveShop();
							sShop.setShopId(job.getString("shopId"));
							sShop.setUuid(uuid);
							sShop.save();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		mQueue.add(jor);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
