/*
 * Lets the user write a comment and posts it either to a rank option or to a whole rank, chosen by
 * the boolean "taget" extra from the launching intent. initView reads the intent extras and the
 * "userInfo" preferences. Tapping the publish button checks that the text is not empty, disables
 * the button and shows the progress bar, then optionfabu or rankFabu sends a form POST through the
 * Volley queue. On success the activity builds a Comment locally, returns it with result code 11
 * (option) or 12 (rank) and finishes; on failure the button is enabled again so the user can
 * retry.
 */
package net.solbevo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.solbevo.app.bean.Comment;
import net.solbevo.app.utils.AddCreditService;
import net.solbevo.app.utils.PublicUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class CommentRelease extends BaseActivity {
	EditText release;
	/**
	 * Both default to 0 when the intent lacks them; each is used only in the request path of its
	 * own branch.
	 */
	int optionId,rankId;
	RequestQueue mQueue;
	/**
	 * True sends the comment to the option endpoint with optionId, false to the rank endpoint with
	 * rankId.
	 */
	boolean taget;
	String peopleName;
	/**
	 * Stored profile values: uuid is sent as the mid parameter, and together with headerUrl and
	 * nickName it fills the Comment handed back to the caller.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	ProgressBar comment_pb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentrelease);
		initView(); 
	}
	private void initView() {
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		editor = sp.edit();
		comment_pb = (ProgressBar) findViewById(R.id.comment_pb);
		mQueue = Volley.newRequestQueue(this);
		taget = getIntent().getBooleanExtra("taget", false);
		optionId = getIntent().getIntExtra("optionId", 0);
		rankId = getIntent().getIntExtra("rankId", 0);
		peopleName = getIntent().getStringExtra("peopleName");
		ImageView back = (ImageView) findViewById(R.id.comment_back);
		back.setOnClickListener(this);
		release = (EditText) findViewById(R.id.comment_release);
		// When a name is passed, the field starts with that name plus a space, and the cursor
		// moves to the end so typing continues after it.
		if(peopleName != null){
			release.setText(peopleName+" ");
			release.setSelection(release.length());
		}
		TextView fabu = (TextView) findViewById(R.id.comment_fabu);
		fabu.setOnClickListener(this);
	}
	
	private void optionfabu() {
		// The text is read once before sending, so getParams and the success handler use the same
		// content even though the field is cleared later.
		final String content = release.getText().toString();
		StringRequest sr = new StringRequest(StringRequest.Method.POST, "https://app.hotlist.example/rank/option/" + optionId + "/comments", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				comment_pb.setVisibility(View.GONE);
				// The response body is ignored; the comment is assembled from the sent text and
				// stored profile values, and missing keys become empty strings.
				Comment comment = new Comment();
				comment.setCommentContent(content);
				comment.setData("刚刚");
				comment.setCommentUserImage(sp.getString("headerUrl", ""));
				comment.setCommentUserId(sp.getString("uuid", ""));
				comment.setCommentUserName(sp.getString("nickName", ""));
				release.setText("");
				// Only the option branch also queues a credit request, passing the user's uuid,
				// the value 2 and the option id.
				mQueue.add(AddCreditService.addCredit(CommentRelease.this, PublicUtils.getUuid(CommentRelease.this), 2, optionId));
				Intent intent = new Intent();
				intent.putExtra("comment", comment);
				// Result code 11 tells the caller that the comment belongs to an option; rankFabu
				// returns 12.
				setResult(11, intent);
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(CommentRelease.this, "发布失败", Toast.LENGTH_SHORT).show();
				// Enables the publish button again, since onClick disabled it before sending.
				findViewById(R.id.comment_fabu).setEnabled(true);
				comment_pb.setVisibility(View.GONE);
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<>();
				map.put("mid", sp.getString("uuid", ""));
				map.put("content", content);
				return map;
			}
		};
		mQueue.add(sr);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.comment_back:
			finish();
			break;
		case R.id.comment_fabu:
			// Only an exactly empty string is rejected, so text made only of spaces is still sent.
			if("".equals(release.getText().toString())){
				Toast.makeText(this, "评论心得不能为空哦！", Toast.LENGTH_SHORT).show();
			}else{
				v.setEnabled(false);//发表中不再重复提交
				comment_pb.setVisibility(View.VISIBLE);
				Toast.makeText(this, "正在发表", Toast.LENGTH_SHORT).show();
				if(taget){
					optionfabu();
				}else {
					rankFabu();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Works like optionfabu but posts to the rank path with rankId, queues no credit request and
	 * returns result code 12.
	 */
	private void rankFabu() {
		final String content = release.getText().toString();
		StringRequest sr = new StringRequest(StringRequest.Method.POST, "https://app.hotlist.example/rank/" + rankId + "/comments", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				comment_pb.setVisibility(View.GONE);
				Comment comment = new Comment();
				comment.setCommentContent(content);
				comment.setData("刚刚");
				comment.setCommentUserImage(sp.getString("headerUrl", ""));
				comment.setCommentUserId(sp.getString("uuid", ""));
				comment.setCommentUserName(sp.getString("nickName", ""));
				release.setText("");
				Intent intent = new Intent();
				intent.putExtra("comment", comment);
				setResult(12, intent);
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(CommentRelease.this, "发布失败", Toast.LENGTH_SHORT).show();
				findViewById(R.id.comment_fabu).setEnabled(true);
				comment_pb.setVisibility(View.GONE);
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<>();
				map.put("mid", sp.getString("uuid", ""));
				map.put("content", content);
				return map;
			}
		};
		mQueue.add(sr);
}
}
