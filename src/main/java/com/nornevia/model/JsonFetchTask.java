/*
 * Sends one HTTP request off the UI thread and hands the parsed JSON to a subclass's onResponse on
 * the UI thread. doInBackground runs fetchJson, and onPostExecute passes its result through
 * deliver.
 */
package com.nornevia.model;

import android.content.Context;
import android.os.AsyncTask;

import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONObject;

public abstract class JsonFetchTask extends AsyncTask<Void, Void, JSONObject> {
	private HttpRequest request;
	private HttpMethod method;
	protected Context context;

	public JsonFetchTask(HttpRequest request, HttpMethod method, Context context) {
		this.request = request;
		this.method = method;
		this.context = context;
	}

	public abstract void onResponse(JSONObject json);

	protected JSONObject fetchJson(Void... params) {
		JSONObject result = null;
		// Any failure in sending, reading or parsing is logged and yields null, so onResponse must
		// accept null.
		try {
			request.send(method);
			String json = request.getResponseBody();
			result = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	protected void deliver(JSONObject json) {
		super.onPostExecute(json);
		onResponse(json);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return fetchJson(params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		deliver(result);
	}
}
