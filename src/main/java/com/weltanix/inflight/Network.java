package com.weltanix.inflight;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Requests to the InFlight server.
 */
public class Network {

	/**
	 * A POST of the JSON body to url.
	 */
	public static HttpPost GetJsonPost(String url, String json) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return post;
	}
}
