// Stand-in for the Facebook SDK's GraphRequest (com.facebook): answers "/me" from the account of
// the request's AccessToken (id, plus the name and email asked for in the "fields" parameter;
// a value the account lacks is left out), on the main thread like the real one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is ignored here, unlike the SDK, which sends the request with it.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public void executeAsync() {
		// This is built at once on the caller's thread with no server call, whereas the SDK
		// fetches the answer in the background.
		final GraphResponse response = new GraphResponse(answer());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	private JSONObject answer() {
		if (accessToken == null || !"/me".equals(graphPath))
			return null;
		List<String> fields = new ArrayList<String>();
		String asked = parameters == null ? null : parameters.getString("fields");
		if (asked == null)
			fields.add("name");
		else
			for (String field : asked.split(","))
				fields.add(field.trim());
		try {
			JSONObject me = new JSONObject();
			me.put("id", accessToken.getUserId());
			if (fields.contains("name"))
				me.put("name", accessToken.getName());
			if (fields.contains("email"))
				me.put("email", accessToken.getEmail());
			return me;
		} catch (JSONException e) {
			return null;
		}
	}
}
