/*
 * Stops the stat thread and clears StatAgent.thread under the shared lock, so the next
 * ensureThread starts a new thread.
 */
package co.mellevel.lib.stat;

final class QuitTask implements Runnable {
    QuitTask() {
    }

    public void run() {
        synchronized(StatAgent.lock) {
            if (StatAgent.thread != null) {
                StatAgent.thread.quit();
                StatAgent.thread = null;
            }

        }
    }
}
