// Stand-in for the Facebook SDK's GraphResponse (com.facebook): the reply to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject jsonObject;

	GraphResponse(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/** Null when the request had no account or asked for anything but "/me". */
	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
