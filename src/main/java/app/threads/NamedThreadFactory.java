/*
 * Creates threads through the JVM default factory, wraps each task in a RunnableWrapper, and gives
 * every created thread the same name.
 */
package app.threads;

import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String threadName;

    public NamedThreadFactory(String threadName) {
        Preconditions.checkNotNull(threadName, "Name must not be null");
        this.threadName = threadName;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(new RunnableWrapper(runnable, 0));
        // This overrides the default factory's generated name, so threads from one factory cannot
        // be told apart by name.
        thread.setName(threadName);
        return thread;
    }
}
