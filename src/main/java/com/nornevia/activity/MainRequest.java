/*
 * Request for the main screen that passes its parsed JSON reply, together with itself, to the
 * activity's onMageResponse, so the activity can tell which request answered.
 */
package com.nornevia.activity;

import android.app.Activity;
import android.app.Application;

import com.nornevia.model.ItemList;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONObject;

class MainRequest extends ActivityRequest {
    MainRequest(MainActivity activity, ItemList manager, String requestName, HttpRequest request, HttpMethod method, Application application, Activity parentActivity)
    {
        super(activity, manager, requestName, request, method, application, parentActivity);
    }

    @Override
    public void onResponse(JSONObject json) {
        activity.onMageResponse(this, json);
    }
}
