package app.threads;

import android.os.Process;

/**
 * Runs the wrapped runnable on a thread set to the given priority.
 */
public class RunnableWrapper implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public RunnableWrapper(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
