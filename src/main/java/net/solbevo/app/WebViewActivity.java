/*
 * Shows a web page from the intent's "url" extra with the "title" extra as heading and JavaScript
 * enabled; the progress bar is shown at start and hidden once a page finishes loading.
 */
package net.solbevo.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 网页页面：轮播图链接、商品购买、积分商城等
 */
public class WebViewActivity extends BaseActivity {
	WebView webView;
	ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_webview);
		findViewById(R.id.back_public).setOnClickListener(this);
		((TextView) findViewById(R.id.titlename_public)).setText(getIntent().getStringExtra("title"));
		pb = (ProgressBar) findViewById(R.id.pb_public);
		pb.setVisibility(View.VISIBLE);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView; onPageFinished can
		// fire more than once, e.g. after redirects, but it only hides the bar.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				pb.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_public:
			finish();
			break;
		}
	}

}
