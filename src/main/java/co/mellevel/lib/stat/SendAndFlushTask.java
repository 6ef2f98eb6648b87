/*
 * Runs on the stat thread to deliver events. It first sends every in-memory pending event, then
 * drains the database in batches, sending each cached event and deleting the ones sent. Finally it
 * schedules the thread to quit after 10 idle seconds.
 */
package co.mellevel.lib.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class SendAndFlushTask implements Runnable {
    final Context context;

    SendAndFlushTask(Context context) {
        this.context = context;
    }

    public void run() {
        if (StatAgent.thread != null) {
            StatAgent.thread.removeCallbacks(StatAgent.quitTask);
            // This loop and AddEventTask both run on the stat thread, so no event is added while
            // the list is iterated.
            for (StatEvent event : StatAgent.pendingEvents) {
                event.send(this.context);
            }

            StatAgent.pendingEvents.clear();
            StatRoomDatabase database = StatRoomDatabase.getInstance(this.context);
            if (database != null) {
                List<StatEvent> events = null;
                int count = 500;

                while (true) {
                    try {
                        // Repeated halving gives 500, 250, 125, 62, 31, 15, 7; once the batch size
                        // is 10 or less, no batch is read.
                        if (count > 10) {
                            events = database.cacheDao().getEvents(count);
                        }
                    } catch (OutOfMemoryError e) {
                        // retry with a smaller batch
                        count /= 2;
                        continue;
                    } catch (Exception e) {
                        events = null;
                    }

                    if (events == null || events.isEmpty()) {
                        break;
                    }

                    List<StatEvent> eventList = new ArrayList<>();
                    for (StatEvent item : events) {
                        // Sending stops midway once the session turns inactive. Events already
                        // sent from this batch are still deleted, and then the loop ends.
                        if (!StatAgent.isSessionActive()) {
                            events = null;
                            break;
                        }

                        item.send(this.context);
                        eventList.add(item);
                    }

                    if (!eventList.isEmpty()) {
                        StatEvent[] array = new StatEvent[eventList.size()];
                        array = eventList.toArray(array);

                        try {
                            database.cacheDao().delete(array);
                        } catch (Exception e) {
                            events = null;
                        }
                    }

                    // A batch smaller than requested means the table is drained. Example: 730
                    // cached events give a full batch of 500, then 230, which ends the loop.
                    if (events == null || events.isEmpty() || events.size() != count) {
                        break;
                    }
                }
            }

            StatAgent.thread.postDelayed(StatAgent.quitTask, 10000L);
        }
    }
}
