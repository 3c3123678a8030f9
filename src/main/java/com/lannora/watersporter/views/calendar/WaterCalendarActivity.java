/*
 * Shows a week-by-week list of events in a WebView, built as XML and turned into HTML with the
 * eventList.xslt asset. onResume reads the stored events when offline or when the last server
 * fetch is under a day old; when that yields nothing and the device is online, it asks the server
 * instead. RequestReturned saves the fetched events, files them by week and records the fetch time
 * in SharedPreferences. refresh renders whatever cachedEvents holds, and links with the fpae
 * scheme open the details activity. The activity listens to ServerManager from onResume until
 * onPause or the getEvents reply.
 */
package com.lannora.watersporter.views.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.text.format.DateUtils;

import com.lannora.baseobjects.Event;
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
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class WaterCalendarActivity extends LannoraActivity implements ServerListener{
	private WebView mWebView;
	public static final int DIALOG_NO_RESULTS = 0;
	/**
	 * Events keyed by WEEK_OF_YEAR, then by event id. An event spanning weeks is filed under its
	 * start and end weeks only: start week 10 and end week 12 give keys 10 and 12, not 11.
	 */
	HashMap<Integer, HashMap<Long, Event>> cachedEvents = new  HashMap<Integer, HashMap<Long,Event>>();
	/**
	 * Week of year when the activity was created; it is compared with event weeks and passed to
	 * the details screen.
	 */
	private int mWeek;
	private ProgressDialog mProgressDialog;
	/**
	 * Time of the last successful getEvents in milliseconds, stored under this class's simple name
	 * in the requestTime preferences.
	 */
	private long lastRequestTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = null;
		Event e = new Event();
		e.createTable(WaterCalendarActivity.this);
		selectedTab = 3;
		setContentView(R.layout.a_newsactivity);
		mWebView = (WebView)findViewById(R.id.newswebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}
				super.onPageFinished(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
				}
				System.out.println(errorCode + ": " + description + "on" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				boolean returnFlag = true;
				if (url.startsWith("fpae://")) {
					String[] values = url.split("/");
					Intent intent = new Intent(WaterCalendarActivity.this, WaterCalendarDetailsActivity.class);
					intent.putExtra("eventId", values[2]);
					intent.putExtra("week", mWeek);
					startActivity(intent);
				} else {
					returnFlag = super.shouldOverrideUrlLoading(view, url);
				}
				return returnFlag;
			}
		});
		Calendar cal = GregorianCalendar.getInstance();
		mWeek = cal.get(Calendar.WEEK_OF_YEAR);
	}
	
	/**
	 * With no events at all, it shows the no-results dialog instead of loading the page.
	 */
	private void refresh() {
		StringBuilder eventsXML  = new StringBuilder();
		eventsXML.append("<?xml-stylesheet type='text/xsl' href='eventList.xslt' ?>");
		eventsXML.append("<xml>");
		if (cachedEvents != null && !cachedEvents.isEmpty())
		{
			// Sorted, so that weeks above 51 (52 or 53) come out in ascending order after the
			// fixed range.
			SortedSet<Integer> keys = new TreeSet<Integer>(cachedEvents.keySet());
			// Writes a Week element for every number from 0 to 51, even when it has no events, so
			// the stylesheet always receives a full year.
			for (int i =0;i < 52;i++ )
			{
				eventsXML.append("<Week><number>" + i + "</number>");
				if (cachedEvents.containsKey(i))
				{
					for (Event event : cachedEvents.get(i).values()) {
						eventsXML.append(event.serialize(this));
					}
				}
				eventsXML.append("</Week>");
			}
			for (Integer key : keys) {
				// weeks 0 to 51 are written by the loop above
				if (key < 52)
					continue;
				eventsXML.append("<Week><number>" + key + "</number>");
				for (Event event : cachedEvents.get(key).values()) {
			 		eventsXML.append(event.serialize(this));
			    }
				eventsXML.append("</Week>");
			}
			
			eventsXML.append("</xml>");
		
			
			String html = null;
			try {
				// The XML names eventList.xslt as its stylesheet, but the transform is done here
				// from the asset stream.
				html = XSLT.parseHtml(eventsXML.toString(), this.getAssets().open("eventList.xslt"));
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// With the asset folder as base URL, relative references in the generated page resolve
			// to bundled files.
			mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/xml", "utf-8", null);
		}
		else {
			this.showDialog(DIALOG_NO_RESULTS);
		}
		// Dismissed in every case, because onResume shows the dialog before calling refresh.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Read on each resume, so a fetch from an earlier run still counts toward the one-day
		// window.
		SharedPreferences prefs = getSharedPreferences("requestTime", MODE_PRIVATE);
		lastRequestTime = prefs.getLong(getClass().getSimpleName(), 0);
		ServerManager.getSharedObject().listeners.add(this);
		Collection<Event> events = null;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show(1, this.getResources().getString(R.string.Loading_data));
		// Events are loaded once per activity instance; later resumes reuse cachedEvents and only
		// redraw.
		if (cachedEvents.isEmpty())
		{
			Event request = new Event();
			try {
				// Use the stored events when offline or when they were fetched less than a day ago
				if (!CommunicationManager.isOnline(this) || System.currentTimeMillis() - lastRequestTime < DateUtils.DAY_IN_MILLIS)
				{
					events = request.getFromDb(this, null, null);
				}
				// Only a null result leads on to the server; offline with nothing stored shows
				// DIALOG_NO_INTERNET from the base activity.
				if (events == null)
				{
					if (!CommunicationManager.isOnline(this))
					{
						showDialog(DIALOG_NO_INTERNET);
					}
					else {
						request.getEvents();
					}
				}else{
					int closestCurrenEventWeek = mWeek;
					for (Event event : events) {
						Calendar startCal = GregorianCalendar.getInstance();
						startCal.setTime(event.StartDateTime);
						int startWeek = startCal.get(Calendar.WEEK_OF_YEAR);
						
						Calendar endCal = GregorianCalendar.getInstance();
						endCal.setTime(event.EndDateTime);
						int endWeek = endCal.get(Calendar.WEEK_OF_YEAR);
						
						int diff = startWeek - mWeek;
						if (diff < (closestCurrenEventWeek - mWeek) && diff > 0)
						{
							closestCurrenEventWeek = startWeek;
						}
						
						if (startWeek == endWeek)
						{
							if (!cachedEvents.containsKey(startWeek))
							{
								cachedEvents.put(startWeek, new HashMap<Long, Event>());
							}
							cachedEvents.get(startWeek).put(event.Id ,event);
						}
						else {
							if (!cachedEvents.containsKey(startWeek))
							{
								cachedEvents.put(startWeek, new HashMap<Long, Event>());
							}
							cachedEvents.get(startWeek).put(event.Id ,event);
							
							if (!cachedEvents.containsKey(endWeek))
							{
								cachedEvents.put(endWeek, new HashMap<Long, Event>());
							}
							cachedEvents.get(endWeek).put(event.Id ,event);
						}
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If a server request was sent instead, cachedEvents is still empty here and
		// RequestReturned draws the page later.
		if (!cachedEvents.isEmpty())
		{
			refresh();
		}
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;

		switch (id) {
		// OK closes the activity, so an empty result ends the screen.
		case DIALOG_NO_RESULTS:

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set dialog message
			alertDialogBuilder.setMessage("Geen berichten gevonden.");
			alertDialogBuilder.setTitle("Helaas...");
			alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						WaterCalendarActivity.this.finish();
					}
				});
		    dialog = alertDialogBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Handles only getEvents replies. It saves every event inside one transaction and files each
	 * by week the same way onResume does; a null or empty result shows the no-results dialog.
	 */
	@Override
	public void RequestReturned(ServerRequest r) {
		if (r.objectName.equals("Event") && r.methodName.equals("getEvents"))
		{
			// The dialog exists here because onResume creates it before any request is sent.
			mProgressDialog.dismiss();
			boolean success = true;
			if (r.result != null)
			{
				ArrayList<Event> events = (ArrayList<Event>) r.result;
				if (!events.isEmpty()){
					DatabaseManager dbmanger = DatabaseManager.getSharedObject(this);
					SQLiteDatabase sqdb = dbmanger.getWritableDatabase();
					int closestCurrenEventWeek = mWeek;
					try {
						sqdb.beginTransaction();
						for (Event event : events) {
							event.Save(sqdb);
							Calendar startCal = GregorianCalendar.getInstance();
							startCal.setTime(event.StartDateTime);
							int startWeek = startCal.get(Calendar.WEEK_OF_YEAR);
							
							Calendar endCal = GregorianCalendar.getInstance();
							endCal.setTime(event.EndDateTime);
							int endWeek = endCal.get(Calendar.WEEK_OF_YEAR);
							
							int diff = startWeek - mWeek;
							if (diff < (closestCurrenEventWeek - mWeek) && diff > 0)
							{
								closestCurrenEventWeek = startWeek;
							}
							
							if (startWeek == endWeek)
							{
								if (!cachedEvents.containsKey(startWeek))
								{
									cachedEvents.put(startWeek, new HashMap<Long, Event>());
								}
								cachedEvents.get(startWeek).put(event.Id ,event);
							}
							else {
								if (!cachedEvents.containsKey(startWeek))
								{
									cachedEvents.put(startWeek, new HashMap<Long, Event>());
								}
								cachedEvents.get(startWeek).put(event.Id ,event);
								
								if (!cachedEvents.containsKey(endWeek))
								{
									cachedEvents.put(endWeek, new HashMap<Long, Event>());
								}
								cachedEvents.get(endWeek).put(event.Id ,event);
							}
						}
						// Reached only if every Save and week lookup completed; an exception skips
						// this and the fetch-time update, so endTransaction rolls the saves back.
						sqdb.setTransactionSuccessful();
						lastRequestTime = System.currentTimeMillis();
						SharedPreferences prefs = getSharedPreferences("requestTime", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong(this.getClass().getSimpleName(), lastRequestTime);
						editor.commit();

					} catch (Exception e) {
						e.printStackTrace();
					}
					finally{
						if (sqdb.isOpen()){
							sqdb.endTransaction();
							sqdb.close();									
						}
					}
					// refresh runs even when saving failed, drawing whatever events were filed
					// before the exception.
					refresh();
				}
				else
				{
					success = false;
				}
			}
			else
			{
				success = false;
			}
			if (!success)
			{
				showDialog(DIALOG_NO_RESULTS);
			}
			// The listener is removed after getEvents is handled and in onPause; onResume adds it
			// again.
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

	@Override
	public void RequestFailed(ServerRequest r) {
		// Only clears the progress dialog; the listener stays registered and no message is shown.
		if (r.objectName.equals("Event") && r.methodName.equals("getEvents"))
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
		}
		
	}

	@Override
	public void RequestLoading() {
		
	}
}
