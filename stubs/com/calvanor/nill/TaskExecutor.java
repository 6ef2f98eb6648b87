/* Stand-in for the DU SDK's background executor (not in the tree): a pool of daemon threads. */
package com.calvanor.nill;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "du-task");
        t.setDaemon(true);
        return t;
    });

    public static Executor getExecutor() {
        return executor;
    }
}
