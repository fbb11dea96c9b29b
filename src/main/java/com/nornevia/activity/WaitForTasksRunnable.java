/*
 * Background loop that checks every half second whether the activity's item list of pending
 * requests is empty. Once it is, it posts StartThreadRunnable to the UI thread to end the refresh.
 */
package com.nornevia.activity;

class WaitForTasksRunnable implements Runnable{
    final MainActivity activity;

    WaitForTasksRunnable(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Poll until no requests are pending
        while (activity.itemList.size() > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        activity.runOnUiThread(new StartThreadRunnable(this));
    }
}
