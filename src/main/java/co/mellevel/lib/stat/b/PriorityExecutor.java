package co.mellevel.lib.stat.b;

import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A fixed pool whose queue hands out tasks by {@link Prioritized#getPriority()}, lowest first, and in arrival
 * order within one priority. A task that is not Prioritized runs as {@link TaskPriority#NORMAL}.
 */
class PriorityExecutor extends ThreadPoolExecutor {
    private static final AtomicLong sequence = new AtomicLong();

    PriorityExecutor(int threads) {
        super(threads, threads, 30L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new PriorityThreadFactory());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new PriorityTask<>(runnable, value);
    }

    @Override
    public void execute(Runnable command) {
        super.execute(command instanceof PriorityTask ? command : new PriorityTask<Void>(command, null));
    }

    private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<?>> {
        final int priority;
        final long order = sequence.getAndIncrement();

        PriorityTask(Runnable runnable, T value) {
            super(runnable, value);
            priority = runnable instanceof Prioritized ? ((Prioritized) runnable).getPriority() : TaskPriority.NORMAL.ordinal();
        }

        @Override
        public int compareTo(PriorityTask<?> other) {
            return priority != other.priority ? Integer.compare(priority, other.priority) : Long.compare(order, other.order);
        }
    }

    static class PriorityThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new PriorityThread(this, r, "TaskExecutor-" + count.incrementAndGet());
        }
    }
}
