/*
 * Runs on the stat thread about 4 seconds after the last enqueued event. It moves every pending
 * event from memory into the database in one insert, then schedules the thread to quit after 10
 * idle seconds.
 */
package co.mellevel.lib.stat;

final class FlushToDbTask implements Runnable {
    FlushToDbTask() {
    }

    public void run() {
        if (StatAgent.thread != null) {
            StatAgent.thread.removeCallbacks(StatAgent.quitTask);
            // Passing null never builds the database: it returns the instance that enqueue already
            // built, or null.
            StatRoomDatabase database = StatRoomDatabase.getInstance(null);
            if (!StatAgent.pendingEvents.isEmpty() && database != null) {
                try {
                    StatEvent[] records = new StatEvent[StatAgent.pendingEvents.size()];
                    records = StatAgent.pendingEvents.toArray(records);
                    database.cacheDao().insert(records);
                } catch (Throwable ignore) {
                }

                // Cleared even if the insert threw, so events from a failed write are dropped
                // rather than retried.
                StatAgent.pendingEvents.clear();
            }

            if (StatAgent.thread != null) {
                StatAgent.thread.postDelayed(StatAgent.quitTask, 10000L);
            }

        }
    }
}
