/*
 * Request for the mail view screen. JsonFetchTask performs it, and the parsed JSON reply is passed
 * unchanged to the activity's onDataLoaded.
 */
package com.nornevia.activity;

import android.content.Context;

import com.nornevia.model.JsonFetchTask;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONObject;

class ViewMailRequest extends JsonFetchTask {
    final ViewMailActivity mailActivity;

    ViewMailRequest(ViewMailActivity mailActivity, HttpRequest request, HttpMethod method, Context context)
    {
        super(request, method, context);
        this.mailActivity = mailActivity;
    }

    @Override
    public void onResponse(JSONObject json) {
        mailActivity.onDataLoaded(json);
    }
}
