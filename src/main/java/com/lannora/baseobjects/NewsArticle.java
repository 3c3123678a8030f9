/*
 * News article body; it is fetched through the server's Article object by publication id, not
 * under this class's own name.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class NewsArticle extends XMLObject {
	public String Body;

	public void getNewsArticlesByPublicationId(String publicationId) {
		XMLRequest request = new XMLRequest(this, "Article", "getNewsArticlesByPublicationId");
		request.params.put("PublicationId", publicationId);
		request.Send();
	}
}
