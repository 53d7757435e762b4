package api;

import android.os.AsyncTask;

/**
 * Posted with a delay next to a background task: when it runs and the task has not finished, the
 * task is cancelled, so its onCancelled handles the timeout.
 */
public class DelayedTask implements Runnable {

    private final AsyncTask task;

    public DelayedTask(AsyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }
}
