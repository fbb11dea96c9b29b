/*
 * Click handler that opens the portal's home page through TrApp.openUrl with the clicked view's
 * context; the activity field is unused.
 */
package com.nornevia.activity;

import android.view.View;

import com.nornevia.model.TrApp;

class OpenHomeClickListener implements View.OnClickListener {
    final MainActivity activity;

    OpenHomeClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrApp.openUrl("http://www.portal.example", v.getContext());
    }
}
