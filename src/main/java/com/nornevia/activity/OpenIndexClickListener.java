/*
 * Click handler that opens the portal's index page through TrApp.openUrl, using the clicked view's
 * context; the stored activity is not used.
 */
package com.nornevia.activity;

import android.view.View;

import com.nornevia.model.TrApp;

class OpenIndexClickListener implements View.OnClickListener {
    final MainActivity activity;

    OpenIndexClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrApp.openUrl("http://www.portal.example/index.php", v.getContext());
    }
}
