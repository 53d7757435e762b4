/*
 * Runnable that cancels the wrapped AsyncTask, interrupting its thread, only if the task is
 * running when run executes.
 */
package app.task;

import android.os.AsyncTask;

public class TaskCanceller implements Runnable {
    private AsyncTask task;
    public TaskCanceller(AsyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.getStatus()== AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }
}
