/*
 * Shows the comments for one ranked item whose id arrives in the launching intent as "rankId". On
 * startup it builds the list view, shows the user's header image in the footer if logged in, and
 * sends a Volley GET for the comments. The response JSON is parsed into Comment objects that are
 * appended to the shared list, and then the adapter is notified. The footer input opens the
 * composer for logged-in users and the login screen otherwise. A returned new comment is put at
 * the top of the list.
 */
package net.solbevo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.solbevo.app.adapter.CommentsAdapter;
import net.solbevo.app.bean.Comment;
import net.solbevo.app.login.LoginActivity;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CommentActivity extends BaseActivity {
	/**
	 * Defaults to 0 when the extra is missing. Used both in the request URL and as the extra
	 * passed to the composer.
	 */
	int rankId;
	ListView listView;
	/**
	 * Changed in place by strToJson and onActivityResult, each followed by
	 * adapter.notifyDataSetChanged().
	 */
	List<Comment> list;
	CommentsAdapter adapter;
	RequestQueue mQueue;
	SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_comments_view);
		mQueue=Volley.newRequestQueue(this);
		initView() ;
	}
	private void initView() {
		rankId=getIntent().getIntExtra("rankId", 0);
		sp=getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		ImageView back=(ImageView) findViewById(R.id.back_public);
		TextView title=(TextView) findViewById(R.id.titlename_public);
		title.setText("评论");
		//foot
		TextView chongpai=(TextView)findViewById(R.id.foot_reset);
		TextView foot_comment_input=(TextView)findViewById(R.id.foot_comment_input);
		ImageView foot_comment_iamge=(ImageView) findViewById(R.id.foot_comment_image);
		boolean isLogin=PublicUtils.getIsLogining(CommentActivity.this);
		if(isLogin){
			String headerurl=sp.getString("headerUrl", "");
			// The stored value is a relative path that is appended to the image host, so an empty
			// value skips loading.
			if(!headerurl.equals("")){
				ImageLoader.getInstance().displayImage("http://images.sample.example/"+headerurl, foot_comment_iamge);
			}
		}
		foot_comment_input.setOnClickListener(this);
		chongpai.setVisibility(View.GONE);
		//内容
		listView=(ListView)findViewById(R.id.comments_list);
		back.setOnClickListener(this);
		list=new ArrayList<Comment>();
		adapter=new CommentsAdapter(list, CommentActivity.this);
		listView.setAdapter(adapter);
		getData();
	}
	private void getData() {
		// The request is asynchronous. Volley calls the listeners below on the main thread, so
		// they may update the adapter directly.
		StringRequest sr=new StringRequest("https://api.sample.example/rank/"+rankId+"/comments", new mSuccessListener(), new mErrorlistener());
		mQueue.add(sr);
	}
	private class mErrorlistener implements Response.ErrorListener{
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(CommentActivity.this, "获取评论失败,请检查网络", Toast.LENGTH_SHORT).show();
		}
		
	}
	private class mSuccessListener implements Response.Listener<String>{
		@Override
		public void onResponse(String response) {
			strToJson(response);
			adapter.notifyDataSetChanged();
		}
		}
	private void strToJson(String response) {
		JSONObject jo;
		try {
			jo = new JSONObject(response);
			// A JSON null "ret" prints as "null" and means no comments. A missing "ret" throws and
			// is caught below.
			if(!"null".equals(jo.get("ret").toString())){
				JSONArray ja=jo.getJSONArray("ret");
				for(int i=0;i<ja.length();i++){
					JSONObject commentObject=ja.getJSONObject(i);
					Comment comment=new Comment();
					comment.setCommentUserId(commentObject.getString("memberId"));
					comment.setCommentId(commentObject.getInt("rankCommentId"));
					comment.setCommentUserName(commentObject.getString("memberName"));
					comment.setCommentContent(commentObject.getString("commentBody"));
					comment.setCommentUserImage(commentObject.getString("headerUrl"));
					comment.setData(commentObject.getString("createdAt"));
					list.add(comment);
				}
			}
		} catch (Exception e) {
			// A malformed entry stops the loop. Comments parsed before it stay in the list.
			e.printStackTrace();
		} 
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.foot_comment_input:
			if(PublicUtils.getIsLogining(CommentActivity.this)){//是否登录
					Intent intent=new Intent(CommentActivity.this,CommentRelease.class);
					intent.putExtra("rankId", rankId);
					intent.putExtra("taget", false);
					// Request code 10 is sent, but onActivityResult reacts to the result code
					// instead.
					startActivityForResult(intent, 10);
			}else{
				Intent  intentLogin=new Intent(CommentActivity.this,LoginActivity.class);
				startActivity(intentLogin);
			}
			break;
		case R.id.back_public:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 12 means the composer returned a new Comment in the "comment" extra.
		switch (resultCode) {
		case 12:
			Comment comment=(Comment) data.getSerializableExtra("comment");
			// The list is rebuilt with the new comment first. For example, [A, B] plus C becomes
			// [C, A, B], so the newest appears on top.
			List<Comment> l=new ArrayList<Comment>();
			l.add(comment);
			for(int i=0;i<list.size();i++){
				l.add(list.get(i));
			}
			list.clear();
			for(int i=0;i<l.size();i++){
				list.add(l.get(i));
			}
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}
}
