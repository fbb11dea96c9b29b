/*
 * Base for JSON requests that report back to MainActivity. The constructor passes the request,
 * method and parent activity to JsonFetchTask and, when a list is given, adds the new request to
 * it so pending requests can be counted.
 */
package com.nornevia.activity;

import android.app.Activity;
import android.app.Application;

import com.nornevia.model.ItemList;
import com.nornevia.model.JsonFetchTask;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

abstract class ActivityRequest extends JsonFetchTask {
    final MainActivity activity;
    String requestName;
    private ItemList manager;
    Activity parentActivity;

    public ActivityRequest (MainActivity activity, ItemList manager, String requestName, HttpRequest request, HttpMethod method, Application application, Activity parentActivity)
    {
        super(request, method, parentActivity);
        this.activity = activity;
        this.requestName = requestName;
        this.manager = manager;
        // A null manager is allowed, and the request is then simply not tracked.
        if (this.manager != null) {
            this.manager.add(this);
        }
        this.parentActivity = parentActivity;
    }

    /**
     * This only drops this object's reference to the list; it does not remove the request from the
     * list it was added to.
     */
    public void detach() {
        manager = null;
    }
}
