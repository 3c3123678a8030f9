/*
 * Shows the terms of use from the URL held in settings and leads on to registration once the user
 * accepts. A progress dialog covers the page until the WebView reports a finished load. The
 * WebView client blocks navigation to any other address, so the view stays on the terms page.
 */
package com.lannora.watersporter.views.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;

public class TermsConditionActivity extends Activity implements View.OnClickListener{
	WebView mWebView;
	Button btnaccepttermscondition;
	ProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_termscondition);
 
        mWebView = (WebView) findViewById(R.id.termswebview);
        mWebView.setBackgroundColor(Color.parseColor("#BBECF9"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        progressDialog = ProgressDialog.show(TermsConditionActivity.this, null, getResources().getString(R.string.Loading_data));
        
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                // Returning true tells the WebView the load is handled, so a link to any address
                // other than the terms URL does nothing; the terms URL itself loads normally.
                if (!url.equals(SettingsManager.getSharedObject().TermsOfUseUrl)) 
                {
                    result = true;
                }
                return result;
            }
            
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // onPageFinished can fire more than once, so the dialog is dismissed only while it
                // is still showing.
                if (progressDialog.isShowing()) 
                    progressDialog.dismiss();		
            }
        });
        
        
        
        mWebView.loadUrl(SettingsManager.getSharedObject().TermsOfUseUrl);
        
        btnaccepttermscondition = (Button)findViewById(R.id.btnaccepttermscondition);
        btnaccepttermscondition.setOnClickListener(this);
        
    }

	@Override
	public void onClick(View v)
	{  
		if (v.getId() == R.id.btnaccepttermscondition) {
			/* Open registration page */
			Intent viewintent = new Intent(TermsConditionActivity.this, RegisterActivity.class);
     		// The registration form opens on top, and this screen stays in the back stack.
     		startActivity(viewintent);	        
        }	
	}
}
