/*
 * Mail request whose reply is ignored. JsonFetchTask sends it like the others, but onResponse does
 * nothing, so sending the request is its only effect.
 */
package com.nornevia.activity;

import android.content.Context;

import com.nornevia.model.JsonFetchTask;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONObject;

class ViewMailEmptyRequest extends JsonFetchTask {
    final ViewMailActivity mailActivity;

    ViewMailEmptyRequest(ViewMailActivity mailActivity, HttpRequest request, HttpMethod method, Context context)
    {
        super(request, method, context);
        this.mailActivity = mailActivity;
    }

    @Override
    public void onResponse(JSONObject json) {
    }
}
