/*
 * Keeps links a page follows inside the same WebView by loading them there, and logs a fixed line
 * when each page finishes.
 */
package app.browser;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MWebViewClient extends WebViewClient {
	
	 @Override
     public void onPageFinished(WebView view, String url)
     {
		 
		 Log.i("~~~~", "History");
		 
     }

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

}
