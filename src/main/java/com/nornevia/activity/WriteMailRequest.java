/*
 * Request sent from the compose screen. JsonFetchTask performs it, and the parsed JSON reply goes
 * to the activity's handleResponse.
 */
package com.nornevia.activity;

import android.content.Context;

import com.nornevia.model.JsonFetchTask;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONObject;

class WriteMailRequest extends JsonFetchTask {
    final WriteMailActivity activity;

    WriteMailRequest(WriteMailActivity activity, HttpRequest request, HttpMethod method, Context context)
    {
        super(request, method, context);
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject json) {
        activity.handleResponse(json);
    }
}
