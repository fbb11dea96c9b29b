/*
 * Posted to the UI thread when all pending requests are done. It hides the busy indicator and
 * creates a fresh, unstarted thread from the activity's runnable, because a finished Thread cannot
 * be started again.
 */
package com.nornevia.activity;

class StartThreadRunnable implements Runnable {
    final WaitForTasksRunnable waitTask;

    StartThreadRunnable(WaitForTasksRunnable waitTask)
    {
        this.waitTask = waitTask;
    }

    @Override
    public void run() {
        waitTask.activity.setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
        waitTask.activity.thread = new Thread(waitTask.activity.runnable);
    }
}
