/*
 * Keeps articles grouped by publisher in memory, backed by an Articles table in SQLite, and turns
 * to the server when neither holds the data. getArticle and getArticles look first in the
 * in-memory maps and then query the table. When the table has no matching row, they mark the id as
 * loading, send a request and return null, so callers must ask again later. Server replies come in
 * through RequestReturned, which fills the maps, clears the article loading marks and writes
 * fetched article lists to the table. getPublishers works the same way but uses only the server.
 */
package com.lannora.watersporter.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteMisuseException;

import com.lannora.baseobjects.Article;
import com.lannora.baseobjects.POICategory;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class ArticleManager implements ServerListener {
	private static ArticleManager _instance;
	/**
	 * Two-level cache from publisher (POICategory) id to article id to article, filled only from
	 * getArticles replies; isCached treats the mere presence of a publisher key as the whole list
	 * being known.
	 */
	private HashMap<Long, HashMap<Long, Article>> ArticleCache = new HashMap<Long, HashMap<Long,Article>>();
	/**
	 * getArticle replies, keyed by article id; kept apart from ArticleCache and the Articles table
	 * so a single article never stands for its publisher's whole list.
	 */
	private HashMap<Long, Article> fetchedArticles = new HashMap<Long, Article>();
	/**
	 * Article ids with a getArticle request in flight. An id is added before the request and
	 * removed when a reply carries it, so a second call in the meantime neither queries the table
	 * nor sends again.
	 */
	private HashSet<Long> isArticleLoading = new HashSet<Long>();
	/**
	 * While a publisher id is in here, getArticles skips the database and returns null unless
	 * ArticleCache already holds that publisher.
	 */
	private HashSet<Long> isPublisherLoading = new HashSet<Long>();
	/**
	 * Publisher categories by id, filled from getPOICategories replies; getPublishers sends a
	 * request whenever this map is empty.
	 */
	private HashMap<Long, POICategory> publishers = new HashMap<Long, POICategory>();
	private Context context;
	private DatabaseManager databaseManager;
	
	/**
	 * Column positions in SELECT * results from the Articles table; ArticleFromCursor reads by
	 * position, so these rely on the table's column order.
	 */
	public static final int DB_COL_Id = 0;
	public static final int DB_COL_Title = 1;
	public static final int DB_COL_LeadText = 2;
	public static final int DB_COL_MainText = 3;
	public static final int DB_COL_Description = 4;
	public static final int DB_COL_CreatedAt = 5;
	public static final int DB_COL_POICategoryId = 6;
	
	/**
	 * Registers with the shared ServerManager so replies reach RequestReturned, and asks
	 * POICategory and Article to create their tables before any query here runs.
	 */
	public ArticleManager(Context currentContext)
	{
		this.context = currentContext;
		databaseManager = DatabaseManager.getSharedObject(currentContext);
		ServerManager.getSharedObject().listeners.add(this);
		POICategory cat = new POICategory();
		cat.createTable(currentContext);
		Article article = new Article();
		article.createTable(currentContext);
	}
	
	/**
	 * Lazily creates the single instance; every call then sets the application context of the
	 * caller, which storeArticlesInDb uses.
	 */
	public static ArticleManager getSharedObject(Context currentContext) {
	    if (_instance == null) {
	    	_instance = new ArticleManager(currentContext);
	    }
	    _instance.context = currentContext.getApplicationContext();
	    return _instance;
	}
	
	private boolean isCached(long publisherId)
	{
		return isCached(publisherId, -1);
	}
	
	/**
	 * With both ids positive, true only if that publisher's map holds the article; with only
	 * publisherId positive, true if the publisher has any map; otherwise false. Example:
	 * isCached(5, -1) checks only for key 5.
	 */
	private boolean isCached(long publisherId, long ArticleId)
	{
		if (ArticleId > 0 && publisherId > 0)
		{
			HashMap<Long, Article> cachedArticles = ArticleCache.get(publisherId);
			return cachedArticles != null && cachedArticles.containsKey(ArticleId);
		}
		else if(publisherId > 0)
		{
			return ArticleCache.containsKey(publisherId);
		}
		return false;
	}
	
	/**
	 * Returns null when the database is closed, so callers cannot assume they get a cursor.
	 */
	private Cursor query(SQLiteDatabase sqdb,String query, String[] selectionArgs)
	{
		if (!sqdb.isOpen())
		{
			return null;
		}
				
		return sqdb.rawQuery(query,selectionArgs);
	}
	
	/**
	 * Returns a copy of the map. While the map is empty, it sends getPOICategories with "23" and
	 * returns an empty list; the categories show up on a later call, after RequestReturned has
	 * stored them.
	 */
	public ArrayList<POICategory> getPublishers()
	{
		if (publishers.isEmpty())
		{
			ServerManager.getSharedObject().listeners.add(this);
			POICategory request = new POICategory();
			request.getPOICategories("23");
		}
		return new ArrayList<POICategory>(publishers.values());
	}
	
	/**
	 * CreatedAt is stored as epoch milliseconds (see ArticleToContentValues), so it is rebuilt with
	 * new Date(long).
	 */
	private Article ArticleFromCursor(Cursor c)
	{
		Article article = new Article();

		article.Id = c.getLong(DB_COL_Id);
		article.Title = c.getString(DB_COL_Title);
		article.LeadText = c.getString(DB_COL_LeadText);
		article.MainText = c.getString(DB_COL_MainText);
		article.Description  = c.getString(DB_COL_Description);
		article.POICategoryId = c.getString(DB_COL_POICategoryId);
		article.CreatedAt = new Date(c.getLong(DB_COL_CreatedAt));
		
		return article;
	}
	
	/**
	 * Reads from the cursor's current position to the end, so the caller must first place it
	 * before the first row.
	 */
	private ArrayList<Article> ArticlesFromCursor(Cursor c)
	{
		ArrayList<Article> articles = new ArrayList<Article>();
		while(c.moveToNext())
		{
			articles.add(ArticleFromCursor(c));
		}
		return articles;

	}
	
	/**
	 * Looks in ArticleCache, then fetchedArticles, then the table. When the table has no row, it
	 * requests the article and returns null; it also returns null while a request for the id is
	 * pending.
	 */
	public Article getArticle(long publisherId, long ArticleId)
	{
		Article article = null;
		if (isCached(publisherId, ArticleId))
		{
			article = ArticleCache.get(publisherId).get(ArticleId);
		}
		else if (fetchedArticles.containsKey(ArticleId))
		{
			article = fetchedArticles.get(ArticleId);
		}
		else if (!isArticleLoading.contains(ArticleId))
		{
			Cursor cursor = null; 
			SQLiteDatabase sqdb = null;
			try {
				sqdb = databaseManager.getReadableDatabase();
				cursor = query(sqdb, "SELECT * FROM Articles WHERE Id=?", new String[] {ArticleId + ""});
				int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
					try {
						// A row with a null Id counts as no data: the IOException is caught just
						// below and article stays null.
						if (cursor.getString(DB_COL_Id) == null)
						{
							throw new IOException("No data");
						}
						article = ArticleFromCursor(cursor);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException ex)
					{
						ex.printStackTrace();
					}
				}
				else if (!isArticleLoading.contains(new Long(ArticleId)))
				{
					isArticleLoading.add(new Long(ArticleId));
					ServerManager.getSharedObject().listeners.add(this);
					Article request = new Article();
					request.getArticle(String.valueOf(ArticleId));
				}
			} catch (IllegalStateException e) {
				
			} catch (SQLiteMisuseException e) {
				
			}finally{
				// Cursor and database are closed on every path, including the exceptions caught
				// above.
				if (cursor != null)
				{
					cursor.deactivate();
					cursor.close();
				}
				if( sqdb != null && sqdb.isOpen())
				{
					sqdb.close();									
				}
			}
		}
		
		return article;
	}
	
	/**
	 * Same lookup order as getArticle, without a per-article map. Returns a copy of the cached
	 * values, the rows whose POICategoryId matches, or null while a request is pending or has just
	 * been sent.
	 */
	public Collection<Article> getArticles(long publisherId)
	{
		Collection<Article> articles = null;
		if (isCached(publisherId))
		{
			articles = new ArrayList<Article>(ArticleCache.get(publisherId).values());
		}
		else if(!isPublisherLoading.contains(publisherId))
		{
			Cursor cursor = null; 
			SQLiteDatabase sqdb = null;
			try {
				sqdb = databaseManager.getReadableDatabase();
				cursor = query(sqdb, "SELECT * FROM Articles WHERE POICategoryId = ?", new String[] {publisherId + ""});
				int count = cursor.getCount();
				if (count > 0)
				{
					cursor.moveToFirst();
					try
					{
						if (cursor.getString(DB_COL_Id) == null)
						{
							throw new IOException("No data");
						}
						// The null check left the cursor on row 0; moving back to -1 lets the
						// first moveToNext in ArticlesFromCursor land on row 0 instead of skipping
						// it.
						cursor.moveToPosition(-1);
						articles = ArticlesFromCursor(cursor);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException ex)
					{
						ex.printStackTrace();
					}
				}
				else if (!isPublisherLoading.contains(new Long(publisherId)))
				{
					isPublisherLoading.add(new Long(publisherId));
					ServerManager.getSharedObject().listeners.add(this);
					Article request = new Article();
					request.getArticles(String.valueOf(publisherId));
				}				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SQLiteMisuseException e) {
				e.printStackTrace();
			} finally{
				if (cursor != null)
				{
					cursor.deactivate();
					cursor.close();
				}
				if( sqdb != null && sqdb.isOpen())
				{
					sqdb.close();									
				}
			}
		}
		
		return articles;
	}

	/**
	 * Synchronized so that two calls on this manager cannot run their transactions at the same
	 * time.
	 */
	private synchronized void storeArticlesInDb(ArrayList<Article> articles)
	{
		DatabaseManager dbmanger = DatabaseManager.getSharedObject(context);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = dbmanger.getWritableDatabase();
			sqdb.beginTransaction();
			for (Article article : articles) {
				 // An article whose Id is already stored is skipped and the loop goes on. The
				 // transaction is marked successful in finally.
				 sqdb.insertWithOnConflict("Articles", null, ArticleToContentValues(article), SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
		catch (SQLiteConstraintException ex)
		{
			//Ignore this
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			sqdb.setTransactionSuccessful();
			sqdb.endTransaction();
			sqdb.close();			
		}
	}
	
	/**
	 * Column names must match the Articles table. CreatedAt is stored as getTime() milliseconds,
	 * and Id comes from the server, so storing the same article again meets the CONFLICT_IGNORE
	 * rule.
	 */
	private ContentValues ArticleToContentValues(Article article)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("Id", article.Id);
		contentValues.put("Title", article.Title);
		contentValues.put("LeadText", article.LeadText);
		contentValues.put("MainText", article.MainText);
		contentValues.put("Description", article.Description);
		contentValues.put("CreatedAt", article.CreatedAt.getTime());
		contentValues.put("POICategoryId", article.POICategoryId);
		return contentValues;
	}
	
	@Override
	public void RequestLoading() {
		
	}

	@Override
	public void RequestReturned(ServerRequest r) {
		if (r.objectName.equals("Article") && r.methodName.equals("getArticle"))
		{
			// Every id the reply carries is cleared from isArticleLoading, so getArticle may
			// request it again later if it leaves fetchedArticles.
			for (Article article : (ArrayList<Article>) r.result)
			{
				fetchedArticles.put(article.Id, article);
				isArticleLoading.remove(article.Id);
			}
		}
		else if (r.objectName.equals("POICategory") && r.methodName.equals("getPOICategories"))
		{
			// Only categories whose parent id is 23 are kept; the rest of the reply is dropped.
			for (POICategory publisher : (ArrayList<POICategory>) r.result)
				if (publisher.ParentPOICategoryId == 23)
					publishers.put(publisher.Id, publisher);
		}
		else if(r.objectName.equals("Article") && r.methodName.equals("getArticles"))
		{
			ArrayList<Article> articles = (ArrayList<Article>) r.result;
			for (Article article : articles) {
				// POICategoryId is a string that is parsed here as the publisher key; a
				// non-numeric value makes Long.valueOf throw NumberFormatException.
				HashMap<Long, Article> cat = ArticleCache.get(Long.valueOf(article.POICategoryId));
				if (cat == null)
				{
					cat = new HashMap<Long, Article>();
					ArticleCache.put(Long.valueOf(article.POICategoryId), cat);
				}
				cat.put(article.Id, article);
				storeArticlesInDb(articles);
			}
		}

	}
	
	@Override
	public void RequestFailed(ServerRequest r) {
		
	}
}
