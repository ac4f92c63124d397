/*
 * Displays a web page inside the app, with a top-left area that closes the screen. getExtras is
 * read without a null check, so the starting intent must carry both the "baslik" and "link"
 * extras.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gallaza.moulinrouge.R;

import tr.brirovex.extras.TopTextView;

/** Shows the "link" extra in a WebView under a top bar titled with the "baslik" extra. */
public class Web extends Activity {

	TopTextView tv_baslik;
	LinearLayout top_left;
	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_web);

		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getIntent().getExtras().getString("baslik"));

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		web = (WebView) findViewById(R.id.web);
		// A plain WebViewClient keeps navigation inside this WebView instead of handing links to
		// another app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getExtras().getString("link"));
	}
}
