/*
 * Shows stored search history and turns a typed or tapped keyword into a search. Each new keyword
 * is saved once to a LitePal table. intentTo then either returns it to the caller with result code
 * 10 or opens SearchResultActivity, and this screen closes in both cases. initView decides which
 * path applies from whether a keyword extra arrived, so it must run before any search.
 * getSearchResult runs after it because it needs the list view and the two record layouts that
 * initView binds.
 */
package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.solbevo.app.bean.SearchResult;

import org.litepal.crud.DataSupport;

public class SearchActivity extends BaseActivity {
	LinearLayout yesRecord;
	RelativeLayout noRecord;
	EditText searchEt;
	TextView searchBtn;
	ListView recordLv;
	/**
	 * Rows behind the history list. The item click listener also reads it to map a position to a
	 * keyword.
	 */
	List<SearchResult> listSR;
	/**
	 * Keyword from the opening intent; null when the screen was opened without one.
	 */
	String KeyWord;
	//带关键词打开时为true,此时搜索结果通过setResult返回，否则跳转至搜索结果页
	boolean mark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_search);
		initView();
		getSearchResult();
	}

	private void initView() {
		KeyWord = getIntent().getStringExtra("searchKeyWord");
		if (KeyWord != null) {
			mark = true;
		}
		
		ImageView back = (ImageView) findViewById(R.id.seach_back);
		back.setOnClickListener(this);
		searchEt = (EditText) findViewById(R.id.seach_keyword_ed);
		if (mark) {
			// Prefills the box and places the cursor after its last character.
			searchEt.setText(KeyWord);
			searchEt.setSelection(KeyWord.length());
		}
		
		searchEt.setOnEditorActionListener(new myEditorActionListener());
		noRecord = (RelativeLayout) findViewById(R.id.noRecord);
		yesRecord = (LinearLayout) findViewById(R.id.yesRecord);
		searchBtn = (TextView) findViewById(R.id.search);
		recordLv = (ListView) findViewById(R.id.recordLv);
		// 搜索历史记录中item的点击监听
		recordLv.setOnItemClickListener(new myItemClickListener());
		// 搜索历史记录页面底部布局
		View view = View.inflate(this, R.layout.gm_search_record_foot, null);
		TextView clearSearchHistory = (TextView) view.findViewById(R.id.clearSearchHistory);
		clearSearchHistory.setOnClickListener(this);
		recordLv.addFooterView(view);
		searchBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.seach_back:
			finish();
			break;
		case R.id.search:
			toSearching();
			break;

		case R.id.clearSearchHistory:// 清除搜索历史记录
			// MyAdapter holds this same list, so clearing it empties the rows as well. The
			// empty-state layout then replaces the history layout.
			DataSupport.deleteAll(SearchResult.class);
			listSR.clear();
			noRecord.setVisibility(View.VISIBLE);
			yesRecord.setVisibility(View.GONE);
			break;
		}

	}

	// 实现搜索时回车等同于点击搜索按钮
	private class myEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// 回车键按下和抬起各来一次，只在按下时搜索
			if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_NULL && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
				toSearching();
				handled = true;
			}
			return handled;
		}
	}

	// 搜索历史记录的点击事件
	private class myItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 底部清除栏也算一项，它的位置在记录之后
			if (position < listSR.size()) {
				intentTo(listSR.get(position).getNote());
			}

		}

	}

	// 搜索记录中点击搜素或者点击键盘回车之后进行判断搜索框中内容是否为空如果为空给出提示，不为空跳转至搜索结果页
	private void toSearching() {
		String search = searchEt.getText().toString();
		// Only an empty string is rejected. Whitespace-only text passes and is searched as typed.
		if (search.isEmpty()) {
			Toast.makeText(SearchActivity.this, "\u641c\u7d22\u6761\u4ef6\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
		} else {
			// 向历史记录中插入数据 先查找表中是否有相同的键值数据，如果没有则保存到数据库
			List<SearchResult> r = DataSupport.where("note = ?", search).find(SearchResult.class);
			// When a row with this note already exists, nothing is saved, and the search goes
			// ahead all the same.
			if (r.size() == 0) {
				SearchResult sr = new SearchResult();
				sr.setNote(search);
				sr.save();
			}
			intentTo(search);
		
		}

	}

	// 根据标记判断跳转方式
	private void intentTo(String str) {
		if (mark) {
			Intent intent = new Intent();
			intent.putExtra("searchKeyWord", str);
			// Result code 10 is what SearchResultActivity checks before it takes the returned
			// keyword.
			SearchActivity.this.setResult(10, intent);
		} else {
			Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
			intent.putExtra("searchKeyWord", str);
			startActivity(intent);
		}
		// Both branches close this screen, so a search never leaves it on the back stack.
		finish();
	}

	// 从数据库读取搜索历史记录
	private void getSearchResult() {
		listSR = DataSupport.findAll(SearchResult.class);
		// With no stored rows, no adapter is set and the visibility of both layouts is left as it
		// is.
		if (listSR.size() != 0) {
			noRecord.setVisibility(View.GONE);
			yesRecord.setVisibility(View.VISIBLE);
			MyAdapter adapter = new MyAdapter(listSR);
			recordLv.setAdapter(adapter);
		}

	}

	/**
	 * Keeps a reference to the list it is given rather than a copy, so later changes to listSR
	 * show through.
	 */
	private class MyAdapter extends BaseAdapter {
		List<SearchResult> list;

		public MyAdapter(List<SearchResult> list) {
			if (list != null) {
				this.list = list;
			}

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when none is offered for reuse. The holder stored in its tag
			// saves a findViewById call on each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(SearchActivity.this, R.layout.gm_search_record_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.record_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(list.get(position).getNote().toString());
			return convertView;

		}

		private class ViewHolder {
			TextView tv;
		}

	}

}
