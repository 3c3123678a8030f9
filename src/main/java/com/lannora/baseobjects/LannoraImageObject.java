/*
 * Image record whose methods send LannoraImageObject requests: one fetches all images, one fetches
 * a single image by its ImageId, and one uploads a batch.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.ArrayList;

public class LannoraImageObject extends XMLObject {
	public String Name;
	public String Data;
	public long MediaListId;

	public void getImages() {
		XMLRequest request = new XMLRequest(this, "LannoraImageObject", "getImages");
		request.Send();
	}

	public void getImage(String imageId) {
		XMLRequest request = new XMLRequest(this, "LannoraImageObject", "getImage");
		request.params.put("ImageId", imageId);
		request.Send();
	}

	/**
	 * Puts the images themselves into the request's object list rather than their ids; an empty
	 * list still sends the request.
	 */
	public void saveImages(ArrayList<LannoraImageObject> images) {
		XMLRequest request = new XMLRequest(this, "LannoraImageObject", "saveImages");
		request.objects.addAll(images);
		request.Send();
	}
}
