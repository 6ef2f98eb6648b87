/*
 * Adds one event to StatAgent's in-memory pending list on the stat thread. If that runs out of
 * memory, every pending event is dropped.
 */
package co.mellevel.lib.stat;

final class AddEventTask implements Runnable {
    final StatEvent event;

    AddEventTask(StatEvent event) {
        this.event = event;
    }

    public void run() {
        try {
            StatAgent.pendingEvents.add(this.event);
        } catch (OutOfMemoryError error) {
            StatAgent.pendingEvents.clear();
        }
    }
}
