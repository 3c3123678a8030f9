/*
 * Article record bound to the Articles table, which the constructor sets so every instance knows
 * its table. getArticle fetches one article by id, and getArticles fetches all articles of one POI
 * category; each sends an Article request with one string parameter.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Date;

/** Stored in the Articles table; the first fields follow ArticleManager's DB_COL order. */
public class Article extends XMLObject {
	public String Title;
	public String LeadText;
	public String MainText;
	public String Description;
	public Date CreatedAt;
	public String POICategoryId;
	public String strCreatedAt;

	public Article() {
		setTableName("Articles");
	}

	public void getArticle(String articleId) {
		XMLRequest request = new XMLRequest(this, "Article", "getArticle");
		request.params.put("ArticleId", articleId);
		request.Send();
	}

	public void getArticles(String poiCategoryId) {
		XMLRequest request = new XMLRequest(this, "Article", "getArticles");
		request.params.put("POICategoryId", poiCategoryId);
		request.Send();
	}
}
