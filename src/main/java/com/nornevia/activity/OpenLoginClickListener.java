/*
 * Click handler that opens LoginActivity through the main activity's startActivityForResult with
 * request code 0, so the login result comes back to the main activity.
 */
package com.nornevia.activity;

import android.content.Intent;
import android.view.View;

class OpenLoginClickListener implements View.OnClickListener {
    final MainActivity activity;

    OpenLoginClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), LoginActivity.class);
        activity.startActivityForResult(intent, 0);
    }
}
