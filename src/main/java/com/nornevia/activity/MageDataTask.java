/*
 * Carries a mage-data request through JsonFetchTask and hands the parsed JSON to the
 * MageTabFragment that started it.
 */
package com.nornevia.activity;

import android.content.Context;

import org.json.JSONObject;

import com.nornevia.model.JsonFetchTask;
import com.nornevia.util.HttpMethod;
import com.nornevia.util.HttpRequest;

class MageDataTask extends JsonFetchTask {
    final MageTabFragment fragment;
    
    MageDataTask(MageTabFragment fragment, HttpRequest request, HttpMethod method,
            Context context) {
        super(request, method, context);

        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject json) {
        fragment.onDataLoaded(json);
    }
    
}
