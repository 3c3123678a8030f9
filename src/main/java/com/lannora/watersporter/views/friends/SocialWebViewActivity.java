/*
 * Shows a social network's sign-in page in a WebView and captures the credentials the sign-in flow
 * ends with. After every finished page, injected JavaScript passes the page's HTML to
 * MyJavaScriptInterface.showHTML. Once that HTML holds closing token and secret tags, their
 * contents are extracted into fields and sent with saveSocialNetwork. The activity registers with
 * ServerManager only for that save and unregisters when the save returns or fails. On success it
 * asks SocialNetworkManager to reload the networks and opens SocialFriendsActivity for the same
 * network id.
 */
package com.lannora.watersporter.views.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannora.baseobjects.SocialNetwork;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.businesslogic.managers.SocialNetworkManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialWebViewActivity extends LannoraActivity implements ServerListener {

	WebView mWebView;
	/**
	 * Sign-in URL passed in by SocialNetworkActivity; its host is also one of the two hosts
	 * allowed to load.
	 */
	String selectedSocial;
	String socialNetworkId;
	String htmlString;
	/**
	 * Filled by BreakTokenTag and BreakSecretTag and read in showHTML when the save request is
	 * sent.
	 */
	String token;
	String secret;

	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selectedTab = 1;

		setContentView(R.layout.a_socialwebview);

		progressDialog = new ProgressDialog(this);

		selectedSocial = getIntent().getExtras().getString("selectedSocial");
		socialNetworkId = getIntent().getExtras().getString("socialNetworkId");
		
		
		mWebView = (WebView) findViewById(R.id.webview);  

		mWebView.getSettings().setJavaScriptEnabled(true);
		// The name HTMLOUT must match the object the script injected in onPageFinished calls.
		mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

		progressDialog.show(0, getString(R.string.Loading_data));

		 mWebView.setWebViewClient(new WebViewClient() {         
			 
		  @Override      
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {                   
			  // Pages here reach HTMLOUT: only the sign-in site and the app's server load.
			  String host = Uri.parse(url).getHost();
			  // Returning true stops the WebView from loading the URL. A URL with no host is
			  // refused; any other URL loads only when its host equals the host of selectedSocial
			  // or of the configured server address.
			  return host == null || !(host.equals(Uri.parse(selectedSocial).getHost())
					  || host.equals(Uri.parse(SettingsManager.getSharedObject().ServerAddress).getHost()));  
			  }           
		  @Override      
		  public void onPageStarted(WebView view, String url, Bitmap favicon) 
		  {             
		  }   
		  
		  @Override      
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){ 
		      SocialWebViewActivity.this.progressDialog.dismiss();
		      
		    }
		  
		    @Override   
			    public void onPageFinished(WebView view, String url) {           
			  SocialWebViewActivity.this.progressDialog.dismiss();
			  
			  // Runs after every finished page, including each step of the sign-in flow, so
			  // showHTML checks every page for credentials.
			  mWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");                                                             
			   }     
		    
		   
		    });	
		// Load a page
		mWebView.loadUrl(this.selectedSocial);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first steps through the WebView's history and only leaves the activity when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void RequestReturned(ServerRequest request) {

		//Here the social network credentials have been saved

		if(request.objectName == "SocialNetwork" && request.methodName == "saveSocialNetwork") {

			progressDialog.dismiss();
			ServerManager.getSharedObject().listeners.remove(this);
			// Reloads the networks so the list screens see the newly saved one.
			SocialNetworkManager.getSharedObject(this).getSocialNetworks();
			Intent i = new Intent(this, SocialFriendsActivity.class);
			// The id is parsed here; a value that isn't a number throws NumberFormatException.
			i.putExtra("socialNetworkId", new Long(socialNetworkId));
			startActivity(i);
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {

		if(request.objectName == "SocialNetwork" && request.methodName == "saveSocialNetwork") {

			ServerManager.getSharedObject().listeners.remove(this);
			progressDialog.dismiss();

		}

	}

	@Override
	public void RequestLoading() {

	}
	
	class MyJavaScriptInterface {

		@SuppressWarnings("unused")
		public void showHTML(String html)
		{
			SocialWebViewActivity.this.htmlString = html;
			
			if (SocialWebViewActivity.this.htmlString.contains("</token>") && SocialWebViewActivity.this.htmlString.contains("</secret>")){

				// An empty tag pair is put in front so that the first regex match is always this
				// pair, which the Break methods skip.
				this.BreakTokenTag("<token></token>"+SocialWebViewActivity.this.htmlString);

				this.BreakSecretTag("<secret></secret>"+SocialWebViewActivity.this.htmlString);

				SocialWebViewActivity.this.progressDialog.show(0, SocialWebViewActivity.this.getResources().getString(R.string.Saving_SocialFriends));

				ServerManager.getSharedObject().listeners.add(SocialWebViewActivity.this);
				
				SocialNetwork save = new SocialNetwork();
				save.saveSocialNetwork(SocialWebViewActivity.this.token, SocialWebViewActivity.this.secret, SocialWebViewActivity.this.socialNetworkId);

			}
		}

		private void BreakSecretTag(String htmlstring)  
		{
			String secret = ""; 

			// The reluctant pattern matches each tag pair separately, and DOTALL lets the content
			// span line breaks.
			Pattern regex = Pattern.compile("<secret>(.*?)</secret>", Pattern.DOTALL); //s flag
			Matcher matcher = regex.matcher(htmlstring);
			// The first match is the empty tag pair prepended by showHTML
			if (matcher.find()){
				// The loop keeps the last match. For "<secret></secret>" followed by
				// "<secret>ab</secret>", the first find takes the empty pair, the next yields
				// "<secret>ab</secret>", and stripping tags leaves "ab". With no real pair, the
				// field keeps its previous value.
				while(matcher.find()) {
					secret = matcher.group(0); 
					// Remove HTML tags from string 
					secret = secret.replaceAll("\\<.*?>","");
					SocialWebViewActivity.this.secret = secret;
				}
			} 

		}

		private void BreakTokenTag(String htmlstring)  
		{
			String token = ""; 

			Pattern regex = Pattern.compile("<token>(.*?)</token>", Pattern.DOTALL); //s flag
			Matcher matcher = regex.matcher(htmlstring);
			// The first match is the empty tag pair prepended by showHTML
			if (matcher.find()){
				// Same steps as BreakSecretTag, applied to the token tags.
				while(matcher.find()) {
					token = matcher.group(0); 
					// Remove HTML tags from string 
					token = token.replaceAll("\\<.*?>","");
					SocialWebViewActivity.this.token = token;
				}
			} 

		}

	}
}
