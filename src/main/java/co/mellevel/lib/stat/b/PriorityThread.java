/*
 * Worker thread that lowers itself to Android's background priority before running its target, and
 * keeps the factory that made it.
 */
package co.mellevel.lib.stat.b;

class PriorityThread extends Thread {
    final PriorityExecutor.PriorityThreadFactory owner;

    PriorityThread(PriorityExecutor.PriorityThreadFactory owner, Runnable target, String name) {
        super(target, name);
        this.owner = owner;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}
