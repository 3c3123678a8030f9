/*
 * Shows a bundled knots guide from app assets in a WebView and makes the Back key step back to the
 * guide's index page. A link click sets isKnotDisplayed through the WebView client, and onKeyDown
 * reads and clears that flag. onResume reloads the index every time the screen comes back.
 */
package com.lannora.watersporter.views.knots;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.R;

public class WaterKnotsActivity extends LannoraActivity
{
	private WebView mWebView = null;
	private boolean isKnotDisplayed = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		selectedTab = 3;
		setContentView(R.layout.a_newsactivity);
		
		mWebView = (WebView) findViewById(R.id.newswebview);
		// Returning the default result lets the WebView load the clicked link itself; the flag
		// only records that a page other than the index is now showing.
		mWebView.setWebViewClient(new WebViewClient() {
	           @Override
	           public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	   isKnotDisplayed = true;
	        	   return super.shouldOverrideUrlLoading(view, url);  
	           }
	       }); 
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setInitialScale(1);
	}
	
	@Override
	public void onPause() {
		super.onPause();	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;

	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // When a knot page is open, Back reloads the index and consumes the event; otherwise
	        // the base class handles the key, which normally leaves the screen.
	        if (isKnotDisplayed) {
	            mWebView.loadUrl("file:///android_asset/knots/index.htm");
	            isKnotDisplayed = false;
	            result = true;
	        } else {
	            result = super.onKeyDown(keyCode, event);
	        }
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }

	    return result;
	}
	
	@Override
	public void onResume()
	{
		mWebView.loadUrl("file:///android_asset/knots/index.htm");
		super.onResume();
	}
}
