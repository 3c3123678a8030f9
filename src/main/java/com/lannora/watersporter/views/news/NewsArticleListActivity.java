/*
 * Lists a publisher's news articles as HTML, produced by an XSLT transform of the serialized
 * articles and shown in a WebView. Each resume first tries an in-memory cache, then the database
 * when offline or when the last fetch is under a day old, and otherwise asks the server.
 * RequestReturned renders the server reply, saves it in one transaction, fills the cache and
 * stores the fetch time. A progress dialog opened on resume is closed when loading ends, and an
 * empty result shows a dialog that closes the activity.
 */
package com.lannora.watersporter.views.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.text.format.DateUtils;

import com.lannora.baseobjects.Article;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;
import com.lannora.watersporter.XSLT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class NewsArticleListActivity extends LannoraActivity implements ServerListener {

	private WebView mWebView = null;
	
	/**
	 * Replaced by a new dialog on every resume.
	 */
	private ProgressDialog mProgressDialog;
	
	public static final int DIALOG_NO_RESULTS = 0;

	/**
	 * Epoch milliseconds of the last successful server fetch for this publisher, kept in the
	 * requestTime preferences.
	 */
	private long lastRequestTime;

	private long mPublisherId;
	
	/**
	 * Keyed by publisher id; lives only as long as this activity instance.
	 */
	HashMap<Long, ArrayList<Article>> cachedArticles = new HashMap<Long, ArrayList<Article>>();
	
	  
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Article temp = new Article();
	    temp.createTable(this);
	    
	    this.selectedTab = 3;

	    this.setContentView(R.layout.a_newsactivity);	
	    
	    mWebView = (WebView) findViewById(R.id.newswebview);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	    
	    mWebView.setWebViewClient(new WebViewClient() {

	        	@Override
	            public void onPageFinished(WebView view, String url){ 
					// Each page load that finishes or fails dismisses the current progress dialog.
					if( mProgressDialog != null)
						mProgressDialog.dismiss();
	                super.onPageFinished(view, url);
	            }
	        	@Override
	        	public void onReceivedError(WebView view, int errorCode,
	        			String description, String failingUrl) {
	        		
	        		if (mProgressDialog != null)
	        			mProgressDialog.dismiss();
	        		
	        		System.out.println(errorCode+": "+description+"on"+failingUrl);
	        		
	        		super.onReceivedError(view, errorCode, description, failingUrl);
	        	}
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		System.out.println("shouldOverrideUrlLoading " + url);
	        		return super.shouldOverrideUrlLoading(view, url);
	        	}
	                
	        });
	    
	    // Get arguments
	    
	    mPublisherId = Long.parseLong(this.getIntent().getStringExtra("publisherId"));
	    

	}
	
	private void refresh(Collection<Article> articlesList) {
		// XSLT
		StringBuilder xmlString = new StringBuilder();
		// The stylesheet instruction names the same asset passed to XSLT.parseHtml below; each
		// serialized article becomes a child of the xml root.
		xmlString.append("<?xml-stylesheet type='text/xsl' href='articlesList.xslt' ?>"); 
		xmlString.append("<xml>");
		// With no articles the no-results dialog appears and the WebView keeps its previous
		// content.
		if (articlesList == null || articlesList.isEmpty()) {
			 showDialog(DIALOG_NO_RESULTS);
		}
		else {
			for (Article art : articlesList) {
				if (art.CreatedAt != null) {
					// Filled before serializing so the stylesheet gets the device's long date, a
					// space, then its time format.
					art.strCreatedAt = DateFormat.getLongDateFormat(this.getApplicationContext()).format(art.CreatedAt)+" "+DateFormat.getTimeFormat(this.getApplicationContext()).format(art.CreatedAt);
				}
				xmlString.append(art.serialize());
			}
			xmlString.append("</xml>");		
			String htmlData = null;
			try {
				// On a transform or asset error the trace is printed and htmlData stays null.
				htmlData = XSLT.parseHtml(xmlString.toString(), this.getAssets().open("articlesList.xslt"));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The asset base URL lets relative links in the generated HTML load from the app's
			// assets.
			mWebView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);
		}
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void onPause() {
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		SharedPreferences prefs = this.getSharedPreferences("requestTime", Context.MODE_PRIVATE);
		// The key is the class's simple name plus the publisher id, so publisher 7 reads
		// NewsArticleListActivity.7 and each publisher keeps its own time.
		lastRequestTime = prefs.getLong(this.getClass().getSimpleName()+"."+mPublisherId, 0);  // 0: default to request
		System.out.println(lastRequestTime);
		
		ServerManager.getSharedObject().listeners.add(this);
		ArrayList<Article> articlesList = null;
		// Shown on each resume, also when articles come from cache or database; refresh dismisses
		// it then.
		mProgressDialog = new ProgressDialog(NewsArticleListActivity.this);
		mProgressDialog.show(1, this.getResources().getString(R.string.Loading_data));
		// The cache is checked first; an empty cached list counts as a miss.
		if (cachedArticles.get(mPublisherId) != null && !cachedArticles.get(mPublisherId).isEmpty()) {
			articlesList = cachedArticles.get(mPublisherId);
		}
		else {
			Article article = new Article();
			// read from the database when offline or when the last request was less than 24 hours ago
			try {
				// When offline, the database is read even if its data is older.
				if (!CommunicationManager.isOnline(this) || System.currentTimeMillis() - lastRequestTime < DateUtils.DAY_IN_MILLIS) {
					articlesList = article.getFromDb(this, "POICategoryId = ?" , new String[]{String.valueOf(mPublisherId)} );
				}
				if ( articlesList ==  null) {
					if (!CommunicationManager.isOnline(this)) {
						// DIALOG_NO_INTERNET has no case here and goes to super.onCreateDialog.
						showDialog(DIALOG_NO_INTERNET);
					}
					else {
						// The reply is rendered in RequestReturned.
						article.getArticles(String.valueOf(mPublisherId));
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		// Only locally found articles are rendered here.
		if (articlesList != null && !articlesList.isEmpty()) {
			refresh(articlesList);
		}
		
		super.onResume();
	}
	
	/**
	 * Only DIALOG_NO_RESULTS is built here; its OK button finishes the activity.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_RESULTS:			

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Geen berichten gevonden.");
		builder.setTitle("Helaas...");	
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				NewsArticleListActivity.this.finish();
			}
		});


		dialog = builder.create();
				break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;

	}

	@SuppressWarnings("unchecked")
	@Override
	public void RequestReturned(ServerRequest request) {

		// Only Article getArticles replies are handled; the listener is removed afterwards, so
		// later replies are ignored until the next resume adds it back.
		if (request.objectName.equals("Article") && request.methodName.equals("getArticles")) {
			mProgressDialog.dismiss();
			if (request.result!=null) {
				
				if (!((ArrayList<Article>) request.result).isEmpty()) {
					// Rendering comes before saving, so the list shows even if the database work
					// fails.
					refresh((ArrayList<Article>) request.result);

					SQLiteDatabase sqdb = DatabaseManager.getSharedObject(NewsArticleListActivity.this).getWritableDatabase();
					
					try {
						// An exception before setTransactionSuccessful is printed, and
						// endTransaction in finally then rolls the saves back with the stored time
						// unchanged.
						sqdb.beginTransaction();
						// save all articles to DB + Cache
						for (Article article : (ArrayList<Article>)request.result ) {
							article.Save(sqdb);
							// Each article is appended to the cached list, created on first use.
							if (!cachedArticles.containsKey(mPublisherId)) {
								cachedArticles.put(Long.parseLong(article.POICategoryId), new ArrayList<Article>());									
							}
							cachedArticles.get(mPublisherId).add(article);	
						}
						sqdb.setTransactionSuccessful();
						// update the timestamp
						lastRequestTime = System.currentTimeMillis();
						SharedPreferences prefs = NewsArticleListActivity.this.getSharedPreferences("requestTime", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong(NewsArticleListActivity.this.getClass().getSimpleName()+"."+mPublisherId, lastRequestTime);
						editor.commit();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						
						sqdb.endTransaction();
					}
				}
				else {
					// the request time is not updated

					showDialog(DIALOG_NO_RESULTS);

				}
			}
			else {
				// the request time is not updated

				showDialog(DIALOG_NO_RESULTS);
			}
			
			
			ServerManager.getSharedObject().listeners.remove(this);			
		} 

	}
	@Override
	public void RequestFailed(ServerRequest request) {
		if (request.objectName.equals("Article") && request.methodName.equals("getArticles")) {
			// Failure only dismisses the progress dialog; the stored request time stays as it was.
			if (mProgressDialog!=null)
				mProgressDialog.dismiss();
		} 

	}
	@Override
	public void RequestLoading() {
		
	}
}
