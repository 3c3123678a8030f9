package com.lannora.watersporter.views.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.text.format.DateUtils;

import com.lannora.baseobjects.POICategory;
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

public class NewsPublisherListActivity extends LannoraActivity implements ServerListener {
    /**
     * Parent category id used for both the database query and the server request; the listed
     * publishers are its children.
     */
    public static final String POICATEGORY_ID = "23";
    /**
     * Epoch millis of the last saved server fetch, read in onResume and set in RequestReturned;
     * the default 0 makes the age check send the request to the server.
     */
    private long lastRequestTime;

    private WebView mWebView = null;
    /**
     * Filled only from server replies; once it is non-empty, onResume renders from it and reads
     * neither the database nor the server.
     */
    private HashMap<Long, POICategory> cachedPublishers = new HashMap<Long, POICategory>();
    private ProgressDialog mProgressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedTab = 3;
        setContentView(R.layout.a_newsactivity);

        this.mWebView = (WebView) findViewById(R.id.newswebview);
        POICategory cat = new POICategory();
        // Makes sure the POICategory table exists before onResume reads from it or RequestReturned
        // writes to it.
        cat.createTable(this);
        
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mProgressDialog != null)  {
                    mProgressDialog.dismiss();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgressDialog != null) {
                	mProgressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean consumed = false;
                if (url.startsWith("fpae://")) {
                    String[] segments = url.split("/");
                    // segments[2] holds the publisher id
                    Intent intent=new Intent(NewsPublisherListActivity.this, NewsArticleListActivity.class);
                    intent.putExtra("publisherId", segments[2]);
                    NewsPublisherListActivity.this.startActivity(intent);
                    consumed = true;
                } else {
                    // Any other URL gets the default WebViewClient handling.
                    consumed = super.shouldOverrideUrlLoading(view, url);
                }
                return consumed;
            }
        });
    }
    @Override
    public void onResume() {
        SharedPreferences pref = getSharedPreferences("requestTime", MODE_PRIVATE);
        // The key is the class's simple name, so each activity keeps its own timestamp in the
        // shared "requestTime" file.
        lastRequestTime = pref.getLong(getClass().getSimpleName(), 0);
        System.out.println(lastRequestTime);
        
        // Registered before any request is sent so the reply reaches RequestReturned.
        ServerManager.getSharedObject().listeners.add(this);
        Collection<POICategory> pois = null;
        mProgressDialog = new ProgressDialog(this);
        // Shown before the source is chosen; for cache or database data it closes in
        // onPageFinished after refresh loads the page.
        mProgressDialog.show(1, getResources().getString(R.string.Loading_data));
        if (this.cachedPublishers.isEmpty()) {
            POICategory poic = new POICategory();
            try {
                // The database is read when offline or when the last
                // fetch is under a day old. Otherwise pois stays null and the server is asked.
                if (!CommunicationManager.isOnline(this) || DateUtils.DAY_IN_MILLIS > System.currentTimeMillis() - lastRequestTime) {
                    // Example: fetched two hours ago and online, so 7,200,000 ms is under
                    // DAY_IN_MILLIS (86,400,000) and the database is read; with lastRequestTime 0
                    // the gap is the whole current time, so the server is asked.
                    pois = poic.getFromDb(this, "ParentPOICategoryId = ?", new String[] {POICATEGORY_ID});
                }
                if (pois == null) {
                    if (!CommunicationManager.isOnline(this)) {
                        // Offline with nothing read, so DIALOG_NO_INTERNET is shown instead of fetching.
                        showDialog(DIALOG_NO_INTERNET);
                    } else {
                        // The reply is picked up in RequestReturned by the object name POICategory
                        // and the method name getPOICategories.
                        poic.getPOICategories(POICATEGORY_ID);
                    }
                }
            } catch (IllegalAccessException e) {
                // These reflection errors are only printed; pois keeps its previous value.
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        } else {
            pois = this.cachedPublishers.values();
        }

        // Nothing is rendered here when a server reply is still pending.
        if (pois != null && !pois.isEmpty()) {
            refresh(pois);
        }
        super.onResume();
    }
    @Override
    public void onPause() {
        ServerManager.getSharedObject().listeners.remove(this);
        super.onPause();
    }


    private void refresh(Collection<POICategory> pois) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml-stylesheet type='text/xsl' href='publisherlist.xslt' ?>");
        xml.append("<xml>");
        for (POICategory c : pois)  {
            xml.append(c.serialize());
        }
        xml.append("</xml>");
        String html = null;
        try {
            html = XSLT.parseHtml(xml.toString(), getAssets().open("publisherlist.xslt"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWebView.loadDataWithBaseURL("file:///android_asset", html, "text/html", "utf-8", null);
    }

    @Override
    public void RequestReturned(ServerRequest r) {
        if (r.objectName.equals("POICategory") && r.methodName.equals("getPOICategories")) {
            refresh((ArrayList<POICategory>)r.result);

            SQLiteDatabase sqdb = DatabaseManager.getSharedObject(this).getWritableDatabase();
            try {
                sqdb.beginTransaction();
                for (POICategory c : (ArrayList<POICategory>)r.result) {
                    c.Save(sqdb);
                    // Cached by Id, so a repeated Id replaces the earlier entry.
                    this.cachedPublishers.put(c.Id, c);
                }
                sqdb.setTransactionSuccessful();
                // The timestamp is set and persisted only after all saves succeed, so onResume
                // reads the database for the next day.
                this.lastRequestTime = System.currentTimeMillis();
                
                SharedPreferences pref = getSharedPreferences("requestTime", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong(getClass().getSimpleName(), this.lastRequestTime);
                edit.commit();
                
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                sqdb.endTransaction();
            }
        }
    }

    @Override
    public void RequestFailed(ServerRequest r) {
        if (r.objectName.equals("POICategory") && r.methodName.equals("getPOICategories")) {
            this.mProgressDialog.dismiss();
        }
    }

    @Override
    public void RequestLoading() {

    }
}
