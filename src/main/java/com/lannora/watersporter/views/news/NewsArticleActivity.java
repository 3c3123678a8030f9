/*
 * Shows a news article in a WebView. onCreate sets the layout, requests POI categories for the
 * publisher list's category id, and requests the articles of publication "1". RequestReturned
 * handles server replies while the activity is registered between onResume and onPause. Only a
 * getNewsArticlesByPublicationId reply renders anything, and a getLatestNewsArticles reply only
 * prints a line.
 */
package com.lannora.watersporter.views.news;

import android.os.Bundle;
import android.webkit.WebView;

import com.lannora.baseobjects.NewsArticle;
import com.lannora.baseobjects.POICategory;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.R;

import java.util.ArrayList;

public class NewsArticleActivity extends LannoraActivity implements ServerListener {

	/**
	 * Set in onCreate and used by RequestReturned to show the article.
	 */
	private WebView mWebView = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.a_newsactivity);	
	    
	    mWebView = (WebView) findViewById(R.id.newswebview);
	    NewsArticle req = new NewsArticle();
	    
	    POICategory category = new POICategory();
	    // The category reply is not acted on in RequestReturned, which only handles Article
	    // results.
	    category.getPOICategories(NewsPublisherListActivity.POICATEGORY_ID);
	    
	    req.getNewsArticlesByPublicationId("1");

	}


	@Override
	public void onResume() {
		// Replies are handled only while this activity is in the server manager's listener list.
		ServerManager.getSharedObject().listeners.add(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void RequestReturned(ServerRequest request) {

		// Both the object name and the method name must match; other replies fall through with no
		// effect.
		if (request.objectName.equals("Article") && request.methodName.equals("getNewsArticlesByPublicationId")) {
			ArrayList<NewsArticle> articles = (ArrayList<NewsArticle>) request.result;
			// Only the first returned article is shown, loaded as text/xml; none leaves the page empty.
			if (articles != null && !articles.isEmpty()) {
				mWebView.loadData(articles.get(0).serialize(), "text/xml", null);
				System.out.println(articles.get(0).Body);
			}
		} 
		else if (request.objectName.equals("Article") && request.methodName.equals("getLatestNewsArticles")) {
			System.out.println("list data....");
		} 
		
	}
	@Override
	public void RequestFailed(ServerRequest request) {
		if (request.objectName.equals("Article") && request.methodName.equals("getNewsArticlesByPublicationId")) {

			if (request.result != null)
				request.result.toString();

		} 
		else if (request.objectName.equals("Article") && request.methodName.equals("getLatestNewsArticles")) {

			if (request.result != null)
				request.result.toString();

		} 
	}
	@Override
	public void RequestLoading() {
		
	}

}
