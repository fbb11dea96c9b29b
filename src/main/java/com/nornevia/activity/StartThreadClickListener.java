/*
 * Starts a full refresh: shows the busy indicator, hides the load button, issues all fetches, then
 * starts the activity's waiting thread.
 */
package com.nornevia.activity;

import android.view.View;

class StartThreadClickListener implements View.OnClickListener {
    final MainActivity activity;

    StartThreadClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
        MainActivity.loadButton.setVisibility(View.GONE);

        activity.fetchAllMages();
        // A Thread can start only once, so StartThreadRunnable must have replaced it before the
        // next click.
        activity.thread.start();
    }
}
