package com.nornevia.activity;

import android.app.Activity;
import android.app.Application;

import com.nornevia.model.ItemList;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

import org.json.JSONObject;

/**
 * Passes each JSON response to MainActivity together with the request itself, so the activity can
 * tell which request answered.
 */
class MainRequest extends ActivityRequest {
    final MainActivity activity2;

    MainRequest(MainActivity activity, ItemList manager, String requestName, HttpRequest client, HttpMethod handler, Application application, Activity parentActivity)
    {
        super(activity, manager, requestName, client, handler, application, parentActivity);
        // Holds the same object as the inherited activity field.
        activity2 = activity;
    }

    @Override
    public void onResponse(JSONObject json) {
        activity2.onMageResponse(this, json);
    }
}
