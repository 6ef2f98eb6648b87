/*
 * Lazily created singleton that submits runnables to a PriorityExecutor with one thread per
 * available processor, and at least one. execute ignores submission failures, while
 * executeWithPolicy can rethrow them. The Future from submit is discarded, so exceptions thrown by
 * a task never reach the caller.
 */
package co.mellevel.lib.stat.b;

import java.util.concurrent.ExecutorService;

public class TaskExecutor {
    private static volatile TaskExecutor instance;
    private final ExecutorService executor;

    private TaskExecutor() {
        // For example, eight reported processors give an eight-thread executor.
        int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());
        executor = new PriorityExecutor(threadCount);
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void executeWithPolicy(Runnable task, boolean rethrowException) {
        try {
            executor.submit(task);
        } catch (Throwable t) {
            if (rethrowException) {
                // Only submission errors reach this point, such as the executor refusing the task.
                throw t;
            }
        }
    }

    public void execute(Runnable task) {
        executeWithPolicy(task, false);
    }
}
