/*
 * Loads the URL from the "theURL" extra into the layout's WebView when the screen is created.
 */
package uk.co.miratra.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the extra "theURL".
 */
public class WebViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_viewer);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getIntent().getStringExtra("theURL"));
	}
}
