/*
 * Click handler that opens TrApp's shared download URL with the clicked view's context; the stored
 * activity is not used.
 */
package com.nornevia.activity;

import android.view.View;

import com.nornevia.model.TrApp;

class OpenDefaultClickListener implements View.OnClickListener {
    final MainActivity activity;

    OpenDefaultClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrApp.openUrl(TrApp.downloadUrl, v.getContext());
    }
}
