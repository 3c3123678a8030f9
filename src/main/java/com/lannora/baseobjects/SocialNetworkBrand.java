/*
 * Social network brand record with a name, a logo image id and an AuthenticationURL.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class SocialNetworkBrand extends XMLObject {
	public String Name;
	public long LannoraImageObjectId;
	public String AuthenticationURL;

	public void getSocialNetworkBrands() {
		XMLRequest request = new XMLRequest(this, "SocialNetworkBrand", "getSocialNetworkBrands");
		request.Send();
	}

	/**
	 * Asks for a URL for one network, identified by its id and sent as SocialNetworkId.
	 */
	public void getURL(String socialNetworkId) {
		XMLRequest request = new XMLRequest(this, "SocialNetworkBrand", "getURL");
		request.params.put("SocialNetworkId", socialNetworkId);
		request.Send();
	}
}
