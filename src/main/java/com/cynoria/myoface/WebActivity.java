/*
 * Shows the page named by the "url" extra in a WebView, with a back button that closes the screen.
 * The header title comes from the page, or from the "title" extra when the page gives none. Links
 * load in the same view, and a key press steps back through its history first.
 */
package com.cynoria.myoface;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_activity);

		webView = (WebView) findViewById(R.id.web_view);
		final View button = findViewById(R.id.btnGetBack);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		final TextView title = (TextView) findViewById(R.id.title);

		final WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String t) {
				super.onReceivedTitle(view, t);
				// A null or empty page title falls back to the "title" extra.
				title.setText(t == null || t.isEmpty() ? getIntent().getStringExtra("title") : t);
			}
		};

		webView.setWebChromeClient(webChromeClient);

		webView.loadUrl(getIntent().getStringExtra("url"));

		// Set after loadUrl. Returning true after loadUrl keeps every followed link inside this
		// WebView instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				webView.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// No key code is checked: while the WebView has history, any key press steps back in it
		// instead of reaching the activity.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
